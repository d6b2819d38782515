package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** A vector sprite: frames of coloured shapes, animated at a fixed frame time. */
public final class Sprite {

    /** Lines of /sprites.txt by sprite id, read once */
    private static Hashtable table;

    /** Per frame: {pivotX, pivotY, 0, shape count, then per shape: type, colour high, colour low, x1, y1, x2, y2} */
    public short[][] frames;
    /** Frame drawn now */
    public int frame;
    /** Index of the count of 5-short entries in a frame */
    public int shapeOffset = 2;
    /** {width, height, pivotX, pivotY, frame count, frame ms} */
    private short[] header;
    private boolean loop;
    /** Time spent on the current frame, in ms */
    private int time;
    private boolean finished;

    /**
     * Builds the data of sprite ids[0] from its line "width height pivotX pivotY frames colour":
     * element 0 is the header, then each frame is one filled rectangle of the sprite's size.
     */
    public static short[][] loadData(int[] ids) {
        // The ids table splits each line at its first space, so the value is the five or six
        // fields after the id.
        if (table == null) {
            table = Text.readTable("/sprites.txt", ' ');
        }
        // Only ids[0] is read, and it must have a line in /sprites.txt.
        String line = (String) table.get(String.valueOf(ids[0]));
        int[] v = new int[6];
        int start = 0;
        for (int n = 0; n < 6; n++) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            // the colour is hex RRGGBB
            v[n] = Integer.parseInt(line.substring(start, end), n == 5 ? 16 : 10);
            start = end + 1;
        }
        short[][] data = new short[v[4] + 1][];
        // Every loaded sprite steps at 100 ms a frame. Element 0 doubles as the header, so the
        // data holds frame count + 1 arrays.
        data[0] = new short[] { (short) v[0], (short) v[1], (short) v[2], (short) v[3], (short) v[4], 100 };
        for (int k = 1; k <= v[4]; k++) {
            // The shape count at index 2 is 0, so the shape list starts at index 3. The colour is
            // split in two: 0x12AB34 gives a high short of 0x12 and a low short of (short) 0xAB34.
            // draw masks the low short back to 0xAB34.
            data[k] = new short[] { (short) v[2], (short) v[3], 0, 1, 1, (short) (v[5] >> 16), (short) v[5], 0, 0,
                    (short) v[0], (short) v[1] };
        }
        return data;
    }

    public Sprite(short[][] data, boolean loop) {
        header = data[0];
        // data must hold at least header[4] frames after the header.
        frames = new short[header[4]][];
        for (int k = 0; k < frames.length; k++) {
            frames[k] = data[k + 1];
        }
        this.loop = loop;
    }

    public short[] getData() {
        return header;
    }

    public void setFrame(int index) {
        frame = index;
        time = 0;
        finished = false;
    }

    /** Steps the frames; a looping sprite starts over, another one finishes after its last frame. */
    public void animate(int delta) {
        time += delta;
        // One large delta can step several frames, and the remainder carries over. For example,
        // 250 ms at 100 ms a frame steps two frames and keeps 50.
        while (time >= header[5] && !finished) {
            time -= header[5];
            if (frame + 1 < frames.length) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                // A finished sprite stays on its last frame until setFrame.
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** Draws each shape of the current frame in its own colour, with the pivot at x, y. */
    public void draw(Graphics g, int x, int y) {
        short[] f = frames[frame];
        int left = x - f[0];
        int top = y - f[1];
        // This skips f[shapeOffset] entries of 5 shorts to reach the shape count. For a loaded
        // frame that is 2 + 0 * 5 + 1 = 3, and f[3] = 1 shape.
        int i = shapeOffset + f[shapeOffset] * 5 + 1;
        int n = f[i];
        while (--n >= 0) {
            int shape = f[++i];
            // The high short supplies the red byte and the low short green and blue. The mask
            // undoes the sign that the cast to short gave the low short.
            g.setColor((f[++i] & 0xFF) << 16 | f[++i] & 0xFFFF);
            int x1 = left + f[++i];
            int y1 = top + f[++i];
            // For rectangles and ellipses, x2 and y2 are a width and a height. Only lines and
            // triangles offset them as points.
            int x2 = f[++i];
            int y2 = f[++i];
            switch (shape) {
            case 1:
                g.fillRect(x1, y1, x2, y2);
                break;
            case 2:
                g.drawRect(x1, y1, x2, y2);
                break;
            case 3:
                g.drawLine(x1, y1, left + x2, top + y2);
                break;
            case 4:
                fillEllipse(g, x1, y1, x2, y2, 1);
                break;
            case 5:
                // A triangle reads two more shorts than the other shapes, so its entry is 9 shorts
                // long instead of 7.
                fillTriangle(g, x1, y1, left + x2, top + y2, left + f[++i], top + f[++i], 1);
                break;
            }
        }
    }

    public int getWidth() {
        return header[0];
    }

    public int getHeight() {
        return header[1];
    }

    public int getPivotX() {
        return header[2];
    }

    public int getPivotY() {
        return header[3];
    }

    public static void fillEllipse(Graphics g, int x, int y, int w, int h, int mode) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int mode) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
