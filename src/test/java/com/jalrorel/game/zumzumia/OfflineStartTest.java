/*
 * Launches without a server and waits for the AdDialog error dialog. Then it checks that the game
 * never initializes, and that clicking the dialog's Close button kills the process and hides the
 * dialog. Robolectric shadows expose the latest dialog and record the process kill.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** With no server the check fails, the error dialog shows, and closing it ends the app. */
public class OfflineStartTest extends GameRun {
    @Test
    public void closingTheErrorDialogEndsTheApp() throws Exception {
        launch(false);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AdDialog);
        AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.skipButton.getText().toString());
        // The game stays uninitialized both before and after the dialog is closed.
        assertFalse(GameMain.initialized);
        dialog.skipButton.performClick();
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(dialog.isShowing());
        assertFalse(GameMain.initialized);
    }
}
