import static org.junit.Assert.*;

import org.junit.Test;

/** Opcode 11 on kind 22: opening the last chest shows the ending picture, then the main menu. */
public class EndingTest {
  @Test
  public void chestLeadsToTheEnding() throws Exception {
    GameScreen game = Harness.playFloor(8);
    Harness.putPlayer(game, 10, 8, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    Harness.waitFor("ending picture", () -> Harness.screen() instanceof CoverScreen
        && GameCanvas.currentScreenId == 1, 3000);
    assertEquals("floor 8 complete", 1 << 8, game.floorFlags[0]);
    Harness.waitFor("main menu", () -> Harness.screen() instanceof HelpScreen, 10000);
  }
}
