/*
 * Shows the purchase prompt as screen 7 and turns its keys into an order. showPrompt wraps the
 * message and remembers the screen to return to. confirm sends the order through
 * RegistrationManager and, when smsSender reports the message sent, counts it for the current
 * mode. If that mode is still locked afterwards, the dialog is rebuilt with the new counts; once
 * it unlocks, the prompt gives way to the remembered screen. paint draws the title, the wrapped
 * lines, a red notice after a failed send, and the two soft-key labels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Screen 7: the purchase prompt built by RegistrationManager.promptPurchase. */
public final class PromptScreen {

    /**
     * Shared by every prompt; confirm reads its sent flag right after
     * RegistrationManager.sendOrderSms and takes it as the outcome of that send.
     */
    static SmsSender smsSender = new SmsSender();
    /** Message number of mode 6 orders */
    static int orderIndex;

    private String title;
    /**
     * Wrapped message lines, replaced on each showPrompt; paint draws one per row.
     */
    private Vector lines;
    /** Screen shown before the prompt */
    private int returnScreen;
    /** The last order was not sent */
    boolean notSent;

    /**
     * Clearing notSent here means a freshly built prompt, including one rebuilt after a failed
     * send, starts without the red notice.
     */
    public void showPrompt(String title, String msg) {
        this.title = title;
        // Wrapping 12 pixels narrower than the screen leaves the 6-pixel margin paint uses on each
        // side.
        lines = Menu.wrap(msg, RegistrationManager.screenWidth - 12);
        notSent = false;
        // a refresh while the prompt shows keeps the screen it came from
        if (DCWall.state != 7) {
            returnScreen = DCWall.state;
        }
        DCWall.pushScreen(7);
    }

    /** Rebuilds the message with the new counts. */
    public static void refresh() {
        // Rebuilding goes through RegistrationManager.promptPurchase for the mode now on show, not
        // through showPrompt directly.
        RegistrationManager.promptPurchase(RegistrationManager.currentMode);
    }

    void keyPressed(int key) {
        // Keys -6 and -5 both confirm and -7 clears the pending order; any other key is ignored.
        if (key == -6 || key == -5) {
            confirm();
        } else if (key == -7) {
            RegistrationManager.clearPending();
        }
    }

    /**
     * Sends one message and, only when it went out, raises the per-mode count, reports the
     * completed order, and picks between staying on the prompt and leaving it.
     */
    private void confirm() {
        RegistrationManager.sendOrderSms();
        // Returning before the count is raised leaves the counters and the unlock state as they
        // were; the next paint adds text 407 below the message.
        if (!smsSender.sent) {
            notSent = true;
            return;
        }
        int mode = RegistrationManager.currentMode;
        // Modes outside 1 to 5 get no count here.
        switch (mode) {
        case 1:
            RegistrationManager.smsSent1++;
            break;
        case 2:
            RegistrationManager.smsSent2++;
            break;
        case 3:
            RegistrationManager.smsSent3++;
            break;
        case 4:
            RegistrationManager.smsSent4++;
            break;
        case 5:
            RegistrationManager.smsSent5++;
            break;
        }
        // The count is raised before this call, so onOrderCompleted sees the new total.
        RegistrationManager.onOrderCompleted();
        // A mode that needs more messages stays on the prompt with rebuilt counts. A mode that is
        // unlocked now returns to returnScreen, but only while screen 7 is still current.
        if (!isUnlocked(mode)) {
            RegistrationManager.refreshDialog();
        } else if (DCWall.state == 7) {
            // handleCommand may already have left the prompt
            DCWall.pushScreen(returnScreen);
        }
    }

    /**
     * Any mode outside 1 to 5 reports locked, so confirm takes the refreshDialog branch for it.
     */
    private static boolean isUnlocked(int mode) {
        switch (mode) {
        case 1:
            return RegistrationManager.mode1Unlocked;
        case 2:
            return RegistrationManager.mode2Unlocked;
        case 3:
            return RegistrationManager.mode3Unlocked;
        case 4:
            return RegistrationManager.mode4Unlocked;
        case 5:
            return RegistrationManager.mode5Unlocked;
        }
        return false;
    }

    void paint(Graphics g) {
        int w = RegistrationManager.screenWidth;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, RegistrationManager.screenHeight);
        RegistrationManager.drawLogo(g);
        Font font = RegistrationManager.font;
        // Each row is the font height plus a 2-pixel gap. The message starts two rows down, below
        // the title. For example, a 16-pixel font gives rows 18 apart, with the first line at y 36
        // and the second at 54.
        int lineH = font.getHeight() + 2;
        g.setFont(font);
        RegistrationManager.drawOutlinedText(g, title, w / 2, 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
        g.setColor(0);
        int y = lineH * 2;
        for (int k = 0; k < lines.size(); k++) {
            g.drawString((String) lines.elementAt(k), 6, y, Graphics.TOP | Graphics.LEFT);
            y += lineH;
        }
        // The notice goes one blank row below the last message line.
        if (notSent) {
            g.setColor(0xcc0000);
            g.drawString(Text.getText(407), 6, y + lineH, Graphics.TOP | Graphics.LEFT);
        }
        RegistrationManager.drawLeftText(Text.getText(405), 0xffffff, 0, g);
        RegistrationManager.drawRightText(Text.getText(406), 0xffffff, 0, g);
    }
}
