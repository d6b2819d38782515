/*
 * Starts the MIDlet, enters play and launches the ball with the confirm key, then waits for the
 * first points. It then checks that one of GameScreen's 9-int crumbleData entries begins with 1
 * and that at least one object of stage 0 is inactive.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theLaunchedBallBreaksABlockThatCrumbles() {
        Harness.startToMenu();
        Harness.press(-5);
        Harness.toScreen(10);
        Harness.press(-5);
        Harness.waitFor("a block destroyed", () -> GameState.score > 0);
        int[] crumbles = (int[]) Harness.field(GameScreen.class, "crumbleData");
        boolean crumbling = false;
        for (int k = 0; k < crumbles.length; k += 9) {
            crumbling |= crumbles[k] == 1;
        }
        assertTrue("a crumble started", crumbling);
        boolean gone = false;
        for (int k = 0; k < GameState.levelInfo[0][1]; k++) {
            gone |= !GameState.isObjectActive(GameState.objects[k]);
        }
        assertTrue("a block is gone", gone);
    }
}
