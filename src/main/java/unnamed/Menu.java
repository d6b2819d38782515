package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One screen of text with a title and up to two soft key buttons. */
public final class Menu {

    /** Background colours by style index */
    private static final int[] backgrounds = { 0x000000 };

    /** Title anchor: Graphics.HCENTER, LEFT or RIGHT */
    private int align = Graphics.LEFT;
    /** Extra pixels between lines */
    private int gap;
    /** Index into backgrounds */
    private int background;
    private String title;
    /** Item texts as added */
    private Vector items = new Vector();
    /** Item texts wrapped to the width */
    private Vector lines = new Vector();
    /** Button id per slot: 0 left soft key, 1 right soft key */
    private int[] buttons = { -1, -1 };
    private int width;
    private int height;
    /** Slot pressed with the pointer, -1 if none */
    private int pointerSlot = -1;

    /** Splits text at each backslash-n and wraps every part to the width in the prompt font. */
    static Vector wrap(String text, int width) {
        Vector out = new Vector();
        int start = 0;
        // Empty text, and text ending in the separator, each give an empty last part.
        while (start <= text.length()) {
            // The separator is two characters, a backslash and an n, hence the step of 2 below.
            int end = text.indexOf("\\n", start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            // counts[0] is the number of lines and counts[1] onward their lengths, cut from the
            // part in order.
            byte[] counts = RegistrationManager.splitLines(part, width, 1);
            int pos = 0;
            for (int i = 1; i <= counts[0]; i++) {
                out.addElement(part.substring(pos, pos + counts[i]));
                pos += counts[i];
            }
            start = end + 2;
        }
        return out;
    }

    public void setStyle(int align, int gap, int background) {
        this.align = align;
        this.gap = gap;
        this.background = background;
    }

    public void setTitle(String title, Image icon) {
        this.title = title;
    }

    public void addItem(int id, int type, String text, Image[] icons, int flags) {
        items.addElement(text);
    }

    public void addButton(int buttonId, int slot) {
        buttons[slot] = buttonId;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        // Lines are rebuilt only here, so items added afterwards show only after the next setSize.
        lines.removeAllElements();
        for (int k = 0; k < items.size(); k++) {
            // This leaves a 4 px margin on each side, since render draws lines from x + 4.
            Vector wrapped = wrap((String) items.elementAt(k), w - 8);
            for (int i = 0; i < wrapped.size(); i++) {
                lines.addElement(wrapped.elementAt(i));
            }
        }
    }

    public void onEnter() {
        pointerSlot = -1;
    }

    /** Returns {slot, buttonId} for a soft key, FIRE or pointer press on a button, else null. */
    public int[] handleInput(int key) {
        // A pointer press counts once, and a soft key or FIRE overrides it.
        int slot = pointerSlot;
        pointerSlot = -1;
        if (key == -6 || key == -5) {
            slot = 0;
        } else if (key == -7) {
            slot = 1;
        }
        // A slot with no button gives null.
        if (slot < 0 || buttons[slot] < 0) {
            return null;
        }
        return new int[] { slot, buttons[slot] };
    }

    public void render(Graphics g, int x, int y) {
        Font font = RegistrationManager.font;
        int lineH = font.getHeight() + gap;
        g.setColor(backgrounds[background]);
        g.fillRect(x, y, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        int tx = align == Graphics.HCENTER ? width / 2 : align == Graphics.RIGHT ? width - 4 : 4;
        if (title != null) {
            g.drawString(title, x + tx, y + gap, Graphics.TOP | align);
        }
        // The first line sits two line heights below the title.
        int ty = y + gap + lineH * 2;
        for (int k = 0; k < lines.size(); k++) {
            g.drawString((String) lines.elementAt(k), x + 4, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineH;
        }
        if (buttons[0] >= 0) {
            RegistrationManager.drawLeftText(Text.getButtonLabel(buttons[0]), 0xffffff, 0, g);
        }
        if (buttons[1] >= 0) {
            RegistrationManager.drawRightText(Text.getButtonLabel(buttons[1]), 0xffffff, 0, g);
        }
    }

    /** A press on the soft key row chooses the button on that side. */
    public void handlePointer(int x, int y) {
        // The soft key row is the bottom two font heights plus 4 px; its left half is slot 0.
        if (y >= height - 2 * (RegistrationManager.font.getHeight() + 2)) {
            pointerSlot = x < width / 2 ? 0 : 1;
        }
    }
}
