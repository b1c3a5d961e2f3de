/*
 * Seeds the score server with another player's entry, then plays a game until the last life is
 * lost with a preset total. The score is then sent from the name entry, and the test checks the
 * returned rank and the order on the table's web page. PlayerRun helpers drive the states, and the
 * page is fetched from the address in the intent that Upload starts.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import org.junit.Test;

/** A finished game's score, sent from the name entry, comes back ranked; the table page lists it above the one sent before. */
public class OnlineScoreTest extends PlayerRun {
    @Test
    public void aSentScoreComesBackRankedAndTheTablePageListsItInOrder() throws Exception {
        answer(KEYCODE_SOFT_LEFT);
        // The seeded score is below this test's 12345, so the new one ranks first of two.
        ServerClient.submitScore("1", KeyConfig.getString("httpScoring"), "quest", "ACE", 500); // another player's
        newGame();
        press(KEYCODE_DPAD_CENTER, () -> LevelManager.gameState == 2);
        // The total is set after play has started; the result, the reply and the page all show
        // this value.
        LevelManager.totalScore = 12345; // as if won in the levels before
        loseLastLife();
        waitFor(() -> GameMain.state == 10); // the result
        to(KEYCODE_SOFT_RIGHT, 14); // Next: the name entry
        to(KEYCODE_SOFT_LEFT, 32); // OK: send it?
        to(KEYCODE_SOFT_RIGHT, 33); // Yes
        assertEquals("Your score is in the online table!|Your place: 1 of 2|Best score: 12345",
                String.join("|", ScoreScreen.lines));
        to(KEYCODE_SOFT_LEFT, 13); // OK: the local table
        assertEquals("GYZMEZ", ScoreScreen.lines[0]);
        // Upload starts a view intent. Peeking waits for it without consuming it, so the next line
        // can take it.
        press(KEYCODE_SOFT_RIGHT, () -> shadowOf(AppCtrl.context).peekNextStartedActivity() != null); // Upload
        URL page = new URL(shadowOf(AppCtrl.context).getNextStartedActivity().getDataString());
        // The page must list the higher score in bold first, directly followed by the seeded
        // entry.
        assertTrue(new String(page.openStream().readAllBytes(), "UTF-8").contains("<li><b>GYZMEZ 12345</b></li>\n<li>ACE 500</li>"));
    }
}
