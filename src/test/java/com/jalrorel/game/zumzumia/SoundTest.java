/*
 * Checks sound by reading the game's MediaPlayers directly. Answering Yes plays the theme, and
 * Options' first row turns sound off and then on again. In play, a shot and then a match make
 * their sounds. The main looper's clock is moved on so a sound already playing ends before the
 * next play is looked for.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;

/** Yes starts the theme, Options' sound row stops and restarts it, a shot and a match sound. */
public class SoundTest extends PlayerRun {
    static boolean hears(int sound) {
        try {
            // SoundPlayer's private players array holds one MediaPlayer per sound id. A slot that
            // is still null counts as silent.
            Field f = SoundPlayer.class.getDeclaredField("players");
            f.setAccessible(true);
            MediaPlayer p = ((MediaPlayer[]) f.get(GameMain.soundPlayer))[sound];
            return p != null && p.isPlaying();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The test host's clock stands still unless moved: this lets the sounds playing end. */
    static void soundsEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void themeAfterYesOptionsTogglesItShotAndMatchSound() throws Exception {
        answer(KEYCODE_SOFT_RIGHT);
        assertTrue(hears(GameMain.sndMainTheme));
        // Row 1 and FIRE open Options, state 15. There FIRE toggles sound: off first, then on
        // again.
        press(KEYCODE_DPAD_DOWN, () -> GameMain.mainMenu.cursor == 1);
        to(KEYCODE_DPAD_CENTER, 15);
        press(KEYCODE_DPAD_CENTER, () -> !SoundPlayer.isPlaying());
        press(KEYCODE_DPAD_CENTER, () -> hears(GameMain.sndMainTheme));
        to(KEYCODE_BACK, 4);
        press(KEYCODE_DPAD_UP, () -> GameMain.mainMenu.cursor == 0);
        newGame();
        press(KEYCODE_DPAD_CENTER, () -> LevelManager.gameState == 2);
        // Five LEFTs are sent without waiting for each to take.
        for (int i = 0; i < 5; i++) key(KEYCODE_DPAD_LEFT); // the gun over the chain
        soundsEnd();
        press(KEYCODE_DPAD_DOWN, () -> hears(GameMain.sndShot)); // the top gun fires down
        // Each time no match is heard, sounds are let end and the gun fires down again, for at
        // most 100 shots.
        for (int i = 0; !hears(GameMain.sndDisappear); i++) {
            assertTrue("no match sound", i < 100);
            soundsEnd();
            key(KEYCODE_DPAD_DOWN);
        }
    }
}
