/*
 * Starting the player at (10,10), the test checks that RIGHT first only turns him, leaving posX at
 * 168 (10*16+8). He then walks until the east wall holds him at 298 (19*16-6). The camera's viewX
 * follows but stops at 144 (320-176). Holding UP from (10,8) stops him at posY 68, below the
 * object in cell (10,3).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A direction key first turns, then walks; walls and objects stop the player; the camera follows within the region. */
public class WalkTest {
  @Test
  public void turnWalkAndStop() throws Exception {
    GameScreen game = Harness.newGame();
    Entity p = game.player;
    Harness.putPlayer(game, 10, 10, 0);
    int viewX = game.world.renderer.viewX;
    // keyPressed and keyReleased are called directly so the key stays held across the 40 frames.
    GameCanvas.instance.keyPressed(Harness.RIGHT);
    Harness.waitFor("turned", () -> p.facing == 2, 1000);
    assertEquals("the first frame only turns", 168, p.posX);
    Harness.sleepFrames(40);
    GameCanvas.instance.keyReleased(Harness.RIGHT);
    Harness.sleepFrames(3);
    assertEquals("stopped by the east wall (cell 19)", 19 * 16 - 6, p.posX);
    assertTrue("camera followed", game.world.renderer.viewX > viewX);
    assertEquals("but stays in the region", 320 - 176, game.world.renderer.viewX);

    Harness.putPlayer(game, 10, 8, 0);
    Harness.hold(Harness.UP, 30);
    assertEquals("stopped below the elder in cell (10, 3)", 3 * 16 + 8 + 6 + 6, p.posY);
  }
}
