/*
 * Plays survival with no level pages and fakes a cleared chain twice. At 29999 level score the
 * track reverses and chainPercent rises by one; at 30000 the level and the lives rise by one.
 * Then, with one life left, the game runs on by itself to its end and the score screen.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Survival: no pages, a cleared chain reverses the track, 30000 on Easy a new track and a life. */
public class SurvivalTest extends PlayerFlow {
    /** The Activity's pause stops the chain in the menu; there the chain is cleared, and Continue plays on. */
    void clearChain(int levelScore) throws Exception {
        // The chain is cut only once the game sits in the main menu and Screen.playing is false.
        controller.pause();
        waitFor(() -> GameMain.state == GameMain.STATE_MAIN_MENU && !Screen.playing);
        LevelManager.levelScore = levelScore;
        TrackItem.items.setSize(1);
        controller.resume();
        step(FIRE, GameMain.STATE_GAME);
    }

    @Test
    public void survivalPlaysTrackAfterTrack() throws Exception {
        assertFalse(toPlay(true));
        assertTrue(LevelManager.endless);
        Coords end = LevelManager.trackPoints[LevelManager.trackPoints.length - 1];
        int speed = LevelManager.chainPercent, lives = LevelManager.lives;
        // One short of the 30000 that brings a new track and life.
        clearChain(29999);
        waitFor(() -> LevelManager.chainPercent == speed + 1);
        // The reversed track starts at the old end, the very same Coords object.
        assertSame(end, LevelManager.trackPoints[0]);
        assertEquals(0, LevelManager.level);
        assertEquals(lives, LevelManager.lives);
        clearChain(30000);
        waitFor(() -> LevelManager.level == 1);
        assertEquals(lives + 1, LevelManager.lives);
        waitFor(() -> LevelManager.gameState == 2);
        LevelManager.lives = 1;
        // await rather than waitFor: the chain has to roll to the end by itself.
        await(() -> GameMain.state == GameMain.STATE_GAME_OVER && shown().contains("Your score: 30000"));
    }
}
