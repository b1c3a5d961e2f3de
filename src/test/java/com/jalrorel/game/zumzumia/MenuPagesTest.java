/*
 * Starting from the main menu, walks the help pages forward and back, then the About page, then
 * the site entry, which starts a view intent, then each mode's high-score table with its online
 * link. MenuWalk's choose and press repeat each input until the given state or heading appears.
 * opened() caches the started intent in a field so the checks after it can read the intent's
 * action and address.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MenuPagesTest extends MenuWalk {
    /**
     * On these screens soft right moves a page forward and soft left moves back.
     */
    static final int NEXT = KeyEvent.KEYCODE_SOFT_RIGHT, PREV = KeyEvent.KEYCODE_SOFT_LEFT;
    Intent opened;

    /** The browser was started (the intent is taken once). */
    boolean opened() {
        // getNextStartedActivity consumes the intent, so it is kept in the field. Later calls
        // return true without asking again until the field is set back to null.
        return opened != null || (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
    }

    void page(int key, String heading) throws Exception {
        // A page counts as shown once its heading is the first line.
        press(key, () -> ScoreScreen.lines[0].equals(heading));
    }

    /** Help pages by Next and Prev, About, the site link and the score tables with their Upload link. */
    @Test
    public void helpAboutSiteAndScoreTables() throws Exception {
        toMenu();
        ScoreScreen menu = GameMain.mainMenu;
        choose(menu, 3, () -> GameMain.state == GameMain.STATE_GAME_HELP);
        waitFor(() -> "Menu".equals(ScoreScreen.softLeft));
        assertEquals("~Zumzumia", ScoreScreen.lines[0]);
        page(NEXT, "~Touch");
        page(NEXT, "~Bonuses");
        page(NEXT, "~Modes");
        // On the last help page the right soft key reads Menu, so the Next that follows leaves to
        // the main menu.
        assertEquals("Menu", ScoreScreen.softRight);
        page(PREV, "~Bonuses");
        page(NEXT, "~Modes");
        press(NEXT, () -> GameMain.state == GameMain.STATE_MAIN_MENU);

        choose(menu, 4, () -> GameMain.state == GameMain.STATE_ABOUT);
        assertEquals("Version 1.0", ScoreScreen.lines[1]);
        press(PREV, () -> GameMain.state == GameMain.STATE_MAIN_MENU);

        choose(menu, 5, this::opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8777/", opened.getDataString());
        // Opening the site must leave the game running.
        assertTrue(Platform.running);

        String[] tables = {"quest", "survival"};
        for (int mode = 0; mode < 2; mode++) {
            choose(menu, 2, () -> GameMain.state == GameMain.STATE_GAME_MODE_MENU);
            choose(GameMain.modeMenu, mode, () -> GameMain.state == GameMain.STATE_HIGH_SCORES);
            // With no scores stored, each table has ten lines and the last one is the empty slot
            // "---".
            assertEquals(10, ScoreScreen.lines.length);
            assertEquals("---", ScoreScreen.lines[9]);
            assertEquals("Online", ScoreScreen.softRight);
            // Reset so the next opened() fetches the table's intent rather than returning the
            // site's cached one.
            opened = null;
            press(NEXT, this::opened);
            assertEquals("http://127.0.0.1:8777/table?game_id=1&table=" + tables[mode] + "&top_count=20",
                    opened.getDataString());
            press(PREV, () -> GameMain.state == GameMain.STATE_MAIN_MENU);
        }
    }
}
