package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

    /** Breaks every block of the stage, each time with play held while the ball is aimed. */
    private static void clearStage() {
        for (int k; (k = Harness.lowestBreakable()) >= 0;) {
            int target = k;
            int before = GameState.objects[k];
            Text.setEnabled(false);
            Harness.sleep(60);
            Harness.aimBelow(k);
            Text.setEnabled(true);
            Harness.waitFor("object " + k + " hit", () -> GameState.objects[target] != before);
        }
    }

    private static void clearStageToTheNext(int next) {
        clearStage();
        Harness.waitFor("stage " + next, () -> GameState.stage == next && GameState.balls[0][1] != 0);
    }

    @Test
    public void anAdventureLevelLightsItsPictureThenTheNextLevelPlaysUntilTheRunEnds() {
        Harness.startToMenu();
        Harness.press(-5);
        Harness.toScreen(10);
        clearStageToTheNext(1);
        clearStage();
        Harness.toScreen(24);
        Harness.waitFor("the picture lit", () -> DCWall.stateTime >= 1000);
        Harness.press(-5);
        Harness.waitFor("the fade", () -> DCWall.subState == 6);
        Harness.toScreen(10);
        assertEquals(1, DCWall.levelIndex);
        assertEquals(2, DCWall.world);
        assertEquals(2, DCWall.stageOffset);
        assertEquals(3, GameScreen.palette);
        clearStageToTheNext(1);
        clearStage();
        Harness.toScreen(2);
    }
}
