/*
 * Starts the game and captures the screen. It checks the state is STATE_FORCE_COVER_SOUND2 and
 * that the frame was drawn: its corner and centre pixels differ.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import org.junit.Test;

public class StartTest extends GameRun {
    @Test
    public void startsOnlineAndAsksForTheLanguage() throws Exception {
        start();
        Bitmap screen = screenshot("screen");
        assertEquals(GameMain.STATE_FORCE_COVER_SOUND2, GameMain.state);
        assertNotEquals(screen.getPixel(0, 0), screen.getPixel(Screen.width / 2, Screen.height / 2));
    }
}
