/*
 * Plays an adventure run end to end in the headless MIDlet. It clears both stages of the first
 * level, waits on picture screen 24 for a second, and confirms. It then checks that the next level
 * starts at world 2 with stage offset 2 and palette 3, clears that level too, and expects the menu
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

    @Test
    public void anAdventureLevelLightsItsPictureThenTheNextLevelPlaysUntilTheRunEnds() {
        Harness.startToMenu();
        Harness.press(-5);
        Harness.toScreen(10);
        Harness.clearStageToTheNext(1);
        Harness.clearStage();
        Harness.toScreen(24);
        Harness.waitFor("the picture lit", () -> DCWall.stateTime >= 1000);
        Harness.press(-5);
        Harness.waitFor("the fade", () -> DCWall.subState == 6);
        Harness.toScreen(10);
        assertEquals(1, DCWall.levelIndex);
        assertEquals(2, DCWall.world);
        assertEquals(2, DCWall.stageOffset);
        assertEquals(3, GameScreen.palette);
        Harness.clearStageToTheNext(1);
        Harness.clearStage();
        Harness.toScreen(2);
    }
}
