/*
 * Checks game rules on a loaded game whose thread has stopped, so tests can set static fields and
 * call private GameMain methods by reflection without the loop changing them. Every test calls
 * ready first. The saved-state test also ends and restarts the game to read back what saveState
 * stored.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

/** Rules of the score table, name entry, SMS texts and the saved game, on the loaded game with its thread ended. */
public class GameRuleTest extends GameRun {
    /** Starts the game, then ends its thread so the rules run alone on what it loaded. */
    void ready() throws Exception {
        start();
        Thread t = Platform.thread;
        // Both flags are set so the loop exits. join waits at most 5 s and does not fail if the
        // thread is still alive.
        Platform.destroyed = true;
        Platform.running = false;
        t.join(5000);
    }

    static Object call(String name, Object... args) throws Exception {
        // Matches by name alone and invokes the first method found, so overloads are not told
        // apart. The null receiver means only static methods can be called.
        for (Method m : GameMain.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void scoreTableStaysOrderedAndTextTitles() throws Exception {
        ready();
        ScoreScreen.openScore(1, "strMenu", null);
        ScoreScreen.lines = new String[]{"A", "B", "C"};
        ScoreScreen.scores = new int[]{900, 500, 300};
        // N 500 goes in below B's equal 500 and pushes C out. T 1000 then goes in first and pushes
        // N out, which leaves T, A, B.
        ScoreScreen.addScore("N", 500); // below the equal 500, C drops off
        ScoreScreen.addScore("T", 1000);
        ScoreScreen.openScore(1, "strMenu", null); // read back from the store
        assertArrayEquals(new String[]{"T", "A", "B"}, ScoreScreen.lines);
        assertArrayEquals(new int[]{1000, 900, 500}, ScoreScreen.scores);
        // Names starting with str are looked up as texts: strOK gives OK and strName gives Your
        // name. A title loses its leading underscore, the soft label _L is kept as given, and a
        // null left label becomes empty.
        ScoreScreen.openText("_Quit?", "Sure?", "_L", "strOK");
        assertEquals(Arrays.asList("Quit?", "_L", "OK"), Arrays.asList(get(ScoreScreen.class, "title"), ScoreScreen.softLeft, ScoreScreen.softRight));
        ScoreScreen.openText("strName", "Sure?", null, null);
        assertEquals(Arrays.asList("Your name", ""), Arrays.asList(get(ScoreScreen.class, "title"), ScoreScreen.softLeft));
    }

    @Test
    public void nameEntryTypesFromTheGridUpToTenLetters() throws Exception {
        ready();
        ScoreScreen.openNameEntry();
        ScoreScreen.nameBuffer = "";
        ScoreScreen.pendingKey = 'C'; // a letter key
        ScoreScreen.handleNameInput();
        for (int i = 0; i < 2; i++) { // a slot handed in unselected is selected, then typed
            // Slot 5 is F when A is slot 0, which is why F follows C in the expected name.
            Screen.touchedIndex = 5;
            ScoreScreen.handleNameInput();
        }
        for (int i = 0; i < 6; i++) { KeyConfig.key4Down = true; ScoreScreen.handleNameInput(); } // F left 6: wraps to Z
        KeyConfig.key5Down = true; ScoreScreen.handleNameInput();
        KeyConfig.key6Down = true; ScoreScreen.handleNameInput(); // Z right: wraps to A
        KeyConfig.key8Down = true; ScoreScreen.handleNameInput(); // A down: X, the row below is X Y Z
        KeyConfig.key5Down = true; ScoreScreen.handleNameInput();
        KeyConfig.key2Down = true; ScoreScreen.handleNameInput(); // X up: K, the nearest above
        KeyConfig.key5Down = true; ScoreScreen.handleNameInput();
        assertEquals("CFZXK", ScoreScreen.nameBuffer); // 320 px wide: A to W on the first row
        // Ten letters is the limit. The select press and the typed K leave the name unchanged, so
        // Clear removes J and leaves nine letters.
        ScoreScreen.nameBuffer = "ABCDEFGHIJ";
        KeyConfig.key5Down = true; ScoreScreen.handleNameInput();
        ScoreScreen.pendingKey = 'K'; ScoreScreen.handleNameInput();
        KeyConfig.bbsoftsLeftKey = true; ScoreScreen.handleNameInput(); // Clear
        assertEquals("ABCDEFGHI", ScoreScreen.nameBuffer);
        KeyConfig.properties.put("BB_Pearl", "true"); // two letters a key: Q with W, E with R
        ScoreScreen.nameBuffer = "";
        StringBuilder typed = new StringBuilder();
        for (char c : "QEEE".toCharArray()) { // another key types on; a repeat swaps to the partner and back
            ScoreScreen.pendingKey = c; ScoreScreen.handleNameInput();
            typed.append(ScoreScreen.nameBuffer).append(' ');
        }
        assertEquals("Q QE QR QE ", typed.toString());
        KeyConfig.properties.remove("BB_Pearl");
        KeyConfig.bbsoftsRightKey = true;
        assertEquals(2, ScoreScreen.handleNameInput()); // OK
    }

    @Test
    public void smsTextsAreFilledAndCarryTheirChecksum() throws Exception {
        ready();
        // Every occurrence is replaced. A null replacement deletes the token, a null token leaves
        // the text as it is, and a null text gives null.
        assertEquals("a1b1", call("replaceAll", "a[X]b[X]", "[X]", "1"));
        assertEquals("ab", call("replaceAll", "a[X]b", "[X]", null));
        assertEquals("a[X]", call("replaceAll", "a[X]", null, "1"));
        assertNull(call("replaceAll", null, "[X]", "1"));
        Hashtable<String, String> p = KeyConfig.properties;
        // [COUNTRY] inside the game id expands too, here to RU, so the id becomes GRU.
        p.put("SMSSCRGAMEID", "G[COUNTRY]");
        p.put("SMSSCRUSRAGNT", "JADPRP-none"); // no such property: NULL
        // The checksum covers the text with [CRC32] left empty, which shows as the two spaces
        // after GRU. The name is trimmed from " Bob ".
        assertEquals("GRU " + Checksum.compute("GRU  NULL 90 Bob") + " NULL 90 Bob",
                call("buildSmsText", "[PROV_GAME_ID] [CRC32] [USER_AGENT] [SCORE] [NAME]", 90, " Bob "));
        // A name that trims to nothing is sent as EMPTY.
        assertEquals("EMPTY", call("buildSmsText", "[NAME]", 0, " "));
        p.put("SMS_PREFIX", "Z[SCORE]");
        call("prepareSms", 90, "Bob"); // SMS off: back to the menu
        assertEquals(GameMain.STATE_MAIN_MENU, GameMain.state);
        p.put("SMS", "true");
        shadowOf(AppCtrl.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // One expected text for each SMS_ALT_PREFIX value from 0 to 3. Values 0, 1 and 3 leave the
        // prefix's [SCORE] as it is, while 2 fills it in. Values 0 and 1 also append a checksum of
        // the text before it.
        String[] texts = {"Z[SCORE]90++" + Checksum.compute("Z[SCORE]90++"),
                "Z[SCORE] zoom 90 " + Checksum.compute("Z[SCORE] zoom 90 "), "Z90", "Z[SCORE]90++"};
        for (int i = 0; i < 4; i++) {
            p.put("SMS_ALT_PREFIX", "" + i);
            call("prepareSms", 90, "Bob");
            assertEquals(texts[i], get(GameMain.class, "smsText"));
        }
        // With SMS on and telephony present, prepareSms leaves the game in the scoring game-over
        // state instead of the main menu.
        assertEquals(GameMain.STATE_SCORING_MODE_GAME_OVER, GameMain.state);
    }

    /** The figures of a game in progress, and the settings alone, read back at the next start. */
    @Test
    public void savedStateReadsBackAtTheNextStart() throws Exception {
        ready();
        GameMain.hasSavedGame = false;
        GameMain.difficulty = 2;
        ScoreScreen.nameBuffer = "BOB";
        GameMain.saveState();
        end();
        ready();
        assertEquals(Arrays.asList(false, 2, "BOB"), Arrays.asList(GameMain.hasSavedGame, GameMain.difficulty, ScoreScreen.nameBuffer));
        GameMain.hasSavedGame = true;
        LevelManager.lives = 2;
        LevelManager.totalScore = 12345;
        LevelManager.level = 7;
        TrackItem.pending.removeAllElements();
        for (int c : new int[]{0, 3}) {
            TrackItem t = new TrackItem(0, 1);
            t.colorIndex = c;
            TrackItem.pending.addElement(t);
        }
        GameMain.saveState();
        // The figures are zeroed before the restart, so the asserts that follow prove the values
        // came from storage.
        LevelManager.lives = LevelManager.totalScore = LevelManager.level = 0;
        TrackItem.pending.removeAllElements();
        end();
        start();
        assertEquals(Arrays.asList(true, 2, 12345, 7, 2), Arrays.asList(GameMain.hasSavedGame, LevelManager.lives,
                LevelManager.totalScore, LevelManager.level, TrackItem.pending.size()));
        assertEquals(0, ((TrackItem) TrackItem.pending.elementAt(0)).colorIndex);
        assertEquals(3, ((TrackItem) TrackItem.pending.elementAt(1)).colorIndex);
    }
}
