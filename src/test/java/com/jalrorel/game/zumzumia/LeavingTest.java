/*
 * Walks a player's ways out of play with PlayerFlow's steps. Back and Menu each reach the main
 * menu, and FIRE returns to the game. An Activity pause drops to the menu, and Exit stops the loop
 * and kills the process, as Robolectric records.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** Leaving: Back and Menu in play, the Activity's pause and resume, Exit. */
public class LeavingTest extends PlayerFlow {
    @Test
    public void backMenuPauseAndExitLeaveAsAPlayerExpects() throws Exception {
        toPlay(false);
        step(BACK, GameMain.STATE_MAIN_MENU);
        step(FIRE, GameMain.STATE_GAME);
        step(MENU, GameMain.STATE_MAIN_MENU);
        step(FIRE, GameMain.STATE_GAME);
        controller.pause(); // the Activity's pause drops the game to the menu
        assertEquals(GameMain.STATE_MAIN_MENU, GameMain.state);
        controller.resume();
        step(FIRE, GameMain.STATE_GAME); // after resume, Continue: the chain rolls on
        // gameState 2 together with a growing head position shows the chain is rolling after
        // resume, not frozen.
        assertEquals(2, LevelManager.gameState);
        int head = ((TrackItem) TrackItem.items.lastElement()).position;
        waitFor(() -> ((TrackItem) TrackItem.items.lastElement()).position > head);
        step(BACK, GameMain.STATE_MAIN_MENU);
        exit();
        assertFalse(Platform.running);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
