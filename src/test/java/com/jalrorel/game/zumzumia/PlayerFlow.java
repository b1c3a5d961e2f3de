/*
 * Drives the game through the keys a player would press, waiting after each key until the game
 * reaches the screen that key leads to. step pairs one key with the GameMain.state it must lead
 * to. toPlay chains steps from start to running play and reports whether a level page appeared.
 * exit walks to the main menu's last row, and await retries waitFor for slow chains.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;

import java.util.function.BooleanSupplier;

/** Walks the game as a player would, a key at a time, each once the game has taken the last. */
abstract class PlayerFlow extends GameRun {
    static final int FIRE = KEYCODE_DPAD_CENTER, DOWN = KEYCODE_DPAD_DOWN, LSOFT = KEYCODE_SOFT_LEFT,
            RSOFT = KEYCODE_SOFT_RIGHT, BACK = KEYCODE_BACK, MENU = KEYCODE_MENU;

    /**
     * settle() runs before the key, and the wait afterwards compares against the given state, so a
     * key that leads to any other screen makes the step fail.
     */
    void step(int key, int state) throws Exception {
        settle();
        key(key);
        waitFor(() -> GameMain.state == state);
    }

    /** English, no sound, Play, the mode, Easy, the help, Next: into play. True if a level page showed. */
    boolean toPlay(boolean survival) throws Exception {
        start();
        step(FIRE, GameMain.STATE_FORCE_COVER_SOUND);
        step(LSOFT, GameMain.STATE_MAIN_MENU);
        step(FIRE, GameMain.STATE_GAME_MODE_MENU);
        // Survival is the mode menu's second row: one DOWN before FIRE selects it.
        if (survival) { settle(); key(DOWN); }
        step(FIRE, GameMain.STATE_DIFFICULTY_MENU);
        settle();
        key(FIRE);
        // The help can run to several pages, so RSOFT is pressed while the state stays
        // STATE_GAME_HELP2.
        for (settle(); GameMain.state == GameMain.STATE_GAME_HELP2; settle()) key(RSOFT);
        boolean[] page = {false};
        // page[0] latches once gameState 4 has been seen; it is an array because a lambda may only
        // capture effectively final locals. In quest the wait ends on the page or on play (2); in
        // survival it ends only on 2.
        waitFor(() -> (page[0] |= LevelManager.gameState == 4) && !survival || LevelManager.gameState == 2);
        // In quest, FIRE closes the level page before play.
        if (!survival) { settle(); key(FIRE); }
        waitFor(() -> LevelManager.gameState == 2);
        return page[0];
    }

    /** Down to the main menu's last row, Exit, and fire: the game loop ends. */
    void exit() throws Exception {
        for (int i = 1; i < GameMain.mainMenu.optionIds.length; i++) { settle(); key(DOWN); }
        settle();
        key(FIRE);
        waitFor(() -> Platform.thread == null);
    }

    /**
     * Joins the score screen lines with spaces, so a test can match text that is spread over
     * several lines.
     */
    String shown() {
        return String.join(" ", ScoreScreen.lines);
    }

    /** waitFor for up to two minutes: a chain takes its time to roll. */
    void await(BooleanSupplier c) throws Exception {
        // Up to five AssertionErrors from waitFor are swallowed, and a sixth call lets its failure
        // through. The loop stops early once the condition holds.
        for (int i = 0; i < 5 && !c.getAsBoolean(); i++) try { waitFor(c); } catch (AssertionError e) { }
        waitFor(c);
    }
}
