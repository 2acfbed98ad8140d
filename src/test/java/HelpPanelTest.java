/*
 * Opens the help panel two steps right, compares its text with help.txt, scrolls it and closes it.
 * It then opens the about panel one step further and compares its text with menuTitle.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The help panel shows /menu.pak entry 20 and scrolls; about shows menuTitle; back closes. */
public class HelpPanelTest {
  @Test
  public void helpScrollsAndAboutShowsTitle() throws Exception {
    Harness.toMenu();
    Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
    Harness.waitFor("help panel", () -> GameCanvas.menuState == 1 && Harness.settled(), 5000);
    String help = new String(Files.readAllBytes(Paths.get("src/main/paks/help.txt")), "UTF-8");
    // Newlines are dropped because shown joins the wrapped lines with nothing between them.
    assertEquals("entry 20, made from help.txt", help.replace("\n", ""), shown(GameCanvas.menuPanel));
    // DOWN is held for six frames rather than pressed, so the scroll has time to move.
    GameCanvas.instance.keyPressed(Harness.DOWN);
    Harness.sleepFrames(6);
    GameCanvas.instance.keyReleased(Harness.DOWN);
    assertTrue("scrolled", GameCanvas.menuPanel.scrollY > 0);
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("menu again", () -> GameCanvas.menuState == 0 && Harness.settled(), 5000);
    // Closing the panel keeps the selection on the help icon.
    assertEquals(5, Harness.selectedIcon());

    Harness.press(Harness.RIGHT, Harness.FIRE);
    Harness.waitFor("about panel", () -> GameCanvas.menuState == 2 && Harness.settled(), 5000);
    assertEquals(GameCanvas.menuTitle.replace("\n", ""), shown(GameCanvas.menuPanel));
    Harness.press(Harness.SOFT_RIGHT);
    Harness.waitFor("menu again", () -> GameCanvas.menuState == 0 && Harness.settled(), 5000);
  }

  /** The text the panel holds, its wrapped lines joined. */
  private static String shown(Sprite panel) throws Exception {
    // lines is private to Sprite, so reflection reads it.
    java.lang.reflect.Field f = Sprite.class.getDeclaredField("lines");
    f.setAccessible(true);
    return String.join("", (String[]) f.get(panel));
  }
}
