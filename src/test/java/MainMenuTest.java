/*
 * From the main menu, checks the selected icon under RIGHT and LEFT presses: 3, then 7, then 2,
 * then 3 again. It then samples the x of one menu item over 40 frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Left/right move through the main menu items, wrapping, while the arrows bob. */
public class MainMenuTest {
  @Test
  public void leftRightMoveAndWrap() throws Exception {
    Harness.toMenu();
    assertEquals(3, Harness.selectedIcon());
    Harness.press(Harness.RIGHT);
    assertEquals(7, Harness.selectedIcon());
    Harness.press(Harness.LEFT, Harness.LEFT);
    assertEquals(2, Harness.selectedIcon());
    Harness.press(Harness.RIGHT);
    assertEquals(3, Harness.selectedIcon());

    // The item four from the end of menuItems is held as prev; its x is a short, hence Set<Short>.
    MenuItem prev = GameCanvas.menuItems[GameCanvas.menuItems.length - 4];
    java.util.Set<Short> seen = new java.util.HashSet<>();
    // More than two distinct x values over 40 frames rule out both a still item and a two-state
    // toggle.
    for (int i = 0; i < 40; i++) {
      seen.add(prev.x);
      Harness.sleepFrames(1);
    }
    assertTrue("the arrows bob", seen.size() > 2);
  }
}
