import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, shows the splash (screen 1), then the main menu (screen 2) once loaded. */
public class StartTest {
  @Test
  public void splashThenMainMenu() throws Exception {
    Harness.start();
    Harness.waitFor("splash", () -> Harness.screen() instanceof TitleScreen, 10000);
    Harness.waitFor("main menu by itself", () -> Harness.screen() instanceof HelpScreen, 20000);
    Harness.waitFor("load ends", () -> !GameCanvas.loading, 20000);
    assertEquals(100, ResourceLoader.progressTarget);
    // No saved progress: new game (3) is offered first, continue (4) not at all.
    assertArrayEquals(new byte[] {3, 7, 5, 6, 2}, GameCanvas.navGrid[0]);
    Harness.waitFor("selection shown", () -> Harness.selectedIcon() == 3, 5000);
  }
}
