/*
 * Truncated save records are written in one JVM and read back in a second that shares the RMS
 * directory, showing that the game reset both slots to defaults.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A save record cut short is not half read: the slot starts again from its defaults. */
public class CorruptSaveTest {
  @Test
  public void shortRecordsAreReset() throws Exception {
    // Both child JVMs get this same directory, so the second sees what the first wrote.
    File rms = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "rms").toFile();
    assertEquals(0, Harness.runInNewJvm(CutShort.class, rms));
    assertEquals(0, Harness.runInNewJvm(Restart.class, rms));
  }

  public static class CutShort {
    @Test
    public void writeShortRecords() throws Exception {
      Harness.toMenu();
      // Six and four bytes are too short for either record.
      ResourceLoader.writeRecord(0, new byte[] {0, 0, 0, 9, 0, 0});
      ResourceLoader.writeRecord(1, new byte[] {0, 0, 0, 7});
    }
  }

  public static class Restart {
    @Test
    public void defaultsAgain() throws Exception {
      Harness.toMenu();
      DataInputStream slot0 = new DataInputStream(new java.io.ByteArrayInputStream(ResourceLoader.readRecord(0)));
      // After the reset, slot 0 opens with count 1, then an unchecked int, then byte 2.
      assertEquals("count starts again", 1, slot0.readInt());
      slot0.readInt();
      assertEquals("default level", 2, slot0.readByte());
      assertEquals("slot 1 rewritten whole", 65, ResourceLoader.readRecord(1).length);
      assertEquals(0, GameCanvas.getCounter(0));
      assertArrayEquals("no continue", new byte[] {3, 7, 5, 6, 2}, GameCanvas.navGrid[0]);
    }
  }
}
