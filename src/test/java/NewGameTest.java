import static org.junit.Assert.*;

import org.junit.Test;

/** New game resets slot 1, shows the opening picture, then plays floor 0 with full HP. */
public class NewGameTest {
  @Test
  public void openingPictureThenFloorZero() throws Exception {
    Harness.toMenu();
    GameScreen.floor = 3;
    Harness.press(Harness.FIRE);
    Harness.waitFor("opening picture", () -> Harness.screen() instanceof CoverScreen, 5000);
    GameScreen game = Harness.playing(); // the picture ends by itself
    assertEquals(0, GameScreen.floor);
    assertEquals(100, game.player.hp);
    assertEquals(1, game.slotTypes[0]);
    assertEquals(0, game.slotTypes[1]);
  }
}
