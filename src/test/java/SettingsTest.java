/*
 * From the main menu, RIGHT and FIRE open the volume item, showing icon 10 at the default level.
 * Each FIRE then steps the icon through 11, 8, 9, 10, 11, and soundOn is false only on 8. Record 0
 * byte 8 keeps the old level 2 until SOFT_RIGHT writes 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The volume item cycles 0..3, Sfx and soundOn follow, and back saves the level in slot 0. */
public class SettingsTest {
  @Test
  public void volumeCyclesAndIsSaved() throws Exception {
    Harness.toMenu();
    Harness.press(Harness.RIGHT, Harness.FIRE);
    assertEquals("level 2 shows item 10", 10, Harness.selectedIcon());
    // Four presses from 11 wrap through all four levels and end on 11, level 3.
    int[] expected = {11, 8, 9, 10, 11};
    for (int item : expected) {
      Harness.press(Harness.FIRE);
      assertEquals(item, Harness.selectedIcon());
      assertEquals(item != 8, GameCanvas.soundOn);
    }
    assertEquals(2, ResourceLoader.readRecord(0)[8]);
    Harness.press(Harness.SOFT_RIGHT);
    assertEquals("back on the settings item", 7, Harness.selectedIcon());
    assertEquals("saved on the way back", 3, ResourceLoader.readRecord(0)[8]);
  }
}
