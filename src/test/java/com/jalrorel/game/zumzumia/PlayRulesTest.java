/*
 * Checks the chain and level rules by calling TrackItem, LevelManager and Particle directly. The
 * rules covered are matching, scoring, cascades, misses, swipe aiming, the trail timer, coin and
 * blast particles, the life bonus, winning and losing levels, and the settings for each level. The
 * first play() walks the menus into play once and keeps the engine and sound player in statics,
 * which every test then restores. chain puts the track and the score globals into a known state,
 * and settle runs updates until the gun state returns to 0. Private TrackItem fields are read and
 * written by reflection.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;

/**
 * Rules of the chain, the levels and the effects, called straight on the game that the
 * first test walks into play; the game thread is ended there, so nothing races the calls.
 */
public class PlayRulesTest extends GameRun {
    /**
     * Non-null once play() has walked into play; every later call reuses it.
     */
    static SoundPlayer sound;
    static Screen engine;

    void play() throws Exception {
        if (sound == null) {
            start();
            // a key pressed while a screen still ignores it is pressed again
            int[][] walk = {{KeyEvent.KEYCODE_DPAD_CENTER, 17}, {KeyEvent.KEYCODE_SOFT_RIGHT, 4}, {KeyEvent.KEYCODE_DPAD_CENTER, 16},
                    {KeyEvent.KEYCODE_DPAD_CENTER, 5}, {KeyEvent.KEYCODE_DPAD_CENTER, 34}, {KeyEvent.KEYCODE_SOFT_RIGHT, 6}};
            // Each pair is a key and the GameMain state it should lead to. The key is sent again,
            // up to 30 times, until that state appears.
            for (int[] w : walk) for (int i = 0; GameMain.state != w[1]; i++) { assertTrue(i < 30); key(w[0]); }
            waitFor(() -> LevelManager.gameState == 4);
            while (LevelManager.gameState == 4) key(KeyEvent.KEYCODE_DPAD_CENTER);
            waitFor(() -> LevelManager.gameState == 2);
            engine = Platform.engine;
            sound = GameMain.soundPlayer;
            // Sound is switched off so the direct calls play nothing.
            SoundPlayer.enabled = false;
            // end stops the game thread; after that, only these tests call the update methods.
            end();
        }
        GameMain.soundPlayer = sound;
        // Put back before every test, so each one runs on the objects from the walk into play.
        Platform.engine = engine;
    }

    static Field field(String name) throws Exception {
        // Looked up on every call; the name must match a private static field of TrackItem.
        Field f = TrackItem.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(String name) throws Exception { return field(name).getInt(null); }

    static void set(String name, int value) throws Exception { field(name).setInt(null, value); }

    /** A packed chain from track point pos: the head, then balls of these colours; gun ready, scores 0. */
    static void chain(int pos, int... colours) throws Exception {
        TrackItem.items.removeAllElements();
        // Item 0 is the chain's head, of type 0, placed one spacing plus one radius behind the
        // first ball.
        TrackItem.items.addElement(new TrackItem(pos - TrackItem.spacing - TrackItem.radius, 0));
        for (int c : colours) {
            TrackItem ball = new TrackItem(pos, 1);
            ball.colorIndex = c;
            ball.bonus = -1;
            TrackItem.items.addElement(ball);
            // Balls are packed two radii apart, so the ball with colour i sits at pos + 2 * radius
            // * i.
            pos += 2 * TrackItem.radius;
        }
        // Clearing these values puts the gun in state 0, ready to fire; bonusState alone is set to
        // -1.
        for (String s : new String[] {"state", "bonusDistance", "bonusPending", "timeBonus", "velocity"}) set(s, 0);
        set("bonusState", -1);
        field("finished").setBoolean(null, false);
        KeyConfig.resetKeyState();
        Screen.velocityA = Screen.velocityB = Screen.deltaA = Screen.deltaB = 0;
        Screen.selected = LevelManager.endless = false;
        // Difficulty 1 and multiplier 1 fix the scoring factors behind the expected numbers below.
        GameMain.difficulty = 1;
        LevelManager.multiplier = 1;
        LevelManager.streak = LevelManager.levelScore = LevelManager.lastScore = LevelManager.totalScore = 0;
        Particle.particles.removeAllElements();
    }

    /** The shot ball sits at index: runs the match check and any cascade until the gun is ready again. */
    static void settle(int index) throws Exception {
        set("index", index);
        set("state", 4);
        // At least one update always runs, because state was just set to 4; the cap of 300 stops a
        // cascade that never settles.
        for (int i = 0; i < 300 && (i == 0 || get("state") != 0); i++) TrackItem.update();
    }

    static String colours() {
        StringBuilder s = new StringBuilder();
        // Index 0 is the head and is skipped, so the string has one digit per ball.
        for (int i = 1; i < TrackItem.items.size(); i++) s.append(((TrackItem) TrackItem.items.elementAt(i)).colorIndex);
        return s.toString();
    }

    static void playOut() {
        // Runs the level logic for at most 3000 ticks, until it leaves gameState 2.
        for (int i = 0; i < 3000 && LevelManager.gameState == 2; i++) LevelManager.updateState();
    }

    @Test
    public void threeOrMoreOfAColourGoAndScoreTwoStay() throws Exception {
        play();
        chain(200, 0, 1, 1, 2);
        // Index 3 is the second 1, because the head is at index 0. Only a pair matches, so nothing
        // goes and nothing scores.
        settle(3);
        assertEquals("0112", colours());
        assertEquals(0, LevelManager.levelScore);
        chain(200, 0, 1, 1, 1, 1, 2);
        settle(4);
        assertEquals("02", colours());
        // Four 1s go, and the expected score is 50 * 4 * 2 = 400.
        assertEquals(50 * 4 * 2, LevelManager.levelScore);
    }

    @Test
    public void theWildcardJoinsTheRunOnEitherSide() throws Exception {
        play();
        // {shot ball's index, chain, what stays}: a shot 7 joins the run left or right of it, a 7 in
        // the chain counts for a shot on either side
        Object[][] cases = {{4, new int[] {2, 0, 0, 7, 1}, "21"}, {3, new int[] {2, 0, 7, 1, 1}, "20"},
                {4, new int[] {2, 0, 7, 0, 1}, "21"}, {2, new int[] {2, 0, 7, 0, 1}, "21"}};
        for (Object[] c : cases) {
            chain(200, (int[]) c[1]);
            settle((Integer) c[0]);
            assertEquals(c[2], colours());
        }
    }

    @Test
    public void aCascadeDoublesTheMultiplier() throws Exception {
        play();
        // The shot at index 6 is the third 2, so 2,2,2 goes. The gap then closes 0,0 against 0,
        // and that second run also goes, leaving 1,1. The score is 300 for the first run plus 300
        // * 3 = 900 for the second, 1200 in all.
        chain(200, 1, 0, 0, 2, 2, 2, 0, 1);
        settle(6);
        assertEquals("11", colours());
        int run = 50 * 3 * 2;
        // the closing gap's run counts x3: the doubled multiplier 2 plus the shot's streak of 1
        assertEquals(run + run * (2 + 1), LevelManager.levelScore);
    }

    @Test
    public void aShotThatHitsNothingCostsPoints() throws Exception {
        play();
        // The chain starts far back at -3000, so the shot has no ball to hit.
        chain(-3000, 0, 1);
        set("pendingType", 0);
        TrackItem.mode = 0;
        // key8Down fires the gun in mode 0 with pendingType 0.
        KeyConfig.key8Down = true;
        int misses = LevelManager.misses;
        TrackItem.update(); // fires down from the top edge
        for (int i = 0; i < 300 && get("state") != 0; i++) TrackItem.update();
        // The miss costs 100 * 2, so the level score is -200.
        assertEquals(-100 * 2, LevelManager.levelScore);
        assertEquals(misses + 1, LevelManager.misses);
    }

    @Test
    public void aTakenSwipeHoldsTheGunOnTopAndSideEdges() throws Exception {
        play();
        chain(-3000, 0);
        for (int mode : new int[] {0, 1, 2, 3}) {
            TrackItem.mode = mode;
            // The gun starts centred in its range, and three updates with a swipe velocity must
            // leave it there in every mode.
            Screen.moveState = 3;
            set("scroll", get("range") / 2);
            for (int i = 0; i < 3; i++) {
                // the finger slides along the gun's edge: x on the top and bottom, y on the sides
                if (mode < 2) Screen.velocityA = 40; else Screen.velocityB = 40;
                TrackItem.update();
            }
            assertEquals("mode " + mode, get("range") / 2, get("scroll"));
        }
    }

    @Test
    public void theAimingTrailCountsDownWhileTheChainRollsOn() throws Exception {
        play();
        chain(200, 0, 1, 2, 3, 4, 5);
        Method pickup = TrackItem.class.getDeclaredMethod("collectPickup", int.class);
        pickup.setAccessible(true);
        // collectPickup(4) starts the trail. Its timer starts at 15000 and loses tickMs on each
        // update, so after 20 updates it holds 15000 - 20 * tickMs while the chain has still moved
        // forward.
        pickup.invoke(null, 4);
        int from = ((TrackItem) TrackItem.items.elementAt(1)).position;
        for (int i = 0; i < 20; i++) TrackItem.update();
        assertTrue(((TrackItem) TrackItem.items.elementAt(1)).position > from);
        assertEquals(15000 - 20 * Platform.tickMs, get("timeBonus"));
    }

    @Test
    public void aCoinPaysWhenItLandsAndType15BlastsSixRings() throws Exception {
        play();
        chain(200);
        // A type 17 particle scores nothing while it flies and pays 10 * 2 = 20 when it lands.
        Particle.spawn(17, 50, 300, 0);
        while (Particle.updateAll()) assertEquals(0, LevelManager.levelScore);
        assertEquals(10 * 2, LevelManager.levelScore);
        Particle.spawn(15, 100, 200, 0);
        int[] rings = new int[6];
        for (Object o : Particle.particles) {
            Particle p = (Particle) o;
            assertEquals(16, p.type);
            // Frames 0 to -5 index the six rings. Each ring lies -frame radii from the centre and
            // holds 12 particles.
            rings[-p.frame]++;
            assertEquals(-p.frame * TrackItem.radius, Math.hypot(p.posX - 100, p.posY - 200), 1.5);
        }
        assertEquals("[12, 12, 12, 12, 12, 12]", Arrays.toString(rings));
    }

    @Test
    public void lifeBonusEvery50000Points() throws Exception {
        play();
        chain(200, 0, 1, 2, 3);
        LevelManager.gameState = 2;
        LevelManager.totalScore = 40000;
        LevelManager.lastScore = 9000;
        int lives = LevelManager.lives;
        // With a total of 40000, level scores of 11000, 59000 and 60000 give sums of 51000, 99000
        // and 100000. That is one extra life at 50000 and a second at 100000.
        int[][] steps = {{11000, 1}, {59000, 1}, {60000, 2}};
        for (int[] s : steps) {
            LevelManager.levelScore = s[0];
            LevelManager.updateState();
            assertEquals(lives + s[1], LevelManager.lives);
        }
    }

    @Test
    public void aLostLevelCostsALifeAWonOneAdvancesTheLastLifeEndsTheGame() throws Exception {
        play();
        int length = LevelManager.trackPoints.length;
        // The chain starts 20 points before the end, so playOut lets it reach the end and the
        // level is lost.
        chain(length - 20, 0, 1, 2);
        LevelManager.level = 3;
        LevelManager.lives = 2;
        LevelManager.gameState = 2;
        playOut();
        assertFalse(TrackItem.gameWon);
        // The lost level leaves gameState 8 and one life fewer; one more update restarts play on
        // the same level with a new chain.
        assertEquals(8, LevelManager.gameState);
        assertEquals(1, LevelManager.lives);
        LevelManager.updateState();
        assertEquals(2, LevelManager.gameState);
        assertEquals(3, LevelManager.level);
        assertTrue(TrackItem.items.size() > 2);

        // With an empty chain, playOut wins at once and the level advances to 4.
        chain(200);
        LevelManager.totalScore = 1000;
        playOut();
        assertTrue(TrackItem.gameWon);
        assertEquals(4, LevelManager.level);
        int score = LevelManager.levelScore;
        LevelManager.updateState();
        assertEquals(3, LevelManager.gameState);
        // The win adds the level score plus 1 * 5000 * 2 to the earlier total of 1000.
        assertEquals(1000 + score + 1 * 5000 * 2, LevelManager.totalScore);

        chain(length - 20, 0);
        LevelManager.gameState = 2;
        playOut();
        // Losing the last life takes gameState to 5, and the next update takes it to 7.
        LevelManager.updateState();
        assertEquals(0, LevelManager.lives);
        assertEquals(5, LevelManager.gameState);
        LevelManager.updateState();
        assertEquals(7, LevelManager.gameState);
    }

    @Test
    public void aQuestLevelsChainAndColoursGrowWithDifficultyAndLevel() throws Exception {
        play();
        chain(200);
        LevelManager.level = 20;
        LevelManager.gameState = 4;
        // key5Down on the level page (gameState 4) starts the level.
        KeyConfig.key5Down = true;
        LevelManager.updateState();
        assertEquals(0, LevelManager.gameState);
        // At level 20 with difficulty 1, chainPercent is 70 and there are 6 colours. The chain
        // fills 70% of the track's ball slots plus the head; for example, 1000 points with radius
        // 10 gives 50 slots, so 35 balls plus 1.
        assertEquals(25 + 25 + 20, LevelManager.chainPercent);
        assertEquals(4 + 2, LevelManager.colorCount);
        assertEquals(6, TrackItem.typeCount);
        assertEquals(LevelManager.trackPoints.length / (2 * TrackItem.radius) * 70 / 100 + 1, TrackItem.items.size());
    }

    @Test
    public void survivalTracksAlternateGunEdgesAndGrowUpToSevenColours() throws Exception {
        play();
        LevelManager.endlessTrack = 7; // a track with the gun on the top or bottom edge
        LevelManager.lives = 2;
        // Each row holds the level before, the expected colour count and the expected
        // chainPercent; for example, level 5 gives (40 + 6) >> 1 = 23.
        int[][] steps = {{5, 5, (40 + 6) >> 1}, {20, 7, (40 + 21) >> 1}};
        for (int step = 0; step < 2; step++) {
            chain(200);
            LevelManager.endless = true;
            GameMain.difficulty = 0;
            LevelManager.level = steps[step][0];
            // chain() zeroes totalScore, so the won level carries exactly 30000 into the total and
            // adds one life.
            LevelManager.levelScore = LevelManager.lastScore = 30000;
            LevelManager.gameState = 2;
            playOut();
            assertEquals(0, LevelManager.gameState);
            assertEquals(steps[step][0] + 1, LevelManager.level);
            assertEquals(3 + step, LevelManager.lives);
            assertEquals(30000, LevelManager.totalScore);
            assertEquals(steps[step][1], LevelManager.colorCount);
            assertEquals(steps[step][2], LevelManager.chainPercent);
            // The gun's edge alternates: mode is 2 or more after the first level and below 2 after
            // the second.
            assertEquals(step == 0, TrackItem.mode >= 2);
        }
    }
}
