import static org.junit.Assert.*;

import org.junit.Test;

/** Opcodes 3 and 7: the elder's words page by page, then his state moves on and is kept in slot 1. */
public class DialogueTest {
  @Test
  public void pagesThenStateChange() throws Exception {
    GameScreen game = Harness.newGame();
    Entity elder = PickupTest.find(game, 10, 3);
    Harness.putPlayer(game, 10, 4, 0);
    Harness.press(Harness.FIRE);
    assertEquals("four lines, one page each", 4, Harness.readMessages(game));
    Harness.sleepFrames(3);
    assertEquals(1, elder.state);
    assertEquals(1, GameCanvas.getFlagByte(1));
    Harness.press(Harness.FIRE);
    assertEquals("state 1 says one line", 1, Harness.readMessages(game));
  }
}
