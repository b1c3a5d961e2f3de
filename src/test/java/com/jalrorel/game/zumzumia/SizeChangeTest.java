/*
 * Reaches quest play, then shrinks the view's height to 300 px while a level runs. It checks the
 * game shows the size-change text with Menu on the left soft key, and that this key leads back to
 * the main menu.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import org.junit.Test;

/** A window size change in play warns and returns to the menu. */
public class SizeChangeTest extends PlayerFlow {
    @Test
    public void aSizeChangeInPlayWarnsAndReturnsToTheMenu() throws Exception {
        toPlay(false);
        // -1 is MATCH_PARENT, so only the height changes.
        Midlet.view.setLayoutParams(new FrameLayout.LayoutParams(-1, 300)); // the window shrinks
        waitFor(() -> GameMain.state == GameMain.STATE_SCORED_HELP);
        assertEquals(KeyConfig.getString("sizeChangeText"), shown());
        assertEquals(KeyConfig.getString("strMenu"), ScoreScreen.softLeft);
        step(LSOFT, GameMain.STATE_MAIN_MENU);
    }
}
