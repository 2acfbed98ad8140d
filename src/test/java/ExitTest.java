import static org.junit.Assert.*;

import org.junit.Test;

/** Exit ends the loop and the MIDlet is destroyed. */
public class ExitTest {
  @Test
  public void exitDestroysTheMidlet() throws Exception {
    Harness.toMenu();
    Harness.press(Harness.LEFT, Harness.FIRE);
    Harness.waitFor("destroyed", Harness::destroyed, 5000);
    assertTrue(GameCanvas.quitting);
  }
}
