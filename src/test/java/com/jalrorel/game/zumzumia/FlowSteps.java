/*
 * Builds game flows on GameRun's waitFor: every step sends its key again until a game condition
 * holds, so no step depends on tick timing. hold parks GameMain.state at 0 while fields are
 * changed between ticks. toFirstPage chains the menu answers into a level start.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Steps the flow tests share: a key held until the game has acted on it, and the way to the first level. */
abstract class FlowSteps extends GameRun {
    /**
     * Holds a key until done, pressing it again every 300 ms like a held key's repeats, since
     * menus clear keys every tick and a press landing just before that is lost.
     */
    void press(int code, BooleanSupplier done) throws Exception {
        // A one-slot array is used because the lambda can capture only effectively final locals.
        // The 0 makes the first poll press at once.
        long[] next = {0};
        waitFor(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 300;
                Midlet.view.onKeyDown(code, new KeyEvent(ACTION_DOWN, code));
            }
            return done.getAsBoolean();
        });
        // One key-up is sent once the condition holds, however many key-downs went before it.
        Midlet.view.onKeyUp(code, new KeyEvent(ACTION_UP, code));
    }

    /** A private static int of the game (the gun's place, its loaded colour, the shot's state). */
    static int get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Setup between ticks: the loop finds no state to run until the setup is done. */
    void hold(Runnable setup) throws Exception {
        GameMain.state = 0;
        long tick = Platform.lastTickTime;
        // A change in lastTickTime shows that a tick has run since state was set to 0.
        waitFor(() -> Platform.lastTickTime != tick);
        setup.run();
        GameMain.state = GameMain.STATE_GAME;
    }

    static int lead() {
        // Returns the position of the last element of TrackItem.items, the value the flow tests
        // watch grow while the chain moves.
        return ((TrackItem) TrackItem.items.lastElement()).position;
    }

    /** Play, Quest, a difficulty, the controls help, the first level page. */
    void toFirstPage(int difficulty) throws Exception {
        start();
        press(KEYCODE_DPAD_CENTER, () -> GameMain.state == 17); // English
        press(KEYCODE_SOFT_LEFT, () -> GameMain.state == 4); // no sound
        press(KEYCODE_DPAD_CENTER, () -> GameMain.state == 16); // Play
        press(KEYCODE_DPAD_CENTER, () -> GameMain.state == 5); // Quest
        // Moves down one row at a time. Each press waits until the cursor passes the row it
        // started on.
        while (GameMain.difficultyMenu.cursor < difficulty) {
            int at = GameMain.difficultyMenu.cursor;
            press(KEYCODE_DPAD_DOWN, () -> GameMain.difficultyMenu.cursor > at);
        }
        press(KEYCODE_DPAD_CENTER, () -> GameMain.state == GameMain.STATE_GAME_HELP2);
        press(KEYCODE_SOFT_RIGHT, () -> GameMain.state == GameMain.STATE_GAME); // Next through its pages
        waitFor(() -> LevelManager.gameState == 4);
    }
}
