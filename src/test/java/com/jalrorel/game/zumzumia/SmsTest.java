/*
 * Turns on SMS, scoring mode and isGameSBL before each test, then plays a scoring-mode game to its
 * loss. With telephony and SEND_SMS granted, buying an extra life and sending the final score each
 * leave a message in Robolectric's SmsManager shadow. Without them, neither offer appears and no
 * message is sent.
 */
package com.jalrorel.game.zumzumia;

import static android.content.pm.PackageManager.FEATURE_TELEPHONY;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SmsManager;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** With SMS on, an extra life is bought by a sent message and a finished game's score is sent. */
public class SmsTest extends PlayerRun {
    @Before
    public void smsOn() {
        // These go into the properties before each test starts the game.
        KeyConfig.properties.put("SMS", "true");
        KeyConfig.properties.put("isScoringMode", "true");
        KeyConfig.properties.put("isGameSBL", "true");
    }

    static TextSmsParams sent() {
        // The shadow keeps only the last sent message, so each check reads it straight after its
        // send.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void aSentMessageBuysALifeAndAFinishedGameSendsItsScore() throws Exception {
        // The second test grants neither the feature nor the permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        answer(KEYCODE_SOFT_LEFT);
        newGame();
        waitFor(() -> LevelManager.gameState == 2);
        // A known total gives the score message a fixed text to compare.
        LevelManager.totalScore = 12345;
        loseLastLife();
        waitFor(() -> GameMain.state == 28); // an extra life offered
        to(KEYCODE_SOFT_LEFT, 6); // Yes
        assertEquals("4446 ZZLIFE", sent().getDestinationAddress() + " " + sent().getText());
        waitFor(() -> LevelManager.gameState == 2);
        // The bought life stands in for the one lost, leaving one.
        assertEquals(1, LevelManager.lives);
        loseLastLife();
        waitFor(() -> GameMain.state == 28);
        to(KEYCODE_SOFT_RIGHT, 10); // No: the game is over
        to(KEYCODE_SOFT_RIGHT, 22); // Next: send the score?
        to(KEYCODE_SOFT_LEFT, 24); // Yes
        assertEquals("4446 ZZ12345++E391B6FA", sent().getDestinationAddress() + " " + sent().getText());
        assertEquals("Your score has been sent. Thank you!", ScoreScreen.lines[0]);
    }

    @Test
    public void withoutTelephonyNothingIsOffered() throws Exception {
        // Cleared first, so a null at the end means this test sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        answer(KEYCODE_SOFT_LEFT);
        newGame();
        waitFor(() -> LevelManager.gameState == 2);
        loseLastLife();
        waitFor(() -> GameMain.state == 10); // no extra life: the result
        // Next goes straight to the main menu, 4, not to the send question, 22.
        to(KEYCODE_SOFT_RIGHT, 4); // Next: no score message either
        assertNull(sent());
    }
}
