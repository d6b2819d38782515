/*
 * Runs the whole program with a one-second play limit. It waits for the intro showing ten launches
 * left, enters play, then waits for the expired status. It presses that status's exit and waits
 * until DCWall stops running.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {

    @Test
    public void introPlayThenTheTimeLimitShowsTheExpiredStatusWhoseExitEnds() {
        // the test's own settings: one second of play
        Text.getSetting(11);
        // Set before Harness.start so the started program reads the one-second limit.
        Text.settings.put("11", "1");
        Harness.start();
        Harness.toScreen(5);
        String launchesLeft = Text.format(Text.getText(324), new String[] { "10" });
        Harness.waitFor("the intro", () -> Harness.trialText(DCWall.trial).contains(launchesLeft));
        Harness.press(-6);
        Harness.toScreen(2);
        assertTrue(Text.isEnabled());
        Harness.press(-5);
        Harness.toScreen(10);
        Harness.toScreen(5);
        Harness.waitFor("the expired status", () -> Harness.trialText(DCWall.trial).contains(Text.getText(326)));
        Harness.press(-7);
        Harness.waitFor("the MIDlet to end", () -> !DCWall.running);
    }
}
