/*
 * Gives two remote bombs (type 4) and fires twice. With hasTorch false, fire only shows the item's
 * description. With hasTorch true, the player carries a kind-28 entity and slot 1 becomes type 7,
 * the trigger. After 60 frames the bomb is still alone in row 4; firing from (10,10) sets it off,
 * leaving one type-4 bomb.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The remote bomb needs the detonator; placed, its slot becomes the trigger, which sets it off. */
public class RemoteBombTest {
  @Test
  public void placeThenTrigger() throws Exception {
    GameScreen game = Harness.newGame();
    Harness.putPlayer(game, 3, 10, 2);
    KeyDoorTest.give(game, 4);
    // Two bombs so that one is left after the placed one goes off.
    game.slotCounts[1] = 2;
    GameScreen.hasTorch = false;
    Harness.press(Harness.FIRE);
    assertEquals(StoryData.itemDescriptions[4], game.message);
    Harness.readMessages(game);

    GameScreen.hasTorch = true;
    Harness.press(Harness.FIRE);
    Harness.waitFor("bomb placed", () -> game.player.carried != null, 1000);
    assertEquals(28, game.player.carried.kind);
    assertEquals(7, game.slotTypes[1]);
    Harness.sleepFrames(60);
    assertEquals("waits for the trigger", 1, game.world.spriteGrid[4].length);
    Harness.putPlayer(game, 10, 10, 2);
    Harness.press(Harness.FIRE);
    Harness.waitFor("set off", () -> game.player.carried == null, 1000);
    assertEquals("one left", 4, game.slotTypes[1]);
    assertEquals(1, game.slotCounts[1]);
  }
}
