import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 and 5: the help panel shows /menu.pak entry 20 and scrolls; about shows menuTitle; back closes. */
public class HelpPanelTest {
  @Test
  public void helpScrollsAndAboutShowsTitle() throws Exception {
    Harness.toMenu();
    Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
    Harness.waitFor("help panel", () -> GameCanvas.menuState == 1 && Harness.settled(), 5000);
    GameCanvas.instance.keyPressed(Harness.DOWN);
    Harness.sleepFrames(6);
    GameCanvas.instance.keyReleased(Harness.DOWN);
    assertTrue("scrolled", GameCanvas.menuPanel.scrollY > 0);
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("menu again", () -> GameCanvas.menuState == 0 && Harness.settled(), 5000);
    assertEquals(5, Harness.selectedIcon());

    Harness.press(Harness.RIGHT, Harness.FIRE);
    Harness.waitFor("about panel", () -> GameCanvas.menuState == 2 && Harness.settled(), 5000);
    assertEquals("雷山\n1.0.0\nLeishan", GameCanvas.menuTitle);
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("menu again", () -> GameCanvas.menuState == 0 && Harness.settled(), 5000);
  }
}
