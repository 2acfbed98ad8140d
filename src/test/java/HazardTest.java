import static org.junit.Assert.*;

import org.junit.Test;

/** A trap hurts 20 and the hit gives invulnerability frames; a drain takes 1 HP every 4th frame regardless. */
public class HazardTest {
  @Test
  public void trapThenDrain() throws Exception {
    GameScreen game = Harness.newGame();
    Harness.place(game, 3, 3, 10, 0, 40);
    Harness.putPlayer(game, 3, 10, 4);
    Harness.waitFor("trap sprang", () -> game.player.hp == 80, 5000);
    assertTrue("invulnerable for a while", game.player.timers[1] > 20);
    Harness.waitFor("not before the invulnerability ended", () -> game.player.hp < 80, 8000);
    assertEquals(60, game.player.hp);

    Harness.place(game, 8, 10, 12, 0, 0);
    game.player.hp = 100;
    game.player.timers[1] = 30;
    Harness.putPlayer(game, 10, 12, 4);
    Harness.sleepFrames(16);
    assertTrue("drained while invulnerable", game.player.hp < 100 && game.player.hp >= 94);
  }
}
