/*
 * Draws the game's play screen onto a J2ME Graphics and animates its effects, with every piece of
 * state held in static fields. setup creates two off-screen images and unpacks the level shapes,
 * and loadSprites loads sprite groups by part, with part 3 laying out the colour bands.
 * handleEvent turns game events, keyed by the low byte of the code, into effect state. update
 * advances the timers by a delta in ms, and render composes the frame. Effects live in fixed pools
 * (fxData, ringData, crumbleData, markerData, dustData) that are written at a wrapping head index,
 * so the oldest entry is overwritten. The background and static blocks are drawn into the front
 * buffer through gfx and repainted only when dirty or outside play. render then copies that buffer
 * and draws the moving layers over it, sliding it against the back buffer between stages. setup
 * must run before loadSprites part 3, and both must run before any event, update or render.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and methods, so every caller shares one screen.
 */
public final class GameScreen {

    /** Screen width */
    private static int screenW;
    /** Screen height */
    private static int screenH;
    /** Two off-screen buffers */
    private static Image[] buffers;
    /** Buffer currently drawn into */
    private static Image frontBuffer;
    /** Buffer holding the previous screen */
    private static Image backBuffer;
    /** Which buffer is the front one */
    private static boolean bufferFlipped;
    /** Graphics of the front buffer */
    private static Graphics gfx;
    /** Background needs a full redraw */
    private static boolean dirty = true;
    /** Frames left until a forced redraw */
    private static int redrawCountdown = 0;
    /** The stage is cleared: the enemy marker stays hidden until the ball is served again */
    private static boolean stageCleared = false;
    /** Time spent in the current phase, in ms */
    private static int elapsed = 0;
    /** Remainder for the particle spawn timing */
    private static int tickRemainder = 0;
    /** Animation phase: 1=play, 2=stage reveal, 3=level end, 4=stage start */
    private static int phase = 0;
    /** Shake of the stage reveal already done */
    private static boolean revealShaken = false;
    /** Elapsed time of the screen slide, in ms */
    private static int scrollElapsed = 0;
    /** Total time of the screen slide, in ms */
    private static int scrollLength = 0;
    /** Screen slide: 0=none, 1=from above, 2=from below */
    private static int scrollMode = 0;
    /** Current slide offset in pixels */
    private static int scrollPos = 0;
    /** Y positions of the colour bands (7 entries) */
    private static int[] bandTops;
    /** Base heights of the six colour bands */
    private static final int[] bandHeights = { 28, 52, 30, 3, 37, 20 };
    /** Crumbling blocks: 30 slots x 9 ints */
    private static int[] crumbleData = new int[270];
    /** Next slot in the crumbling block pool */
    private static int crumbleHead;
    /** Player marker shown */
    private static boolean hasPlayer = false;
    /** Player marker hidden */
    private static boolean playerHidden = false;
    /** Player marker death animation running */
    private static boolean playerDying = false;
    /** Player marker X pixel position */
    private static int playerX;
    /** Player marker Y pixel position */
    private static int playerY;
    /** Enemy marker shown */
    private static boolean hasEnemy = false;
    /** Enemy marker hidden */
    private static boolean enemyHidden = false;
    /** Enemy marker death animation running */
    private static boolean enemyDying = false;
    /** Enemy marker X pixel position */
    private static int enemyX;
    /** Enemy marker Y pixel position */
    private static int enemyY;
    /** Display X offset in pixels */
    private static int shakeX = 0;
    /** Display Y offset in pixels */
    private static int shakeY = 0;
    /** Warning header/footer shown */
    private static boolean warningOn = false;
    /** Warning header sprite */
    private static Sprite spriteHeader;
    /** Warning footer sprite */
    private static Sprite spriteFooter;
    /** Message sprite */
    private static Sprite spriteMessage;
    /** Message sprite animation running */
    private static boolean messageActive;

    /** Effect sprite ids */
    private static final int[] spriteIds = {
        196644, 196642, 196650, 196658,
        262173, 262153, 262168, 262159,
        131085, 262202, 262207, 262197,
        262145
    };
    /** Effect sprites */
    private static Sprite[] spriteList;

    /**
     * Ball and paddle power-up flags, set by event 10 with kinds 10, 3, 8, 9 and 12 and cleared by
     * event 61 with the same values; update and render read them to choose the ball sprite, the
     * trail style, the kick size and whether the turret is drawn.
     */
    private static boolean fireBall = false;
    private static boolean heavyBall = false;
    private static boolean sparkBall = false;
    private static boolean orbitBall = false;
    private static boolean turretOn = false;
    /** Beams, hooks and fuses drawn */
    private static boolean specialsVisible = false;
    /** Items drawn */
    private static boolean itemsVisible = false;
    /** Orbit ball level */
    private static int orbitLevel = 0;

    /** Effects: 200 slots x 8 ints {x*256, y*256, vx, vy, sprite, ttl, ttl_max, owner} */
    private static int[] fxData = new int[1600];
    /** Next effect slot */
    private static int fxHead = 0;

    /** Screen shake remaining time */
    private static int shakeTime;
    /** Screen shake strength */
    private static int shakeTotal;
    /** Screen shake starting time */
    private static int shakeStart;
    /** Screen shake X displacement */
    private static int shakeOffsetX = 0;
    /** Screen shake Y displacement */
    private static int shakeOffsetY = 0;

    /** Kick remaining time per paddle */
    private static int[] kickTime = new int[2];
    /** Kick total time per paddle */
    private static int[] kickTotal = new int[2];
    /** Kick amplitude per paddle */
    private static int[] kickAmount = new int[2];
    /** Current kick offset per paddle */
    private static int[] kickOffset = new int[2];

    /** Ball flash remaining time */
    private static int[] flashTimers = new int[1];
    /** Ball flash strong mode */
    private static boolean[] flashModes = new boolean[1];

    /** Next ring slot */
    private static int ringHead = 0;
    /** Rings: 15 slots x 10 ints {x, y, r0, r1, age, life, style, thickness, delay, waited} */
    private static int[] ringData = new int[150];

    /** Ball trail positions: 50 x {x, y} */
    private static int[] trailData = new int[100];
    /** Trail dust: 10 x {x, y, life, max_life} */
    private static int[] dustData = new int[40];
    /** Next trail position */
    private static int trailHead = 0;
    /** Next dust slot */
    private static int dustHead = 0;
    /** Dust spawn accumulator */
    private static int dustTimer = 0;

    /** Next score marker slot */
    private static int markerHead = 0;
    /** Score markers: 5 x {x, y, time, value} */
    private static int[] markerData = new int[20];

    /** Trail dust sprite */
    private static Sprite trailSprite;

    /**
     * Sprite ids per paddle variant, indexed by paddleVariant; a -1 entry would be skipped when
     * loading.
     */
    private static final int[] paddleIds = { 131083, 131073, 65568 };
    private static final int[] paddleBaseIds = { 262152, 131350, 262150 };
    private static final int[] paddleEndIds = { 262190, 262200, 262208 };
    /** Current paddle variant: 0, 1 (normal) or 2 */
    private static int paddleVariant = 1;

    /** Paddle sprites per variant */
    private static Sprite[] paddleSprites;
    /** Paddle end sprites per variant */
    private static Sprite[] paddleEndSprites;
    /** Paddle base sprites per variant */
    private static Sprite[] paddleBaseSprites;
    /** Paddle intro sprite */
    private static Sprite paddleIntroSprite;
    /** Paddle sprite drawn now */
    private static Sprite paddleSprite;
    /** Paddle base sprite drawn now */
    private static Sprite paddleBaseSprite;
    /** Scrolling strip at the bottom */
    private static Sprite scrollStrip;
    /** Ball sprite */
    private static Sprite ballSprite;
    /** Ball intro sprite */
    private static Sprite ballIntroSprite;
    /** Ball base sprite */
    private static Sprite ballBase;
    /** Item background sprite */
    private static Sprite itemBackground;
    /**
     * Player and enemy marker sprites, alive and dying; the dying versions are animated in update
     * until isFinished, then set back to frame 0 and the dying flag is cleared.
     */
    private static Sprite playerSprite;
    private static Sprite playerSpriteDead;
    private static Sprite enemySprite;
    private static Sprite enemySpriteDead;
    /**
     * Item frames chosen by item kind in render: A for kinds 0, 1, 14 and 21, B for 18 and 20, C
     * for the rest.
     */
    private static Sprite itemFrameA;
    private static Sprite itemFrameB;
    private static Sprite itemFrameC;
    /**
     * Popups played by effect kinds 9 and 8, which event 10 spawns when an item is collected.
     */
    private static Sprite scorePopupC;
    private static Sprite scorePopupB;
    /**
     * Played by effect kind 11, spawned by event 36 at an item's position.
     */
    private static Sprite pickupSprite;
    /** Large digits */
    public static Sprite bigDigits;
    /** Small digits */
    public static Sprite smallDigits;
    /** Label drawn before the score */
    private static Sprite scoreLabel;
    /**
     * modeLabelA is drawn in the HUD for screenMode 1 and 2, modeLabelB for screenMode 3;
     * ambientSprite serves effect kind 13, and the two glint sprites serve kind 14, with the
     * scrolling one used while a slide runs.
     */
    private static Sprite modeLabelA;
    private static Sprite modeLabelB;
    private static Sprite ambientSprite;
    private static Sprite glintSprite;
    private static Sprite glintSpriteScrolling;

    /** Ambient effect timer */
    private static int ambientTimer = 0;

    /** Font for messages */
    private static Font font;
    /** Item icon sprite ids */
    private static int[] iconIds = {
        131147, 131161, 131190, 131128,
        131221, 131337, 131325, 131207,
        131214, 131321, 131194, 262161,
        131101, -1, 131191, 131186,
        131097, 131146, 131108, 131201,
        131122, 131118
    };
    /** Text ids of the item messages */
    private static int[] messageIds = {
        20, 22, -2, 53,
        17, 24, 51, 28,
        32, 30, 38, 34,
        26, -2, 36, 44,
        46, 48, 50, 55,
        40, 42
    };
    /** Item messages */
    private static String[] messages;
    /** Item icons */
    public static Sprite[] icons;

    /** Running time for animations */
    private static int frameTime;

    /** Block sprite ids */
    private static final int[] blockIds = {
        131246, 131234, 131250, 131266,
        131242, 131348, 131252, 65557,
        131268, 131244, 65595, 131262,
        131228, 131256, 131240, 131236,
        131264, 131269, 131253, 131345,
        131347, 131232, 131279, 131275,
        131271, 131258, 131273, 131230,
        131255, 131226, 131238, 131260,
        131277
    };
    /** Block sprites */
    public static Sprite[] blockSprites;
    /**
     * Damage sprites for two-hit, solid and four-hit blocks, indexed against size: size 3 uses
     * entry 0, size 2 entry 1 and size 1 entry 2.
     */
    private static final int[] twoHitIds = { 131308, 131286, 131311 };
    private static final int[] solidIds = { 131289, 131296, 131306 };
    private static final int[] fourHitIds = { 131291, 65552, 131314 };
    private static Sprite[] twoHitSprites;
    private static Sprite[] fourHitSprites;
    private static Sprite[] solidSprites;
    /**
     * Sprite sets for screenMode 1 and 2, which replace the normal block drawing in drawObjects.
     */
    private static final int[] mode1Ids = { 262250, 262222, 262227, 327683, 262252 };
    private static Sprite[] mode1Sprites;
    private static final int[] mode2Ids = { 327716, 327707, 327710, 327715, 327717, 327726 };
    private static Sprite[] mode2Sprites;

    /** Crumble sprites for small, medium and large blocks */
    private static Sprite crumbleSmall;
    private static Sprite crumbleMedium;
    private static Sprite crumbleLarge;
    /** Smoke sprites for large, medium and small blocks */
    private static Sprite smokeLarge;
    private static Sprite smokeMedium;
    private static Sprite smokeSmall;

    /** First block sprite index per palette */
    private static int[][] blockStarts = { { 0, 15, 30 }, { 0, 15, 30 }, { 0, 15, 9 }, { 0, 30, 6 }, { 0, 30, 18 },
            { 0, 30, 9 }, { 0, 30, 15 }, { 3, 30, 12 }, { 3, 30, 6 }, { 24, 30, 18 }, { 24, 0, 9 }, { 3, 9, 15 },
            { 12, 0, 30 }, { 6, 3, 30 }, { 18, 24, 30 }, { 9, 3, 30 }, { 9, 6, 15 }, { 9, 3, 12 } };
    /** Current palette */
    public static int palette = 0;
    /** Palettes: six band colours and a text colour each */
    public static final int[][] palettes = { { 12451948, 14680192, 16720288, 16750289, 16720288, 14221435, 16749008 },
            { 8978593, 12779697, 16712391, 16748519, 16712391, 11927724, 16753131 },
            { 9502931, 7209101, 5898351, 13959399, 7209097, 8847528, 458791 },
            { 31904, 39110, 572917, 9233663, 572917, 45543, 10545663 },
            { 88193, 95146, 1676238, 8574719, 1676238, 886722, 8902911 },
            { 82049, 87210, 1667534, 8568831, 1667534, 878018, 5482495 },
            { 17291, 14459, 12143, 34559, 17293, 22716, 7234 },
            { 34561, 45569, 327426, 13434759, 327426, 44033, 15859654 },
            { 31242, 39426, 774912, 13696913, 774912, 37636, 15794117 },
            { 3705088, 4696832, 6940672, 15728573, 6940672, 4563968, 16777215 },
            { 5213184, 6794752, 9366272, 15728573, 9366272, 6530816, 16777215 },
            { 4746496, 3691520, 3164160, 8628736, 4746496, 5998336, 2043904 },
            { 16756992, 16770048, 16763648, 16777120, 16758528, 16748544, 16777215 },
            { 16745984, 16759040, 16752640, 16773024, 16747520, 16739072, 16775353 },
            { 16735232, 16748032, 16741888, 16768928, 16736768, 16723200, 16774822 },
            { 16724480, 16737280, 16731136, 16764832, 16726016, 14163969, 16775095 },
            { 12255268, 11075616, 9830427, 16729374, 12320803, 15269930, 7077907 },
            { 16349448, 16353546, 16556551, 16772907, 16764961, 15242496, 16383908 } };
    /** Palette order for the endless mode */
    public static int[] sequence = { 0, 14, 6, 2, 12, 3, 11, 4, 5, 14, 1, 16, 7, 10, 8, 15, 9, 13 };
    /** Animated band colours */
    private static int[] colorOverride = new int[7];
    /** Power-ups shown as icons */
    private static int[] hudIds = new int[] { 6, 3, 4, 5, 7, 8, 9, 10, 11, 12, 20, 15, 16 };
    /**
     * Banner state set by startBanner; update clears bannerActive once bannerElapsed passes
     * bannerDuration, and drawBanner scales the value by the elapsed fraction.
     */
    private static int bannerDuration = 1000;
    private static int bannerValue = 0;
    private static int bannerElapsed = 0;
    private static boolean bannerActive = false;
    /** Banner drawn in front of the paddles */
    private static boolean bannerFront = false;
    /**
     * Per-band effect state for the six colour bands plus entry 6, the text colour: running flag,
     * whether the tint is added or subtracted, and the time and length of the effect.
     */
    private static boolean[] bandActive = new boolean[7];
    private static boolean[] bandAdditive = new boolean[7];
    /** Band effect: 1=pulse, 2=flicker, 3=looping pulse */
    private static int[] bandMode = new int[7];
    private static int[] bandElapsed = new int[7];
    private static int[] bandDuration = new int[7];
    /** Tint colour per band */
    private static int[] bandTint = new int[7];
    /** Message state: 0=off, 1=start, 2=open, 3=shown, 4=close */
    private static int msgMode;
    /**
     * Time spent in the current message state, and the text taken from messages by showMessage.
     */
    private static int msgElapsed;
    private static String msgText;
    /** Unpacked level shapes, one byte per cell */
    private static byte[][] shapeCells;
    /** Packed level shapes, 510 cells each */
    private static int[][] packedShapes = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -536838143, 2080403456, 1065369088, 130027392,
            32506848 },
            { 0, 0, 0, 0, 0, 0, 0, 25166592, 6291648, 1572912, 393228, -1073643517, 805330944, 201332736, 50333184,
                    31457664 },
            { 0, 0, 0, 0, 0, 0, 100666368, 62916480, 6291648, 1572912, 393228, -1073643517, 805330944, 503331840,
                    130027392, 134088688 },
            { 0, 0, 0, 0, -268386304, 2080438273, 520109568, 130027392, 16253920, 4063356, -1072725985, -268181497,
                    1040251905, 260054784, 65013696, 16253424 },
            { 0, 1048576, 262152, -2147418110, 1610661889, 939552768, 100670464, 25166592, 6291648, 1572912,
                    -2145419234, -536625145, 2013327361, 503331840, 534781824, 536756220 },
            { 0, 0, 0, 0, 0, -8257792, 1071677376, 536625144, 66979836, -1057521153, 1882775665, 470693916,
                    -956068345, 1908466561, 477116640, 264113720 },
            { 4194432, 1048608, 262152, -1073512441, 1879105537, 469776384, 117444096, 29361024, 7340256, 1835064,
                    -1072726002, -268181497, -33490943, 1065385728, 266346432, 66586608 },
            { 0, 1048576, 262152, -2147418110, 536887296, 134221824, 33555456, 29360384, 5243104, 1310760,
                    -1073414134, -268181497, -301926399, 830497536, 405811296, 235801624 },
            { 4194432, 1048608, 917512, -1073512441, -134160383, 1040219136, 260054784, 65013696, 16253424, 4063356,
                    -1072725985, -268181497, -33490943, 1065385728, 266346432, 66586608 },
            { 0, 0, 0, 0, 0, 0, 0, 6291456, 3670128, -1071677380, -32514033, -9175097, -3145795, -786457, -65539,
                    1073741823 },
            { 34078720, 8519940, 1075871809, 941387792, -1912136690, -478034173, 954233280, 238558320, 66979612,
                    -1057521193, 1882775665, 470693916, -956068345, 1908466561, 477116640, 133959672 },
            { 0, 0, 0, 67108864, 17302032, -2132672380, -533086093, 2147450876, -838624249, 1937827585, 484456896,
                    121114224, 30278556, -294681, -130025217, 1041234975 },
            { 0, 0, 0, 0, 0, -1073676286, -134160383, 2130738176, 1608564608, 1073512432, -536887298, -268435457,
                    -134217729, -67108865, -33554433, 1056964607 },
            { 0, 0, 262152, -1073512446, -134090751, -1098875904, 1071669056, 804921328, -805332995, -201332737,
                    2096691707, 524172924, -942698593, -235674649, 2088564985, 536821758 },
            { 0, 117440512, 29361024, 15729120, 3932264, -2146500578, -286277625, -71567497, -536870913, -35, -1, -1,
                    -1, -1, -1, 1073741823 },
            { 0, 0, 0, 0, 0, 0, 2029019328, -202932484, -126816031, -470290820, 7365105, 0, 0, 0, 0, 0 } };
    /** Number of filled cells per level shape */
    private static int[] cellTotals = { 45, 40, 69, 123, 110, 175, 128, 81, 154, 180, 186, 183, 247, 255, 328,
            Integer.MAX_VALUE };

    /**
     * Frees the per-stage effect pools by zeroing only the liveness field of each slot (effect
     * life, crumble flag, marker time); the rest of the slot stays but update and render skip it.
     * It also cancels bands, the message, the banner and the shake, and restores the normal
     * paddle. resetTrail reads ball 0's position, so GameState.balls must be filled first.
     */
    private static final void reset() {
        clearBands();
        msgMode = 0;
        bannerActive = false;
        for (int k = 0; k < 200; k++) {
            // Field 5 of an effect slot is the remaining life; zero marks the slot as free.
            fxData[(k << 3) + 5] = 0;
        }
        selectSprites();
        for (int k = 0; k < 30; k++) {
            crumbleData[k * 9] = 0;
        }
        for (int k = 0; k < 5; k++) {
            markerData[(k << 2) + 2] = 0;
        }
        resetTrail();
        resetDust();
        shakeTime = 0;
    }

    /**
     * Puts back the normal paddle (variant 1) at frame 0; update calls this when the current
     * paddle animation finishes, unless it is the ending animation.
     */
    private static final void selectSprites() {
        paddleVariant = 1;
        paddleSprite = paddleSprites[paddleVariant];
        paddleSprite.setFrame(0);
        paddleBaseSprite = paddleBaseSprites[paddleVariant];
    }

    /**
     * Writes one effect at fxHead, overwriting the oldest once all 200 are used. Position is
     * stored with 8 fractional bits (x << 8) so the per-ms velocity added in update can move less
     * than a pixel a frame, and life is stored twice so render can compute the fraction left.
     * Example: x 40 is stored as 10240, and vx 64 over a 16 ms frame adds 1024, four pixels.
     */
    private static final void spawnParticle(int x, int y, int vx, int vy, int life, int sprite, int owner) {
        int base = fxHead << 3;
        fxData[base] = x << 8;
        fxData[base + 1] = y << 8;
        fxData[base + 2] = vx;
        fxData[base + 3] = vy;
        fxData[base + 5] = life;
        fxData[base + 6] = life;
        fxData[base + 4] = sprite;
        fxData[base + 7] = owner;
        // The index wraps from 199 to 0.
        fxHead = (fxHead + 1) % 200;
    }

    /** Stops the effects of one owner, or of every owner when owner is -1. */
    private static final void killParticles(int owner) {
        // Owner is the object index given at spawn (event 45 with param 4 passes the object's
        // index), so event 34 can stop the effects of the object it destroys.
        for (int k = 0; k < 200; k++) {
            int base = k << 3;
            // With owner -1 only effects that have an owner are stopped; effects spawned with owner
            // -1 keep running. The owner is cleared so a later call does not match the slot again.
            if (fxData[base + 5] > 0 && (owner == -1 && fxData[base + 7] != -1 || fxData[base + 7] == owner)) {
                fxData[base + 5] = 0;
                fxData[base + 7] = -1;
            }
        }
    }

    /**
     * Must run before loadSprites part 3 and before any drawing: it builds both off-screen images,
     * the digit sprites part 3 measures, the item icons and their messages, and the unpacked
     * shapes drawLevelProgress reads. A -1 entry in iconIds leaves that icon null, and update
     * skips null icons.
     */
    public static void setup(int w, int h) {
        screenW = w;
        screenH = h;
        frameTime = 0;
        buffers = new Image[2];
        for (int k = 0; k < 2; k++) {
            buffers[k] = Image.createImage(screenW, screenH);
        }
        frontBuffer = buffers[0];
        backBuffer = buffers[1];
        // bufferFlipped true means buffers[0] is the front; events 40 and 78 toggle it whenever
        // they swap the buffers.
        bufferFlipped = true;
        gfx = frontBuffer.getGraphics();
        bigDigits = new Sprite(Sprite.loadData(new int[] { 65572 }), true);
        smallDigits = new Sprite(Sprite.loadData(new int[] { 131078 }), true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        icons = new Sprite[iconIds.length];
        for (int k = 0; k < iconIds.length; k++) {
            if (iconIds[k] != -1) {
                icons[k] = new Sprite(Sprite.loadData(new int[] { iconIds[k] }), true);
            }
        }
        messages = new String[messageIds.length];
        for (int k = 0; k < messageIds.length; k++) {
            messages[k] = DeviceInfo.getText(messageIds[k]);
        }
        // Each shape is 510 cells packed lowest bit first into 16 ints, so cell n is bit n % 32 of
        // word n / 32, and the last two of the 512 bits are not used. Example: cell 35 is bit 3 of
        // source[1].
        shapeCells = new byte[16][];
        for (int k = 0; k < 16; k++) {
            shapeCells[k] = new byte[510];
            int[] source = packedShapes[k];
            byte[] target = shapeCells[k];
            int bit = 0;
            int idx = 0;
            int shift = 0;
            int word = source[idx++];
            while (bit < 510) {
                target[bit++] = (byte) (word >> shift & 1);
                // After bit 31 the next word is loaded; the last load happens after cell 479 and
                // reads source[15], so no more than 16 words are read.
                if (++shift >= 32) {
                    word = source[idx++];
                    shift = 0;
                }
            }
        }
    }

    /**
     * Chooses the palette from the mode: screenMode 3 uses 17, gameType 4 walks sequence by stage,
     * gameType 2 keeps the current palette, and otherwise each world spreads its own palette range
     * over its stages. Example: world 2 with 8 stages gives 3 + 4 * stage / 8, so stages 0-1 use
     * 3, 2-3 use 4, and 6-7 use 6. A world outside 1-4 leaves the palette unchanged.
     */
    private static final void updatePalette() {
        if (GameState.screenMode == 3) {
            palette = 17;
            return;
        }
        if (DCWall.gameType == 4) {
            // The modulus 17 uses indexes 0 to 16 of sequence.
            palette = sequence[(DCWall.levelOffset + GameState.stage) % 17];
            return;
        }
        if (DCWall.gameType == 2) {
            return;
        }
        switch (DCWall.world) {
        case 1:
            palette = 0 + 3 * GameState.stage / GameState.stageCount;
            break;
        case 2:
            palette = 3 + 4 * GameState.stage / GameState.stageCount;
            break;
        case 3:
            palette = 7 + 5 * GameState.stage / GameState.stageCount;
            break;
        case 4:
            palette = 12 + 5 * GameState.stage / GameState.stageCount;
            break;
        }
    }

    /**
     * Dispatches on the low byte of code; only code 10 reads the upper bits, as an item kind. The
     * meaning of param and index depends on the code: an object, ball or item index, a duration or
     * a value. Events set effect state or draw straight into the front buffer through gfx, and the
     * timing is left to update.
     */
    public static void handleEvent(int code, int param, int index) {
        switch (code & 0xFF) {
        // Item collected: the kind picks the message, the popup effect and which power-up flag to
        // set.
        case 10: {
            int kind = code >> 8;
            int sprite;
            switch (kind) {
            case 0:
            case 1:
            // Kinds 0, 1 and 21 use popup kind 9; any other kind uses kind 8 and briefly brightens
            // bands 3 and 5.
            case 21:
                sprite = 9;
                break;
            default:
                sprite = 8;
                int color = 1118481;
                setBand(3, 1, true, 400, color);
                setBand(5, 1, true, 400, color);
                break;
            }
            // showMessage indexes messages by kind, so the kind must be below messageIds.length,
            // 22.
            showMessage(kind);
            // Owner -1 keeps the popup running through killParticles calls for an object.
            spawnParticle(GameState.worldToScreenX(param), GameState.worldToScreenY(index), 0, 0, 500, sprite, -1);
            switch (kind) {
            case 3:
                heavyBall = true;
                break;
            case 8:
                sparkBall = true;
                break;
            case 9:
                orbitBall = true;
                orbitLevel = 1;
                break;
            case 10:
                fireBall = true;
                break;
            case 12:
                turretOn = true;
                break;
            // Kinds 17 and 18 switch to paddle variants 2 and 0; event 61 with the same value puts
            // back variant 1.
            case 17:
                paddleVariant = 2;
                paddleSprite = paddleSprites[paddleVariant];
                paddleBaseSprite = paddleBaseSprites[paddleVariant];
                break;
            case 18:
                paddleVariant = 0;
                paddleSprite = paddleSprites[paddleVariant];
                paddleBaseSprite = paddleBaseSprites[paddleVariant];
                break;
            }
            break;
        }
        // Paddle hit: index picks the paddle that kicks, amplitude 5 with heavyBall and 3
        // otherwise, and the ball gets the strong flash.
        case 12:
            if (heavyBall) {
                setKick(200, 5, index);
            } else {
                setKick(200, 3, index);
            }
            setFlash(0, 50, true);
            break;
        // Ball param hits object index. Two-hit and four-hit blocks are redrawn into the buffer at
        // once, so the new damage frame shows without a full redraw. Solid blocks (type 2) send 3
        // sparks and four-hit blocks 2, from the ball's screen position.
        case 14: {
            int objRef = GameState.objects[index];
            int objType = GameState.objectType(objRef);
            int particleCount = 0;
            switch (objType) {
            case 2:
                particleCount = 3;
                break;
            case 4:
                drawTwoHitBlock(gfx, objRef);
                break;
            case 5:
                drawFourHitBlock(gfx, objRef);
                particleCount = 2;
                break;
            }
            int[] arr = GameState.balls[param];
            int cx = GameState.worldToScreenX(arr[4]);
            int cy = GameState.worldToScreenY(arr[5]);
            for (int k = 0; k < particleCount; k++) {
                int angle = GameState.nextRandom() % 255;
                // Shifting sin and cos right by 12 turns them into a velocity in the 8-bit fixed
                // point of fxData; life is 300 ms plus a random part.
                spawnParticle(cx, cy, GameState.sin(angle) >> 12, GameState.cos(angle) >> 12,
                        300 + GameState.nextRandom() % 80, 12, -1);
            }
            break;
        }
        // Ball flash: index 1 or 2 gives the weak flash and 3 or 4 the strong one; param is the
        // flash slot, which must be 0 because flashTimers has one entry.
        case 16:
            switch (index) {
            case 1:
            case 2:
                setFlash(param, 50, false);
                break;
            case 3:
            case 4:
                setFlash(param, 50, true);
                break;
            }
            break;
        case 30:
            setPhase(2);
            break;
        // Stage cleared: the paddle switches to its ending animation, phase 3 runs for 1000 ms,
        // and all six bands pulse once toward zero in every channel. stageCleared keeps the enemy
        // marker hidden until event 40 with param 3.
        case 33:
            paddleSprite = paddleEndSprites[paddleVariant];
            paddleSprite.setFrame(0);
            setPhase(3);
            stageCleared = true;
            // clearBands must come first because setBand ignores a band that is still running.
            clearBands();
            setBand(0, 1, false, 1000, 16777215);
            setBand(1, 1, false, 1000, 16777215);
            setBand(2, 1, false, 1000, 16777215);
            setBand(3, 1, false, 1000, 16777215);
            setBand(4, 1, false, 1000, 16777215);
            setBand(5, 1, false, 1000, 16777215);
            playerHidden = true;
            resetTrail();
            resetDust();
            break;
        // Object param destroyed, with index choosing how a block crumbles. The player marker
        // (type 1) and the enemy marker (type 6) start their dying sprites and a ring. Any other
        // object gets a crumble slot, and its area is cleared from the buffer now or when the
        // crumble delay ends in update. Band 6 flashes unless gameType is 3.
        case 34: {
            if (DCWall.gameType != 3) {
                setBand(6, 1, true, 500, 2236962);
            }
            int posX = GameState.objectColumn(GameState.objects[param]);
            int posY = GameState.objectRow(GameState.objects[param]);
            int fromX = GameState.gridToScreenX(posX);
            int fromY = GameState.gridToScreenY(posY);
            int type = GameState.objectType(GameState.objects[param]);
            killParticles(param);
            // The player marker is erased from the buffer by filling its area, while the enemy
            // marker is erased by a full redraw through dirty.
            if (type == 1) {
                playerDying = true;
                playerHidden = true;
                fillBackground(fromX, fromY, playerSprite.getWidth(), playerSprite.getHeight());
                spawnRing(fromX, fromY, 512, 50, 400, 24, 0, 2);
                setBand(5, 1, true, 200, 3355443);
            } else if (type == 6) {
                enemyDying = true;
                enemyHidden = true;
                dirty = true;
                spawnRing(fromX, fromY, 512, 50, 400, 24, 0, 2);
            } else {
                int size = GameState.objectSize(GameState.objects[param]);
                // 100 by 100 is the area used for a size outside 1-3.
                int w = 100;
                int h = 100;
                switch (size) {
                case 1:
                    w = 12;
                    h = 15;
                    break;
                case 2:
                    w = 24;
                    h = 15;
                    break;
                case 3:
                    w = 24;
                    h = 30;
                    break;
                }
                int delay = 0;
                int bounces = 0;
                // Crumble style: 1 and 4 play the crumble frames forward and back twice over 800
                // ms, 2 plays them once over 300 ms, and 3 once over a random 0-299 ms. Any other
                // value has no delay, so the block area is cleared at once and the slot goes
                // straight to smoke.
                switch (index) {
                case 1:
                    delay = 800;
                    bounces = 2;
                    break;
                case 2:
                    bounces = 0;
                    delay = 300;
                    break;
                case 3:
                    bounces = 0;
                    delay = Math.abs(GameState.nextRandom() % 300);
                    break;
                case 4:
                    delay = 800;
                    bounces = 2;
                    break;
                }
                // Slot layout: 0 active flag, 1-2 screen position, 3 smoke time, 4 delay, 5 time
                // waited, 6 bounces, 7 size in the low 16 bits and style in the high 16 bits, 8
                // object index. There are 30 slots and the oldest is overwritten.
                int slot = crumbleHead * 9;
                crumbleData[slot] = 1;
                crumbleData[slot + 1] = fromX;
                crumbleData[slot + 2] = fromY;
                // Packing size and style into one int lets update and render read the size with &
                // 0xFFFF, and lets update fire two rings when a style 1 delay ends.
                crumbleData[slot + 7] = size + (index << 16);
                crumbleData[slot + 3] = 0;
                crumbleData[slot + 4] = delay;
                crumbleData[slot + 5] = 0;
                crumbleData[slot + 6] = bounces;
                crumbleData[slot + 8] = param;
                crumbleHead = (crumbleHead + 1) % 30;
                if (fireBall) {
                    setShake(500, 2);
                }
                if (delay <= 0) {
                    fillBackground(fromX, fromY, w, h);
                }
            }
            // Alert level 2 turns on the warning header and footer.
            if (GameState.alertLevel == 2) {
                warningOn = true;
            }
            break;
        }
        // Score marker: param is the value shown and index is the object it appears at. Each
        // marker lasts 500 ms, and five can be shown at once before the oldest is reused.
        case 35: {
            int objRef = GameState.objects[index];
            int hX = GameState.gridToScreenX(GameState.objectColumn(objRef));
            int hY = GameState.gridToScreenY(GameState.objectRow(objRef));
            int slot = markerHead << 2;
            markerData[slot] = hX;
            markerData[slot + 1] = hY;
            markerData[slot + 2] = 500;
            markerData[slot + 3] = param;
            markerHead = (markerHead + 1) % 5;
            break;
        }
        // Effect kind 11 for 150 ms at item param's position.
        case 36:
            spawnParticle(GameState.worldToScreenX(GameState.items[param][4]),
                    GameState.worldToScreenY(GameState.items[param][5]), 0, 0, 150, 11, -1);
            break;
        // Redraws the damage frame of a two-hit or four-hit block into the buffer.
        case 37: {
            int obj = GameState.objects[param];
            switch (GameState.objectType(obj)) {
            case 4:
                drawTwoHitBlock(gfx, obj);
                break;
            case 5:
                drawFourHitBlock(gfx, obj);
                break;
            }
            break;
        }
        // Stage flow, with param picking the step. 1 resets for a new level and clears every
        // power-up flag. 2 starts a slide when transitionKind is 1. 3 starts the stage intro. 5,
        // or a slide started by 2, swaps buffers and draws the next stage into the new front. 4
        // refreshes the palette, 11 starts phase 4, and 7 and 9 hide specials and items.
        case 40: {
            boolean startSlide = false;
            if (param == 1) {
                reset();
                updatePalette();
                fireBall = false;
                sparkBall = false;
                heavyBall = false;
                orbitBall = false;
                turretOn = false;
                messageActive = false;
                specialsVisible = false;
                itemsVisible = false;
                enemyHidden = false;
            }
            if (param == 2) {
                switch (GameState.transitionKind) {
                case 1:
                    scrollMode = 1;
                    startSlide = true;
                    break;
                }
            }
            if (param == 3) {
                stageCleared = false;
                warningOn = false;
                specialsVisible = true;
                itemsVisible = true;
                // reset runs before the intro sprites are set, because reset's selectSprites would
                // otherwise put the normal paddle back over the intro one.
                reset();
                paddleSprite = paddleIntroSprite;
                paddleSprite.setFrame(0);
                ballIntroSprite.setFrame(0);
                dirty = true;
                redrawCountdown = 2;
                playerHidden = false;
            }
            // The old front buffer becomes the back buffer that render slides away, and the next
            // stage is drawn once into the new front. index is the slide length in ms and must be
            // above zero, since update divides by it.
            if (param == 5 || startSlide) {
                warningOn = false;
                // Stops every effect that has an owner, since those owners belong to the stage
                // being left.
                killParticles(-1);
                for (int k = 0; k < 30; k++) {
                    int bc = k * 9;
                    // Every crumble still in its delay is dropped, and slots already smoking are kept.
                    if (crumbleData[bc] == 1 && crumbleData[bc + 5] < crumbleData[bc + 4]) {
                        crumbleData[bc] = 0;
                    }
                }
                if (bufferFlipped) {
                    frontBuffer = buffers[1];
                    backBuffer = buffers[0];
                    bufferFlipped = false;
                } else {
                    frontBuffer = buffers[0];
                    backBuffer = buffers[1];
                    bufferFlipped = true;
                }
                gfx = frontBuffer.getGraphics();
                updatePalette();
                drawBackground(gfx);
                drawObjects(gfx, GameState.stage);
                drawHud(gfx);
                // redrawCountdown = 2 makes update force a full redraw two frames later.
                redrawCountdown = 2;
                scrollElapsed = 0;
                scrollPos = 0;
                scrollLength = index;
                playerHidden = false;
                // transitionKind 2 slides in from below, and 1, 3 and 4 from above; any other
                // value keeps the slide mode already set.
                switch (GameState.transitionKind) {
                case 1:
                case 3:
                case 4:
                    scrollMode = 1;
                    break;
                case 2:
                    scrollMode = 2;
                    break;
                }
            }
            if (param == 4) {
                updatePalette();
                dirty = true;
            }
            // Phase 4 shows the bonus; in gameType 1 on a level whose type is 3, band 6 also
            // flashes and message 19 is shown.
            if (param == 11) {
                setPhase(4);
                if (DCWall.gameType == 1 && GameState.levelInfo[GameState.stage][0] == 3) {
                    setBand(6, 1, true, 400, 16777215);
                    showMessage(19);
                }
            }
            if (param == 7) {
                specialsVisible = false;
                itemsVisible = false;
            }
            if (param == 9) {
                specialsVisible = false;
                itemsVisible = false;
            }
            break;
        }
        // Object index changes state, and param picks the effect. 4 plays a forward crumble owned
        // by the object plus five sparks, and its last frame stays in the buffer when it ends. 2
        // sends five drops in one random direction. 5 redraws the object and plays a backward
        // crumble. 0 also clears the object's area first.
        case 45: {
            int obj = GameState.objects[index];
            int dX = GameState.gridToScreenX(GameState.objectColumn(obj));
            int dY = GameState.gridToScreenY(GameState.objectRow(obj));
            int size = GameState.objectSize(obj);
            int dW = 0;
            int dH = 0;
            switch (size) {
            case 1:
                dW = 12;
                dH = 15;
                break;
            case 2:
                dW = 24;
                dH = 15;
                break;
            case 3:
                dW = 24;
                dH = 30;
                break;
            }
            if (param == 4) {
                int sprite = 0;
                switch (size) {
                case 1:
                    sprite = 6;
                    break;
                case 2:
                    sprite = 2;
                    break;
                case 3:
                    sprite = 4;
                    break;
                }
                spawnParticle(dX, dY, 0, 0, 300, sprite, index);
                for (int i = 0; i < 5; i++) {
                    GameState.nextRandom();
                    // Sparks are spread around the centre: for size 2 (24 by 15) the x offset is
                    // 12 plus a remainder of at most 11 either way, assuming nextRandom can be
                    // negative. The extra nextRandom call before it only advances the generator.
                    spawnParticle(dX + (dW >> 1) + GameState.nextRandom() % (dW >> 1),
                            dY + (dH >> 1) + GameState.nextRandom() % (dH >> 1), 0, 0,
                            500 + GameState.nextRandom() % 250, 1, -1);
                }
                break;
            }
            if (param == 2) {
                // All five drops share one random angle, so they move together while their start
                // points and lives differ.
                int angle = GameState.nextRandom();
                for (int i = 0; i < 5; i++) {
                    spawnParticle(dX + GameState.nextRandom() % 11,
                            dY + GameState.nextRandom() % 11,
                            GameState.sin(angle) >> 11,
                            GameState.cos(angle) >> 11,
                            300 + Math.abs(GameState.nextRandom() % 400), 12, -1);
                }
                break;
            }
            if (param == 5) {
                drawObject(gfx, obj);
                int sprite = 0;
                switch (size) {
                case 1:
                    sprite = 7;
                    break;
                case 2:
                    sprite = 3;
                    break;
                case 3:
                    sprite = 5;
                    break;
                }
                spawnParticle(dX, dY, 0, 0, 500, sprite, -1);
                break;
            }
            if (param == 0) {
                fillBackground(dX, dY, dW, dH);
                drawObject(gfx, obj);
                int sprite = 0;
                switch (size) {
                case 1:
                    sprite = 7;
                    break;
                case 2:
                    sprite = 3;
                    break;
                case 3:
                    sprite = 5;
                    break;
                }
                spawnParticle(dX, dY, 0, 0, 300, sprite, -1);
            }
            break;
        }
        // Param 4 dims bands 5 and 3, and band 4 unless gameType is 3, for 3000 ms.
        case 60:
            switch (param) {
            case 4:
                setBand(5, 1, false, 3000, 7829367);
                setBand(3, 1, false, 3000, 7829367);
                if (DCWall.gameType != 3) {
                    setBand(4, 1, false, 3000, 7829367);
                }
                break;
            }
            break;
        // Power-up ended: clears the flag set by event 10 for the same value, and kinds 17 and 18
        // put back the normal paddle.
        case 61:
            switch (param) {
            case 3:
                heavyBall = false;
                break;
            case 8:
                sparkBall = false;
                break;
            case 9:
                orbitBall = false;
                break;
            case 10:
                fireBall = false;
                break;
            case 12:
                turretOn = false;
                break;
            case 17:
            case 18:
                paddleVariant = 1;
                paddleSprite = paddleSprites[paddleVariant];
                paddleBaseSprite = paddleBaseSprites[paddleVariant];
                break;
            }
            break;
        case 64:
            setShake(2000, 7);
            break;
        // A ring at the hook (param 5), fuse (11) or turret (12) with the given index; any other
        // param leaves the ring at 0, 0.
        case 66: {
            int x = 0;
            int y = 0;
            switch (param) {
            case 5:
                x = GameState.worldToScreenX(GameState.hooks[index][1]);
                y = GameState.worldToScreenY(GameState.hooks[index][3]);
                break;
            case 11:
                x = GameState.worldToScreenX(GameState.fuses[index][1]);
                y = GameState.worldToScreenY(GameState.fuses[index][2]);
                break;
            case 12:
                x = GameState.worldToScreenX(GameState.turrets[index][1]);
                y = GameState.worldToScreenY(GameState.turrets[index][2]);
                break;
            }
            spawnRing(x, y, 10, 200, 300 + Math.abs(GameState.nextRandom() % 200), 10, 0, 1);
            break;
        }
        // Orbit level 1-3 picks orbit sprite 9, 10 or 11 when the ball is drawn.
        case 70:
            switch (param) {
            case 0:
                orbitLevel = 1;
                break;
            case 1:
                orbitLevel = 2;
                break;
            case 2:
                orbitLevel = 3;
                break;
            }
            break;
        // Starts the message sprite once; a repeat event is ignored while it runs.
        case 71:
            if (!messageActive) {
                spriteMessage.setFrame(0);
                messageActive = true;
            }
            break;
        case 74:
            warningOn = true;
            break;
        // Pulses all six bands once toward zero (76) or toward full brightness (77) over param ms;
        // clearBands lets it restart bands that are already running.
        case 76:
            clearBands();
            setBand(0, 1, false, param, 16777215);
            setBand(1, 1, false, param, 16777215);
            setBand(2, 1, false, param, 16777215);
            setBand(3, 1, false, param, 16777215);
            setBand(4, 1, false, param, 16777215);
            setBand(5, 1, false, param, 16777215);
            break;
        case 77:
            clearBands();
            setBand(0, 1, true, param, 16777215);
            setBand(1, 1, true, param, 16777215);
            setBand(2, 1, true, param, 16777215);
            setBand(3, 1, true, param, 16777215);
            setBand(4, 1, true, param, 16777215);
            setBand(5, 1, true, param, 16777215);
            break;
        // The same buffer swap and redraw as event 40 with param 5, but the slide always comes
        // from below and no crumbles are dropped. param is the slide length.
        case 78:
            if (bufferFlipped) {
                frontBuffer = buffers[1];
                backBuffer = buffers[0];
                bufferFlipped = false;
            } else {
                frontBuffer = buffers[0];
                backBuffer = buffers[1];
                bufferFlipped = true;
            }
            gfx = frontBuffer.getGraphics();
            updatePalette();
            drawBackground(gfx);
            drawObjects(gfx, GameState.stage);
            drawHud(gfx);
            scrollElapsed = 0;
            scrollPos = 0;
            scrollLength = param;
            playerHidden = false;
            scrollMode = 2;
            break;
        case 80:
            setShake(param, index);
            break;
        case 81:
            reset();
            break;
        case 82:
            break;
        // The banner value is index / 4, negated for code 85, and param is its length in ms; 83
        // and 85 draw it in front of the paddles. Example: index 40 shows +10.
        case 83:
            startBanner(index / 4, param);
            bannerFront = true;
            break;
        case 84:
            startBanner(index / 4, param);
            bannerFront = false;
            break;
        case 85:
            startBanner(-index / 4, param);
            bannerFront = true;
            break;
        case 86:
            dirty = true;
            break;
        case 87: {
            // The test sums each channel's distance from 255: a text colour with channels 240, 250
            // and 255 gives 15 + 5 + 0 = 20, under 96, so the band is darkened.
            int color = palettes[palette][6];
            // text colour close to white: darken instead of brighten
            if (Math.abs(255 - (color >> 16 & 0xFF)) + Math.abs(255 - (color >> 8 & 0xFF))
                    + Math.abs(255 - (color & 0xFF)) < 96) {
                setBand(6, 1, false, param, 16777215);
                break;
            }
            setBand(6, 1, true, param, 16777215);
            break;
        }
        }
    }

    /**
     * Called before objects and markers are drawn, so drawEffects uses the current grid positions
     * converted to pixels.
     */
    private static final void updateMarkers() {
        // The shown flags are copied from GameState, and a position is only refreshed while its
        // flag is set.
        hasPlayer = GameState.playerMarkerShown;
        if (hasPlayer) {
            int obj = GameState.objects[GameState.playerMarkerIndex];
            playerX = GameState.gridToScreenX(GameState.objectColumn(obj));
            playerY = GameState.gridToScreenY(GameState.objectRow(obj));
        }
        hasEnemy = GameState.enemyMarkerShown;
        if (hasEnemy) {
            int obj = GameState.objects[GameState.enemyMarkerIndex];
            enemyX = GameState.gridToScreenX(GameState.objectColumn(obj));
            enemyY = GameState.gridToScreenY(GameState.objectRow(obj));
        }
    }

    /**
     * shakeStart keeps the first duration so update can shrink the range linearly: with 500 ms and
     * strength 2, 250 ms left gives a range of 250 * 2 / 500 = 1.
     */
    private static final void setShake(int duration, int strength) {
        shakeTime = duration;
        shakeStart = duration;
        shakeTotal = strength;
    }

    /**
     * The time argument is not used: the timer is always 50 ms, and strong picks the strong flash.
     */
    private static final void setFlash(int slot, int unused, boolean strong) {
        flashTimers[slot] = 50;
        flashModes[slot] = strong;
    }

    /**
     * A negative timer keeps the ball on frame 0 in render until the next flash.
     */
    public static final void clearFlashes() {
        for (int k = 0; k < 1; k++) {
            flashTimers[0] = -1;
        }
    }

    /**
     * The first argument is ignored: the kick always lasts 200 ms, and update lowers its offset
     * from amount to 0.
     */
    private static final void setKick(int unused, int amount, int slot) {
        kickTime[slot] = 200;
        kickTotal[slot] = 200;
        kickAmount[slot] = amount;
    }

    /** Fills a rectangle with the band colours behind it. */
    private static final void fillBackground(int x, int y, int w, int h) {
        // Finds the band that holds the top edge y, then fills above the next band's top with that
        // band's base palette colour and below it with the next colour, so the rectangle may cross
        // at most one band edge. Example: y 130, h 30 in band 1 (50 to 143) paints 13 rows in
        // colour 1 and 17 in colour 2. If y lies in no band, topA stays 0 and the whole rectangle
        // takes the value 0 in colorB.
        int topA = 0;
        int colorA = 0;
        int colorB = 0;
        for (int k = 0; k < 6; k++) {
            if (y >= bandTops[k] && y < bandTops[k + 1]) {
                topA = bandTops[k + 1];
                colorA = palettes[palette][k];
                colorB = palettes[palette][k + 1];
                break;
            }
        }
        if (y + h < topA) {
            gfx.setColor(colorA);
            gfx.fillRect(x, y, w, h);
            return;
        }
        if (y >= topA) {
            gfx.setColor(colorB);
            gfx.fillRect(x, y, w, h);
            return;
        }
        int split = topA - y;
        gfx.setColor(colorA);
        gfx.fillRect(x, y, w, split);
        gfx.setColor(colorB);
        gfx.fillRect(x, topA, w, h - split);
    }

    /**
     * While a band effect runs, the colour that update computed replaces the palette entry.
     */
    private static final int paletteColor(int index) {
        if (bandActive[index]) {
            return colorOverride[index];
        }
        return palettes[palette][index];
    }

    /**
     * Repaints a whole band into the front buffer, covering whatever was drawn there.
     */
    private static final void fillRow(int index) {
        gfx.setColor(paletteColor(index));
        gfx.fillRect(0, bandTops[index], screenW, bandTops[index + 1] - bandTops[index]);
    }

    /**
     * Loads one group of sprites per part. Part 2 also sets the default paddle and base. Part 3
     * measures bigDigits from setup and sets bandTops, which fillRow, fillBackground and every
     * draw method need.
     */
    public static void loadSprites(int part) {
        switch (part) {
        case 0:
            itemFrameA = new Sprite(Sprite.loadData(new int[] { 131177 }), true);
            itemFrameC = new Sprite(Sprite.loadData(new int[] { 131173 }), true);
            itemFrameB = new Sprite(Sprite.loadData(new int[] { 131203 }), true);
            smokeSmall = new Sprite(Sprite.loadData(new int[] { 196628 }), true);
            smokeMedium = new Sprite(Sprite.loadData(new int[] { 196632 }), true);
            smokeLarge = new Sprite(Sprite.loadData(new int[] { 196637 }), true);
            crumbleSmall = new Sprite(Sprite.loadData(new int[] { 196640 }), true);
            crumbleMedium = new Sprite(Sprite.loadData(new int[] { 196649 }), true);
            crumbleLarge = new Sprite(Sprite.loadData(new int[] { 196641 }), true);
            spriteList = new Sprite[spriteIds.length];
            for (int k = 0; k < spriteIds.length; k++) {
                if (spriteIds[k] != -1) {
                    spriteList[k] = new Sprite(Sprite.loadData(new int[] { spriteIds[k] }), true);
                }
            }
            modeLabelA = new Sprite(Sprite.loadData(new int[] { 327706 }), true);
            modeLabelB = new Sprite(Sprite.loadData(new int[] { 327705 }), true);
            return;
        case 1:
            blockSprites = new Sprite[blockIds.length];
            for (int k = 0; k < blockIds.length; k++) {
                blockSprites[k] = new Sprite(Sprite.loadData(new int[] { blockIds[k] }), true);
            }
            twoHitSprites = new Sprite[twoHitIds.length];
            for (int k = 0; k < twoHitIds.length; k++) {
                twoHitSprites[k] = new Sprite(Sprite.loadData(new int[] { twoHitIds[k] }), true);
            }
            fourHitSprites = new Sprite[fourHitIds.length];
            for (int k = 0; k < fourHitIds.length; k++) {
                fourHitSprites[k] = new Sprite(Sprite.loadData(new int[] { fourHitIds[k] }), true);
            }
            solidSprites = new Sprite[solidIds.length];
            for (int k = 0; k < solidIds.length; k++) {
                solidSprites[k] = new Sprite(Sprite.loadData(new int[] { solidIds[k] }), true);
            }
            mode1Sprites = new Sprite[mode1Ids.length];
            for (int k = 0; k < mode1Ids.length; k++) {
                mode1Sprites[k] = new Sprite(Sprite.loadData(new int[] { mode1Ids[k] }), true);
            }
            mode2Sprites = new Sprite[mode2Ids.length];
            for (int k = 0; k < mode2Ids.length; k++) {
                mode2Sprites[k] = new Sprite(Sprite.loadData(new int[] { mode2Ids[k] }), true);
            }
            return;
        case 2:
            ballSprite = new Sprite(Sprite.loadData(new int[] { 131157 }), true);
            ballBase = new Sprite(Sprite.loadData(new int[] { 131299 }), true);
            ballIntroSprite = new Sprite(Sprite.loadData(new int[] { 196624 }), false);
            scrollStrip = new Sprite(Sprite.loadData(new int[] { 262220 }), true);
            paddleSprites = new Sprite[paddleIds.length];
            for (int k = 0; k < paddleIds.length; k++) {
                if (paddleIds[k] != -1) {
                    paddleSprites[k] = new Sprite(Sprite.loadData(new int[] { paddleIds[k] }), true);
                }
            }
            paddleEndSprites = new Sprite[paddleEndIds.length];
            for (int k = 0; k < paddleEndIds.length; k++) {
                if (paddleEndIds[k] != -1) {
                    paddleEndSprites[k] = new Sprite(Sprite.loadData(new int[] { paddleEndIds[k] }), false);
                }
            }
            paddleIntroSprite = new Sprite(Sprite.loadData(new int[] { 262228 }), false);
            paddleSprite = paddleSprites[1];
            paddleBaseSprites = new Sprite[paddleBaseIds.length];
            for (int k = 0; k < paddleBaseIds.length; k++) {
                paddleBaseSprites[k] = new Sprite(Sprite.loadData(new int[] { paddleBaseIds[k] }), true);
            }
            paddleBaseSprite = paddleBaseSprites[1];
            trailSprite = new Sprite(Sprite.loadData(new int[] { 196618 }), true);
            playerSprite = new Sprite(Sprite.loadData(new int[] { 131281 }), true);
            playerSpriteDead = new Sprite(Sprite.loadData(new int[] { 262219 }), false);
            enemySprite = new Sprite(Sprite.loadData(new int[] { 131301 }), true);
            enemySpriteDead = new Sprite(Sprite.loadData(new int[] { 262221 }), false);
            scorePopupC = new Sprite(Sprite.loadData(new int[] { 262178 }), true);
            scorePopupB = new Sprite(Sprite.loadData(new int[] { 262182 }), true);
            pickupSprite = new Sprite(Sprite.loadData(new int[] { 262229 }), true);
            itemBackground = new Sprite(Sprite.loadData(new int[] { 196655 }), true);
            ambientSprite = new Sprite(Sprite.loadData(new int[] { 262230 }), false);
            glintSprite = new Sprite(Sprite.loadData(new int[] { 262238 }), false);
            glintSpriteScrolling = new Sprite(Sprite.loadData(new int[] { 262241 }), false);
            scoreLabel = new Sprite(Sprite.loadData(new int[] { 196636 }), true);
            spriteHeader = new Sprite(Sprite.loadData(new int[] { 131319 }), true);
            spriteFooter = new Sprite(Sprite.loadData(new int[] { 131320 }), true);
            spriteMessage = new Sprite(Sprite.loadData(new int[] { 327685 }), false);
            return;
        case 3: {
            // bandTops must be built here before any drawing; fillRow and fillBackground index it
            // directly.
            if (bandTops == null) {
                bandTops = new int[7];
            }
            int y = 0;
            bandTops[0] = 0;
            // Each base height is scaled by 1.8 with integer division. Band 4, the HUD band, is at
            // least the big digit height plus 7, and the last band always ends at screenH.
            // Example: 28 * 18 / 10 = 50 and 52 * 18 / 10 = 93, so bandTops starts 0, 50, 143.
            for (int k = 0; k < 6; k++) {
                int height = bandHeights[k] * 18 / 10;
                if (k == 4) {
                    y += Math.max(bigDigits.getHeight() + 7, height);
                } else {
                    y += height;
                }
                if (k == 5) {
                    y = screenH;
                }
                bandTops[k + 1] = y;
            }
            palette = 0;
            break;
        }
        }
    }

    /**
     * Fills all 50 trail slots with ball 0's current screen position, so the next dust puff starts
     * at the ball and not at an old position.
     */
    private static void resetTrail() {
        for (int k = 0; k < 50; k++) {
            int x = GameState.worldToScreenX(GameState.balls[0][4]);
            int y = GameState.worldToScreenY(GameState.balls[0][5]);
            int v = k << 1;
            trailData[v] = x;
            trailData[v + 1] = y;
        }
    }

    /**
     * A life of -100 hides each dust slot, since render only draws dust whose life is above 0.
     */
    private static void resetDust() {
        for (int k = 0; k < 10; k++) {
            dustData[(k << 2) + 2] = -100;
        }
    }

    /**
     * Draws frame 0 when objectState is 1 and frame 1 for any other state; an inactive object or a
     * negative state draws nothing.
     */
    private static final void drawTwoHitBlock(Graphics graphics, int obj) {
        int hits;
        if (GameState.isObjectActive(obj) && (hits = GameState.objectState(obj)) > -1) {
            int x = GameState.gridToScreenX(GameState.objectColumn(obj));
            int y = GameState.gridToScreenY(GameState.objectRow(obj));
            int frame = 0;
            if (hits != 1) {
                frame = 1;
            }
            switch (GameState.objectSize(obj)) {
            case 1:
                twoHitSprites[2].setFrame(frame);
                twoHitSprites[2].draw(graphics, x, y);
                break;
            case 2:
                twoHitSprites[1].setFrame(frame);
                twoHitSprites[1].draw(graphics, x, y);
                return;
            case 3:
                twoHitSprites[0].setFrame(frame);
                twoHitSprites[0].draw(graphics, x, y);
                return;
            }
        }
    }

    /**
     * Four-hit blocks show frame 1, 2 or 3 for states 2, 1 or 0, and frame 0 for any other state
     * from 0 upward; inactive or negative states draw nothing.
     */
    private static final void drawFourHitBlock(Graphics graphics, int obj) {
        int hits;
        if (GameState.isObjectActive(obj) && (hits = GameState.objectState(obj)) > -1) {
            int x = GameState.gridToScreenX(GameState.objectColumn(obj));
            int y = GameState.gridToScreenY(GameState.objectRow(obj));
            int frame = 0;
            if (hits == 2) {
                frame = 1;
            }
            if (hits == 1) {
                frame = 2;
            }
            if (hits == 0) {
                frame = 3;
            }
            switch (GameState.objectSize(obj)) {
            case 1:
                fourHitSprites[2].setFrame(frame);
                fourHitSprites[2].draw(graphics, x, y);
                break;
            case 2:
                fourHitSprites[1].setFrame(frame);
                fourHitSprites[1].draw(graphics, x, y);
                return;
            case 3:
                fourHitSprites[0].setFrame(frame);
                fourHitSprites[0].draw(graphics, x, y);
                return;
            }
        }
    }

    /**
     * Redraws one object into graphics. Markers (types 1 and 6) instead refresh the marker
     * positions and draw them through drawEffects.
     */
    private static final void drawObject(Graphics graphics, int obj) {
        if (!GameState.isObjectActive(obj)) {
            return;
        }
        int x = GameState.gridToScreenX(GameState.objectColumn(obj));
        int y = GameState.gridToScreenY(GameState.objectRow(obj));
        int objType = GameState.objectType(obj);
        if (objType == 1 || objType == 6) {
            updateMarkers();
            drawEffects(graphics);
            return;
        }
        if (objType == 3) {
            // blockStarts gives the first of three consecutive block sprites for the palette and
            // variant: large, then medium, then small.
            int base = blockStarts[palette][GameState.objectVariant(obj) % 3];
            // Example: palette 3 with variant 1 gives blockStarts[3][1] = 30, so sprites 30, 31
            // and 32 are used, the last three of blockSprites.
            Sprite large = blockSprites[base];
            Sprite medium = blockSprites[base + 1];
            Sprite small = blockSprites[base + 2];
            switch (GameState.objectSize(obj)) {
            case 1:
                small.draw(graphics, x, y);
                break;
            case 2:
                medium.draw(graphics, x, y);
                return;
            case 3:
                large.draw(graphics, x, y);
                return;
            }
            return;
        }
        if (objType == 4) {
            drawTwoHitBlock(graphics, obj);
            return;
        }
        if (objType == 5) {
            drawFourHitBlock(graphics, obj);
            return;
        }
        if (objType == 2) {
            switch (GameState.objectSize(obj)) {
            case 1:
                solidSprites[2].draw(graphics, x, y);
                break;
            case 2:
                solidSprites[1].draw(graphics, x, y);
                return;
            case 3:
                solidSprites[0].draw(graphics, x, y);
                return;
            }
        }
    }

    /**
     * Draws the stage's objects, levelInfo[stage][1] of them from index levelInfo[stage][7], into
     * graphics. screenMode 1 and 2 use their own sprite sets. Otherwise plain blocks (type 3) use
     * the palette's block sprites, and in linked stages after the first the markers are drawn as
     * plain blocks too.
     */
    private static void drawObjects(Graphics graphics, int stage) {
        int n = GameState.levelInfo[stage][1];
        updateMarkers();
        if (phase == 2) {
            if (elapsed < 500) {
                return;
            }
            // reveal the objects one after another
            n = n * (elapsed - 500) / 800;
            int z;
            if (elapsed < 1200) {
                z = 2;
            } else if (elapsed < 1250) {
                z = 1;
            } else {
                z = 0;
            }
            // The crumble overlay drawn over each object steps from frame 2 to frame 0 near the
            // end of the reveal.
            crumbleLarge.setFrame(z);
            crumbleMedium.setFrame(z);
            crumbleSmall.setFrame(z);
        }
        int first = GameState.levelInfo[stage][7];
        for (int k = first; k < first + n; k++) {
            int objRef = GameState.objects[k];
            if (GameState.isObjectActive(objRef)) {
                int drawX = GameState.gridToScreenX(GameState.objectColumn(objRef));
                int drawY = GameState.gridToScreenY(GameState.objectRow(objRef));
                int entityType = GameState.objectType(objRef);
                if (GameState.screenMode == 1) {
                    switch (entityType) {
                    case 7:
                        mode1Sprites[3].draw(graphics, drawX, drawY);
                        break;
                    case 8:
                        mode1Sprites[4].draw(graphics, drawX, drawY);
                        break;
                    case 9:
                        mode1Sprites[1].draw(graphics, drawX, drawY);
                        break;
                    case 10:
                        mode1Sprites[2].draw(graphics, drawX, drawY);
                        break;
                    default:
                        mode1Sprites[0].draw(graphics, drawX, drawY);
                        break;
                    }
                } else if (GameState.screenMode == 2) {
                    int state = GameState.objectState(objRef);
                    // The frame counter's low bit alternates between paired sprites each frame;
                    // for types 13 and 14 the object state picks the frame counting down from 1 or
                    // 3.
                    int blink = GameState.frameCount & 1;
                    switch (entityType) {
                    case 12:
                        mode2Sprites[blink].draw(graphics, drawX, drawY);
                        break;
                    case 13:
                        mode2Sprites[blink + 2].setFrame(1 - state);
                        mode2Sprites[blink + 2].draw(graphics, drawX, drawY);
                        break;
                    case 14:
                        mode2Sprites[blink + 4].setFrame(3 - state);
                        mode2Sprites[blink + 4].draw(graphics, drawX, drawY);
                        break;
                    }
                } else if (entityType != 3 && (!GameState.linkedStages || GameState.stage <= 0
                        || entityType != 1 && entityType != 6)) {
                    if (entityType == 4) {
                        drawTwoHitBlock(graphics, objRef);
                    } else if (entityType == 5) {
                        drawFourHitBlock(graphics, objRef);
                    } else if (entityType == 2) {
                        switch (GameState.objectSize(objRef)) {
                        case 1:
                            solidSprites[2].draw(graphics, drawX, drawY);
                            break;
                        case 2:
                            solidSprites[1].draw(graphics, drawX, drawY);
                            break;
                        case 3:
                            solidSprites[0].draw(graphics, drawX, drawY);
                            break;
                        }
                    }
                } else {
                    int base = blockStarts[palette][GameState.objectVariant(objRef) % 3];
                    switch (GameState.objectSize(objRef)) {
                    case 1:
                        blockSprites[base + 2].draw(graphics, drawX, drawY);
                        break;
                    case 2:
                        blockSprites[base + 1].draw(graphics, drawX, drawY);
                        break;
                    case 3:
                        blockSprites[base].draw(graphics, drawX, drawY);
                        break;
                    }
                }
                if (phase == 2) {
                    switch (GameState.objectSize(objRef)) {
                    case 1:
                        crumbleSmall.draw(graphics, drawX, drawY);
                        break;
                    case 2:
                        crumbleMedium.draw(graphics, drawX, drawY);
                        break;
                    case 3: {
                        // Large markers get no crumble overlay during the reveal.
                        if (entityType != 1 && entityType != 6) {
                            crumbleLarge.draw(graphics, drawX, drawY);
                        }
                        break;
                    }
                    }
                }
            }
        }
    }

    /** Draws the vector shapes of the sprite's current frame, scaled by scale/256. */
    private static void drawScaledSprite(Sprite sprite, Graphics graphics, int x, int y, int scale) {
        // Entries 0 and 1 of a frame are the pivot. At shapeOffset comes a count of five-entry
        // records to skip, then the shape count, then each shape: a type, two unread entries, and
        // four coordinates, with two more for a triangle. Values are multiplied by scale and
        // shifted right by 8, so 256 draws at full size and 128 at half. The shapes use the
        // graphics' current colour, so callers set it first.
        short[] frameData;
        if ((frameData = sprite.frames[sprite.frame]) == null) {
            return;
        }
        int left = x - (frameData[0] * scale >> 8);
        int top = y - (frameData[1] * scale >> 8);
        int i = sprite.shapeOffset + frameData[sprite.shapeOffset] * 5;
        i++;
        int n = frameData[i];
        while (--n >= 0) {
            i++;
            short shape = frameData[i];
            i += 2;
            i++;
            int x1 = frameData[i] * scale >> 8;
            i++;
            int y1 = frameData[i] * scale >> 8;
            i++;
            int x2 = frameData[i] * scale >> 8;
            i++;
            int y2 = frameData[i] * scale >> 8;
            // Types 3, 2, 1, 4 and 5 draw a line, a rectangle outline, a filled rectangle, an
            // ellipse and a triangle; any other type is skipped after its four coordinates are
            // read.
            if (shape == 3) {
                graphics.drawLine(left + x1, top + y1, left + x2, top + y2);
                continue;
            }
            if (shape == 2) {
                graphics.drawRect(left + x1, top + y1, x2, y2);
                continue;
            }
            if (shape == 1) {
                graphics.fillRect(left + x1, top + y1, x2, y2);
                continue;
            }
            if (shape == 4) {
                Sprite.fillEllipse(graphics, left + x1, top + y1, x2, y2, 1);
                continue;
            }
            if (shape == 5) {
                i++;
                int x3 = frameData[i] * scale >> 8;
                i++;
                Sprite.fillTriangle(graphics, left + x1, top + y1, left + x2, top + y2, left + x3,
                        top + (frameData[i] * scale >> 8), 1);
            }
        }
    }

    private static void drawBackground(Graphics graphics) {
        // Band 0's colour first covers the whole buffer, including any space below the last band.
        int bk = paletteColor(0);
        graphics.setColor(bk);
        graphics.fillRect(0, 0, screenW, screenH);
        if (phase == 2) {
            // During the reveal, bands 3 and 4 stay in band 0's colour and the others fade in from
            // it along a curve, mix = alpha squared / 256. Example: at elapsed 650 alpha is 127
            // and mix 63, about a quarter of the way.
            int alpha = 255 * elapsed / 1300;
            int mix = alpha * alpha >> 8;
            graphics.fillRect(0, 0, screenW, screenH);
            for (int i = 0; i < 6; i++) {
                if (i != 3 && i != 4) {
                    graphics.setColor(blendColor(bk, paletteColor(i), mix));
                    graphics.fillRect(0, bandTops[i], screenW, bandTops[i + 1] - bandTops[i]);
                }
            }
            return;
        }
        for (int i = 0; i < 6; i++) {
            graphics.setColor(paletteColor(i));
            graphics.fillRect(0, bandTops[i], screenW, bandTops[i + 1] - bandTops[i]);
        }
    }

    /** Draws a number right-aligned at x, or centred on the screen. */
    public static void drawNumber(Graphics graphics, Sprite sprite, int x, int y, int value, int scale,
            boolean trailing, boolean centered) {
        // Digits are drawn from the lowest one leftwards, so x anchors the last digit and each
        // step moves scaledW + 1 pixels; frame 10 is drawn after the highest digit when trailing
        // is set. top moves y up by half the extra height, so scaled digits stay centred on the
        // unscaled line.
        int glyphW = sprite.getWidth();
        int glyphH = sprite.getHeight();
        int scaledW = glyphW * scale >> 8;
        int top = y - ((glyphH * scale >> 8) - glyphH >> 1);
        // Entry 4 of a sprite's data is used as its frame count throughout this class; a digit
        // with no frame is skipped.
        short digitCount = sprite.getData()[4];
        if (centered) {
            int digits = 0;
            if (value == 0) {
                digits = 1;
            } else {
                int t = value;
                while (t != 0) {
                    t /= 10;
                    digits++;
                }
            }
            // Centring sets x to the right end of a number centred on screen, (screenW + width) /
            // 2. Example: screenW 240 with three 20-pixel digits gives width 62 and x 151.
            x = screenW + (digits * scaledW + (digits - 1)) >> 1;
        }
        int cx = x;
        // Zero draws a single 0; a negative value draws no digits.
        if (value == 0) {
            sprite.setFrame(0);
            drawScaledSprite(sprite, graphics, cx, top, scale);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                if (digit >= 0 && digit < digitCount) {
                    sprite.setFrame(digit);
                    drawScaledSprite(sprite, graphics, cx, top, scale);
                }
                cx -= scaledW + 1;
            }
        }
        if (trailing) {
            sprite.setFrame(10);
            drawScaledSprite(sprite, graphics, cx, top, scale);
        }
    }

    private static final void startBanner(int value, int duration) {
        bannerValue = value;
        bannerDuration = duration;
        bannerElapsed = 0;
        bannerActive = true;
    }

    /** Draws the growing signed number in the screen centre. */
    private static final void drawBanner(Graphics graphics) {
        if (!bannerActive) {
            return;
        }
        // Scale grows from 128 (half size) to 768 (three times) over the duration, which must not
        // be zero. Example: duration 1000 at 500 ms gives 128 + 320 = 448.
        int bannerScale = 128 + 640 * bannerElapsed / bannerDuration;
        int v = bannerValue;
        if (v == 0) {
            return;
        }
        int glyphW = bigDigits.getWidth();
        int glyphH = bigDigits.getHeight();
        int scaledW = glyphW * bannerScale >> 8;
        int scaledH = glyphH * bannerScale >> 8;
        int digitCount = 0;
        for (int t = v; t != 0; t /= 10) {
            digitCount++;
        }
        // One more slot is counted for the sign, drawn left of the digits as frame 10 for a
        // positive value and frame 11 for a negative one.
        digitCount++;
        int width = digitCount * scaledW + (digitCount - 1);
        int signDigit = v > 0 ? 10 : 11;
        int rest = Math.abs(v);
        // cx starts at the right end of the centred number, and digits are drawn leftwards from
        // there.
        int cx = screenW + width >> 1;
        int cy = (screenH >> 1) - (scaledH - glyphH >> 1);
        graphics.setColor(16777215);
        while (rest != 0) {
            int digit = rest % 10;
            rest /= 10;
            bigDigits.setFrame(digit);
            drawScaledSprite(bigDigits, graphics, cx, cy, bannerScale);
            cx -= scaledW + 1;
        }
        bigDigits.setFrame(signDigit);
        drawScaledSprite(bigDigits, graphics, cx, cy, bannerScale);
    }

    /**
     * Repaints the HUD band and draws the number or mode label in the palette's text colour.
     * During the reveal, bands 3 and 4 slide in from the right over 500 ms while the digits shrink
     * from scale 2256 to 256.
     */
    private static final void drawHud(Graphics graphics) {
        int base = 256;
        int maxDigitW = bigDigits.getWidth();
        int spacing = maxDigitW >> 3;
        int hudY = bandTops[4] + 5;
        if (phase == 2) {
            base = Math.max(2000 - 2000 * elapsed / 500, 0) + 256;
            int x = Math.max(0, screenW - screenW * elapsed / 500);
            int y1 = bandTops[3];
            int y2 = bandTops[4];
            int y3 = bandTops[5];
            graphics.setColor(palettes[palette][3]);
            graphics.fillRect(x, y1, screenW - x, y2 - y1);
            graphics.setColor(palettes[palette][4]);
            graphics.fillRect(x, y2, screenW - x, y3 - y2);
        } else {
            fillRow(4);
        }
        int clr = palettes[palette][6];
        if (GameState.screenMode == 0) {
            // The number is centred, so drawNumber replaces rx with its own centred position.
            int hx = screenW - (maxDigitW * 5 + spacing * 4);
            int rx = screenW - (hx >> 1);
            // gameType 3 shows GameState.timer / 4 in band 6's animated colour, 1 shows the depth
            // counted from stageOffset, 4 counts from levelOffset, and any other type shows
            // levelIndex + 1.
            if (DCWall.gameType == 3) {
                if (bandActive[6]) {
                    clr = colorOverride[6];
                }
                graphics.setColor(clr);
                drawNumber(graphics, bigDigits, rx, hudY, GameState.timer / 4, base, false, true);
            } else if (DCWall.gameType == 1) {
                int depth = DCWall.stageOffset + GameState.stage + 1;
                graphics.setColor(clr);
                drawNumber(graphics, bigDigits, rx, hudY, depth, base, false, true);
            } else if (DCWall.gameType != 4) {
                graphics.setColor(clr);
                drawNumber(graphics, bigDigits, rx, hudY, DCWall.levelIndex + 1, base, false, true);
            } else {
                graphics.setColor(clr);
                drawNumber(graphics, bigDigits, rx, hudY, DCWall.levelOffset + GameState.stage + 1, base, false, true);
            }
        } else if (GameState.screenMode == 1 || GameState.screenMode == 2) {
            graphics.setColor(clr);
            drawScaledSprite(modeLabelA, graphics, screenW / 2, hudY, 256);
        } else if (GameState.screenMode == 3) {
            graphics.setColor(clr);
            drawScaledSprite(modeLabelB, graphics, screenW / 2, hudY, 256);
        }
    }

    /**
     * Starts a colour effect on one of the seven bands (6 is the text colour). A band already
     * running is left unchanged, so callers clear bands to restart them. Mode 1 pulses once, 2
     * flickers and 3 loops. Additive brightens toward base plus color, and otherwise the band
     * darkens toward base minus color.
     */
    private static final void setBand(int index, int mode, boolean additive, int duration, int color) {
        if (bandActive[index]) {
            return;
        }
        bandActive[index] = true;
        bandAdditive[index] = additive;
        bandElapsed[index] = 0;
        bandDuration[index] = duration;
        bandMode[index] = mode;
        bandTint[index] = color;
    }

    private static final void clearBands() {
        for (int k = 0; k < 7; k++) {
            bandActive[k] = false;
        }
    }

    /**
     * Mode 1 becomes mode 3 on the next update, so the text shows at once for 2000 ms and then
     * turns off.
     */
    private static final void showMessage(int index) {
        msgMode = 1;
        msgText = messages[index];
        msgElapsed = 0;
    }

    /**
     * Covers band 4 with its current colour and draws the message sprite centred on DeviceInfo's
     * screen width at the band's bottom edge; shakeY moves both with the screen.
     */
    private static final void drawMessageBg(Graphics graphics) {
        if (!messageActive) {
            return;
        }
        int y = bandTops[4] + shakeY;
        int bottom = bandTops[5] + shakeY;
        graphics.setColor(paletteColor(4));
        graphics.fillRect(0, y, screenW, bottom - y);
        spriteMessage.draw(graphics, DeviceInfo.screenWidth() / 2, bottom);
    }

    /**
     * Clips to the part of band 4 opened so far: state 2 grows the clip and state 4 shrinks it
     * over 500 ms, and only state 3 draws the text, centred, in a colour blended from the band
     * toward the palette's text colour. The clip is reset to the full screen at the end so later
     * drawing is not cut off.
     */
    private static final void drawMessage(Graphics graphics) {
        if (msgMode == 0) {
            return;
        }
        int y = bandTops[4] + shakeY;
        int h = bandTops[5] + shakeY - y;
        int h2 = 0;
        int alpha = 0;
        switch (msgMode) {
        case 2:
            // Example: band 4 66 pixels high at 250 ms of opening shows 33 pixels.
            h2 = msgElapsed * h / 500;
            alpha = msgElapsed * 255 / 500;
            break;
        case 3:
            h2 = h;
            alpha = 255;
            break;
        case 4:
            h2 = h - msgElapsed * h / 500;
            alpha = 255 - msgElapsed * 255 / 500;
            break;
        }
        graphics.setClip(0, y, screenW, h2);
        int color = paletteColor(4);
        graphics.setColor(color);
        graphics.fillRect(0, y, screenW, y + h2);
        if (msgMode == 3) {
            graphics.setColor(blendColor(color, palettes[palette][6], alpha));
            graphics.setFont(font);
            graphics.drawString(msgText, screenW - font.stringWidth(msgText) >> 1, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Rings are square outlines that wait delay ms, then grow or shrink from r0 to r1 over life
     * ms; there are 15 slots and the oldest is overwritten.
     */
    private static final void spawnRing(int x, int y, int r0, int r1, int life, int thickness, int delay, int style) {
        int base = ringHead * 10;
        ringData[base] = x;
        ringData[base + 1] = y;
        ringData[base + 2] = r0;
        ringData[base + 3] = r1;
        ringData[base + 4] = 0;
        ringData[base + 5] = life;
        ringData[base + 7] = thickness;
        ringData[base + 6] = style;
        ringData[base + 8] = delay;
        ringData[base + 9] = 0;
        ringHead = (ringHead + 1) % 15;
    }

    /**
     * Draws the player and enemy markers at their positions plus the shake offset; nothing is
     * drawn for gameType 2.
     */
    private static void drawEffects(Graphics graphics) {
        if (DCWall.gameType == 2) {
            return;
        }
        if (phase == 1) {
            if (hasPlayer) {
                if (playerDying) {
                    playerSpriteDead.draw(graphics, playerX + shakeX, playerY + shakeY);
                } else if (!playerHidden) {
                    playerSprite.draw(graphics, playerX + shakeX, playerY + shakeY);
                }
            }
            if (hasEnemy && !stageCleared) {
                if (enemyDying) {
                    enemySpriteDead.draw(graphics, enemyX + shakeX, enemyY + shakeY);
                } else if (!enemyHidden) {
                    enemySprite.draw(graphics, enemyX + shakeX, enemyY + shakeY);
                }
            }
        }
        if (phase == 2) {
            // During the reveal the dying player sprite runs backward from its last frame to frame
            // 0 over 1300 ms, drawn without the shake offset.
            int j = playerSpriteDead.getData()[4] - 1;
            playerSpriteDead.setFrame(j - j * elapsed / 1300);
            playerSpriteDead.draw(graphics, playerX, playerY);
        }
    }

    /**
     * Resets elapsed for the new phase; entering phase 2 also re-arms its one-time shake.
     */
    private static final void setPhase(int newPhase) {
        switch (newPhase) {
        case 2:
            revealShaken = false;
            break;
        }
        phase = newPhase;
        elapsed = 0;
    }

    /**
     * Advances the timers by delta ms in a fixed order: phase, bands, slide, shake, crumbles,
     * kicks, flash, rings, trail dust, message, glints, effects, score markers, markers, banner,
     * paddle and message sprite. Some steps also draw into the front buffer when an effect ends,
     * so gfx and the sprites must be ready.
     */
    public static void update(int delta) {
        // redrawCountdown counts down every frame and reaches zero once, forcing one full redraw.
        if (redrawCountdown == 0) {
            dirty = true;
        }
        // The counter keeps falling below zero, so the forced redraw happens once each time it is
        // set.
        redrawCountdown--;
        elapsed += delta;
        switch (phase) {
        case 2:
            // One 250 ms shake is fired as the reveal passes 500 ms; revealShaken stops it
            // repeating.
            if (elapsed > 500 && !revealShaken) {
                setShake(250, 4);
                revealShaken = true;
            }
            // After 1300 ms the reveal hands over to play with a full redraw; phase 3 lasts 1000
            // ms and phase 4 lasts 2500 ms.
            if (elapsed > 1300) {
                setPhase(1);
                dirty = true;
            }
            break;
        case 3:
            if (elapsed > 1000) {
                setPhase(1);
            }
            break;
        case 4: {
            int levelType = GameState.levelInfo[GameState.stage][0];
            if (DCWall.gameType != 2 && levelType == 0) {
                tickRemainder += delta;
                // tickRemainder keeps the leftover time, so two particles appear per 100 ms
                // whatever delta is; delta 250 fires four and leaves 50.
                while (tickRemainder > 100) {
                    for (int i = 0; i < 2; i++) {
                        int angle = GameState.nextRandom() % 255;
                        spawnParticle(Math.abs(GameState.nextRandom() % screenW),
                                Math.abs(GameState.nextRandom() % screenH), GameState.sin(angle) >> 14,
                                GameState.cos(angle) >> 14, 850 + GameState.nextRandom() % 80, 12, -1);
                    }
                    tickRemainder -= 100;
                }
            }
            if (elapsed > 2500) {
                setPhase(1);
            }
            break;
        }
        }
        for (int k = 0; k < 7; k++) {
            if (bandActive[k]) {
                bandElapsed[k] += delta;
                // A looping band wraps its time while no slide runs; a slide turns it into a
                // single pulse so that it ends.
                if (bandMode[k] == 3) {
                    if (scrollMode != 0) {
                        bandMode[k] = 1;
                    } else {
                        bandElapsed[k] %= bandDuration[k];
                    }
                } else if (bandElapsed[k] >= bandDuration[k]) {
                    // A band that reaches its duration stops, and its row is repainted (see the
                    // comment below).
                    bandActive[k] = false;
                    if (k < 6) {
                        // When a band finishes, its row is refilled in the buffer so the last
                        // tinted colour does not remain.
                        fillRow(k);
                    }
                }
                int progress = bandElapsed[k];
                int duration = bandDuration[k];
                int baseColor = palettes[palette][k];
                int target;
                if (bandAdditive[k]) {
                    int tint = bandTint[k];
                    // The additive target adds the tint in each channel and caps it at that
                    // channel's maximum; the subtractive one below floors each channel at zero.
                    int r = (baseColor & 0xFF0000) + (tint & 0xFF0000);
                    int g = (baseColor & 0xFF00) + (tint & 0xFF00);
                    int b = (baseColor & 0xFF) + (tint & 0xFF);
                    target = (r > 16711680 ? 16711680 : r) + (g > 65280 ? 65280 : g) + (b > 255 ? 255 : b);
                } else {
                    int tint = bandTint[k];
                    int r = (baseColor & 0xFF0000) - (tint & 0xFF0000);
                    int g = (baseColor & 0xFF00) - (tint & 0xFF00);
                    int b = (baseColor & 0xFF) - (tint & 0xFF);
                    target = (r < 0 ? 0 : r) + (g < 0 ? 0 : g) + (b < 0 ? 0 : b);
                }
                int mixAmount = 0;
                if (bandMode[k] == 1 || bandMode[k] == 3) {
                    // The pulse weight is sin of an angle running from 0 to 127 over the duration,
                    // shifted right by 8 and clamped to 0-255.
                    if ((mixAmount = GameState.sin(progress * 127 / duration) >> 8) < 0) {
                        mixAmount = 0;
                    }
                    if (mixAmount > 255) {
                        mixAmount = 255;
                    }
                }
                if (bandMode[k] == 2) {
                    int level;
                    // Flicker: level is the same sine weight times 4/3, capped at 255, and each
                    // frame the band is fully tinted with a chance of level in 255, otherwise
                    // untinted.
                    if ((level = ((GameState.sin(progress * 127 / duration) >> 8) << 2) / 3) > 255) {
                        level = 255;
                    }
                    mixAmount = Math.abs(GameState.nextRandom() % 255) < level ? 255 : 0;
                }
                colorOverride[k] = blendColor(baseColor, target, mixAmount);
            }
        }
        ballIntroSprite.animate(delta);
        if (scrollMode != 0) {
            scrollElapsed += delta;
            // Slide example: screenH 320 and scrollLength 400 at 200 ms give scrollPos 160, half
            // way.
            scrollPos = screenH * scrollElapsed / scrollLength;
            if (scrollElapsed >= scrollLength) {
                scrollMode = 0;
            }
        }
        for (int j = 0; j < iconIds.length; j++) {
            if (icons[j] != null) {
                icons[j].animate(delta);
            }
        }
        if (shakeTime > 0) {
            // The range shrinks linearly to 0. On the frame the time runs out, the previous
            // offsets stay, and they are zeroed on the next frame.
            if ((shakeTime -= delta) > 0) {
                int range = shakeTime * shakeTotal / shakeStart;
                shakeOffsetX = GameState.nextRandom() % (range + 1);
                shakeOffsetY = GameState.nextRandom() % (range + 1);
            }
        } else {
            shakeOffsetX = 0;
            shakeOffsetY = 0;
        }
        frameTime += delta;
        // shakeY also carries the slide: in a slide from above it starts a full screen up and
        // reaches 0 when scrollPos reaches screenH, so layers drawn with shakeY move with the
        // incoming image.
        shakeX = shakeOffsetX;
        shakeY = shakeOffsetY;
        switch (scrollMode) {
        case 1:
            shakeY -= screenH - scrollPos;
            break;
        case 2:
            shakeY += screenH - scrollPos;
            break;
        }
        // While the time waited (field 5) is under the delay (field 4) it counts up. On the frame
        // it reaches the delay, the block area is cleared from the buffer, and for style 1 two
        // rings fire, the second after a random wait. After that, field 3 times 600 ms of smoke
        // and then frees the slot.
        for (int k = 0; k < 30; k++) {
            int b5 = k * 9;
            if (crumbleData[b5] == 1) {
                if (crumbleData[b5 + 5] < crumbleData[b5 + 4]) {
                    crumbleData[b5 + 5] += delta;
                    if (crumbleData[b5 + 5] >= crumbleData[b5 + 4]) {
                        int w = 0;
                        int h = 0;
                        switch (crumbleData[b5 + 7] & 0xFFFF) {
                        case 1:
                            w = 12;
                            h = 15;
                            break;
                        case 2:
                            w = 24;
                            h = 15;
                            break;
                        case 3:
                            w = 24;
                            h = 30;
                            break;
                        }
                        fillBackground(crumbleData[b5 + 1], crumbleData[b5 + 2], w, h);
                        if ((crumbleData[b5 + 7] >> 16 & 0xFFFF) == 1) {
                            spawnRing(crumbleData[b5 + 1], crumbleData[b5 + 2], 10, 200,
                                    300 + Math.abs(GameState.nextRandom() % 200), 10, 0, 1);
                            spawnRing(crumbleData[b5 + 1], crumbleData[b5 + 2], 10, 200,
                                    300 + Math.abs(GameState.nextRandom() % 200), 15,
                                    150 + Math.abs(GameState.nextRandom() % 100), 1);
                        }
                    }
                } else {
                    crumbleData[b5 + 3] += delta;
                    if (crumbleData[b5 + 3] > 600) {
                        crumbleData[b5] = 0;
                    }
                }
            }
        }
        // The offset falls linearly from amount to 0 over 200 ms; amount 5 with 100 ms left gives
        // 2.
        for (int k = 0; k < 2; k++) {
            if (kickTime[k] > 0) {
                kickTime[k] -= delta;
                if (kickTime[k] > 0) {
                    kickOffset[k] = kickTime[k] * kickAmount[k] / kickTotal[k];
                }
            } else {
                kickOffset[k] = 0;
            }
        }
        for (int k = 0; k < 1; k++) {
            flashTimers[0] -= delta;
        }
        // A ring counts its delay first and then its age; render skips it until the delay is over
        // and stops once age reaches life.
        for (int k = 0; k < 15; k++) {
            int b1 = k * 10;
            if (ringData[b1 + 9] < ringData[b1 + 8]) {
                ringData[b1 + 9] += delta;
            } else {
                ringData[b1 + 4] += delta;
            }
        }
        spriteList[4].animate(delta);
        if (fireBall) {
            spriteList[2].animate(delta);
            spriteList[3].animate(delta);
        }
        if (orbitBall) {
            spriteList[9].animate(delta);
            spriteList[10].animate(delta);
            spriteList[11].animate(delta);
        }
        // Once the ball intro has finished in play, a dust puff is left every 30 ms at
        // trailData[trailHead], which render filled with the ball's position on the previous
        // frame; each puff lives 100-199 ms. The head moves on after the puffs are placed.
        if (phase == 1 && ballIntroSprite.isFinished()) {
            dustTimer += delta;
            while (dustTimer > 30) {
                int t = trailHead << 1;
                int tx = trailData[t];
                int ty = trailData[t + 1];
                int d = dustHead << 2;
                if (fireBall) {
                    dustData[d] = tx + GameState.nextRandom() % 3;
                    dustData[d + 1] = ty + GameState.nextRandom() % 3;
                } else {
                    dustData[d] = tx;
                    dustData[d + 1] = ty;
                }
                if (sparkBall) {
                    int angle = GameState.nextRandom();
                    spawnParticle(tx + GameState.nextRandom() % 11, ty + GameState.nextRandom() % 11,
                            GameState.sin(angle) >> 14, GameState.cos(angle) >> 14,
                            300 + GameState.nextRandom() % 30, 1, -1);
                }
                dustData[d + 2] = 100 + Math.abs(GameState.nextRandom() % 100);
                dustData[d + 3] = dustData[d + 2];
                dustHead = (dustHead + 1) % 10;
                dustTimer -= 30;
            }
            trailHead = (trailHead + 1) % 50;
            for (int k = 0; k < 10; k++) {
                dustData[(k << 2) + 2] -= delta;
            }
        }
        // Message timing: state 2 opens for 500 ms, 3 shows for 2000 ms, and 4 closes for 500 ms;
        // each then moves on and restarts the count.
        msgElapsed += delta;
        switch (msgMode) {
        case 1:
            msgMode = 3;
            msgElapsed = 0;
            break;
        case 2:
            if (msgElapsed >= 500) {
                msgElapsed = 0;
                msgMode = 3;
            }
            break;
        case 3:
            if (msgElapsed >= 2000) {
                msgElapsed = 0;
                msgMode = 0;
            }
            break;
        case 4:
            if (msgElapsed >= 500) {
                msgElapsed = 0;
                msgMode = 0;
            }
            break;
        }
        // Every 200 ms one random object of the stage is picked, and if it is an active plain
        // block during play, a glint (kind 14) starts at its top middle for 600 ms. The stage's
        // object count must be above zero, since it is the modulus.
        if ((ambientTimer += delta) > 200) {
            ambientTimer -= 200;
            int first = GameState.levelInfo[GameState.stage][7];
            int count = GameState.levelInfo[GameState.stage][1];
            int pick = first + Math.abs(GameState.random.nextInt() % count);
            int objRef = GameState.objects[pick];
            if (GameState.isObjectActive(objRef) && GameState.objectType(objRef) == 3) {
                int width = 0;
                switch (GameState.objectSize(objRef)) {
                case 1:
                    width = 12;
                    break;
                case 2:
                    width = 24;
                    break;
                case 3:
                    width = 24;
                    break;
                }
                int half = width >> 1;
                int ex = GameState.gridToScreenX(GameState.objectColumn(objRef));
                int ey = GameState.gridToScreenY(GameState.objectRow(objRef));
                if (phase == 1) {
                    spawnParticle(ex + half, ey, 0, 0, 600, 14, -1);
                }
            }
        }
        // The small crumble's frame count is used as the last frame for all three sizes when an
        // effect ends.
        short lastFrames = crumbleSmall.getData()[4];
        for (int k = 0; k < 200; k++) {
            int j = k << 3;
            if (fxData[j + 5] > 0) {
                fxData[j + 5] -= delta;
                int kind = fxData[j + 4];
                // Velocity times delta moves the position in 8-bit fixed point, so render shifts
                // it right by 8.
                fxData[j] += fxData[j + 2] * delta;
                fxData[j + 1] += fxData[j + 3] * delta;
                if (fxData[j + 5] <= 0) {
                    // leave the last crumble frame on the background
                    int px = fxData[j] >> 8;
                    int py = fxData[j + 1] >> 8;
                    switch (kind) {
                    case 2:
                        crumbleMedium.setFrame(lastFrames - 1);
                        crumbleMedium.draw(gfx, px, py);
                        break;
                    case 4:
                        crumbleLarge.setFrame(lastFrames - 1);
                        crumbleLarge.draw(gfx, px, py);
                        break;
                    case 6:
                        crumbleSmall.setFrame(lastFrames - 1);
                        crumbleSmall.draw(gfx, px, py);
                        break;
                    }
                }
            }
        }
        for (int k = 0; k < 5; k++) {
            markerData[(k << 2) + 2] -= delta;
        }
        // Marker sprites animate only in screenMode 0 and outside gameType 2; a dying sprite that
        // has finished goes back to frame 0 and clears its flag.
        if (DCWall.gameType != 2 && GameState.screenMode == 0) {
            if (playerDying) {
                playerSpriteDead.animate(delta);
                if (playerSpriteDead.isFinished()) {
                    playerSpriteDead.setFrame(0);
                    playerDying = false;
                }
            } else if (!playerHidden) {
                playerSprite.animate(delta);
            }
            if (enemyDying) {
                enemySpriteDead.animate(delta);
                if (enemySpriteDead.isFinished()) {
                    enemySpriteDead.setFrame(0);
                    enemyDying = false;
                }
            } else if (!enemyHidden) {
                enemySprite.animate(delta);
            }
        }
        if ((bannerElapsed += delta) > bannerDuration) {
            bannerActive = false;
        }
        itemFrameA.animate(delta);
        itemFrameC.animate(delta);
        itemFrameB.animate(delta);
        // When the current paddle sprite reports finished and it is not the ending animation,
        // selectSprites puts back variant 1 at frame 0.
        paddleSprite.animate(delta);
        if (paddleSprite.isFinished() && paddleSprite != paddleEndSprites[paddleVariant]) {
            selectSprites();
        }
        if (messageActive) {
            spriteMessage.animate(delta);
            if (spriteMessage.isFinished()) {
                messageActive = false;
            }
        }
    }

    /** Mixes two RGB colours; amount 0 gives from, 255 gives to. */
    private static int blendColor(int from, int to, int amount) {
        // Green is mixed alone, and red with blue in one multiply, because the 8-bit gap between
        // them leaves room for the 16-bit products. The sum is divided by 256, so amount 255
        // reaches 255/256 of the target. Example: 0 to green 255 at amount 128 gives 32640, masked
        // to green 127.
        int mixG = (from >> 8 & 0xFF) * (255 - amount) + (to >> 8 & 0xFF) * amount;
        mixG &= 0xFF00;
        int mixRB = (from & 0xFF00FF) * (255 - amount) + (to & 0xFF00FF) * amount;
        mixRB = mixRB >> 8 & 0xFF00FF;
        mixG += mixRB;
        return mixG;
    }

    /**
     * Composes one frame onto graphics. The front buffer is fully redrawn only when dirty, outside
     * phase 1, or in screenMode 1 and 2, while the HUD and running bands are repainted into it
     * each frame. The buffer is then copied or slid against the back buffer. The moving layers are
     * drawn over it in order: warning, message, markers, score, dust, strip, crumbles, effects,
     * rings, score markers, specials, banner, items, ball, paddles, bonus, borders and power-up
     * icons.
     */
    public static void render(Graphics graphics, int w, int h) {
        screenW = w;
        screenH = h;
        boolean fullRedraw = false;
        if (dirty || GameState.screenMode == 1 || GameState.screenMode == 2 || phase != 1) {
            fullRedraw = true;
        }
        if (fullRedraw) {
            drawBackground(gfx);
        }
        drawHud(gfx);
        if (fullRedraw) {
            if (GameState.screenMode == 1 || GameState.screenMode == 2) {
                drawMessage(gfx);
                drawMessageBg(gfx);
            }
            drawObjects(gfx, GameState.stage);
            dirty = false;
        }
        for (int k = 0; k < 6; k++) {
            if (bandActive[k]) {
                fillRow(k);
            }
        }
        // Slide from above: the old image (back) is pushed down by scrollPos while the new one
        // (front) enters from the top, and the slide from below mirrors it. No shake offset is
        // applied during a slide.
        switch (scrollMode) {
        case 1:
            graphics.setClip(0, scrollPos, screenW, screenH - scrollPos);
            graphics.drawImage(backBuffer, 0, scrollPos, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenW, scrollPos);
            graphics.drawImage(frontBuffer, 0, scrollPos - screenH, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenW, screenH);
            break;
        case 2:
            graphics.setClip(0, 0, screenW, screenH - scrollPos);
            graphics.drawImage(backBuffer, 0, -scrollPos, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, screenH - scrollPos, screenW, scrollPos);
            graphics.drawImage(frontBuffer, 0, screenH - scrollPos, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenW, screenH);
            break;
        default:
            graphics.drawImage(frontBuffer, shakeOffsetX, shakeOffsetY, Graphics.TOP | Graphics.LEFT);
            break;
        }

        // warning header and footer
        if (warningOn && !GameState.linkedStages) {
            int midX = screenW >> 1;
            // The header bobs up and down with the sine of frameTime / 6; the footer is added
            // after the first stage, mirrored from the bottom.
            int midY = (spriteHeader.getHeight() >> 2) + (GameState.sin(frameTime / 6) >> 14);
            if (GameState.stage == 0) {
                graphics.setColor(palettes[palette][6]);
                drawScaledSprite(spriteHeader, graphics, midX, midY, 256);
            } else {
                graphics.setColor(palettes[palette][6]);
                drawScaledSprite(spriteHeader, graphics, midX, midY, 256);
                drawScaledSprite(spriteFooter, graphics, midX, screenH - midY, 256);
            }
        }
        if (GameState.screenMode != 1 && GameState.screenMode != 2 && DCWall.gameType != 3) {
            drawMessage(graphics);
            drawMessageBg(graphics);
        }
        if (!GameState.linkedStages || GameState.stage == 0) {
            drawEffects(graphics);
        }
        if (DCWall.gameType != 3) {
            // The score is drawn leftwards from x, so x is placed numDigits glyph widths after the
            // label; the do-while counts at least one digit, so a score of 0 still gets its slot.
            // Lives are drawn leftwards from the right edge.
            int offset = screenW / 20;
            int row = screenH / 20 + shakeY;
            graphics.setColor(paletteColor(6));
            drawScaledSprite(scoreLabel, graphics, GameState.leftEdge + offset, row, 256);
            int numDigits = 0;
            int score = GameState.score;
            do {
                score /= 10;
                numDigits++;
            } while (score > 0);
            drawNumber(graphics, smallDigits,
                    GameState.leftEdge + offset + scoreLabel.getWidth() + 2 + numDigits * smallDigits.getWidth(), row,
                    GameState.score, 256, false, false);
            drawNumber(graphics, smallDigits, GameState.rightEdge - offset, row, GameState.lives, 256, false, false);
        }
        if (scrollMode == 0 && phase == 1 && GameState.balls[0][1] != 0) {
            short maxAge;
            if (fireBall) {
                maxAge = spriteList[3].getData()[4];
            } else if (sparkBall) {
                maxAge = spriteList[5].getData()[4];
            } else {
                maxAge = trailSprite.getData()[4];
            }
            for (int k = 0; k < 10; k++) {
                int j = k << 2;
                if (dustData[j + 2] > 0) {
                    // The dust frame advances from 0 to the last frame as life runs out: with 10
                    // frames and life 50 of 100 it is 9 - 4 = 5. The fire trail skips this and
                    // draws its animated sprite with a random jitter.
                    int frameIdx = maxAge - 1 - (maxAge - 1) * dustData[j + 2] / dustData[j + 3];
                    if (fireBall) {
                        spriteList[3].draw(graphics, dustData[j] + GameState.nextRandom() % 3,
                                dustData[j + 1] + GameState.nextRandom() % 3);
                    } else if (sparkBall) {
                        spriteList[5].setFrame(frameIdx);
                        spriteList[5].draw(graphics, dustData[j], dustData[j + 1]);
                    } else {
                        trailSprite.setFrame(frameIdx);
                        trailSprite.draw(graphics, dustData[j], dustData[j + 1]);
                    }
                }
            }
        }
        // The strip moves right one pixel every 16 ms and is drawn twice, one width apart, to
        // cover the wrap. It is hidden while the warning shows, except on stage 0 or in gameType
        // 2.
        if (DCWall.gameType == 2 || !warningOn || GameState.stage == 0) {
            graphics.setColor(paletteColor(0));
            int stripW = scrollStrip.getWidth();
            int base = (frameTime >> 4) % stripW;
            drawScaledSprite(scrollStrip, graphics, base, screenH + shakeY, 256);
            drawScaledSprite(scrollStrip, graphics, base - stripW, screenH + shakeY, 256);
        }
        // Crumbles belong to the stage being left, so they are moved with the outgoing image
        // during a slide.
        int slide = 0;
        switch (scrollMode) {
        case 1:
            slide = scrollPos;
            break;
        case 2:
            slide = -scrollPos;
            break;
        }
        for (int k = 0; k < 30; k++) {
            int j = k * 9;
            if (crumbleData[j] == 1) {
                int size = crumbleData[j + 7] & 0xFFFF;
                Sprite smoke = smokeLarge;
                Sprite crumble = crumbleLarge;
                switch (size) {
                case 1:
                    smoke = smokeSmall;
                    crumble = crumbleSmall;
                    break;
                case 2:
                    smoke = smokeMedium;
                    crumble = crumbleMedium;
                    break;
                case 3:
                    smoke = smokeLarge;
                    crumble = crumbleLarge;
                    break;
                }
                if (crumbleData[j + 5] < crumbleData[j + 4]) {
                    short length = crumble.getData()[4];
                    int frame;
                    int bounces;
                    if ((bounces = crumbleData[j + 6]) == 0) {
                        // A single play maps the time waited to a frame: 6 frames at 150 of 300 ms
                        // gives frame 3, and the end value is held at the last frame.
                        if ((frame = crumbleData[j + 5] * length / crumbleData[j + 4]) == length) {
                            frame--;
                        }
                    } else {
                        // play forward and back the given number of times
                        if ((frame = crumbleData[j + 5] * ((length * bounces << 1) - 1) / crumbleData[j + 4]
                                % ((length << 1) - 1)) >= length) {
                            frame = length * 2 - frame - 1;
                        }
                    }
                    crumble.setFrame(frame);
                    crumble.draw(graphics, crumbleData[j + 1], crumbleData[j + 2] + slide);
                    crumble.setFrame(0);
                } else {
                    // Smoke runs from frame 0 to its last frame over the 600 ms after the delay.
                    smoke.setFrame(crumbleData[j + 3] * (smoke.getData()[4] - 1) / 600);
                    smoke.draw(graphics, crumbleData[j + 1], crumbleData[j + 2] + slide);
                    smoke.setFrame(0);
                }
            }
        }
        short sparkFrames = spriteList[6].getData()[4];
        short popupFrames = scorePopupB.getData()[4];
        short dropFrames = spriteList[8].getData()[4];
        short pickupFrames = pickupSprite.getData()[4];
        short ambientFrames = ambientSprite.getData()[4];
        short glintFrames = glintSprite.getData()[4];
        short smallFrames = crumbleSmall.getData()[4];
        short mediumFrames = crumbleMedium.getData()[4];
        short largeFrames = crumbleLarge.getData()[4];
        // The fraction of life left (field 5 / field 6) picks the frame. Even crumble kinds (2, 4,
        // 6) and the popup kinds 8, 9, 11 and 12 run forward from frame 0. Sparks (1), odd crumble
        // kinds (3, 5, 7), ambient (13) and glints (14) run backward from the last frame. A
        // negative result is raised to 0.
        for (int k = 0; k < 200; k++) {
            int b0 = k << 3;
            if (fxData[b0 + 5] > 0) {
                int kind = fxData[b0 + 4];
                int px = fxData[b0] >> 8;
                int py = fxData[b0 + 1] >> 8;
                Sprite sprite = null;
                int frame = 0;
                switch (kind) {
                case 1:
                    if ((frame = sparkFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= sparkFrames) {
                        frame = sparkFrames - 1;
                    }
                    sprite = spriteList[6];
                    break;
                case 2:
                    if ((frame = mediumFrames - 1 - mediumFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= mediumFrames) {
                        frame = mediumFrames - 1;
                    }
                    sprite = crumbleMedium;
                    break;
                case 3:
                    if ((frame = mediumFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= mediumFrames) {
                        frame = mediumFrames - 1;
                    }
                    sprite = crumbleMedium;
                    break;
                case 4:
                    if ((frame = largeFrames - 1 - largeFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= largeFrames) {
                        frame = largeFrames - 1;
                    }
                    sprite = crumbleLarge;
                    break;
                case 5:
                    if ((frame = largeFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= largeFrames) {
                        frame = largeFrames - 1;
                    }
                    sprite = crumbleLarge;
                    break;
                case 6:
                    if ((frame = smallFrames - 1 - smallFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= smallFrames) {
                        frame = smallFrames - 1;
                    }
                    sprite = crumbleSmall;
                    break;
                case 7:
                    if ((frame = smallFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= smallFrames) {
                        frame = smallFrames - 1;
                    }
                    sprite = crumbleSmall;
                    break;
                case 8: {
                    int remaining;
                    if ((remaining = popupFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= popupFrames) {
                        remaining = popupFrames - 1;
                    }
                    frame = popupFrames - 1 - remaining;
                    sprite = scorePopupB;
                    break;
                }
                case 9: {
                    int remaining;
                    if ((remaining = popupFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= popupFrames) {
                        remaining = popupFrames - 1;
                    }
                    frame = popupFrames - 1 - remaining;
                    sprite = scorePopupC;
                    break;
                }
                case 11: {
                    int remaining;
                    if ((remaining = pickupFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= pickupFrames) {
                        remaining = pickupFrames - 1;
                    }
                    frame = pickupFrames - 1 - remaining;
                    sprite = pickupSprite;
                    break;
                }
                case 12: {
                    int remaining;
                    if ((remaining = dropFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= dropFrames) {
                        remaining = dropFrames - 1;
                    }
                    frame = dropFrames - 1 - remaining;
                    sprite = spriteList[8];
                    break;
                }
                case 13:
                    if ((frame = ambientFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= ambientFrames) {
                        frame = ambientFrames - 1;
                    }
                    sprite = ambientSprite;
                    break;
                case 14:
                    if ((frame = glintFrames * fxData[b0 + 5] / fxData[b0 + 6]) >= glintFrames) {
                        frame = glintFrames - 1;
                    }
                    if (scrollMode == 0) {
                        sprite = glintSprite;
                        break;
                    }
                    sprite = glintSpriteScrolling;
                    break;
                }
                if (frame < 0) {
                    frame = 0;
                }
                sprite.setFrame(frame);
                sprite.draw(graphics, px, py);
            }
        }
        for (int k = 0; k < 15; k++) {
            int j = k * 10;
            if (ringData[j + 4] < ringData[j + 5] && ringData[j + 9] >= ringData[j + 8]) {
                int age = ringData[j + 4];
                int total = ringData[j + 5];
                int r0 = ringData[j + 2];
                int r1 = ringData[j + 3];
                int midX = ringData[j];
                int midY = ringData[j + 1];
                int thickness = ringData[j + 7];
                int style = ringData[j + 6];
                graphics.setColor(16777215);
                // Style 2 draws a square frame whose half size is 8192 divided by the radius, so a
                // falling radius makes it grow. Example: radius 100 with thickness 24 gives an
                // inner half size of 81 and an outer one of 8192 / 76 = 107.
                if (style == 2) {
                    int radius = r0 + (r1 - r0) * age / total;
                    int innerX = 8192 / radius;
                    int innerY = 8192 / radius;
                    int outerX = 8192 / (radius - thickness);
                    int outerY = 8192 / (radius - thickness);
                    graphics.fillRect(midX - outerX, midY - outerY, 2 * Math.abs(outerX), Math.abs(outerY - innerY));
                    graphics.fillRect(midX - outerX, midY + innerY, 2 * Math.abs(outerX), Math.abs(outerY - innerY));
                    graphics.fillRect(midX - outerX, midY - innerY, outerX - innerX, innerY * 2);
                    graphics.fillRect(midX + innerX, midY - innerY, outerX - innerX, innerY * 2);
                } else if (style == 1) {
                    // Style 1 draws the outline at the radius itself: growing from 10 to 200 with
                    // thickness 10, at half life the radius is 105 and the outline is 230 pixels
                    // wide.
                    int radius = r0 + (r1 - r0) * age / total;
                    graphics.fillRect(midX - radius - thickness, midY - radius - thickness,
                            radius + thickness << 1, thickness);
                    graphics.fillRect(midX - radius - thickness, midY + radius, radius + thickness << 1, thickness);
                    graphics.fillRect(midX - radius - thickness, midY - radius, thickness, radius << 1);
                    graphics.fillRect(midX + radius, midY - radius, thickness, radius << 1);
                }
            }
        }
        int white = 16777215;
        graphics.setColor(white);
        int background = palettes[palette][0];
        for (int k = 0; k < 5; k++) {
            int j = k << 2;
            if (markerData[j + 2] > 0) {
                // Markers grow from scale 0 to 1000, about four times full size, and fade from
                // white toward band 0's base colour over 500 ms. With 250 ms left, the scale is
                // 500 and the blend amount 127.
                int scale = 1000 - 1000 * markerData[j + 2] / 500;
                graphics.setColor(blendColor(background, white, 255 * markerData[j + 2] / 500));
                drawNumber(graphics, smallDigits, markerData[j], markerData[j + 1], markerData[j + 3], scale, true,
                        false);
            }
        }
        // Specials show from event 40 with param 3 until param 1, 7 or 9. Bit 31 of each first
        // word is tested before an object is drawn, and bits 16-23 give its sub-state.
        if (specialsVisible) {
            if (turretOn) {
                for (int k = 0; k < 1; k++) {
                    int tx = GameState.worldToScreenX(GameState.turrets[0][1]);
                    int ty = GameState.worldToScreenY(GameState.turrets[0][2]);
                    spriteList[12].draw(graphics, tx, ty);
                }
            }
            // The beam spans the x range from beams[0] to beams[2]. It starts at the screen top,
            // or at paddle 1 while the warning shows outside phase 3. Five columns on each side
            // blend from a flickering edge colour to the core colour, which fills the middle.
            if ((GameState.beams[0][0] >> 31 & 1) != 0) {
                int left = GameState.worldToScreenX(GameState.beams[0][1]);
                int right = GameState.worldToScreenX(GameState.beams[2][1]);
                int bottom = GameState.worldToScreenY(GameState.beams[0][2]);
                int top = 0;
                if (warningOn && phase != 3) {
                    top = GameState.worldToScreenY(GameState.paddles[1][5]);
                }
                int jitter = GameState.nextRandom() % 2;
                int glow = 255 - Math.abs(GameState.nextRandom() % 32);
                int x1 = left + jitter;
                int x2 = right - jitter;
                int edge = blendColor(2924501, 4042982, glow);
                int core = 16777215;
                int i;
                for (i = 0; i < 5; i++) {
                    graphics.setColor(blendColor(edge, core, i * 255 / 5));
                    graphics.fillRect(x1 + i, top, 1, bottom - top);
                    graphics.fillRect(x2 - i, top, 1, bottom - top);
                }
                graphics.setColor(core);
                graphics.fillRect(x1 + i, top, x2 - i - x1 - i + 1, bottom - top);
            }
            for (int k = 0; k < 3; k++) {
                // Hooks in sub-state 2 are not drawn. The others draw a head and ten links spaced
                // evenly from paddle 0 (x plus half of entry 14) to the hook.
                if ((GameState.hooks[k][0] >> 31 & 1) != 0 && (GameState.hooks[k][0] >> 16 & 0xFF) != 2) {
                    int hx = GameState.worldToScreenX(GameState.hooks[k][1]);
                    int hy = GameState.worldToScreenY(GameState.hooks[k][3]);
                    int px = GameState.worldToScreenX(GameState.paddles[0][4] + GameState.paddles[0][14] / 2);
                    int py = GameState.worldToScreenY(GameState.paddles[0][5]);
                    spriteList[0].draw(graphics, hx, hy);
                    for (int i = 0; i < 10; i++) {
                        int cx = hx * i / 10 + px * (10 - i) / 10;
                        int cy = hy * i / 10 + py * (10 - i) / 10;
                        spriteList[1].draw(graphics, cx, cy);
                    }
                }
            }
            for (int k = 0; k < 1; k++) {
                int state;
                if (((state = GameState.fuses[0][0]) >> 31 & 1) != 0) {
                    int kind;
                    // Sub-state 0 draws a line from ftop to fy in a pulsing colour with a tip that
                    // widens and narrows; sub-state 1 draws the spark sprite with a small random
                    // jitter.
                    if ((kind = state >> 16 & 0xFF) == 0) {
                        int fx = GameState.worldToScreenX(GameState.fuses[0][1]);
                        int fy = GameState.worldToScreenY(GameState.fuses[0][2]);
                        int ftop = GameState.worldToScreenY(GameState.fuses[0][3]);
                        graphics.setColor(blendColor(16711680, 16755200, Math.abs(GameState.sin(frameTime >> 2) >> 8)));
                        int spread = Math.abs(GameState.sin(frameTime >> 2) >> 15);
                        graphics.fillRect(fx, ftop, 2, fy - ftop);
                        graphics.fillRect(fx - spread, ftop, 2 + (spread << 1), 4 + (spread >> 1));
                    }
                    if (kind == 1) {
                        int fx = GameState.worldToScreenX(GameState.fuses[0][1]);
                        int fy = GameState.worldToScreenY(GameState.fuses[0][2]);
                        spriteList[4].draw(graphics, fx + GameState.nextRandom() % 3, fy + GameState.nextRandom() % 2);
                    }
                }
            }
        }
        if (!bannerFront) {
            drawBanner(graphics);
        }
        // Each item whose entry 1 is non-zero draws its background, a frame chosen by kind, then
        // the icon for that kind.
        for (int k = 0; k < GameState.itemCount; k++) {
            if (itemsVisible) {
                int[] arr = GameState.items[k];
                if (arr[1] != 0) {
                    int ix = GameState.worldToScreenX(arr[4]);
                    int iy = GameState.worldToScreenY(arr[5]);
                    int kind = arr[2];
                    itemBackground.draw(graphics, ix, iy);
                    switch (kind) {
                    case 0:
                    case 1:
                    case 14:
                    case 21:
                        itemFrameA.draw(graphics, ix, iy);
                        break;
                    case 18:
                    case 20:
                        itemFrameB.draw(graphics, ix, iy);
                        break;
                    default:
                        itemFrameC.draw(graphics, ix, iy);
                        break;
                    }
                    icons[kind].draw(graphics, ix, iy);
                }
            }
        }
        for (int k = 0; k < 1; k++) {
            int[] arr = GameState.balls[k];
            if (arr[1] != 0) {
                int bx = GameState.worldToScreenX(arr[4]);
                // Both paddles' kick offsets move the ball, paddle 0 downward and paddle 1 upward.
                // The intro sprite shows until it finishes, and only after that is the position
                // saved for the trail.
                int by = GameState.worldToScreenY(arr[5]) + kickOffset[0] - kickOffset[1];
                if (ballIntroSprite.isFinished()) {
                    if (fireBall) {
                        spriteList[2].draw(graphics, bx + GameState.nextRandom() % 2, by + GameState.nextRandom() % 2);
                    } else if (sparkBall) {
                        ballBase.draw(graphics, bx, by);
                        spriteList[7].draw(graphics, bx, by);
                    } else {
                        ballBase.draw(graphics, bx, by);
                        // The normal ball shows frame 1, or frame 2 for the strong flash, while
                        // the flash timer is positive; orbit levels 2 and 3 use orbit sprites 10
                        // and 11 in place of 9.
                        if (flashTimers[0] > 0) {
                            if (flashModes[0]) {
                                ballSprite.setFrame(2);
                            } else {
                                ballSprite.setFrame(1);
                            }
                        } else {
                            ballSprite.setFrame(0);
                        }
                        if (orbitBall) {
                            int orbit = 9;
                            if (orbitLevel == 2) {
                                orbit = 10;
                            }
                            if (orbitLevel == 3) {
                                orbit = 11;
                            }
                            spriteList[orbit].draw(graphics, bx, by);
                        }
                        ballSprite.draw(graphics, bx, by);
                    }
                    if (phase == 1) {
                        int t = trailHead << 1;
                        trailData[t] = bx;
                        trailData[t + 1] = by;
                    }
                } else {
                    ballIntroSprite.draw(graphics, bx, by);
                }
            }
        }
        for (int k = 0; k < 2; k++) {
            int[] arr = GameState.paddles[k];
            // The paddles vanish once the ending animation has finished; paddle 0 kicks downward
            // and paddle 1 upward.
            boolean visible = !(paddleSprite == paddleEndSprites[paddleVariant] && paddleSprite.isFinished());
            if (visible && arr[1] != 0) {
                int kick = kickOffset[k] * (k == 0 ? 1 : -1);
                int px = GameState.worldToScreenX(arr[4]);
                int py = GameState.worldToScreenY(arr[5]) + kick;
                paddleBaseSprite.draw(graphics, px, py);
                paddleSprite.draw(graphics, px, py);
            }
        }
        if (bannerFront) {
            drawBanner(graphics);
        }
        if (phase == 4) {
            graphics.setColor(16777215);
            // The bonus grows from scale 0 to 1500 over the 2500 ms of phase 4. It is 1000 in
            // gameType 2. In gameTypes 1 and 4 it is 5000, 7500 or 10000 for level type 0, 3 or
            // any other. It is 5000 otherwise, and it is not shown in gameType 3.
            int scale = 1500 * elapsed / 2500;
            if (elapsed <= 2500) {
                int bonus = 5000;
                int levelType = GameState.levelInfo[GameState.stage][0];
                if (DCWall.gameType != 2) {
                    if (DCWall.gameType == 1 || DCWall.gameType == 4) {
                        if (levelType == 0) {
                            bonus = 5000;
                        } else if (levelType == 3) {
                            bonus = 7500;
                        } else {
                            bonus = 10000;
                        }
                    }
                } else {
                    bonus = 1000;
                }
                if (DCWall.gameType != 3) {
                    drawNumber(graphics, bigDigits, screenW >> 1, screenH >> 1, bonus, scale, false, true);
                }
            }
        }
        // Space left of leftEdge and right of rightEdge is covered with band 0's colour, with a
        // band 3 coloured line at each edge.
        if (GameState.leftEdge > 0) {
            graphics.setColor(paletteColor(0));
            graphics.fillRect(0, 0, GameState.leftEdge, screenH);
            graphics.setColor(paletteColor(3));
            graphics.drawLine(GameState.leftEdge, 0, GameState.leftEdge, screenH);
        }
        if (GameState.rightEdge < screenW) {
            graphics.setColor(paletteColor(0));
            graphics.fillRect(GameState.rightEdge, 0, screenW, screenH);
            graphics.setColor(paletteColor(3));
            graphics.drawLine(GameState.rightEdge, 0, GameState.rightEdge, DeviceInfo.screenHeight());
        }
        // Each power-up bit set in paddle 0's entry 2 and not in hiddenPowerMask gets a framed
        // icon in the bottom-left corner, in hudIds order, 1.5 icon widths apart. Icon 6 sets the
        // size and pivot used for all of them.
        if (phase != 3) {
            int iconW = icons[6].getWidth();
            int iconH = icons[6].getHeight();
            int step = iconW * 3 / 2;
            int margin = screenW >> 5;
            int ix = margin + GameState.leftEdge;
            int iy = screenH - iconH - margin + shakeY;
            int powers = GameState.paddles[0][2];
            for (int i = 0; i < hudIds.length; i++) {
                int id = hudIds[i];
                if ((powers >> id & 1) == 1 && (GameState.hiddenPowerMask & 1 << id) == 0) {
                    graphics.setColor(palettes[palette][2]);
                    graphics.fillRect(ix - 1, iy - 1, iconW + 2, 1);
                    graphics.fillRect(ix - 1, iy, 1, iconH);
                    graphics.fillRect(ix + iconW, iy, 1, iconH);
                    graphics.fillRect(ix - 1, iy + iconH, iconW + 2, 1);
                    graphics.setColor(palettes[palette][1]);
                    graphics.fillRect(ix, iy, iconW, iconH);
                    int pivotX = icons[6].getPivotX();
                    int pivotY = icons[6].getPivotY();
                    icons[id].draw(graphics, ix + pivotX, iy + pivotY);
                    ix += step;
                }
            }
        }
        if (DCWall.showDebug && GameState.debug) {
            graphics.drawString(new StringBuffer().append(DebugStats.count).append(",")
                    .append(GameState.levelInfo[GameState.stage][6]).append("/?").toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a level shape; the first cells are lit according to progress/total. */
    public static final void drawLevelProgress(Graphics graphics, int x, int y, int progress, int total, int level) {
        // Levels 15 and above use shape 15 with no cells lit.
        if (level >= 15) {
            level = 15;
            progress = 0;
            total = 1000000;
        }
        int white = 16777215;
        int colorA = 16735245;
        int colorB = 16634626;
        int lit = 0;
        // Example: level 2 has 69 cells, so progress 1 of 3 lights 23.
        int litTarget = cellTotals[level] * progress / total;
        // Cells are walked from 509 down to 1, 15 per row at 10-pixel steps leftwards from x +
        // 135, and rows 5 pixels apart upwards from y + 170, so cell 509 sits bottom-right.
        int bit = 509;
        int left = x + 135;
        int cy = y + 170;
        int cx = left;
        graphics.setColor(0);
        int column = 14;
        int row = 34;
        int fade = 255;
        // In DCWall state 24, sub-state 6, lit cells lose their white mix over 1000 ms.
        if (DCWall.state == 24 && DCWall.subState == 6) {
            fade = Math.max(0, 255 - 255 * DCWall.stateTime / 1000);
        }
        int rowColor = blendColor(colorB, colorA, 255);
        int litColor = blendColor(rowColor, white, fade);
        while (bit > 0) {
            if (shapeCells[level][bit] != 0) {
                if (lit < litTarget) {
                    // Cells lit first take the row colour. The last ten before the lit front shift
                    // toward the white-mixed colour, with amount (litTarget - lit) * 255 / 10, so
                    // with a target of 23 the cell at lit 21 gets 51. Cells past the front take a
                    // fixed unlit colour.
                    graphics.setColor(blendColor(litColor, rowColor, Math.min((litTarget - lit) * 255 / 10, 255)));
                    lit++;
                } else {
                    graphics.setColor(13816530);
                }
                graphics.fillRect(cx, cy, 9, 4);
            }
            cx -= 10;
            bit--;
            if (--column < 0) {
                cy -= 5;
                column = 14;
                cx = left;
                row--;
                // The row colour runs from colorB at row 0 to colorA at row 34, the bottom row.
                rowColor = blendColor(colorB, colorA, row * 255 / 34);
                litColor = blendColor(rowColor, white, fade);
            }
        }
    }
}
