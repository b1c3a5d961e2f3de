/*
 * Drives the game by keys when the game thread may miss a press. press repeats a key until its
 * effect shows, and to waits for a given GameMain.state. answer and newGame chain these from start
 * into play, and loseLastLife sets up a loss for the game to detect.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Test helper over GameRun: keys pressed until the game shows their effect, and the way into a game. */
abstract class PlayerRun extends GameRun {
    /** Presses k until done holds; a press the busy game thread missed is pressed again. */
    void press(int k, BooleanSupplier done) throws Exception {
        // There are at most four presses, each followed by up to 1.5 s of waiting. The assert
        // after the loop names the key and the state when none of them took.
        for (int i = 0; i < 4 && !done.getAsBoolean(); i++) {
            key(k);
            long end = System.currentTimeMillis() + 1500;
            waitFor(() -> done.getAsBoolean() || System.currentTimeMillis() > end);
        }
        assertTrue("no effect of key " + k + " in state " + GameMain.state, done.getAsBoolean());
    }

    void to(int k, int state) throws Exception {
        press(k, () -> GameMain.state == state);
    }

    /** Starts, picks English and answers the sound question (left No, right Yes): the main menu. */
    void answer(int soundKey) throws Exception {
        start();
        to(KEYCODE_DPAD_CENTER, 17);
        to(soundKey, 4);
    }

    /** From the main menu's Play: Quest (no mode menu in scoring mode), Easy, the controls help once. */
    void newGame() throws Exception {
        // In scoring mode Play goes straight to state 5. Otherwise it goes to the mode menu, 16,
        // whose first row FIRE picks.
        to(KEYCODE_DPAD_CENTER, GameMain.scoringMode ? 5 : 16);
        if (GameMain.state == 16) to(KEYCODE_DPAD_CENTER, 5);
        press(KEYCODE_DPAD_CENTER, () -> GameMain.state != 5);
        // Up to eight RSOFT presses step through help state 34, sent without waiting between them.
        for (int i = 0; i < 8 && GameMain.state == 34; i++) key(KEYCODE_SOFT_RIGHT);
        waitFor(() -> GameMain.state == 6);
    }

    /** With one life left, pushes the chain's leading ball past the track's end: the game's own loss follows. */
    void loseLastLife() {
        // With lives at one, the next loss is the last.
        LevelManager.lives = 1;
        ((TrackItem) TrackItem.items.lastElement()).position = LevelManager.trackPoints.length + 1;
    }
}
