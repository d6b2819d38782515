package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless and drives it through the canvas's key handlers. */
final class Harness {

    static void start() {
        // The in-memory record store gives each JVM a start with no saved data. The MIDlet runs on
        // a 240 by 320 device.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "unnamed.AppMidlet" });
        // The loop sets DCWall.trial. Nothing can be driven before it exists.
        waitFor("the loop's trial gate", () -> DCWall.trial != null);
    }

    /** A private field, to read what a screen shows; owner is a Class for a static field. */
    static Object field(Object owner, String name) {
        try {
            // For a static field, the owner passed to get is ignored.
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the trial screen on show. */
    static String trialText(TrialManager trial) {
        Object menu = field(trial, "currentScreen");
        return menu == null ? "" : field(menu, "items").toString();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Conditions are polled every 2 ms and fail after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(2);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key press that the loop has taken. */
    static void press(int key) {
        DCWall.instance.keyPressed(key);
        DCWall.instance.keyReleased(key);
        // The loop clears DCWall.key once it has handled the press, so the next press cannot
        // overwrite this one.
        waitFor("key " + key + " taken", () -> DCWall.key == 0);
    }

    static void toScreen(int screen) {
        waitFor("screen " + screen, () -> DCWall.state == screen);
    }

    /** The trial gate, once its screen takes keys. */
    static void toGate() {
        toScreen(5);
        // State 5 is set before the gate builds its screen. Keys sent earlier would be lost.
        waitFor("the gate's screen", () -> field(DCWall.trial, "currentScreen") != null);
    }

    /** Starts the MIDlet and passes the trial intro with its play button. */
    static void startToMenu() {
        start();
        toGate();
        press(-6);
        toScreen(2);
    }

    /** The message of the purchase prompt, its lines joined. */
    static String promptText() {
        StringBuffer text = new StringBuffer();
        for (Object line : (Vector<?>) field(RegistrationManager.promptDialog, "lines")) {
            text.append(line);
        }
        return text.toString();
    }

    /** With play held, the last ball falls below the screen; play then goes on. */
    static void loseLastBall() {
        // Play is held while the ball is edited, so the loop never steps a half-set ball.
        Text.setEnabled(false);
        sleep(100);
        GameState.launch();
        GameState.lives = 1;
        int[] ball = GameState.balls[0];
        // Ball positions are 8.8 fixed point. Because + binds before <<, this is (height + 10) <<
        // 8, for example (320 + 10) << 8 = 84480.
        ball[5] = DeviceInfo.getHeight() + 10 << 8;
        ball[7] = 41;
        Text.setEnabled(true);
    }

    /** The breakable object of the stage lowest on the screen, -1 if none is left. */
    static int lowestBreakable() {
        int[] info = GameState.levelInfo[GameState.stage];
        int found = -1;
        // A stage's objects start at info[7] and number info[1].
        for (int k = info[7]; k < info[7] + info[1]; k++) {
            int obj = GameState.objects[k];
            // Types above 2 can break. The lowest one is aimed first so the upward ball reaches it
            // before any other block.
            if (GameState.isObjectActive(obj) && GameState.objectType(obj) > 2
                    && (found < 0 || GameState.objectRow(obj) > GameState.objectRow(GameState.objects[found]))) {
                found = k;
            }
        }
        return found;
    }

    /** Breaks every block of the stage in the loop, each time with play held while the ball is aimed. */
    static void clearStage() {
        for (int k; (k = lowestBreakable()) >= 0;) {
            int target = k;
            int before = GameState.objects[k];
            Text.setEnabled(false);
            sleep(60);
            aimBelow(k);
            Text.setEnabled(true);
            // Any change of the object counts as a hit. Blocks that need several hits are found
            // again by the next pass.
            waitFor("object " + k + " hit", () -> GameState.objects[target] != before);
        }
    }

    static void clearStageToTheNext(int next) {
        clearStage();
        // Stage number alone is not enough: this also waits until the ball of the next stage is in
        // play.
        waitFor("stage " + next, () -> GameState.stage == next && GameState.balls[0][1] != 0);
    }

    /** The ball in flight just below object k, going up: it hits within two 8 ms steps. */
    static void aimBelow(int k) {
        GameState.launch();
        int obj = GameState.objects[k];
        int[] ball = GameState.balls[0];
        // Columns are 12 px wide and rows 15 px high. Size 1 is one column wide, and size 3 is two
        // rows high.
        int w = GameState.objectSize(obj) == 1 ? 12 : 24;
        int h = GameState.objectSize(obj) == 3 ? 30 : 15;
        // For column 2 at size 1 this is (2 * 12 + 6) << 8 = 7680, the object's centre. The y is 5
        // px below its bottom.
        ball[4] = GameState.objectColumn(obj) * 12 + w / 2 << 8;
        ball[5] = GameState.objectRow(obj) * 15 + h + 5 << 8;
        ball[6] = 0;
        ball[7] = -41;
    }
}
