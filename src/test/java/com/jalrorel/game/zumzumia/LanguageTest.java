/*
 * Picks the second language at the first question and checks for Russian text on each screen that
 * follows: the sound question, the main, mode and difficulty menus, and the first help page.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class LanguageTest extends MenuWalk {
    /** Russian picked in the first question: the questions, menus and pages that follow speak it. */
    @Test
    public void russianPickedAtStart() throws Exception {
        start();
        // English at index 0 means index 1, chosen next, is the other language.
        assertEquals("English", GameMain.languageMenu.options[0][0]);
        choose(GameMain.languageMenu, 1, () -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND);
        assertEquals("Включить звук?", ScoreScreen.lines[0]);
        assertArrayEquals(new String[]{"Нет", "Да"}, new String[]{ScoreScreen.softLeft, ScoreScreen.softRight});
        press(KeyEvent.KEYCODE_SOFT_LEFT, () -> GameMain.state == GameMain.STATE_MAIN_MENU);
        assertEquals("Новая игра", GameMain.mainMenu.options[0][0]);
        choose(GameMain.mainMenu, 0, () -> GameMain.state == GameMain.STATE_GAME_MODE_MENU);
        assertEquals("Выживание", GameMain.modeMenu.options[1][0]);
        choose(GameMain.modeMenu, 0, () -> GameMain.state == GameMain.STATE_DIFFICULTY_MENU);
        assertEquals("Сложно", GameMain.difficultyMenu.options[2][0]);
        choose(GameMain.difficultyMenu, 0, () -> GameMain.state == GameMain.STATE_GAME_HELP2);
        // Polled rather than read at once, since the page's texts may be set after the state
        // change that choose waited for.
        waitFor(() -> "Далее".equals(ScoreScreen.softRight));
        assertTrue(ScoreScreen.lines[1].startsWith("По дорожке"));
    }
}
