/*
 * Runs FirstStart, then SecondStart, each in its own JVM against one fresh record-store folder
 * under target. The second run therefore sees only what the first stored. FirstStart checks the
 * defaults in record 0 and raises the level. SecondStart expects a start count of 2 and sound on,
 * and the volume item showing item 11.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The first start writes slot 0 with volume level 2; the level set is read at the next start. */
public class SaveSlotTest {
  @Test
  public void levelSurvivesARestart() throws Exception {
    File rms = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "rms").toFile();
    // Each run must exit with 0, and the order matters because the second reads what the first
    // wrote.
    assertEquals(0, Harness.runInNewJvm(FirstStart.class, rms));
    assertEquals(0, Harness.runInNewJvm(SecondStart.class, rms));
  }

  public static class FirstStart {
    @Test
    public void writesDefaultsThenLevelThree() throws Exception {
      Harness.toMenu();
      DataInputStream slot0 = new DataInputStream(new java.io.ByteArrayInputStream(ResourceLoader.readRecord(0)));
      assertEquals("starts counted", 1, slot0.readInt());
      // The second int of record 0 is skipped, so the level byte read next sits at offset 8.
      slot0.readInt();
      assertEquals("default level", 2, slot0.readByte());
      assertNotNull("slot 1 written", ResourceLoader.readRecord(1));
      // RIGHT and FIRE open the volume item at level 2, FIRE raises it to 3, and SOFT_RIGHT goes
      // back, which saves it.
      Harness.press(Harness.RIGHT, Harness.FIRE, Harness.FIRE, Harness.SOFT_RIGHT);
    }
  }

  public static class SecondStart {
    @Test
    public void readsLevelThree() throws Exception {
      Harness.toMenu();
      assertEquals(2, new DataInputStream(new java.io.ByteArrayInputStream(ResourceLoader.readRecord(0))).readInt());
      assertTrue(GameCanvas.soundOn);
      Harness.press(Harness.RIGHT, Harness.FIRE);
      assertEquals("level 3 shows item 11", 11, Harness.selectedIcon());
    }
  }
}
