/*
 * Keeps the game's global state and helpers as statics: a property table filled from asset text
 * files, key flags the loop reads, 16.16 fixed-point maths, one shared Random and asset reading.
 * loadKeyBindings must run before the getters see settings or texts, and later loadResources calls
 * overlay values. setKeyState sets key flags from input callbacks. resetKeyState clears them once
 * Platform's idle counter, started by setTimedKey, reaches 0.
 */
package com.jalrorel.game.zumzumia;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers of the game: settings and texts, key flags, 16.16 fixed point, random numbers
 * and resource reading.
 */
final class KeyConfig {

    /**
     * Settings and texts together. settings.txt and text_&lt;code&gt;.txt are UTF-8 assets of
     * key=value lines, split at the first '='; blank lines and lines starting with '#' are
     * skipped.
     */
    static Hashtable<String, String> properties = new Hashtable<String, String>();
    /**
     * The language codes of the LANGUAGES setting (like "en,ru"), or null when it lists one.
     */
    static String[] languages;

    // Flags of the keys down: up, down, left, right, fire.
    static boolean key2Down, key8Down, key4Down, key6Down, key5Down;
    /**
     * Set by the left soft key (softKey1) and the right soft key (rightSoftKey1) respectively.
     */
    static boolean bbsoftsRightKey, bbsoftsLeftKey;
    // Back and menu.
    static boolean specialKeyA, specialKeyB;
    // Debug keys; no key sets them.
    static boolean keyHashDown, keyStarDown, debugMode;
    // ScoreScreen's own marker of a scroll tap.
    static boolean scrollTapPending;

    /**
     * These are the soft-key codes that setKeyState matches; the soft-key flags change only for
     * these exact values.
     */
    static final int softKey1 = 1048560;
    static final int rightSoftKey1 = 1048561;

    /**
     * The key that setTimedKey holds off while Platform.idleCounter is above 0.
     */
    private static int timedKey = -1;

    /**
     * One generator serves every random call, and its default seed makes runs differ.
     */
    static final Random random = new Random();
    /**
     * This is the upper bound for randomInRange. It must stay above 0, or nextInt throws.
     */
    static int randomMax = 10000;
    /**
     * Platform.loadSettings sets this to a third of Screen.baseSize.
     */
    static int scaleDivisor;

    /*
     * The hidden names and the decoder of the licence checks (LevelLoader.checkLicense,
     * LevelManager.computeKey, GameMain.verifyKey, ScoreScreen.verifyFlag): the arrays hold no
     * text and hexToBytes decodes nothing (returns null), so each check fails inside its own try
     * and stays unpassed.
     */
    static final byte[] jarUrlHeader = {}, fileScheme = {}, httpScheme = {}, httpsScheme = {},
            jarSizeHeader = {}, manifestName = {}, midpHeader = {}, platformKey = {},
            midletVersionHeader = {}, microEditionVersionKey = {}, vendorHeader = {},
            microEditionSdkKey = {}, cldcHeader = {};

    static byte[] hexToBytes(String s, int divisor, boolean b) {
        return null;
    }

    /**
     * Reads settings.txt, then the texts of the first language of its LANGUAGES setting.
     */
    static void loadKeyBindings() {
        loadResources("settings.txt", 0);
        // codes always has an entry, because splitString always adds the text after the last
        // separator. Example: "en,ru" keeps both codes and reads text_en.txt.
        String[] codes = splitString(getString("LANGUAGES"), ',');
        languages = codes.length > 1 ? codes : null;
        loadResources("text_" + codes[0] + ".txt", 0);
    }

    /**
     * Reads the key=value lines of asset file into properties, over the values there. A null file
     * means the texts of languages[lang].
     */
    static void loadResources(String file, int lang) {
        if (file == null) {
            file = "text_" + languages[lang] + ".txt";
        }
        // A failed open or read ends the load quietly, and the lines already read stay in
        // properties.
        try {
            DataInputStream dis = new DataInputStream(openResource(file));
            String line;
            while ((line = readLine(dis, false)) != null) {
                int eq = line.indexOf('=');
                // eq > 0 drops lines that have no '=' or an empty key. Only the first '=' splits,
                // so "A=b=c" stores A as "b=c".
                if (eq > 0 && !line.startsWith("#")) {
                    properties.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * One UTF-8 line without its line end, or null at the end of the stream. The flag is unused.
     */
    static String readLine(DataInputStream dis, boolean b) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reading the first byte on its own tells the end of the stream (null) from an empty line,
        // so a blank line does not stop loadResources.
        int c = dis.read();
        if (c < 0) {
            return null;
        }
        // Bytes are gathered raw and decoded once at the end, so multi-byte UTF-8 characters
        // survive. Dropping '\r' accepts CRLF files.
        for (; c >= 0 && c != '\n'; c = dis.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    /**
     * The value of key, or "" when it is missing.
     */
    static String getString(String key) {
        String value = properties.get(key);
        return value == null ? "" : value;
    }

    static int getInt(String key, int def) {
        String value = properties.get(key);
        // A value that is present but not a number throws NumberFormatException to the caller;
        // only surrounding spaces are trimmed.
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /**
     * True for the value "true", false for any other value, def when the key is missing.
     */
    static boolean getBoolean(String key, boolean def) {
        String value = properties.get(key);
        return value == null ? def : value.trim().equals("true");
    }

    /**
     * Sets the flag of a key code from MidletView: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, the soft
     * keys, back 1048570 and menu 1048571. A press of the key held off by setTimedKey is ignored.
     */
    static void setKeyState(int code, boolean down) {
        // Only presses are held off. A release still clears the flag, so the key cannot stay down.
        if (down && code == timedKey && Platform.idleCounter > 0) {
            return;
        }
        switch (code) {
            case 1: key2Down = down; break;
            case 6: key8Down = down; break;
            case 2: key4Down = down; break;
            case 5: key6Down = down; break;
            case 8: key5Down = down; break;
            case softKey1: bbsoftsRightKey = down; break;
            case rightSoftKey1: bbsoftsLeftKey = down; break;
            case 1048570: specialKeyA = down; break;
            case 1048571: specialKeyB = down; break;
        }
    }

    static void resetKeyState() {
        key2Down = key8Down = key4Down = key6Down = key5Down = false;
        bbsoftsRightKey = bbsoftsLeftKey = specialKeyA = specialKeyB = false;
        keyHashDown = keyStarDown = false;
    }

    /**
     * Ignores presses of code for ms: Platform.idleCounter counts the ticks down and resets the
     * keys at 0.
     */
    static void setTimedKey(int code, int ms) {
        timedKey = code;
        // Example: 500 ms at the default 60 ms tick gives 8 ticks. A result of 0 makes the next
        // tick reset the keys at once.
        Platform.idleCounter = (int) (ms / Platform.tickMs);
    }

    /**
     * setTimedKey for 500 ms.
     */
    static void setTimedKeyWithDelay(int code) {
        setTimedKey(code, 500);
    }

    static int intToFixed(int i) {
        return i << 16;
    }

    static int fixedToInt(int f) {
        return f >> 16;
    }

    static int fixedMultiply(int a, int b) {
        // The long product keeps all bits before the shift. Example: 1.5 (98304) times 2.0
        // (131072) gives 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    static int fixedDivide(int a, int b) {
        // Shifting the dividend first keeps the fraction; b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    static int fixedSqrt(int f) {
        // sqrt(f * 65536) equals sqrt(f / 65536) * 65536, so the result stays 16.16. Example: 4.0
        // (262144) gives 131072, which is 2.0.
        return (int) Math.sqrt((double) ((long) f << 16));
    }

    static int sinDegrees(int deg) {
        // Example: 30 gives 32768 (0.5) and 90 gives 65536 (1.0).
        return (int) Math.round(Math.sin(Math.toRadians(deg)) * 65536);
    }

    static int cosDegrees(int deg) {
        return (int) Math.round(Math.cos(Math.toRadians(deg)) * 65536);
    }

    /**
     * 0 to n - 1.
     */
    static int nextRandomBelow(int n) {
        // n must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /**
     * 1 to randomMax.
     */
    static int randomInRange() {
        return random.nextInt(randomMax) + 1;
    }

    static InputStream openResource(String name) {
        return Midlet.openResource(name);
    }

    /**
     * The whole asset pack/entry; no bytes when it is missing.
     */
    static byte[] readResourceBytes(String pack, String entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = openResource(pack + "/" + entry);
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1. A read error leaves whatever was copied up to
            // then.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    /**
     * The parts of s between the separators c; "a|b|" gives "a", "b" and "".
     */
    static String[] splitString(String s, char c) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        // Each pass takes the text before the next separator and moves past it. Example: "a,b"
        // adds "a" here and "b" after the loop, and text with no separator comes back whole.
        for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
            parts.addElement(s.substring(start, end));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Standard Base64 with padding and no line breaks.
     */
    static byte[] toBase64Chars(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }
}
