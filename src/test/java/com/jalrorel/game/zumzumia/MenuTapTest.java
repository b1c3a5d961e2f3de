/*
 * Finds menu rows by scanning a drawn frame for the menu font's colour, then taps them. The taps
 * pick the language, answer the sound question, and then move and fire the main-menu cursor.
 * MenuWalk's draw and tap repeat each gesture until the given condition holds.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTapTest extends MenuWalk {
    /** Middle heights of the first two rows of menu text drawn. */
    int[] rows() {
        draw();
        // The font colour is made fully opaque so it compares equal to the ARGB pixels read back
        // from the bitmap.
        int text = GameMain.normalFont.textColor | 0xFF000000, n = 0, from = -1;
        int[] rows = new int[2];
        for (int y = 0; y < Screen.height && n < 2; y++) {
            boolean hit = false;
            for (int x = 0; x < Screen.width && !hit; x++) hit = frame.getPixel(x, y) == text;
            if (hit && from < 0) from = y;
            if (!hit && from >= 0) {
                rows[n++] = (from + y) / 2;
                from = -1;
            }
        }
        return rows;
    }

    /** Taps on the drawn rows pick and choose, a tap on the Yes label answers the sound question. */
    @Test
    public void menusByTaps() throws Exception {
        start();
        waitFor(() -> ScoreScreen.state == 1);
        int centre = Screen.width / 2;
        tap(centre, rows()[0], () -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND);
        assertEquals("Yes", ScoreScreen.softRight);
        // The tap near the bottom-right corner lands on the right soft label, which reads Yes
        // here.
        tap(Screen.width - 5, Screen.height - 5, () -> GameMain.state == GameMain.STATE_MAIN_MENU && ScoreScreen.state == 1);
        assertTrue(SoundPlayer.enabled);
        int options = rows()[1];
        // The first tap on a row that is not selected only moves the cursor; a second tap on the
        // same row fires it.
        tap(centre, options, () -> GameMain.mainMenu.cursor == 1);
        assertEquals(GameMain.STATE_MAIN_MENU, GameMain.state);
        tap(centre, options, () -> GameMain.state == GameMain.STATE_OPTIONS);
    }
}
