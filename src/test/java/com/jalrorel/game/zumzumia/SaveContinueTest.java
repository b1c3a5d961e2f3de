/*
 * Reaches quest play, backs out to the main menu, and plants a later level, score and lives. It
 * then exits and ends the Activity. After zeroing the same static fields, as a fresh process would
 * have them, a new start must offer Continue and restore all of them and the next five ball
 * colours.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Save and continue: leaving and Exit save the game, a new Activity continues it. */
public class SaveContinueTest extends PlayerFlow {
    static int[] queue() {
        // The colours of the first five pending balls, so the continued queue can be told from any
        // other.
        return TrackItem.pending.stream().mapToInt(t -> ((TrackItem) t).colorIndex).limit(5).toArray();
    }

    @Test
    public void exitSavesTheGameAndANewActivityContinuesIt() throws Exception {
        toPlay(false);
        step(BACK, GameMain.STATE_MAIN_MENU);
        // the figures of a game further on
        LevelManager.level = 4;
        LevelManager.totalScore = 4321;
        LevelManager.lives = 2;
        int[] queue = queue();
        exit();
        end();
        // a new process holds none of them: they must come from the saved record
        LevelManager.level = LevelManager.totalScore = LevelManager.lives = 0;
        TrackItem.pending.clear();
        GameMain.hasSavedGame = false;
        start();
        step(FIRE, GameMain.STATE_FORCE_COVER_SOUND);
        step(LSOFT, GameMain.STATE_MAIN_MENU);
        // With a save present, the first menu row is Continue.
        assertEquals(KeyConfig.getString("mnuCont"), GameMain.mainMenu.options[0][0]);
        step(FIRE, GameMain.STATE_GAME);
        // The continued game opens on its level page, gameState 4.
        waitFor(() -> LevelManager.gameState == 4);
        assertEquals(4, LevelManager.level);
        assertEquals(4321, LevelManager.totalScore);
        assertEquals(2, LevelManager.lives);
        assertArrayEquals(queue, queue());
    }
}
