import static org.junit.Assert.*;

import org.junit.Test;

/** Each of the nine floors loads, from below and from above, with the player at an entry inside a region. */
public class FloorsTest {
  @Test
  public void everyFloorLoadsAtBothEntries() throws Exception {
    Harness.toMenu();
    for (int n = 0; n < 9; n++) {
      for (int delta = 0; delta < 2; delta++) {
        GameScreen.floor = n;
        GameScreen.floorDelta = (byte) delta;
        GameCanvas.changeScreen(6);
        Harness.waitFor("left the last screen", () -> !Harness.settled(), 2000);
        GameScreen game = Harness.playing();
        String where = "floor " + n + " entry " + delta;
        assertNotNull(where, game.currentRegion);
        assertTrue(where, game.world.spriteGrid[3][0] == game.player && game.player.posX > 0);
        assertFalse(where + " stands free", game.world.hasCollision(game.player, 0, 1, false));
      }
    }
  }
}
