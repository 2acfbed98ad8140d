/*
 * Two type-3 items heal 30 to 80 and 90 to the capped 100. A third heal races a 20-point trap hit.
 * Item 12 shows its description and stays in its slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Medicine heals 50 up to the maximum, a point a frame; the letter shows its text. */
public class HealAndLetterTest {
  @Test
  public void healThenRead() throws Exception {
    GameScreen game = Harness.newGame();
    game.player.hp = 30;
    // Keeps displayedHp in step with hp, since the heal adds its 50 to displayedHp at once, as
    // asserted below.
    game.displayedHp = 30;
    KeyDoorTest.give(game, 3);
    game.slotCounts[1] = 2;
    Harness.press(Harness.FIRE);
    assertEquals(80, game.displayedHp);
    assertTrue("climbs a point a frame", game.player.hp < 80);
    Harness.waitFor("healed", () -> game.player.hp == 80 && !game.hpAnimating, 6000);
    game.player.hp = 90;
    Harness.press(Harness.FIRE);
    Harness.waitFor("healed to the maximum", () -> game.player.hp == 100, 3000);
    assertEquals("both used", 0, game.slotTypes[1]);

    game.player.hp = 30;
    KeyDoorTest.give(game, 3);
    Harness.putPlayer(game, 3, 10, 4);
    Harness.press(Harness.FIRE);
    Harness.place(game, 3, 3, 10, 0, 2);
    Harness.waitFor("hit while healing", () -> game.player.timers[1] > 0, 3000);
    // Moving off the trap stops further hits.
    Harness.putPlayer(game, 9, 9, 4);
    Harness.waitFor("healed", () -> !game.hpAnimating, 6000);
    // 30 + 50 - 20 = 60, so neither change overwrites the other.
    assertEquals("the hit keeps its 20, the heal its 50", 60, game.player.hp);

    KeyDoorTest.give(game, 12);
    Harness.press(Harness.FIRE);
    assertEquals(StoryData.itemDescriptions[12], game.message);
    assertEquals(1, Harness.readMessages(game));
    assertEquals("the letter stays", 12, game.slotTypes[1]);
  }
}
