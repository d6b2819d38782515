/*
 * Hosts the game: the first startApp creates the DCWall canvas, shows it, registers three buttons
 * with Text and starts the canvas loop on its own thread. destroyApp stops that loop by clearing
 * DCWall.running. The static instance lets other code reach platformRequest through openLink.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its loop. */
public final class AppMidlet extends MIDlet {

    /**
     * Set by the constructor; getInstance and openLink depend on the MIDlet having been created.
     */
    private static AppMidlet instance;
    private DCWall canvas;

    public AppMidlet() {
        instance = this;
    }

    public static AppMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its loop are made once
        if (canvas != null) {
            return;
        }
        canvas = new DCWall();
        Display.getDisplay(this).setCurrent(canvas);
        Text.registerButton(1, 288, null, 0);
        Text.registerButton(5, 289, null, 0);
        Text.registerButton(6, 290, null, 0);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The loop exits at its next check of this flag.
        DCWall.running = false;
        notifyDestroyed();
    }

    public Menu createMenu() {
        return new Menu();
    }

    public void showScreen(int id) {
        DCWall.pushScreen(id);
    }

    public static void openLink(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
