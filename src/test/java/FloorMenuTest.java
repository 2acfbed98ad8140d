/*
 * With floor 2 the highest reached and floors 0 and 1 marked complete, the elevator on floor 2
 * lists only those two. Picking floor 1 lands the player at entry 1 in region 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Opcode 5: the elevator offers the completed floors reached, less the current one; choosing one goes there. */
public class FloorMenuTest {
  @Test
  public void elevatorGoesToAFloorReached() throws Exception {
    Harness.toMenu();
    GameCanvas.setFlagByte(0, 2);
    GameCanvas.setCounter(7, 3); // floors 0 and 1 complete
    GameScreen.floor = 2;
    GameCanvas.changeScreen(6);
    GameScreen game = Harness.playing();
    Harness.putPlayer(game, 4, 2, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    Harness.waitFor("floor menu", () -> GameCanvas.currentScreenId == 6, 2000);
    // The current floor is left out of the list.
    assertEquals(2, game.floorCount);
    assertArrayEquals(new byte[] {0, 1}, java.util.Arrays.copyOf(game.floorList, 2));
    Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
    GameScreen next = Harness.playing();
    assertEquals(1, GameScreen.floor);
    // Entry 1 is column 17, whose centre is 17 * 16 + 8 = 280.
    assertEquals("down in index: entry 1", 17 * 16 + 8, next.player.posX);
    assertSame(next.regions[1], next.currentRegion);
  }
}
