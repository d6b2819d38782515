/*
 * Checks the play rules by calling GameState directly from the test thread. Each test starts a
 * fresh run with newRun, places the ball through aimBelow or by writing ball fields, and then
 * steps time by hand with GameState.update. Scores, lives, timers and stage changes are read
 * straight from GameState after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The play rules, driven frame by frame from the test while the MIDlet waits in its menu. */
public class PlayRulesTest {

    @BeforeClass
    public static void start() {
        // Enters play once and backs out to menu screen 2 before any test runs.
        Harness.startToMenu();
        Harness.press(-5);
        Harness.toScreen(10);
        Harness.press(-7);
        Harness.toScreen(2);
    }

    /**
     * The offsets are reset before startRun and startLevel, so each test begins at its mode's
     * first stage whatever the previous test left.
     */
    private static void newRun(int gameType) {
        DCWall.gameType = gameType;
        DCWall.stageOffset = 0;
        DCWall.levelOffset = 0;
        GameState.startRun();
        GameState.startLevel();
    }

    /** An object of the stage of that type. */
    private static int find(int type) {
        // info[7] is the stage's first object index and info[1] its object count, the same range
        // Harness.lowestBreakable scans.
        int[] info = GameState.levelInfo[GameState.stage];
        for (int k = info[7]; k < info[7] + info[1]; k++) {
            if (GameState.objectType(GameState.objects[k]) == type) {
                return k;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    /**
     * One 33 ms update covers the two 8 ms steps within which aimBelow's ball reaches the object.
     */
    private static void hit(int k) {
        Harness.aimBelow(k);
        GameState.update(33);
    }

    private static void clearStage() {
        for (int k; (k = Harness.lowestBreakable()) >= 0;) {
            hit(k);
        }
    }

    @Test
    public void thePaddleTurnsTheBallUpByWhereItLands() {
        newRun(1);
        int[] paddle = GameState.paddles[0];
        int[] ball = GameState.balls[0];
        for (int side = 0; side <= 1; side++) {
            GameState.launch();
            // Side 0 drops the ball at half the paddle width from its left edge, the middle; side
            // 1 drops it at the full width, the right end. The ball starts 10 pixels above the
            // paddle in 8.8 fixed point, falling with no sideways speed.
            ball[4] = paddle[4] + paddle[14] / 2 * (side + 1);
            ball[5] = paddle[5] - (10 << 8);
            ball[6] = 0;
            ball[7] = 41;
            GameState.update(100);
            assertTrue(ball[7] < 0);
            assertTrue(ball[5] < paddle[5]);
            // Only the right-end landing gives the ball rightward speed; the middle landing gives
            // none.
            assertEquals(side == 1, ball[6] > 0);
        }
    }

    @Test
    public void blocksTakeTheirHitsAndUnbreakableOnesBounceTheBall() {
        newRun(1);
        // Type 4 takes two hits and scores 20 only when it breaks. Type 5 counts its state down 2,
        // 1, 0 and scores 50 on the fourth hit, reaching 70. Type 2 keeps its value, sends the
        // ball back down and adds nothing.
        int twoHits = find(4);
        hit(twoHits);
        assertTrue(GameState.isObjectActive(GameState.objects[twoHits]));
        assertEquals(0, GameState.score);
        hit(twoHits);
        assertFalse(GameState.isObjectActive(GameState.objects[twoHits]));
        assertEquals(20, GameState.score);
        int fourHits = find(5);
        for (int n = 3; n > 0; n--) {
            hit(fourHits);
            assertEquals(n - 1, GameState.objectState(GameState.objects[fourHits]));
        }
        hit(fourHits);
        assertFalse(GameState.isObjectActive(GameState.objects[fourHits]));
        assertEquals(70, GameState.score);
        int unbreakable = find(2);
        int before = GameState.objects[unbreakable];
        hit(unbreakable);
        assertEquals(before, GameState.objects[unbreakable]);
        assertTrue(GameState.balls[0][7] > 0);
        assertEquals(70, GameState.score);
    }

    @Test
    public void everyFourthBlockDropsTheNextItemWhosePowerTimesOut() {
        newRun(1);
        // Four breaks among consecutive objects from the first of type 3; the fourth drops item 0,
        // active with kind 3.
        for (int n = 0; n < 4; n++) {
            hit(find(3) + n);
        }
        int[] item = GameState.items[0];
        assertEquals(1, item[1]);
        assertEquals(3, item[2]);
        int[] paddle = GameState.paddles[0];
        // The item is turned into kind 17 and placed 4 pixels above the paddle's middle, so it is
        // caught within 16 ms. The caught item sets paddle bit 17 and widens the paddle from 40 to
        // 60 pixels. It is still wide 10006 ms in and back to 40 by 10026 ms.
        item[2] = 17;
        item[4] = paddle[4] + paddle[14] / 2;
        item[5] = paddle[5] - (4 << 8);
        GameState.serveBall();
        GameState.update(16);
        assertEquals(0, item[1]);
        assertEquals(1 << 17, paddle[2] & 1 << 17);
        assertEquals(60 << 8, paddle[14]);
        GameState.update(9990);
        assertEquals(60 << 8, paddle[14]);
        GameState.update(20);
        assertEquals(0, paddle[2] & 1 << 17);
        assertEquals(40 << 8, paddle[14]);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastOneLeavesNoBall() {
        newRun(1);
        int[] ball = GameState.balls[0];
        int[] paddle = GameState.paddles[0];
        // Each lost ball costs one of three lives. After the last one, ball[1] is 0 and no ball is
        // in play, and a new serve centres the ball on the paddle.
        for (int lives = 2; lives >= 0; lives--) {
            GameState.launch();
            ball[5] = DeviceInfo.getHeight() + 10 << 8;
            ball[7] = 41;
            GameState.update(16);
            assertEquals(lives, GameState.lives);
        }
        assertEquals(0, ball[1]);
        GameState.lives = 1;
        GameState.serveBall();
        assertEquals(paddle[4] + paddle[14] / 2, ball[4]);
    }

    @Test
    public void aClearedStageLeadsToTheNextAfterASecond() {
        newRun(1);
        // Clearing the stage removes the ball. 900 ms later stage 0 still shows; by 1100 ms stage
        // 1 is on with a ball, 5000 more points, and the player marker on a type 1 object inside
        // stage 1's range.
        clearStage();
        assertEquals(0, GameState.balls[0][1]);
        int score = GameState.score;
        GameState.update(900);
        assertEquals(0, GameState.stage);
        GameState.update(200);
        assertEquals(1, GameState.stage);
        assertEquals(1, GameState.balls[0][1]);
        assertEquals(score + 5000, GameState.score);
        assertTrue(GameState.playerMarkerShown);
        assertTrue(GameState.playerMarkerIndex >= GameState.levelInfo[1][7]);
        assertEquals(1, GameState.objectType(GameState.objects[GameState.playerMarkerIndex]));
    }

    @Test
    public void theTimedModeCountsQuarterSeconds() {
        // Only game type 3 counts time, in 250 ms steps. 1000 ms gives 4; 1240 ms is still 4,
        // since the 240 ms remainder is kept; 20 ms more reaches 260 and gives 5.
        newRun(1);
        GameState.update(1000);
        assertEquals(0, GameState.timer);
        newRun(3);
        GameState.update(1000);
        assertEquals(4, GameState.timer);
        GameState.update(240);
        assertEquals(4, GameState.timer);
        GameState.update(20);
        assertEquals(5, GameState.timer);
    }

    @Test
    public void theEndlessModeGoesRoundWithTheStagesOffset() {
        // Game type 4 wraps from the last stage back to stage 0 with levelOffset at 4, and new
        // breakable blocks are in place.
        newRun(4);
        for (int stage = 0; stage < GameState.stageCount; stage++) {
            clearStage();
            GameState.update(1100);
        }
        assertEquals(4, DCWall.levelOffset);
        assertEquals(0, GameState.stage);
        assertTrue(Harness.lowestBreakable() >= 0);
    }

    @Test
    public void spritesStepEveryHundredMillisecondsAndOnlyNonLoopingOnesFinish() {
        // Loaded sprites step every 100 ms, so 99 ms stays on frame 0 and 1 ms more moves on. This
        // sprite reaches frame 2, finishes on the next step while keeping frame 2, and setFrame
        // clears the finished state.
        Sprite once = new Sprite(Sprite.loadData(new int[] { 196624 }), false);
        once.animate(99);
        assertEquals(0, once.frame);
        once.animate(1);
        assertEquals(1, once.frame);
        once.animate(100);
        assertEquals(2, once.frame);
        assertFalse(once.isFinished());
        once.animate(100);
        assertTrue(once.isFinished());
        assertEquals(2, once.frame);
        once.setFrame(0);
        assertFalse(once.isFinished());
        Sprite looping = new Sprite(Sprite.loadData(new int[] { 131157 }), true);
        // 350 ms is three 100 ms steps with 50 ms left over; the looping sprite is back on frame 0
        // and never finishes.
        looping.animate(350);
        assertEquals(0, looping.frame);
        assertFalse(looping.isFinished());
    }
}
