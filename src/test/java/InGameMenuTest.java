/*
 * Drives the in-game menu twice on one new game. First it opens the menu, steps right twice to
 * icon 7 and back to icon 0, then fires to resume play. Then it reopens the menu, sets flag byte 0
 * and fires on the next item to save and leave. Every key burst waits on the screen id or the
 * selected icon first, because the canvas reacts on its own frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key opens the in-game menu; back returns to play; return saves slot 1 and goes to the main menu. */
public class InGameMenuTest {
  @Test
  public void backToPlayThenReturnToMainMenu() throws Exception {
    GameScreen game = Harness.newGame();
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("in-game menu", () -> GameCanvas.currentScreenId == 3 && Harness.selectedIcon() == 0, 2000);
    Harness.press(Harness.RIGHT, Harness.RIGHT);
    assertEquals(7, Harness.selectedIcon());
    Harness.press(Harness.LEFT, Harness.LEFT, Harness.FIRE);
    Harness.waitFor("playing again", () -> GameCanvas.currentScreenId == 0, 2000);
    assertTrue(game.statusButton.visible);

    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("in-game menu", () -> GameCanvas.currentScreenId == 3 && Harness.selectedIcon() == 0, 2000);
    // The 2 written here is the value the later check expects at byte 38 of record 1.
    GameCanvas.setFlagByte(0, 2);
    Harness.press(Harness.RIGHT, Harness.FIRE);
    // The main menu counts as reached only when a HelpScreen is shown and has settled.
    Harness.waitFor("main menu", () -> Harness.screen() instanceof HelpScreen && Harness.settled(), 10000);
    assertEquals("slot 1 saved", 2, ResourceLoader.readRecord(1)[38]);
    assertEquals(4, Harness.selectedIcon());
  }
}
