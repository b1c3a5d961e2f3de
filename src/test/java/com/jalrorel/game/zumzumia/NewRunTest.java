/*
 * Leaves a game in progress for the main menu, then chooses Play and checks the abort question. No
 * returns to the menu. Yes starts a new run through the mode and difficulty menus, and that run
 * has an empty TrackItem.pending queue and level 0. PlayerFlow's step presses a key and waits for
 * the given GameMain state.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Play with a saved game asks first; a new run clears the queue. */
public class NewRunTest extends PlayerFlow {
    @Test
    public void playOverASavedGameAsksAndANewRunClearsTheQueue() throws Exception {
        toPlay(false);
        step(BACK, GameMain.STATE_MAIN_MENU);
        // Leaving play keeps the pending queue, which is what the new run must clear.
        assertFalse(TrackItem.pending.isEmpty());
        settle();
        key(DOWN); // Play, below Continue
        step(FIRE, 12);
        // The question's text must be the abortText string.
        assertEquals(KeyConfig.getString("abortText"), shown());
        step(LSOFT, GameMain.STATE_MAIN_MENU); // No: back to the menu
        step(FIRE, 12);
        step(RSOFT, GameMain.STATE_GAME_MODE_MENU); // Yes
        step(FIRE, GameMain.STATE_DIFFICULTY_MENU);
        step(FIRE, GameMain.STATE_GAME);
        waitFor(() -> LevelManager.gameState == 4); // the first page of the new run
        assertTrue(TrackItem.pending.isEmpty());
        assertEquals(0, LevelManager.level);
    }
}
