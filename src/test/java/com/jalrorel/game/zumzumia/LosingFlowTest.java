/*
 * Plays a quest game to its losing end, then checks the result screen, the name entry, the
 * online-score question and the local high-score table. It drives the game through FlowSteps
 * helpers (press, hold, waitFor, touch, screenshot). Each step waits for static state in
 * LevelManager, GameMain or ScoreScreen to change, so one step is finished before the next one
 * starts. Each of the three losses is forced by pushing the whole ball chain to the end of the
 * track.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import java.lang.reflect.Field;
import org.junit.Test;

/** Losing: lives lost at the track's end, game over, the name entry, the score question, the local table. */
public class LosingFlowTest extends FlowSteps {
    /** Taps and waits until the game took the tap; under the test host a frame is drawn only when asked. */
    void tap(int x, int y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The frame drawn between the down and the up lets the game see the press before the
        // release arrives; without it, both could fall into the same frame.
        screenshot(null);
        waitFor(() -> Screen.touchedIndex == -1);
        touch(MotionEvent.ACTION_UP, x, y);
        screenshot(null);
    }

    @Test
    public void lostLivesEndInGameOverNameEntryAndTable() throws Exception {
        toFirstPage(0);
        press(KEYCODE_DPAD_CENTER, () -> LevelManager.gameState == 2);
        // end is the number of track points, and lead() is compared with it, so chain positions
        // are counted in track points.
        int end = LevelManager.trackPoints.length;
        // left is the number of lives that should remain after each loss: 2, then 1, then 0, which
        // makes three losses in all.
        for (int left = 2; left >= 0; left--) {
            waitFor(() -> LevelManager.gameState == 2 && lead() > 0);
            // The loop variable is copied into an effectively final local so that the lambdas
            // below can capture it.
            int lives = left;
            hold(() -> { // the chain at the track's end, where a long play ends
                // shift moves every ball so the lead ball sits two points before the end; for
                // example, with 1000 points and a lead of 300, shift is 698.
                int shift = end - 2 - lead();
                for (Object ball : TrackItem.items) ((TrackItem) ball).position += shift;
                // The score is set only on the final loss, so the result shows 1500 as both the
                // level score and the total.
                if (lives == 0) LevelManager.levelScore = 1500; // what the play earned
            });
            waitFor(() -> LevelManager.lives == lives);
            // After a loss that leaves lives, the lead dropping below half the track shows the
            // chain has restarted before the next hold.
            if (left > 0) waitFor(() -> LevelManager.gameState == 2 && lead() < end / 2); // the segment restarts
        }
        waitFor(() -> ScoreScreen.lines[0].equals("~Game over"));
        assertEquals(GameMain.STATE_GAME_OVER, GameMain.state);
        assertEquals("~Game over||~Level 1|Failed||Level score: 1500|Total score: 1500||Groups cleared: 0|"
                + "Balls blown up: 0|Chain reactions: 0|Misses: 0|Balls destroyed: 0|Best combo: 0",
                String.join("|", ScoreScreen.lines));

        press(KEYCODE_SOFT_RIGHT, () -> GameMain.state == GameMain.STATE_CONTINUE_PREVIOUS); // Next: the name entry
        assertEquals("OK", ScoreScreen.softLeft);
        assertEquals("Clear", ScoreScreen.softRight);
        // Deletes the preset name one character at a time; each press waits for the buffer to
        // shrink, so a dropped key is sent again rather than skipped.
        while (!ScoreScreen.nameBuffer.isEmpty()) {
            int length = ScoreScreen.nameBuffer.length();
            press(KEYCODE_SOFT_RIGHT, () -> ScoreScreen.nameBuffer.length() < length);
        }
        press(KEYCODE_DPAD_CENTER, () -> ScoreScreen.nameBuffer.equals("A"));
        press(KEYCODE_DPAD_RIGHT, () -> get(ScoreScreen.class, "selected") == 1);
        press(KEYCODE_DPAD_CENTER, () -> ScoreScreen.nameBuffer.equals("AB"));
        // letterSlots is private, so it is read by reflection. The tap goes to the centre of slot
        // 25: z[1] plus half of z[4] across, and z[2] plus half of z[3] down.
        Field f = ScoreScreen.class.getDeclaredField("letterSlots");
        f.setAccessible(true);
        int[] z = ((int[][]) f.get(null))[25];
        int x = z[1] + z[4] / 2, y = z[2] + z[3] / 2;
        tap(x, y); // one tap on a letter types it
        waitFor(() -> ScoreScreen.nameBuffer.equals("ABZ"));
        // Tapping a letter also moves the selection onto that slot.
        assertEquals(25, get(ScoreScreen.class, "selected"));

        // Soft left confirms the name. The screen that follows must show the hs.qst text, with its
        // lines joined by spaces.
        press(KEYCODE_SOFT_LEFT, () -> GameMain.state == GameMain.STATE_HIGH_SCORES_NET_AUTHORIZE_WARNING); // OK
        assertEquals(KeyConfig.getString("hs.qst"), String.join(" ", ScoreScreen.lines));
        // Answering No skips the upload, and the local table lists the new name first with 1500.
        press(KEYCODE_SOFT_LEFT, () -> GameMain.state == GameMain.STATE_HIGH_SCORES); // No: the local table
        assertEquals("ABZ", ScoreScreen.lines[0]);
        assertEquals(1500, ScoreScreen.scores[0]);
    }
}
