/*
 * Places three kind-8 doors with params 16, 26 and 18, then puts one key at a time in slot 1
 * through give and fires from cells near them. A wrong key leaves its door and shows that key's
 * description. A matching key removes its door from row 7 of spriteGrid and sets the door's param
 * bit in doorFlags[0].
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Each key opens its own door only; the hand on a door shows it is locked; a wrong key says so. */
public class KeyDoorTest {
  @Test
  public void keysOpenTheirDoors() throws Exception {
    GameScreen game = Harness.newGame();
    Entity iron = Harness.place(game, 4, 3, 8, 0, 16);
    Entity gold = Harness.place(game, 4, 5, 8, 0, 26);
    Entity copper = Harness.place(game, 12, 7, 8, 0, 18);
    Harness.putPlayer(game, 3, 9, 0);
    // With no key selected, fire on a door gives the first dialogue line, the locked hand.
    Harness.press(Harness.FIRE);
    assertEquals(StoryData.dialogueLines[0], game.message);
    Harness.readMessages(game);

    give(game, 5);
    Harness.press(Harness.KEY_3, Harness.FIRE);
    assertEquals("copper key on the iron door", StoryData.itemDescriptions[5], game.message);
    Harness.readMessages(game);
    give(game, 6);
    Harness.putPlayer(game, 5, 9, 0);
    Harness.press(Harness.FIRE);
    assertEquals("iron key on the gold door", StoryData.itemDescriptions[6], game.message);
    Harness.readMessages(game);
    Harness.putPlayer(game, 3, 9, 0);
    Harness.press(Harness.FIRE);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(iron));
    assertEquals("key used up", 0, game.slotTypes[1]);

    give(game, 11);
    Harness.putPlayer(game, 5, 9, 0);
    Harness.press(Harness.FIRE);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(gold));
    give(game, 5);
    Harness.putPlayer(game, 7, 9, 0);
    Harness.press(Harness.FIRE);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(copper));
    // Each opened door adds the bit named by its param: 65536 + 262144 + 67108864.
    assertEquals((1 << 16) | (1 << 18) | (1 << 26), game.doorFlags[0]);
  }

  /**
   * Overwrites slot 1 with one item of the type and selects it; QuestItemTest and RemoteBombTest
   * reuse it.
   */
  static void give(GameScreen game, int type) {
    game.slotTypes[1] = (byte) type;
    game.slotCounts[1] = 1;
    game.selectedSlot = 1;
  }
}
