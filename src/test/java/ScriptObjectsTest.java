/*
 * Places scripted objects on a new game and fires at each from a nearby cell, reading off the
 * messages between steps. The lever sets itemFlags[0], takes itemEffects as its script and drops
 * bombs into slot 1. The vent fills row 8 until firing clears its param and sets switchFlags[0].
 * The gatekeeper takes nothing without type 12; given it, the keeper is removed, flag byte 4
 * becomes -1 and the later slots move up. The gate sets flag byte 6 to -1, and the spring refills
 * hp.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The switch (opcode 9), the emitter (13, 12), the gatekeeper (2, 11), the stone gate (kind 15) and the spring (10). */
public class ScriptObjectsTest {
  @Test
  public void objectsRunTheirScripts() throws Exception {
    GameScreen game = Harness.newGame();
    Entity lever = Harness.place(game, 5, 3, 8, 0, 1);
    Harness.putPlayer(game, 3, 9, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals("on", 2, game.itemFlags[0]);
    assertSame(StoryData.itemEffects, lever.script);
    assertEquals("bombs fell out", 2, game.slotTypes[1]);

    Entity vent = Harness.place(game, 17, 14, 10, 0, 1);
    Harness.waitFor("emitting", () -> game.world.spriteGrid[8].length > 0, 3000);
    Harness.putPlayer(game, 14, 11, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals("switched off", 0, vent.param);
    assertEquals(2, game.switchFlags[0]);

    Harness.place(game, 11, 9, 8, 0, 1);
    game.selectedSlot = 0;
    Harness.putPlayer(game, 9, 9, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertEquals("no letter, so none taken", 0, game.slotTypes[2]);
    // Flag byte 4 is reset so that the -1 checked later can only come from this second keeper.
    GameCanvas.setFlagByte(4, 0);
    Entity keeper = Harness.place(game, 11, 9, 8, 0, 1);
    // The letter (type 12) goes into slot 1 and the bombs into slot 2, so taking the letter should
    // move the bombs back into slot 1.
    game.slotTypes[2] = 2;
    game.slotCounts[2] = game.slotCounts[1];
    game.slotTypes[1] = 12;
    game.slotCounts[1] = 1;
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(keeper));
    assertEquals("destroyed for good", -1, GameCanvas.getFlagByte(4));
    assertEquals("letter taken, bombs moved up", 2, game.slotTypes[1]);
    assertEquals(0, game.slotTypes[2]);

    Entity gate = Harness.place(game, 15, 14, 13, 0, 0);
    Harness.putPlayer(game, 14, 14, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    assertFalse(Arrays.asList(game.world.spriteGrid[7]).contains(gate));
    assertEquals(-1, GameCanvas.getFlagByte(6));

    // Starting at 20 hp leaves the spring room to show a refill to 100.
    game.player.hp = 20;
    Harness.putPlayer(game, 17, 7, 0);
    Harness.press(Harness.FIRE);
    Harness.readMessages(game);
    Harness.waitFor("full again", () -> game.player.hp == 100, 8000);
  }
}
