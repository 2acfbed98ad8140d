import static org.junit.Assert.*;

import org.junit.Test;

/** A monster sees the player in its sight box only when no wall stands between. */
public class SightTest {
  @Test
  public void wallsHideThePlayer() throws Exception {
    GameScreen game = Harness.newGame();
    Entity behindWall = Harness.place(game, 2, 6, 1, 0, 0);
    Harness.putPlayer(game, 6, 3, 0); // inside the house: wall cell (6, 2) between
    for (int i = 0; i < 8; i++) {
      Harness.sleepFrames(1);
      assertTrue("blocked monster stays calm", behindWall.nextState < 3);
    }
    Entity inTheOpen = Harness.place(game, 2, 3, 1, 0, 0);
    Harness.putPlayer(game, 3, 3, 0);
    Harness.waitFor("open monster alerted, then attacks", () -> inTheOpen.state == 3, 2000);
  }
}
