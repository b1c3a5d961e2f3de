/*
 * Checks the parts under the game without starting it, on Robolectric with native graphics. It
 * covers KeyConfig settings and language texts with their defaults, the 16.16 fixed-point maths
 * and trigonometry, splitting and Base64, and where drawImage places an image for each anchor,
 * pixel by pixel. It also checks PackLoader's colour adjustment, read as HSV.
 */
package com.jalrorel.game.zumzumia;

import static com.jalrorel.game.zumzumia.KeyConfig.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the game, without starting it: KeyConfig, Graphics, PackLoader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Test
    public void settingsAndTextsLoadWithDefaults() {
        // The context is set by hand because the game, which would otherwise run first, is not
        // started.
        MidletView.appContext = RuntimeEnvironment.getApplication();
        loadKeyBindings();
        // A stored key gives its value; a missing key gives the default passed in.
        assertEquals(3, getInt("iDefLifes", 0));
        assertEquals(7, getInt("noSuchKey", 7));
        assertTrue(getBoolean("isAccel", false));
        assertTrue(getBoolean("noSuchKey", true));
        assertEquals("", getString("noSuchKey"));
        assertArrayEquals(new String[] {"en", "ru"}, languages);
        assertEquals("New game", getString("mnuPlay"));
        // Index 1 of languages is "ru", so after this the same key gives the Russian text.
        loadResources(null, 1);
        assertEquals("Новая игра", getString("mnuPlay"));
    }

    /**
     * Turns a double into 16.16 fixed point, rounding to the nearest: f(1.5) = 98304.
     */
    static int f(double d) {
        return (int) Math.round(d * 65536);
    }

    @Test
    public void fixedPointFollowsArithmetic() {
        assertEquals(f(3), intToFixed(3));
        assertEquals(-2, fixedToInt(intToFixed(-2)));
        // The fraction of 1.99 is dropped, giving 1.
        assertEquals(1, fixedToInt(f(1.99)));
        assertEquals(f(-3.75), fixedMultiply(f(1.5), f(-2.5)));
        // The raw product 6553600 × 6553600 is about 4.3e13, past int range, so this case shows
        // the multiply holds its product wider than an int.
        assertEquals(f(10000), fixedMultiply(f(100), f(100)));
        assertEquals(f(3.5), fixedDivide(f(7), f(2)));
        assertEquals(f(-18), fixedDivide(f(-9), f(0.5)));
        // 65536 / 3 is 21845.33, and the result is the truncated 21845.
        assertEquals(65536 / 3, fixedDivide(f(1), f(3)));
        // Square root and trigonometry may be off by 2 units of 1/65536.
        assertEquals(f(Math.sqrt(2)), fixedSqrt(f(2)), 2);
        assertEquals(f(100), fixedSqrt(f(10000)));
        // Steps of 15 from -360 to 720 check that negative angles and angles past 360 wrap.
        for (int d = -360; d <= 720; d += 15) {
            assertEquals("sin " + d, f(Math.sin(Math.toRadians(d))), sinDegrees(d), 2);
            assertEquals("cos " + d, f(Math.cos(Math.toRadians(d))), cosDegrees(d), 2);
        }
        assertEquals(f(5), Coords.distance(new Coords(0, 0), new Coords(f(3), f(4))));
    }

    @Test
    public void splitAndBase64() {
        assertArrayEquals(new String[] {"1", "2", "3", "4"}, splitString("1|2|3|4", '|'));
        assertArrayEquals(new String[] {"en"}, splitString("en", ','));
        // Three, two, one and zero bytes check the "=" padding. The bytes 0xFB 0xFF check the "+"
        // and "/" digits.
        String[][] known = {{"Man", "TWFu"}, {"Ma", "TWE="}, {"M", "TQ=="}, {"\u00fb\u00ff", "+/8="}, {"", ""}};
        for (String[] k : known) {
            // ISO-8859-1 maps each char below 256 to one byte, so the chars here are the bytes.
            assertEquals(k[1], new String(toBase64Chars(k[0].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))));
        }
    }

    @Test
    public void drawImageAnchors() {
        GameImage image = GameImage.createBlank(4, 2);
        Graphics.setColor(0xFF0000);
        image.getGraphics().fillRect(0, 0, 4, 2);
        // anchor, and the left and top of the image drawn at (10, 10)
        int[][] cases = {{20, 10, 10}, {3, 8, 9}, {17, 8, 10}, {33, 8, 8}, {36, 10, 8},
                {40, 6, 8}, {24, 6, 10}, {6, 10, 9}, {10, 6, 9}};
        for (int[] c : cases) {
            GameImage target = GameImage.createBlank(20, 20);
            target.getGraphics().drawImage(image, 10, 10, c[0]);
            // The scan covers a 12×12 window round (10,10), wide enough to catch an image drawn
            // one or more pixels off.
            for (int px = 4; px < 16; px++) {
                for (int py = 4; py < 16; py++) {
                    boolean in = px >= c[1] && px < c[1] + 4 && py >= c[2] && py < c[2] + 2;
                    assertEquals("anchor " + c[0] + " " + px + "," + py, in,
                            target.bitmap.getPixel(px, py) == Color.RED);
                }
            }
        }
    }

    /** The hue, saturation and value of the ring's top pixel; its clear corner stays clear. */
    static float[] ring(GameImage image) {
        // A fully clear corner, 0, shows the image kept its alpha.
        assertEquals(0, image.bitmap.getPixel(0, 0));
        float[] hsv = new float[3];
        Color.colorToHSV(image.bitmap.getPixel(image.getWidth() / 2, 1), hsv);
        return hsv;
    }

    @Test
    public void colourAdjustShiftsPackImages() {
        MidletView.appContext = RuntimeEnvironment.getApplication();
        PackLoader pack = new PackLoader("effects.pack");
        float[] plain = ring(pack.getImage("holeColor"));
        // The adjustment is static and each getImage after a change shows it, so it is reset to
        // zeros before the last read.
        PackLoader.setColorAdjust(120, 0, 0, false);
        float[] turned = ring(pack.getImage("holeColor"));
        PackLoader.setColorAdjust(0, -100, 0, false);
        float[] grey = ring(pack.getImage("holeColor"));
        PackLoader.setColorAdjust(0, 0, 0, false);
        // After the reset the image matches the plain one exactly.
        assertArrayEquals(plain, ring(pack.getImage("holeColor")), 0);
        assertTrue(plain[1] > .3f); // coloured, so the hue tells
        // A 120° turn takes, say, hue 300 to 60, within 3°. Brightness must hold within .02, and
        // -100 saturation leaves grey.
        assertEquals((plain[0] + 120) % 360, turned[0], 3);
        assertEquals(plain[2], turned[2], .02);
        assertEquals(0, grey[1], .01);
    }
}
