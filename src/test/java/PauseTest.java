/*
 * Checks two ways into pause on a new game. The left soft key toggles GameCanvas.paused and swaps
 * the visible button, and DOWN held while paused must leave posY unchanged. A Form then replaces
 * the canvas on the Display, which pauses it. Showing the canvas again does not resume; only the
 * soft key does.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The left soft key pauses and resumes; the host hiding the canvas pauses too. */
public class PauseTest {
  @Test
  public void softKeyAndHostPause() throws Exception {
    GameScreen game = Harness.newGame();
    Harness.press(Harness.SOFT_LEFT);
    assertTrue(GameCanvas.paused);
    assertTrue(game.talkButton.visible);
    int y = game.player.posY;
    Harness.hold(Harness.DOWN, 10);
    assertEquals("no walking while paused", y, game.player.posY);
    Harness.press(Harness.SOFT_LEFT);
    assertFalse(GameCanvas.paused);
    assertTrue(game.statusButton.visible);

    // ResourceLoader.midlet supplies the MIDlet that Display.getDisplay needs.
    Display display = Display.getDisplay(ResourceLoader.midlet);
    display.setCurrent(new Form("call"));
    Harness.waitFor("paused by hideNotify", () -> GameCanvas.paused, 2000);
    display.setCurrent(GameCanvas.instance);
    // Five frames give the game time to resume on its own if re-showing the canvas did that.
    Harness.sleepFrames(5);
    assertTrue("stays paused until the player resumes", GameCanvas.paused);
    Harness.press(Harness.SOFT_LEFT);
    assertFalse(GameCanvas.paused);
  }
}
