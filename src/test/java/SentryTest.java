import static org.junit.Assert.*;

import org.junit.Test;

/** A sentry that sees the player alerts, then strikes along its line for 10 every 16 frames. */
public class SentryTest {
  @Test
  public void alertThenStrike() throws Exception {
    GameScreen game = Harness.newGame();
    Entity sentry = Harness.place(game, 14, 3, 6, 0, 100);
    Harness.putPlayer(game, 3, 9, 0);
    Harness.waitFor("alert", () -> sentry.state == 1, 2000);
    assertEquals("alert sign", 23, game.world.spriteGrid[1 + 7][0].kind);
    Harness.waitFor("struck", () -> game.player.hp == 90, 2000);
    Harness.waitFor("struck again", () -> game.player.hp == 80, 3000);
    Harness.putPlayer(game, 8, 9, 0);
    Harness.waitFor("back on watch", () -> sentry.state == 0, 3000);
  }
}
