/*
 * Drives the game by touch and by the orientation sensor. A tap on the drawn Yes answers the sound
 * question, and the Options menu turns the accelerometer on. In play, a drag to the right moves
 * the gun on by at least 50, and a tilt then moves it back left.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A tap on a drawn soft-key label answers; a drag and the tilt move the gun. */
public class TouchTest extends PlayRun {
    void tilt(float degrees) {
        // Sends one orientation event whose first value is 0 and whose second and third are both
        // the given angle.
        shadowOf(Midlet.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {0, degrees, degrees}).build());
    }

    @Test
    public void tapDragAndTiltDriveTheGame() throws Exception {
        // The sensor is added before the game starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        start();
        press(FIRE);
        waitFor(() -> GameMain.state == GameMain.STATE_FORCE_COVER_SOUND);
        touch(MotionEvent.ACTION_DOWN, Screen.width - 20, Screen.height - 15); // on "Yes"
        screenshot(null); // the frame that draws the label takes the tap: verdict 3
        touch(MotionEvent.ACTION_UP, Screen.width - 20, Screen.height - 15);
        waitFor(() -> GameMain.state == GameMain.STATE_MAIN_MENU);
        assertTrue(SoundPlayer.enabled);
        // Options; its fifth row, the accelerometer, on; back; Play
        for (int k : new int[] {KEYCODE_DPAD_DOWN, FIRE, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, FIRE, KEYCODE_BACK, KEYCODE_DPAD_UP}) {
            press(k);
        }
        assertTrue(Screen.accelerometer);
        toPlay();
        // level 0 on a tall screen puts the gun on the top or the bottom edge: it moves along x
        int gun = gun(), x = Screen.width / 2, y = Screen.height / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 6; i++) {
            // Six moves of 10 px, 60 ms apart: 60 px in all.
            pause(60);
            touch(MotionEvent.ACTION_MOVE, x + 10 * i, y);
        }
        // The finger lifts at the start point, not at the last move.
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor(() -> gun() >= gun + 50); // with the finger, up to a last step not yet taken
        int dragged = gun();
        // A level reading first gives a base, so the 24° after it is a change.
        tilt(0); // level
        tilt(24); // right edge up: the gun slides left
        waitFor(() -> gun() < dragged);
    }
}
