/*
 * Drives the running program from its menu into a locked mode, checks the purchase prompt,
 * confirms the order and sees it stay unpaid, then backs out and starts mode 1 instead. Every step
 * goes through Harness key presses and screen waits, so the asserts read static state shared by
 * RegistrationManager and DCWall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {

    @Test
    public void aLockedModeShowsItsPromptWhichStaysUnpaidAndBackLeadsToTheFreeMode() {
        Harness.startToMenu();
        Harness.press(-2);
        Harness.press(-5);
        Harness.toScreen(7);
        assertEquals(1, RegistrationManager.currentMode);
        // The prompt must carry the price and report zero of two messages sent.
        assertTrue(Harness.promptText().contains(RegistrationManager.priceText + "还有更多意想不到的关卡等着你哦！您已发送短信0条，还需发送2条。"));
        Harness.press(-5);
        // SmsSender answers unsent while its paid flag stays false, so the dialog's notSent flag
        // gets set and nothing unlocks.
        Harness.waitFor("the not-sent line", () -> RegistrationManager.promptDialog.notSent);
        assertFalse(RegistrationManager.mode1Unlocked);
        assertEquals(0, RegistrationManager.smsSent1);
        assertEquals(7, DCWall.state);
        Harness.press(-7);
        Harness.toScreen(2);
        Harness.press(-1);
        Harness.press(-5);
        Harness.toScreen(10);
        assertEquals(1, DCWall.gameType);
    }
}
