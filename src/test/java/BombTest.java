/*
 * Arms slot 1 with three type-2 items and uses one with key 3 and fire beside a kind-13 object in
 * layer 0 and a kind-2 one in layer 5. It then waits for the kind-26 bomb in layer 4 to come and
 * go.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A timed bomb explodes after its fuse, kills a monster, opens a cracked wall and hurts the player. */
public class BombTest {
  @Test
  public void explosionClearsAndHurts() throws Exception {
    GameScreen game = Harness.newGame();
    Entity wall = Harness.place(game, 13, 5, 10, 0, 0);
    Entity monster = Harness.place(game, 2, 5, 11, 0, 0);
    Harness.putPlayer(game, 3, 10, 2);
    game.slotTypes[1] = 2;
    game.slotCounts[1] = 3;
    Harness.press(Harness.KEY_3, Harness.FIRE);
    assertEquals(2, game.slotCounts[1]);
    Harness.waitFor("bomb down", () -> game.world.spriteGrid[4].length == 1, 1000);
    assertEquals(26, game.world.spriteGrid[4][0].kind);
    Harness.waitFor("explosion over", () -> game.world.spriteGrid[4].length == 0, 8000);
    // Lets removals settle for a few frames.
    Harness.sleepFrames(3);
    assertFalse(java.util.Arrays.asList(game.world.spriteGrid[5]).contains(monster));
    assertFalse(java.util.Arrays.asList(game.world.spriteGrid[0]).contains(wall));
    assertEquals(70, game.player.hp);
  }
}
