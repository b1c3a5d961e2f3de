/*
 * Runs on a 240 by 320 dp screen and finds drawn pictures by exact pixel colour in the frame
 * MenuWalk draws. at scans row-major for the first match, and top turns that index into a row. The
 * test waits until the help page has shown every expected colour and three finger positions. It
 * then checks that a key scrolls by one line of the normal font and a 30 px drag by 30 px.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A small screen, where help page 2 is taller than the view. */
@Config(qualifiers = "w240dp-h320dp")
public class HelpPicturesTest extends MenuWalk {
    /** Index of the first pixel of a colour in the last frame drawn, -1 when none. */
    int at(int colour) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] px = new int[w * h];
        frame.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) if (px[i] == colour) return i;
        return -1;
    }

    int top(int colour) {
        return at(colour) / frame.getWidth();
    }

    /** Page 2 shows the three animations stepping and the two pictures; keys and a drag scroll it. */
    @Test
    public void pictureHelpPage() throws Exception {
        toMenu();
        choose(GameMain.mainMenu, 3, () -> GameMain.state == GameMain.STATE_GAME_HELP);
        press(KeyEvent.KEYCODE_SOFT_RIGHT, () -> "~Touch".equals(ScoreScreen.lines[0]));
        // Pixels sampled from the two help images, used to find where each image is drawn.
        int round = GameImage.loadFromAssets("/ctrlp0.png").bitmap.getPixel(20, 20);
        int bar = GameImage.loadFromAssets("/ctrlp1.png").bitmap.getPixel(28, 12);
        Set<Integer> fingerX = new HashSet<>(), colours = new HashSet<>();
        waitFor(() -> {
            draw();
            // The column of the first white pixel is taken as the finger's x, and three distinct
            // values show the animation has stepped. A frame with no white adds -1.
            fingerX.add(at(0xFFFFFFFF) % Screen.width);
            for (int c : new int[]{0xFFFFFF00, 0xFFFF8000, 0xFF808080, 0xFF00FF00}) if (at(c) >= 0) colours.add(c);
            return fingerX.size() == 3 && colours.size() == 4;
        });
        assertTrue(at(round) >= 0 && at(bar) >= 0);

        int y = top(round);
        press(KeyEvent.KEYCODE_DPAD_DOWN, () -> top(round) < y);
        assertEquals(y - GameMain.normalFont.getHeight(), top(round));
        int y2 = top(round), x = Screen.width / 2;
        touch(MotionEvent.ACTION_DOWN, x, 240);
        touch(MotionEvent.ACTION_MOVE, x, 210);
        waitFor(() -> draw() && top(round) < y2);
        touch(MotionEvent.ACTION_UP, x, 210);
        assertEquals(y2 - 30, top(round));
    }
}
