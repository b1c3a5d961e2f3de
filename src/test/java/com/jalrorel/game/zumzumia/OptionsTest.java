/*
 * Switches each options row, checks its label and the static flag it sets, changes the language,
 * exits through the main menu and reads the saved settings record back. An orientation sensor is
 * added to the shadow SensorManager before the game starts, and the tilt row is then switched on
 * along with the others. label reads a row's current text from the options menu's options and
 * selectedIdx arrays.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

public class OptionsTest extends MenuWalk {
    static String label(int row) {
        ScoreScreen m = GameMain.optionsMenu;
        // Each row's options array holds one label per value, and selectedIdx[row] picks the
        // current one.
        return m.options[row][m.selectedIdx[row]];
    }

    /** Each row names its new value; the language row switches the texts; Exit saves them. */
    @Test
    public void rowsChangeWhatTheyNameAndAreSaved() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        toMenu();
        choose(GameMain.mainMenu, 1, () -> GameMain.state == GameMain.STATE_OPTIONS);
        // Row 3 opens the language menu instead of switching a value, so its entry is null and the
        // loop skips it.
        String[][] names = {{"Sound: off", "Sound: on"}, {"Touch: swipe fires", "Touch: swipe jumps"},
                {"Effects: on", "Effects: off"}, null, {"Tilt: off", "Tilt: on"}};
        for (int row : new int[]{0, 1, 2, 4}) {
            assertEquals(names[row][0], label(row));
            // Firing a row switches it to its other value; the wait ends once the label shows that
            // value.
            choose(GameMain.optionsMenu, row, () -> label(row).equals(names[row][1]));
        }
        assertTrue(SoundPlayer.enabled && Screen.altControls && Screen.accelerometer);
        assertFalse(Particle.enabled);

        choose(GameMain.optionsMenu, 3, () -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND3);
        // Choosing language 1 returns to the options menu with every text switched.
        choose(GameMain.languageMenu, 1, () -> GameMain.state == GameMain.STATE_OPTIONS);
        assertEquals("Звук: вкл", label(0));
        assertEquals("Наклон: вкл", label(4));
        assertEquals("Назад", label(5));
        choose(GameMain.optionsMenu, 5, () -> GameMain.state == GameMain.STATE_MAIN_MENU);
        assertEquals("Настройки", GameMain.mainMenu.options[1][0]);
        // Row 6 of the main menu stops the platform, which leaves the settings saved.
        choose(GameMain.mainMenu, 6, () -> !Platform.running);

        // Record 1 of cfgZZ2 is read in the order it was written: a boolean, an int, then four
        // booleans. The int and the second of those four booleans are read without being checked.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.open("cfgZZ2", false).getRecord(1)));
        assertTrue(saved.readBoolean()); // sound
        saved.readInt();
        assertTrue(saved.readBoolean()); // controls
        saved.readBoolean();
        assertFalse(saved.readBoolean()); // effects
        assertTrue(saved.readBoolean()); // tilt
    }
}
