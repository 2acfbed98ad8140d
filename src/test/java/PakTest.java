import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The paks read back as written: text entries byte for byte, images at their size. */
public class PakTest {
  @Test
  public void entriesReadBackAsWritten() throws Exception {
    Harness.start();
    String help = new String(Files.readAllBytes(Paths.get("src/main/paks/help.txt")), "UTF-8");
    assertEquals(help, ResourceLoader.decodeText(ResourceLoader.readPakEntry("/menu.pak", 20)));
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/paks/map/floor8.txt")),
        ResourceLoader.readPakEntry("/map.pak", ResourceLoader.regionBase + 8));
    ResourceLoader.openPak("/ui.pak");
    Image hpBack = ResourceLoader.loadImage(6);
    ResourceLoader.closePak();
    assertEquals(108, hpBack.getWidth());
    assertEquals(10, hpBack.getHeight());
  }
}
