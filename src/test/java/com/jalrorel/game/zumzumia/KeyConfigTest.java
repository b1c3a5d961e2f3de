package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;

/** Keys from the view answer the soft-key question and move the menus and the gun. */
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
    }
}
