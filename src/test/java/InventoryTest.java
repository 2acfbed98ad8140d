/*
 * Fills slots 1..7 with one item each and checks that KEY_3 and KEY_1 move selectedSlot and
 * slotScroll. Nine presses forward overshoot the seven filled slots, so the cursor must stop at 7
 * with the window starting at 2. Six presses back land on slot 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** '1' and '3' move the slot cursor over filled slots, scrolling the six-slot window. */
public class InventoryTest {
  @Test
  public void cursorMovesOverFilledSlotsAndScrolls() throws Exception {
    GameScreen game = Harness.newGame();
    for (int i = 1; i < 8; i++) {
      game.slotTypes[i] = (byte) (i < 4 ? 2 : 3);
      game.slotCounts[i] = 1;
    }
    for (int i = 0; i < 9; i++) Harness.press(Harness.KEY_3);
    assertEquals("stops at the last filled slot", 7, game.selectedSlot);
    assertEquals("window shows slots 2..7", 2, game.slotScroll);
    for (int i = 0; i < 6; i++) Harness.press(Harness.KEY_1);
    assertEquals(1, game.selectedSlot);
    assertEquals(1, game.slotScroll);
  }
}
