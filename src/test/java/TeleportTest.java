import static org.junit.Assert.*;

import org.junit.Test;

/** Walking into a teleport marker facing its way fades to its spawn point in the other region, the camera snapped there. */
public class TeleportTest {
  @Test
  public void teleportChangesRegion() throws Exception {
    GameScreen game = Harness.playFloor(1);
    assertSame(game.regions[0], game.currentRegion);
    Harness.putPlayer(game, 12, 3, 0);
    GameCanvas.instance.keyPressed(Harness.UP);
    Harness.waitFor("fade", () -> GameCanvas.transitionMode != 0, 3000);
    GameCanvas.instance.keyReleased(Harness.UP);
    Harness.waitFor("arrived", () -> Harness.settled() && game.player.posX == 19 * 16 + 8, 3000);
    assertEquals(5 * 16 + 8, game.player.posY);
    assertSame(game.regions[1], game.currentRegion);
    assertEquals("camera snapped to narrow region B's centre", (256 + 384) / 2 - 88, game.world.renderer.viewX);
  }
}
