/*
 * Helpers that walk from the main menu into play with Play chosen, and that read the gun's private
 * position by reflection. press waits for the game thread to settle before each key, so no key is
 * lost on a menu that is still being built. toPlay follows the states in order through Quest,
 * Easy, the controls help and the level page.
 */
package com.jalrorel.game.zumzumia;

import android.view.KeyEvent;

/** Walks from the main menu into play. */
abstract class PlayRun extends GameRun {
    static final int FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

    /** Presses a key once the game thread has run two whole ticks (a new menu builds in one). */
    void press(int keyCode) throws Exception {
        settle();
        key(keyCode);
    }

    /** From the main menu with Play chosen: Quest, Easy, the controls help, the level page, play. */
    void toPlay() throws Exception {
        // Waits for each of these states in turn and fires in it; they must appear in this order.
        for (int s : new int[] {4, 16, 5}) {
            waitFor(() -> GameMain.state == s);
            press(FIRE);
        }
        waitFor(() -> GameMain.state != 5);
        while (GameMain.state == GameMain.STATE_GAME_HELP2) press(KeyEvent.KEYCODE_SOFT_RIGHT);
        waitFor(() -> LevelManager.gameState == 4);
        press(FIRE);
        waitFor(() -> LevelManager.gameState == 2);
    }

    /** The gun's place along its edge, in pixels. */
    static int gun() {
        // scroll is 16.16 fixed point, and the shift drops the fraction; for example, 0x00A48000
        // gives 164.
        return gunField("scroll") >> 16;
    }

    /** A private static int of the gun: its place in fixed point, or the colour loaded. */
    static int gunField(String name) {
        try {
            java.lang.reflect.Field f = TrackItem.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of returning a value.
            throw new AssertionError(e);
        }
    }
}
