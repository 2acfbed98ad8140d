/*
 * Uses objects already on floor 0 of a new game. The one at (6,8) is taken by walking right into
 * it from (4,8); another is taken by firing from (9,11). Slot 1 then holds two of type 3 and slot
 * 2 five of type 2.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** A pick-up runs on contact, another on fire; opcode 1 adds the items, opcode 8 takes the marker off for good. */
public class PickupTest {
  @Test
  public void contactAndFirePickUps() throws Exception {
    GameScreen game = Harness.newGame();
    Entity medicine = find(game, 6, 8);
    Harness.putPlayer(game, 4, 8, 2);
    Harness.hold(Harness.RIGHT, 8);
    assertEquals(1, Harness.readMessages(game));
    assertEquals(3, game.slotTypes[1]);
    assertEquals(2, game.slotCounts[1]);
    // A few frames let the marker leave row 7; doorFlags[0] equal to 2 means bit 1 alone is set.
    Harness.sleepFrames(3);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(medicine));
    assertEquals("doorFlags bit 1", 2, game.doorFlags[0]);

    Harness.putPlayer(game, 9, 11, 4);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals(2, game.slotTypes[2]);
    assertEquals(5, game.slotCounts[2]);
  }

  /**
   * Returns the first entity in row 7 at the cell, and fails the test instead of returning null.
   */
  static Entity find(GameScreen game, int x, int y) {
    for (Entity e : game.world.spriteGrid[7]) if (e.cellX == x && e.cellY == y) return e;
    throw new AssertionError("nothing at " + x + "," + y);
  }
}
