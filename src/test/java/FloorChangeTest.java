/*
 * Sets HP and the last item slot, stands the player facing down on the floor-0 exit and fires. It
 * then checks the next screen, slot 1's record and the later return to floor 0.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Opcodes 14 and 4: the way on completes the floor, saves slot 1 and loads the next floor at its entry; floor 0 always uses entry 0. */
public class FloorChangeTest {
  @Test
  public void wayOnAndBack() throws Exception {
    GameScreen game = Harness.newGame();
    game.player.hp = 77;
    game.slotTypes[9] = 6;
    game.slotCounts[9] = 1;
    Harness.putPlayer(game, 18, 13, 4);
    Harness.press(Harness.FIRE);
    GameScreen next = Harness.playing();
    assertNotSame(game, next);
    assertEquals(1, GameScreen.floor);
    // Entry 0 is cell column 2, whose centre is 2 * 16 + 8 = 40.
    assertEquals("entry 0", 2 * 16 + 8, next.player.posX);
    DataInputStream slot1 = new DataInputStream(new java.io.ByteArrayInputStream(ResourceLoader.readRecord(1)));
    // Skips seven ints to reach the floor-completion int, where bit 0 marks floor 0.
    slot1.skipBytes(7 * 4);
    assertEquals("floor 0 complete", 1, slot1.readInt());
    slot1.skipBytes(4);
    assertEquals("HP kept", 77, slot1.readShort());
    assertEquals("highest floor", 1, slot1.readByte());
    assertEquals(77, next.player.hp);
    assertEquals("the last slot kept too", 6, next.slotTypes[9]);

    Harness.putPlayer(next, 1, 17, 4);
    Harness.press(Harness.FIRE);
    GameScreen back = Harness.playing();
    assertEquals(0, GameScreen.floor);
    // Column 10's centre is 168.
    assertEquals("entry 0 even from above", 10 * 16 + 8, back.player.posX);
  }
}
