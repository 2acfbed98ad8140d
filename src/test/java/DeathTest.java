import static org.junit.Assert.*;

import org.junit.Test;

/** At 0 HP the player dies; fire continues with full HP; the right soft key goes to the main menu. */
public class DeathTest {
  @Test
  public void gameOverThenContinueOrQuit() throws Exception {
    GameScreen game = Harness.newGame();
    game.player.hp = 0;
    Harness.waitFor("game over", () -> GameCanvas.currentScreenId == 2 && Harness.settled(), 5000);
    assertEquals(3, game.player.state);
    Harness.press(Harness.FIRE);
    GameScreen again = Harness.playing();
    assertNotSame(game, again);
    assertEquals(100, again.player.hp);

    again.player.hp = -5;
    Harness.waitFor("game over", () -> GameCanvas.currentScreenId == 2 && Harness.settled(), 5000);
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("main menu", () -> Harness.screen() instanceof HelpScreen, 5000);
  }
}
