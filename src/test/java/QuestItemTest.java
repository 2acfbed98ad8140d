/*
 * Hands quest items 8, 9 and 10 over in turn through KeyDoorTest.give. At (5,10), type 8 only
 * shows its description. At (10,4), each item is taken and gives its reward: maxHealth 150 with
 * hasBoost, then maxStack 20, then a progress bit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The three quest items are taken only by the kind-9 elder, each giving its reward. */
public class QuestItemTest {
  @Test
  public void elderTakesQuestItems() throws Exception {
    GameScreen game = Harness.newGame();
    Harness.putPlayer(game, 5, 10, 0);
    KeyDoorTest.give(game, 8);
    Harness.press(Harness.FIRE);
    assertEquals("nobody to give it to", StoryData.itemDescriptions[8], game.message);
    Harness.readMessages(game);

    Harness.putPlayer(game, 10, 4, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals(150, game.maxHealth);
    assertTrue(GameScreen.hasBoost);
    KeyDoorTest.give(game, 9);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals(20, game.maxStack);
    KeyDoorTest.give(game, 10);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    // 14 is 2 + 4 + 8, one bit for each of the three items.
    assertEquals("progress bits 1, 2, 3", 14, game.progressFlags[0]);
    // give only fills slot 1, so an empty slot 1 shows the last item was taken.
    assertEquals(0, game.slotTypes[1]);
  }
}
