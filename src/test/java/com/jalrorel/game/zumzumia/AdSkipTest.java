/*
 * Checks that opening the menu from a game shows AdDialog. Its skip button counts down from 5
 * before it becomes enabled, and closing it reaches state 4 with no music playing after sound was
 * declined.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Leaving a game shows the ad, whose Skip counts down and closes it; No keeps it quiet. */
public class AdSkipTest extends PlayerRun {
    @Test
    public void leavingAGameShowsTheAdWhoseSkipCountsDown() throws Exception {
        answer(KEYCODE_SOFT_LEFT); // No
        newGame();
        press(KEYCODE_SOFT_LEFT, () -> ShadowDialog.getLatestDialog() instanceof AdDialog); // Menu
        AdDialog ad = (AdDialog) ShadowDialog.getLatestDialog();
        Set<String> labels = new LinkedHashSet<>();
        // The LinkedHashSet keeps each distinct label once, in order of first sight, so the
        // polling rate cannot change the list. The single & runs add on every poll.
        waitFor(() -> labels.add(ad.skipButton.getText().toString()) & ad.skipButton.isEnabled());
        assertEquals("[Skip (5), Skip (4), Skip (3), Skip (2), Skip (1), Skip]", labels.toString());
        ad.skipButton.performClick();
        assertFalse(ad.isShowing());
        waitFor(() -> GameMain.state == 4);
        pause(300);
        assertFalse(SoundPlayer.isPlaying()); // the menu's theme stays off after No
    }
}
