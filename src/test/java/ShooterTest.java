import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A shooter fires shots along its facing in bursts; a shot hurts the player for 20 and ends on a wall. */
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

    Harness.waitFor("a pause", () -> shooter.flags[0] == 0, 5000);
    assertEquals("none in the pause", 0, shotsWhile(game, shooter, 0));
    assertEquals("four shots in the burst after it", 4, shotsWhile(game, shooter, 1));

    Harness.putPlayer(game, 6, 12, 2);
    Harness.waitFor("hit", () -> game.player.hp == 80, 8000);
  }

  /** The shots that appear while the shooter's flags[0] stays at phase. */
  private static int shotsWhile(GameScreen game, Entity shooter, int phase) throws Exception {
    Set<Entity> old = new HashSet<>(Arrays.asList(game.world.spriteGrid[6]));
    Set<Entity> seen = new HashSet<>();
    while (shooter.flags[0] == phase) {
      seen.addAll(Arrays.asList(game.world.spriteGrid[6]));
      Thread.sleep(5);
    }
    seen.removeAll(old);
    return seen.size();
  }
}
