import static org.junit.Assert.*;

import org.junit.Test;

/** Walls hold the player even while a solid object stands on him; he walks out of the object. */
public class WallHoldsTest {
  @Test
  public void wallHoldsInsideAnObject() throws Exception {
    GameScreen game = Harness.newGame();
    Entity p = game.player;
    Harness.putPlayer(game, 1, 10, 6);
    Harness.place(game, 9, 1, 10, 0, 0);
    Harness.hold(Harness.LEFT, 30);
    assertEquals("held by wall column 0", 16 + 6, p.posX);
    Harness.hold(Harness.RIGHT, 30);
    assertTrue("walked out of the object", p.posX > 24 + 12);
  }
}
