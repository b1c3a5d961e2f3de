/*
 * Helpers shared by the menu tests. Every key or touch is sent as a down, then a wait while frames
 * are drawn into an offscreen bitmap, then an up, and the whole sequence repeats until a condition
 * shows the game acted. The frames matter because the view checks touches while it paints. choose
 * builds on press to move a menu cursor, and toMenu gets from launch to the main menu.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

/** Menu walks: keys and taps held until the game shows it took them, and the frames it draws. */
abstract class MenuWalk extends GameRun {
    /**
     * Created on the first draw at Screen's size and reused for every later frame.
     */
    Bitmap frame;

    /** Draws a frame as the view does; the game checks touches while it paints. */
    boolean draw() {
        if (frame == null) frame = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
        Midlet.view.draw(new Canvas(frame));
        // Returns true so it can sit inside a boolean wait condition and draw a frame on every
        // poll.
        return true;
    }

    /** Holds a key or touch until done, drawing frames; again if the game dropped it. */
    void until(BooleanSupplier done, Runnable down, Runnable up) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            // Allows at most 20 tries, and each try holds the input down for up to a second.
            assertTrue("not taken in state " + GameMain.state, i < 20);
            down.run();
            long end = System.currentTimeMillis() + 1000;
            // Each poll draws a frame and then checks done. The clock cut-off ends the wait even
            // when the game ignored the input, and the outer loop then sends it again.
            waitFor(() -> draw() && done.getAsBoolean() || System.currentTimeMillis() > end);
            up.run();
            draw();
        }
    }

    void press(int code, BooleanSupplier done) throws Exception {
        until(done, () -> Midlet.view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)),
                () -> Midlet.view.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }

    void tap(int x, int y, BooleanSupplier done) throws Exception {
        until(done, () -> touch(MotionEvent.ACTION_DOWN, x, y), () -> touch(MotionEvent.ACTION_UP, x, y));
    }

    /** Moves the cursor of a menu to row by keys, then fires until done. */
    void choose(ScoreScreen menu, int row, BooleanSupplier done) throws Exception {
        while (menu.cursor != row) {
            int from = menu.cursor;
            // Sends one key per step and waits for the cursor to move, so a missed key is retried
            // and the cursor never overshoots.
            press(from < row ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP, () -> menu.cursor != from);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER, done);
    }

    /** Starts, picks English and answers No to sound: the main menu. */
    void toMenu() throws Exception {
        start();
        // Centre confirms the first screen; the soft left that follows answers No to sound.
        press(KeyEvent.KEYCODE_DPAD_CENTER, () -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND);
        press(KeyEvent.KEYCODE_SOFT_LEFT, () -> GameMain.state == GameMain.STATE_MAIN_MENU);
    }
}
