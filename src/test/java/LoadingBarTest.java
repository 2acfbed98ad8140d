import static org.junit.Assert.*;

import org.junit.Test;

/** The loading bar holds until the load progress reaches 100, then ends and the menu runs again. */
public class LoadingBarTest {
  @Test
  public void endsOnlyAtOneHundred() throws Exception {
    Harness.toMenu();
    GameCanvas.startLoad();
    ResourceLoader.progressTarget = 99;
    Harness.sleepFrames(30);
    assertTrue("still loading at 99", GameCanvas.loading);
    ResourceLoader.progressTarget = 100;
    Harness.waitFor("load ends", () -> !GameCanvas.loading, 3000);
    Harness.press(Harness.RIGHT);
    assertEquals(7, Harness.selectedIcon());
  }
}
