package unnamed;

import java.util.Random;

/** The play model: paddle, ball, blocks and items, raising the events that GameScreen shows. */
public final class GameState {

    /** Stages as {column, row, type, size} per block, the player (type 1) last; a level is two stages in a row */
    private static final int[][] stageData = {
        { 0, 3, 3, 2, 2, 3, 3, 2, 4, 3, 3, 2, 6, 3, 3, 2, 8, 3, 3, 2, 10, 3, 3, 2, 12, 3, 3, 2, 14, 3, 3, 2,
                16, 3, 3, 2, 18, 3, 3, 2, 4, 5, 4, 2, 14, 5, 5, 2, 9, 7, 2, 2, 2, 6, 1, 3 },
        { 2, 2, 3, 1, 4, 2, 3, 1, 6, 2, 3, 1, 8, 2, 3, 1, 10, 2, 3, 1, 12, 2, 3, 1, 14, 2, 3, 1, 16, 2, 3, 1,
                1, 4, 3, 2, 17, 4, 3, 2, 6, 5, 5, 3, 12, 5, 5, 3, 0, 8, 2, 1, 19, 8, 2, 1, 2, 6, 1, 3 },
        { 1, 3, 3, 2, 5, 3, 3, 2, 9, 3, 3, 2, 13, 3, 3, 2, 17, 3, 3, 2, 1, 4, 3, 2, 5, 4, 3, 2, 9, 4, 3, 2,
                13, 4, 3, 2, 17, 4, 3, 2, 9, 6, 4, 2, 2, 6, 1, 3 },
        { 2, 2, 3, 3, 6, 2, 3, 3, 10, 2, 3, 3, 14, 2, 3, 3, 8, 6, 5, 2, 2, 8, 2, 2, 16, 8, 2, 2, 2, 6, 1, 3 }
    };
    /** Stages of one adventure or brick-mode level */
    static final int LEVEL_STAGES = 2;
    /** Adventure levels, and brick-mode levels */
    static final int LEVELS = 2;
    /** Points by object type */
    private static final int[] points = { 0, 0, 0, 10, 20, 50 };
    /** Item kinds dropped in turn */
    private static final int[] dropKinds = { 3, 8, 9, 10, 17, 18 };
    /** Paddle widths in pixels: narrow, normal, wide */
    private static final int[] paddleWidths = { 26, 40, 60 };
    /**
     * The active flag sits at bit 30, above every packed field.
     */
    private static final int ACTIVE = 1 << 30;
    /** Ball radius in pixels */
    private static final int RADIUS = 3;
    /** Speeds in world units per ms */
    private static final int BALL_SPEED = 41;
    /**
     * A speed of 256 is one pixel per ms: the ball's 41 is about 160 px per second, and this one
     * about 200.
     */
    private static final int PADDLE_SPEED = 51;
    private static final int ITEM_SPEED = 15;

    public static Random random = new Random();
    public static int[] objects = new int[0];
    /** Per stage: {level type, object count, 0, 0, 0, 0, breakable objects left, first object index} */
    public static int[][] levelInfo;
    /** [1] active, [4], [5] centre, [6], [7] velocity */
    public static int[][] balls = new int[1][8];
    /** [1] active, [2] power bits, [4] left x, [5] y, [14] width */
    public static int[][] paddles = new int[2][15];
    /** [1] active, [2] kind, [4], [5] centre */
    public static int[][] items = new int[4][6];
    public static int itemCount = 4;
    public static int[][] hooks = new int[3][4];
    public static int[][] fuses = new int[1][4];
    public static int[][] turrets = new int[1][3];
    public static int[][] beams = new int[3][3];
    public static int score;
    public static int lives;
    /** Quarter seconds of the timed mode */
    public static int timer;
    public static int stage;
    public static int stageCount;
    public static int levelLimit;
    public static int screenMode = 0;
    public static int transitionKind = 1;
    public static boolean linkedStages = false;
    public static int alertLevel;
    public static int hiddenPowerMask;
    public static boolean debug;
    public static int frameCount;
    public static int leftEdge;
    public static int rightEdge;
    public static boolean playerMarkerShown;
    public static int playerMarkerIndex;
    public static boolean enemyMarkerShown;
    public static int enemyMarkerIndex;

    /** Screen height in pixels */
    private static int bottom;
    /** The ball waits on the paddle */
    private static boolean held;
    /** Time left of the pause after a stage is cleared, in ms */
    private static int clearTime;
    /** Objects destroyed in this run */
    private static int destroyed;
    /** Next entry of dropKinds */
    private static int nextDrop;
    /** Time left of each power, by item kind, in ms */
    private static int[] powerTime = new int[19];
    /** Time towards the next quarter second of the timer, in ms */
    private static int quarterTime;

    public static int worldToScreenX(int x) {
        // World coordinates are pixels times 256, so x 2560 lies 10 px right of leftEdge.
        return leftEdge + (x >> 8);
    }

    public static int worldToScreenY(int y) {
        return y >> 8;
    }

    public static int gridToScreenX(int column) {
        // Grid cells are 12 px wide and 15 px high, the same sizes moveBall uses.
        return leftEdge + column * 12;
    }

    public static int gridToScreenY(int row) {
        return row * 15;
    }

    /** Period 256, amplitude 65536. */
    public static int sin(int a) {
        // An angle of 64 is a quarter turn: sin(64) is 65536 and cos(64) is 0.
        return (int) (Math.sin(a * Math.PI / 128) * 65536);
    }

    public static int cos(int a) {
        return (int) (Math.cos(a * Math.PI / 128) * 65536);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /** Objects: column, row, type, size, variant and hits left before breaking (stored plus one). */
    private static int pack(int column, int row, int type, int size, int variant, int state) {
        // Fields by bit: column 0-4, row 5-9, type 10-13, size 14-15, variant 16-19, state plus
        // one 20-23. The addition binds before the shift, and each value must fit its field;
        // storing plus one keeps -1 at zero.
        return ACTIVE | state + 1 << 20 | variant << 16 | size << 14 | type << 10 | row << 5 | column;
    }

    public static boolean isObjectActive(int obj) {
        return (obj & ACTIVE) != 0;
    }

    public static int objectColumn(int obj) {
        return obj & 31;
    }

    public static int objectRow(int obj) {
        return obj >> 5 & 31;
    }

    public static int objectType(int obj) {
        return obj >> 10 & 15;
    }

    public static int objectSize(int obj) {
        return obj >> 14 & 3;
    }

    public static int objectVariant(int obj) {
        return obj >> 16 & 15;
    }

    public static int objectState(int obj) {
        // A broken object reads -1 here.
        return (obj >> 20 & 15) - 1;
    }

    /** Loads the stages of the run: the adventure or brick-mode level's, or all of them in the other modes. */
    private static void loadLevel() {
        // Adventure and brick mode read two stages from stageOffset; timed and endless modes load
        // all four.
        boolean levels = DCWall.gameType == 1 || DCWall.gameType == 2;
        int first = levels ? DCWall.stageOffset : 0;
        stageCount = levels ? LEVEL_STAGES : stageData.length;
        // brick mode has no player: its last entry is left out
        int skip = DCWall.gameType == 2 ? 1 : 0;
        // objects is sized to the exact count: stage 0 has 14 entries, or 13 in brick mode.
        int total = 0;
        for (int s = 0; s < stageCount; s++) {
            total += stageData[first + s].length / 4 - skip;
        }
        objects = new int[total];
        levelInfo = new int[stageCount][8];
        int k = 0;
        for (int s = 0; s < stageCount; s++) {
            int[] data = stageData[first + s];
            int[] info = levelInfo[s];
            info[1] = data.length / 4 - skip;
            info[7] = k;
            for (int i = 0; i < info[1] * 4; i += 4) {
                int type = data[i + 2];
                if (type > 2) {
                    // Only types above 2 count towards clearing the stage.
                    info[6]++;
                }
                // type 4 takes two hits, type 5 four, the others one
                objects[k++] = pack(data[i], data[i + 1], type, data[i + 3], data[i + 1] % 3,
                        type == 4 ? 1 : type == 5 ? 3 : 0);
            }
        }
    }

    static void startRun() {
        score = 0;
        lives = 3;
        timer = 0;
        quarterTime = 0;
        destroyed = 0;
        nextDrop = 0;
    }

    /** Starts the first stage of DCWall's level with a normal paddle and the ball on it. */
    static void startLevel() {
        leftEdge = 0;
        rightEdge = DeviceInfo.getWidth();
        bottom = DeviceInfo.getHeight();
        loadLevel();
        stage = 0;
        markPlayer();
        clearTime = 0;
        int[] p = paddles[0];
        p[1] = 1;
        p[2] = 0;
        // The normal paddle is 40 px wide. On a 240 px screen its left edge lands at 100 px, and
        // it sits 40 px above the bottom.
        p[14] = paddleWidths[1] << 8;
        p[4] = (rightEdge - leftEdge << 8) - p[14] >> 1;
        p[5] = bottom - 40 << 8;
        for (int k = 0; k < powerTime.length; k++) {
            powerTime[k] = 0;
        }
        for (int k = 0; k < itemCount; k++) {
            items[k][1] = 0;
        }
        GameScreen.handleEvent(40, 1, 0);
        serveBall();
        GameScreen.handleEvent(30, 0, 0);
    }

    /** Marks the player object of the stage in play, if it holds one. */
    private static void markPlayer() {
        int[] info = levelInfo[stage];
        int last = info[7] + info[1] - 1;
        // A brick-mode stage holds no player, so its last block leaves the marker hidden.
        playerMarkerShown = objectType(objects[last]) == 1;
        playerMarkerIndex = last;
    }

    /** Puts the ball back on the paddle, which GameScreen shows at its normal width again. */
    static void serveBall() {
        powerTime[17] = 0;
        powerTime[18] = 0;
        // Bits 17 and 18 are the width powers. They are cleared together with their timers, so the
        // paddle stays normal.
        paddles[0][2] &= ~(3 << 17);
        setPaddleWidth(1);
        held = true;
        balls[0][1] = 1;
        placeOnPaddle();
        GameScreen.clearFlashes();
        GameScreen.handleEvent(40, 3, 0);
    }

    private static void placeOnPaddle() {
        balls[0][4] = paddles[0][4] + paddles[0][14] / 2;
        // The ball rests centred on the paddle's top.
        balls[0][5] = paddles[0][5] - (RADIUS << 8);
    }

    /** FIRE: the ball leaves the paddle. */
    static void launch() {
        // The ball stays put during the pause after a cleared stage.
        if (held && clearTime == 0) {
            held = false;
            // Angle 20 gives a velocity of 19 units right and 36 units up per ms.
            balls[0][6] = BALL_SPEED * sin(20) >> 16;
            balls[0][7] = -(BALL_SPEED * cos(20) >> 16);
        }
    }

    static void update(int delta) {
        frameCount++;
        if (DCWall.gameType == 3) {
            quarterTime += delta;
            // 600 ms adds two quarter seconds and keeps 100 ms for the next frame.
            timer += quarterTime / 250;
            quarterTime %= 250;
        }
        updatePowers(delta);
        // During the pause the paddle, the items and the ball stand still.
        if (clearTime > 0) {
            if ((clearTime -= delta) <= 0) {
                clearTime = 0;
                nextStage();
            }
            return;
        }
        int[] p = paddles[0];
        if (DCWall.leftHeld) {
            p[4] -= PADDLE_SPEED * delta;
        }
        if (DCWall.rightHeld) {
            p[4] += PADDLE_SPEED * delta;
        }
        keepPaddleInside();
        updateItems(delta);
        if (held) {
            placeOnPaddle();
            return;
        }
        // small steps, so that the ball cannot pass through a block
        for (int left = delta; left > 0 && !held && balls[0][1] != 0 && clearTime == 0; left -= 8) {
            // At 41 units per ms an 8 ms step moves the ball about 1.3 px, less than its radius.
            // The loop stops once the ball is lost, held again or the stage is cleared.
            moveBall(Math.min(left, 8));
        }
    }

    private static void keepPaddleInside() {
        int[] p = paddles[0];
        // The paddle's left edge stays between 0 and the play width less the paddle's own width.
        int max = (rightEdge - leftEdge << 8) - p[14];
        p[4] = p[4] < 0 ? 0 : p[4] > max ? max : p[4];
    }

    private static void moveBall(int step) {
        int[] b = balls[0];
        int[] p = paddles[0];
        int ox = b[4];
        int oy = b[5];
        b[4] += b[6] * step;
        b[5] += b[7] * step;
        int r = RADIUS << 8;
        int width = rightEdge - leftEdge << 8;
        // The side and top walls reflect the ball; the bottom does not.
        if (b[4] < r) {
            b[4] = r;
            b[6] = Math.abs(b[6]);
        } else if (b[4] > width - r) {
            b[4] = width - r;
            b[6] = -Math.abs(b[6]);
        }
        if (b[5] < r) {
            b[5] = r;
            b[7] = Math.abs(b[7]);
        }
        // The paddle turns the ball only while it falls and its lower edge crosses the paddle top
        // in this step, up to one radius past either end.
        if (b[7] > 0 && oy + r <= p[5] && b[5] + r >= p[5] && b[4] >= p[4] - r && b[4] <= p[4] + p[14] + r) {
            // the further from the middle the ball lands, the flatter it leaves, up to 48 of 256
            int angle = (b[4] - p[4] - p[14] / 2) * 48 / (p[14] / 2 + r);
            // On a 40 px paddle, a ball 20 px right of centre gets 5120 * 48 / 5888 = 41.
            b[6] = BALL_SPEED * sin(angle) >> 16;
            b[7] = -(BALL_SPEED * cos(angle) >> 16);
            b[5] = p[5] - r;
            GameScreen.handleEvent(12, 0, 0);
        }
        // A ball wholly below the screen costs a life.
        if (b[5] - r > bottom << 8) {
            lives--;
            if (lives > 0) {
                serveBall();
            } else {
                // game over: DCWall offers to go on
                b[1] = 0;
            }
            return;
        }
        int first = levelInfo[stage][7];
        for (int k = first; k < first + levelInfo[stage][1]; k++) {
            int o = objects[k];
            if (isObjectActive(o)) {
                int x = objectColumn(o) * 12 << 8;
                int y = objectRow(o) * 15 << 8;
                // Size 1 is 12 px wide and the other sizes 24; size 3 is 30 px high and the others
                // 15.
                int w = (objectSize(o) == 1 ? 12 : 24) << 8;
                int h = (objectSize(o) == 3 ? 30 : 15) << 8;
                if (b[4] + r > x && b[4] - r < x + w && b[5] + r > y && b[5] - r < y + h) {
                    // coming from above or below turns the ball up or down, else sideways
                    if (ox + r > x && ox - r < x + w) {
                        b[7] = -b[7];
                    } else {
                        b[6] = -b[6];
                    }
                    // Going back to the previous position makes the ball leave the block. Only the
                    // first block hit in a step counts.
                    b[4] = ox;
                    b[5] = oy;
                    hit(k);
                    return;
                }
            }
        }
    }

    private static void hit(int k) {
        int o = objects[k];
        int type = objectType(o);
        // the player (1) and unbreakable blocks (2) only turn the ball
        if (type > 2) {
            // The stored state drops by one, and below zero the object goes inactive.
            o -= 1 << 20;
            if (objectState(o) < 0) {
                o &= ~ACTIVE;
            }
            objects[k] = o;
        }
        GameScreen.handleEvent(14, 0, k);
        // Every hit raises event 14; the rest runs only when the object breaks.
        if (isObjectActive(o)) {
            return;
        }
        GameScreen.handleEvent(34, k, 2);
        score += points[type];
        GameScreen.handleEvent(35, points[type], k);
        // Every fourth object destroyed drops an item.
        if (++destroyed % 4 == 0) {
            drop(o);
        }
        if (--levelInfo[stage][6] == 0) {
            // The last breakable object starts a one-second pause with the ball switched off.
            clearTime = 1000;
            balls[0][1] = 0;
            GameScreen.handleEvent(33, 0, 0);
        }
    }

    /** Drops the next item kind from the centre of a destroyed object. */
    private static void drop(int obj) {
        for (int k = 0; k < itemCount; k++) {
            int[] item = items[k];
            // With all four slots in use nothing drops, and nextDrop keeps its place.
            if (item[1] == 0) {
                item[1] = 1;
                item[2] = dropKinds[nextDrop++ % dropKinds.length];
                item[4] = objectColumn(obj) * 12 + (objectSize(obj) == 1 ? 6 : 12) << 8;
                item[5] = objectRow(obj) * 15 + (objectSize(obj) == 3 ? 15 : 7) << 8;
                return;
            }
        }
    }

    private static void updateItems(int delta) {
        int[] p = paddles[0];
        int half = 6 << 8;
        for (int k = 0; k < itemCount; k++) {
            int[] item = items[k];
            if (item[1] != 0) {
                item[5] += ITEM_SPEED * delta;
                // The item is 12 px square and is caught by the paddle's top 8 px.
                if (item[5] + half >= p[5] && item[5] - half <= p[5] + (8 << 8) && item[4] + half >= p[4]
                        && item[4] - half <= p[4] + p[14]) {
                    int kind = item[2];
                    GameScreen.handleEvent(36, k, 0);
                    GameScreen.handleEvent(10 | kind << 8, item[4], item[5]);
                    item[1] = 0;
                    // Each item kind sets its own bit in the paddle's power bits for 10 s;
                    // catching it again restarts the time.
                    p[2] |= 1 << kind;
                    powerTime[kind] = 10000;
                    if (kind == 17) {
                        setPaddleWidth(2);
                    } else if (kind == 18) {
                        setPaddleWidth(0);
                    }
                } else if (item[5] - half > bottom << 8) {
                    item[1] = 0;
                }
            }
        }
    }

    private static void updatePowers(int delta) {
        for (int kind = 0; kind < powerTime.length; kind++) {
            // A power whose time runs out loses its bit and raises event 61.
            if (powerTime[kind] > 0 && (powerTime[kind] -= delta) <= 0) {
                powerTime[kind] = 0;
                paddles[0][2] &= ~(1 << kind);
                GameScreen.handleEvent(61, kind, 0);
                if (kind == 17 || kind == 18) {
                    setPaddleWidth(1);
                }
            }
        }
    }

    /** Changes the paddle width about its centre. */
    private static void setPaddleWidth(int index) {
        int[] p = paddles[0];
        // Widening from 40 to 60 px moves the left edge 10 px left, which keeps the centre in
        // place.
        p[4] += p[14] - (paddleWidths[index] << 8) >> 1;
        p[14] = paddleWidths[index] << 8;
        keepPaddleInside();
    }

    /** After a cleared stage: the next stage, the endless round again, or the level is done. */
    private static void nextStage() {
        if (stage + 1 < stageCount) {
            stage++;
        } else if (DCWall.gameType == 4) {
            // Endless mode reloads all stages, so every block is back; levelOffset grows by four
            // each round.
            DCWall.levelOffset += stageCount;
            loadLevel();
            stage = 0;
        } else {
            DCWall.levelDone();
            return;
        }
        markPlayer();
        // the bonus that GameScreen shows as the stage starts; the timed mode shows none
        int levelType = levelInfo[stage][0];
        // Brick mode adds 1000; adventure and endless add by level type: 5000 for type 0, 7500 for
        // type 3, else 10000.
        score += DCWall.gameType == 2 ? 1000 : DCWall.gameType == 3 ? 0
                : levelType == 0 ? 5000 : levelType == 3 ? 7500 : 10000;
        GameScreen.handleEvent(40, 5, 1000);
        GameScreen.handleEvent(40, 11, 0);
        serveBall();
    }
}
