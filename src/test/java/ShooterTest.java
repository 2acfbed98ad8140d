import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: a shooter fires shots along its facing in bursts; a shot hurts the player for 20 and ends on a wall. */
public class ShooterTest {
  @Test
  public void shotsFlyAndHurt() throws Exception {
    GameScreen game = Harness.newGame();
    Entity shooter = Harness.place(game, 6, 1, 12, 1, 0);
    Harness.waitFor("a shot", () -> game.world.spriteGrid[6].length > 0, 5000);
    Entity shot = game.world.spriteGrid[6][0];
    assertEquals(27, shot.kind);
    assertEquals(256, shot.velX);
    Harness.waitFor("the shot ends at the east wall", () -> shot.state == 1 && shot.posX > 280, 5000);
    Harness.putPlayer(game, 6, 12, 2);
    Harness.waitFor("hit", () -> game.player.hp == 80, 8000);
    assertTrue(shooter.flags[0] == 1 || game.world.spriteGrid[6].length > 0);
  }
}
