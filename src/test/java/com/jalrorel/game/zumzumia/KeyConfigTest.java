/*
 * Drives the game only through key events sent to the view. The first answers pick English and
 * decline sound, and the arrows move the main menu cursor. In play, the left arrow moves the gun.
 * A swap key exchanges the loaded ball with the next pending one: first FIRE, then the right soft
 * key once fire is set to shoot.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;

/** Keys from the view answer the soft-key question, move the menus and the gun and swap its ball. */
public class KeyConfigTest extends PlayRun {
    @Test
    public void keysAnswerAndMoveTheMenusAndTheGun() throws Exception {
        start();
        press(FIRE); // English
        waitFor(() -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND);
        press(KeyEvent.KEYCODE_SOFT_LEFT); // the left label, "No": verdict 2
        waitFor(() -> GameMain.state == GameMain.STATE_MAIN_MENU);
        assertFalse(SoundPlayer.enabled);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> GameMain.mainMenu.cursor == 1);
        press(KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> GameMain.mainMenu.cursor == 0);
        toPlay();
        int gun = gun();
        press(KeyEvent.KEYCODE_DPAD_LEFT); // level 0: the gun is on the top or the bottom edge
        waitFor(() -> gun() < gun);
        swaps(FIRE);
        Screen.altControls = LevelManager.fireShoots = true; // "Fire shoots", as the Options row sets it
        swaps(KeyEvent.KEYCODE_SOFT_RIGHT);
    }

    /** The key swaps the ball in the gun with the next one, which is told apart by its colour. */
    void swaps(int keyCode) throws Exception {
        waitFor(() -> TrackItem.pending.size() >= 5 && loaded() >= 0);
        int ball = loaded();
        Object next = TrackItem.pending.firstElement();
        // Streams over a copy of the vector. It picks a colour on the track other than the loaded
        // one, from 0 to 6, so the swap can be seen.
        int other = new java.util.ArrayList<Object>(TrackItem.items).stream().mapToInt(KeyConfigTest::color)
                .filter(c -> c != ball && c >= 0 && c < 7).findFirst().getAsInt(); // a colour on the track
        ((TrackItem) next).colorIndex = other;
        press(keyCode);
        // Waiting both for the new colour in the gun and for next to leave pending tells a swap
        // apart from a plain refill.
        waitFor(() -> loaded() == other && !TrackItem.pending.contains(next));
        assertEquals(6, TrackItem.pending.size()); // a shot would leave five: a swap puts the ball back
        assertEquals(ball, color(TrackItem.pending.lastElement()));
    }

    /** The colour of the ball in the gun. */
    static int loaded() {
        return gunField("pendingType");
    }

    static int color(Object ball) { return ((TrackItem) ball).colorIndex; }
}
