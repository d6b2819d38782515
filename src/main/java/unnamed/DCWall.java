/*
 * Runs the game loop and switches screens by the state number. run builds the trial manager,
 * sprites and resources, then about thirty times a second calls update with the elapsed
 * milliseconds, repaints and sleeps. update and paint both dispatch on state, while the key
 * handlers only record input that update reads once per frame. A run goes from startRun through
 * startLevel, sometimes via the trial gate, into play, and ends through levelDone or endRun back
 * at the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game canvas: the loop and the screens it shows. */
public final class DCWall extends Canvas implements Runnable {

    static DCWall instance;
    /** The loop runs until the MIDlet ends */
    static boolean running;
    static TrialManager trial;

    /** Screen: 0 splash, 2 menu, 5 trial gate, 7 purchase prompt, 10 play, 24 level progress */
    public static int state;
    /** Step inside the screen */
    public static int subState;
    /** Time since state or subState changed, in ms */
    public static int stateTime;
    /** 1 adventure, 2 brick mode, 3 timed, 4 endless */
    public static int gameType;
    public static int world;
    public static int levelIndex;
    /** Stages played in earlier endless rounds */
    public static int levelOffset;
    /** Stages of earlier adventure levels */
    public static int stageOffset;
    public static int lastLevelIndex;
    public static boolean showDebug;
    public static boolean fullGame;
    public static int bestScore;
    /** No achievement list ships, so this stays null */
    public static boolean[] achievementDone;

    static boolean leftHeld;
    static boolean rightHeld;
    /** Key pressed since the last frame, 0 if none */
    static int key;
    /**
     * Set from outside; play consumes it once, passing event 86 to GameScreen.
     */
    private static int updateFlag;
    /** Screen after the trial gate: the menu after the splash, play before a run */
    private static int gateNext;
    /** The trial clock stopped with the last run, so the next one starts with the notice */
    private static boolean noticeDue;
    /** Purchase mode of the menu entries that start a run; 0 is free */
    private static final int[] entryModes = { 0, 1, 4, 5 };
    private static int paints;
    private static long statsStart;

    DCWall() {
        setFullScreenMode(true);
        instance = this;
    }

    public void run() {
        running = true;
        trial = new TrialManager();
        GameScreen.setup(getWidth(), getHeight());
        for (int k = 0; k < 4; k++) {
            GameScreen.loadSprites(k);
        }
        RegistrationManager.initResources();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            update((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            // Aims for 33 ms per frame: if update and painting took 20 ms, the loop sleeps 13. It
            // sleeps at least 1 ms even when the frame overran.
            long rest = 33 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void pushScreen(int id) {
        state = id;
        setSubState(0);
    }

    private static void setSubState(int id) {
        subState = id;
        stateTime = 0;
    }

    public static void setUpdateFlag(int flag) {
        updateFlag = flag;
    }

    /** The billing channel code, setting 13. */
    public static String getChannelCode() {
        return Text.getSetting(13);
    }

    private static void update(int delta) {
        stateTime += delta;
        // Only the last key pressed since the previous frame is seen, and it is cleared here so
        // that each press acts once.
        int pressed = key;
        key = 0;
        int pending = RegistrationManager.pendingAction;
        // Actions left by the purchase flow come before the current screen: 3 returns to the menu
        // and 4 ends the run. The field is cleared first so that it acts only once, and the
        // screen's own update is skipped this frame.
        if (pending == 3 || pending == 4) {
            RegistrationManager.pendingAction = 0;
            if (pending == 4) {
                endRun();
            } else {
                pushScreen(2);
            }
            return;
        }
        switch (state) {
        case 0:
            // The splash stays until both logos are gone. Then the trial manager gets command 2
            // and the trial gate opens, leading to the menu.
            if (RegistrationManager.dlLogo == null && RegistrationManager.fldLogo == null) {
                trial.handleCommand(2);
                openGate(2);
            }
            break;
        case 5: {
            int answer = trial.updateMenu(pressed);
            if (answer == 2 || answer == 4) {
                Text.setEnabled(true);
                pushScreen(gateNext);
            }
            break;
        }
        case 2:
            // Key codes -1 and -2 move the highlight through RegistrationManager's index helpers;
            // -5 or -6 chooses the entry.
            if (pressed == -1) {
                RegistrationManager.menuIndex = RegistrationManager.previousIndex(RegistrationManager.menuIndex, 0, true);
            } else if (pressed == -2) {
                RegistrationManager.menuIndex = RegistrationManager.nextIndex(RegistrationManager.menuIndex, 0, true);
            } else if (pressed == -5 || pressed == -6) {
                int index = RegistrationManager.menuIndex;
                // Entry 4 quits. Entries 0 to 3 start game types 1 to 4, but a paid entry starts
                // only when promptPurchase returns false. For example, entry 1 asks with mode 1,
                // and after payment handleCommand case 1 starts brick mode.
                if (index == 4) {
                    AppMidlet.getInstance().destroyApp(false);
                } else if (entryModes[index] == 0 || !RegistrationManager.promptPurchase(entryModes[index])) {
                    startRun(index + 1);
                }
            }
            break;
        case 7:
            RegistrationManager.promptDialog.keyPressed(pressed);
            break;
        case 10:
            play(delta, pressed);
            break;
        case 24:
            // Key presses count only after the 1000 ms the progress picture takes to fill.
            // Substate 6 then waits another 1000 ms before the next level starts.
            if (subState == 0 && stateTime >= 1000 && pressed != 0) {
                setSubState(6);
            } else if (subState == 6 && stateTime >= 1000) {
                levelIndex++;
                startLevel();
            }
            break;
        }
    }

    private static void openGate(int next) {
        gateNext = next;
        pushScreen(5);
    }

    private static void play(int delta, int pressed) {
        if (pressed == -7) {
            endRun();
            return;
        }
        if (updateFlag != 0) {
            updateFlag = 0;
            GameScreen.handleEvent(86, 0, 0);
        }
        if (Text.isEnabled()) {
            if (pressed == -5) {
                GameState.launch();
            }
            GameState.update(delta);
            trial.advanceTimer(delta);
            // the time limit or the end of the level may have left play
            if (state != 10) {
                return;
            }
            // At zero lives, the run goes on with 3 lives if mode 3 is unlocked. Otherwise the
            // purchase prompt opens, with mode 3 if mode 2 was unlocked and mode 2 if not, and
            // GameScreen is not updated this frame.
            if (GameState.lives == 0) {
                if (RegistrationManager.mode3Unlocked) {
                    GameState.lives = 3;
                    GameState.serveBall();
                } else {
                    RegistrationManager.promptPurchase(RegistrationManager.mode2Unlocked ? 3 : 2);
                    return;
                }
            }
        }
        GameScreen.update(delta);
    }

    static void startRun(int type) {
        gameType = type;
        levelIndex = 0;
        levelOffset = 0;
        GameState.startRun();
        startLevel();
    }

    private static void startLevel() {
        world = levelIndex + 1;
        // With two stages per level, level index 1 gives world 2 and stage offset 2, so loading
        // starts at the third entry of the stage table.
        stageOffset = levelIndex * GameState.LEVEL_STAGES;
        GameState.startLevel();
        // When the previous run stopped the trial clock, this run's first level goes through the
        // trial gate, which then opens play.
        if (noticeDue) {
            noticeDue = false;
            openGate(10);
        } else {
            pushScreen(10);
        }
    }

    /** The last stage of the level is cleared. */
    static void levelDone() {
        // Adventure shows the progress screen between its levels and brick mode goes straight on.
        // Every other type, and the last level, ends the run; with LEVELS at 2, only level index 0
        // continues.
        if (gameType == 1 && levelIndex + 1 < GameState.LEVELS) {
            pushScreen(24);
        } else if (gameType == 2 && levelIndex + 1 < GameState.LEVELS) {
            levelIndex++;
            startLevel();
        } else {
            endRun();
        }
    }

    /** Back to the menu; the trial clock stops. */
    static void endRun() {
        // handleCommand(4) reports whether the next run must show the trial notice first.
        noticeDue = trial.handleCommand(4);
        pushScreen(2);
    }

    /** Carries out what the purchase prompt was opened for, once paid. */
    public static void handleCommand() {
        // Mode 1 starts brick mode bought from the menu. Modes 2 and 3 come from the prompt shown
        // when lives ran out, so the ball is served again and play reopens.
        switch (RegistrationManager.currentMode) {
        case 1:
            startRun(2);
            break;
        case 2:
        case 3:
            GameState.serveBall();
            pushScreen(10);
            break;
        }
    }

    protected void paint(Graphics g) {
        paints++;
        long now = System.currentTimeMillis();
        // Counts paints over each second of wall time and publishes the total, so 30 paints in one
        // second become a count of 30.
        if (now - statsStart >= 1000) {
            DebugStats.count = paints;
            paints = 0;
            statsStart = now;
        }
        int w = getWidth();
        int h = getHeight();
        switch (state) {
        case 0:
            if (RegistrationManager.dlLogo != null) {
                RegistrationManager.drawDlSplash(g);
            } else if (RegistrationManager.fldLogo != null) {
                RegistrationManager.drawFldSplash(g);
            }
            break;
        case 2:
            drawMenu(g, w, h);
            break;
        case 5:
            trial.paint(g);
            break;
        case 7:
            RegistrationManager.promptDialog.paint(g);
            break;
        case 10:
            GameScreen.render(g, w, h);
            break;
        case 24:
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            // the picture is 150 x 170 pixels, from x - 5 and y + 5
            GameScreen.drawLevelProgress(g, (w - 150 >> 1) + 5, (h - 170 >> 1) - 5,
                    subState == 0 ? Math.min(stateTime, 1000) : 1000, 1000, levelIndex);
            break;
        }
    }

    private static void drawMenu(Graphics g, int w, int h) {
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (RegistrationManager.titleImage != null) {
            g.drawImage(RegistrationManager.titleImage, w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(RegistrationManager.font);
        // Rows are the font height plus 6 pixels apart, starting a third of the way down; texts
        // 400 to 404 label the five entries.
        int lineH = RegistrationManager.font.getHeight() + 6;
        for (int k = 0; k < 5; k++) {
            g.setColor(k == RegistrationManager.menuIndex ? 0xffff00 : 0xffffff);
            g.drawString(Text.getText(400 + k), w / 2, h / 3 + k * lineH, Graphics.TOP | Graphics.HCENTER);
        }
        String title = trial.getTitle();
        if (title != null) {
            g.setColor(0xffffff);
            g.drawString(title, w / 2, h - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int code) {
        key = code;
        // leftHeld and rightHeld follow the press and release of -3 and -4, so the paddle keeps
        // moving while the key is held, unlike key, which lasts one frame.
        if (code == -3) {
            leftHeld = true;
        } else if (code == -4) {
            rightHeld = true;
        }
    }

    protected void keyReleased(int code) {
        if (code == -3) {
            leftHeld = false;
        } else if (code == -4) {
            rightHeld = false;
        }
    }

    protected void pointerPressed(int x, int y) {
        if (state == 5) {
            trial.handlePointer(x, y);
        }
    }
}
