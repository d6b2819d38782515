package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless and drives it through the canvas's key handlers. */
final class Harness {

    static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "unnamed.AppMidlet" });
        waitFor("the loop's trial gate", () -> DCWall.trial != null);
    }

    /** A private field, to read what a screen shows. */
    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the trial screen on show. */
    static String trialText(TrialManager trial) {
        Object menu = field(trial, "linkUrl");
        return menu == null ? "" : field(menu, "items").toString();
    }

    static void waitFor(String what, BooleanSupplier condition) {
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
        waitFor("key " + key + " taken", () -> DCWall.key == 0);
    }

    static void toScreen(int screen) {
        waitFor("screen " + screen, () -> DCWall.state == screen);
    }

    /** Starts the MIDlet and passes the trial intro with its play button. */
    static void startToMenu() {
        start();
        toScreen(5);
        press(-6);
        toScreen(2);
    }
}
