/*
 * Tests TrialManager directly against settings and records that Text keeps in statics. The program
 * starts once for the whole class. After each test, Text.settings is cleared so the next read
 * reloads it, which drops any puts or removes that test made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrialRulesTest {

    @BeforeClass
    public static void start() {
        Harness.start();
    }

    @After
    public void rereadSettings() {
        Text.settings = null;
    }

    /** A start of the program as the trial sees it, up to its first screen. */
    private static TrialManager launch() {
        // Each launch adds one to the pc record, as the countdown test checks.
        TrialManager trial = new TrialManager();
        trial.handleCommand(2);
        trial.updateMenu(0);
        return trial;
    }

    @Test
    public void launchesCountDownAcrossRestartsAndStayExpiredPast127() {
        // Starting at the stored count plus one keeps the loop right whatever earlier tests
        // recorded. Launch n up to 10 shows 11 - n left, e.g. launch 3 shows 8. Every launch from
        // 11 to 140 must show the expired text, past 127 too.
        for (int n = Text.loadRecord("pc")[0] + 1; n <= 140; n++) {
            String shown = Harness.trialText(launch());
            if (n <= 10) {
                assertEquals(n, Text.loadRecord("pc")[0]);
                assertTrue(shown.contains(Text.format(Text.getText(324), new String[] { "" + (11 - n) })));
            } else {
                assertTrue("launch " + n + " is expired", shown.contains(Text.getText(325)));
            }
        }
    }

    @Test
    public void theTimeLimitCountsOnlyPlayAfterItWasChosen() {
        // Loads the map first so the puts below do not hit a null Text.settings.
        Text.getSetting(11);
        Text.settings.put("11", "2");
        Text.settings.put("12", "0");
        TrialManager trial = launch();
        // These five seconds pass before updateMenu(-6) chooses the limit, so they must not count
        // toward it.
        trial.advanceTimer(5000);
        assertEquals(4, trial.updateMenu(-6));
        trial.advanceTimer(2000);
        trial.updateMenu(0);
        assertTrue(Harness.trialText(trial).contains(Text.getText(323)));
        // At exactly two seconds the limit has not run out, and one more unit makes it expire.
        trial.advanceTimer(1);
        trial.updateMenu(0);
        assertTrue(Harness.trialText(trial).contains(Text.getText(326)));
    }

    @Test
    public void noGateWithoutSetting10() {
        Text.getSetting(10);
        Text.settings.remove("10");
        TrialManager trial = new TrialManager();
        assertFalse(trial.handleCommand(2));
        assertEquals(2, trial.updateMenu(0));
    }
}
