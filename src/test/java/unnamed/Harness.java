package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless and drives it through the canvas's key handlers. */
final class Harness {

    static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "unnamed.AppMidlet" });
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
