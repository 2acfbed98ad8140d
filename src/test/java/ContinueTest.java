/*
 * Writes progress into flag bytes and a short, then round-trips slot 1 through save, reset and
 * load. It checks that the rebuilt menu offers continue and that fire restores HP and the slot-1
 * item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Once a floor above 0 was reached, continue is offered first and plays with slot 1's saves. */
public class ContinueTest {
  @Test
  public void continueRestoresSlotOne() throws Exception {
    Harness.toMenu();
    GameCanvas.setFlagByte(0, 1);
    GameCanvas.setFlagByte(8, 3);
    GameCanvas.setFlagByte(9, 2);
    GameCanvas.setShortValue(2, 42);
    GameCanvas.saveSlot(1);
    GameCanvas.resetSlot(1);
    GameCanvas.loadSlot(1);
    GameCanvas.changeScreen(2);
    Harness.waitFor("menu again", () -> Harness.settled() && GameCanvas.navGrid != null
        && GameCanvas.navGrid[0] != null && Harness.selectedIcon() == 4, 10000);
    // Icon 4 leads row 0 only when continue is on; the other five follow.
    assertArrayEquals(new byte[] {4, 3, 7, 5, 6, 2}, GameCanvas.navGrid[0]);
    Harness.press(Harness.FIRE);
    GameScreen game = Harness.playing();
    assertEquals(42, game.player.hp);
    assertEquals(3, game.slotTypes[1]);
    assertEquals(2, game.slotCounts[1]);
  }
}
