/*
 * Drives paid orders through the menu prompts and the game-over offers, with SmsSender.paid set
 * before any test. Key -2 steps to the next menu entry, -5 confirms and -7 backs out. The tests
 * cover a mode needing two messages, one needing a single message, reloading the unlocks, an
 * unlocked mode, backing out of a prompt, and the offers made when the last ball is lost.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Paid orders, one MIDlet for all: each test goes on from the screen the one before left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseRulesTest {

    @BeforeClass
    public static void start() {
        Harness.startToMenu();
        SmsSender.paid = true;
    }

    /** From the menu, the prompt of the next entry. */
    private static void nextEntryPrompt() {
        // Moves to the next menu entry and opens its purchase prompt on screen 7.
        Harness.press(-2);
        Harness.press(-5);
        Harness.toScreen(7);
    }

    /** A run chosen after an earlier one: the trial notice first, then play. */
    private static void playAfterTheNotice() {
        // A chosen run passes through the trial gate, and -7 there leads on to play on screen 10.
        Harness.press(-5);
        Harness.toGate();
        Harness.press(-7);
        Harness.toScreen(10);
    }

    private static void gameOverOffers(int mode) {
        // Losing the last ball brings up the prompt, and the assertion checks which mode it
        // offers.
        Harness.loseLastBall();
        Harness.toScreen(7);
        assertEquals(mode, RegistrationManager.currentMode);
    }

    @Test
    public void a_twoMessageModeUnlocksAtItsSecondMessageAndStartsItsRun() {
        // The first confirm keeps the prompt up with the count showing one sent and one still
        // needed. The second unlocks mode 1 and starts a run of game type 2, whose first level the
        // test clears before backing out.
        nextEntryPrompt();
        Harness.press(-5);
        Harness.waitFor("the new count", () -> Harness.promptText().contains("您已发送短信1条，还需发送1条。"));
        assertFalse(RegistrationManager.mode1Unlocked);
        assertEquals(7, DCWall.state);
        Harness.press(-5);
        Harness.toScreen(10);
        assertTrue(RegistrationManager.mode1Unlocked);
        assertEquals(2, DCWall.gameType);
        assertFalse(GameState.playerMarkerShown);
        Harness.clearStageToTheNext(1);
        Harness.clearStage();
        Harness.waitFor("the next level", () -> GameState.stage != 1);
        assertEquals(1, DCWall.levelIndex);
        Harness.press(-7);
        Harness.toScreen(2);
    }

    @Test
    public void b_oneMessageModeUnlocksAtOnceAndReturnsToTheMenu() {
        // Mode 4 needs a single message, so it unlocks on the first confirm with smsSent4 at 1 and
        // returns to the menu.
        nextEntryPrompt();
        Harness.press(-5);
        Harness.toScreen(2);
        assertTrue(RegistrationManager.mode4Unlocked);
        assertEquals(1, RegistrationManager.smsSent4);
    }

    @Test
    public void c_theUnlocksSurviveARestart() {
        // The fields are wiped in memory, and initResources must read them back from where they
        // were kept.
        RegistrationManager.mode1Unlocked = false;
        RegistrationManager.mode4Unlocked = false;
        RegistrationManager.smsSent4 = 0;
        RegistrationManager.initResources();
        assertTrue(RegistrationManager.mode1Unlocked);
        assertTrue(RegistrationManager.mode4Unlocked);
        assertEquals(1, RegistrationManager.smsSent4);
    }

    @Test
    public void d_anUnlockedModeStartsWithoutPromptAfterTheTrialNotice() {
        playAfterTheNotice();
        assertEquals(3, DCWall.gameType);
        Harness.press(-7);
        Harness.toScreen(2);
    }

    @Test
    public void e_backFromAModePromptReturnsToTheMenu() {
        // Backing out of the mode 5 prompt returns to the menu and leaves mode 5 locked.
        nextEntryPrompt();
        assertEquals(5, RegistrationManager.currentMode);
        Harness.press(-7);
        Harness.toScreen(2);
        assertFalse(RegistrationManager.mode5Unlocked);
    }

    @Test
    public void f_backFromTheGameOverOfferEndsTheRun() {
        // Two -2 presses bring the menu back to entry 0 before play starts.
        Harness.press(-2);
        Harness.press(-2);
        Harness.waitFor("the first entry", () -> RegistrationManager.menuIndex == 0);
        playAfterTheNotice();
        // Backing out of the mode 2 offer ends the run, clears pendingAction to 0 and leaves mode
        // 2 locked.
        gameOverOffers(2);
        Harness.press(-7);
        Harness.toScreen(2);
        assertEquals(0, RegistrationManager.pendingAction);
        assertFalse(RegistrationManager.mode2Unlocked);
    }

    @Test
    public void g_gameOverOffersMoreLivesThenEndlessRevivals() {
        playAfterTheNotice();
        gameOverOffers(2);
        // Accepting the mode 2 offer resumes play with 3 lives. The next game over offers mode 3,
        // which needs two messages and resumes with 3 lives after the second. From then on, a lost
        // last ball refills the lives to 3 without leaving screen 10.
        Harness.press(-5);
        Harness.toScreen(10);
        assertTrue(RegistrationManager.mode2Unlocked);
        assertEquals(3, GameState.lives);

        gameOverOffers(3);
        Harness.press(-5);
        Harness.waitFor("the new count", () -> Harness.promptText().contains("你已发送 1条,还需发送1条。"));
        assertFalse(RegistrationManager.mode3Unlocked);
        Harness.press(-5);
        Harness.toScreen(10);
        assertEquals(3, GameState.lives);

        Harness.loseLastBall();
        Harness.waitFor("the run to go on", () -> GameState.lives == 3);
        assertEquals(10, DCWall.state);
    }

    @Test
    public void h_textHelpersMeasureWithThePromptFont() {
        Font font = RegistrationManager.font;
        String text = "WWWWWWWWWW";
        // The width fits three W's but not four. splitLines gives chunks of 3, 3, 3 and 1
        // characters, summing to the ten, after a leading 4. findBreakIndex gives 3, the length of
        // the first chunk that fits. findLastBreak gives 7, where the last three characters start.
        // At the full width the whole string fits: 10 from the front and 0 from the back.
        int width = font.stringWidth("WWW") + 1;
        byte[] lines = RegistrationManager.splitLines(text, width, 1);
        assertArrayEquals(new byte[] { 4, 3, 3, 3, 1 }, java.util.Arrays.copyOf(lines, 5));
        assertEquals(3, RegistrationManager.findBreakIndex(text, width));
        assertEquals(7, RegistrationManager.findLastBreak(text, width));
        assertEquals(10, RegistrationManager.findBreakIndex(text, font.stringWidth(text)));
        assertEquals(0, RegistrationManager.findLastBreak(text, font.stringWidth(text)));
    }
}
