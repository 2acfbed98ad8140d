import static org.junit.Assert.*;

import org.junit.Test;

/** A patrolling monster walks its path, attacks a player in reach for 10, then chases when the player gets away. */
public class MonsterAttackTest {
  @Test
  public void patrolAttackChase() throws Exception {
    GameScreen game = Harness.newGame();
    Entity monster = Harness.place(game, 2, 3, 7, 0, 128 + 4); // patrol 4 cells right
    Harness.waitFor("patrols right", () -> monster.posX > 3 * 16 + 8 + 16, 3000);
    Harness.putPlayer(game, monster.cellX + 1, monster.cellY, 6);
    Harness.waitFor("bitten", () -> game.player.hp == 90, 3000);
    Harness.sleepFrames(5);
    assertEquals("invulnerable", 90, game.player.hp);
    Harness.putPlayer(game, monster.cellX + 4, monster.cellY, 6);
    Harness.waitFor("chases", () -> monster.state == 2, 3000);
  }
}
