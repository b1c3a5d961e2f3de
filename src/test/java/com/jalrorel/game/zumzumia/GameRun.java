/*
 * Base for the Robolectric tests. launch builds MainActivity through its lifecycle, after which
 * the game runs on its own thread while the test thread only polls. waitFor is the one point of
 * synchronisation: it idles the main looper between polls so that work posted to the UI thread
 * runs, and every other helper waits through it. end runs after each test to stop the thread and
 * reset the statics that a new launch must rebuild.
 */
package com.jalrorel.game.zumzumia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import scoreserver.ScoreServer;

/**
 * Test helper: starts the game from its Activity as a player would, drives the main looper while
 * the game thread runs, presses keys and touches the view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameRun {
    /**
     * ScoreServer's port, which online launches also set as the HTTP proxy port on 127.0.0.1.
     */
    static final int PORT = 8777;
    ActivityController<MainActivity> controller;

    /** Launches the Activity; online, the stand-in server answers the connectivity check. */
    MainActivity launch(boolean online) throws Exception {
        if (online) {
            ScoreServer.start(PORT);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + PORT);
        } else {
            // Offline launches clear the proxy, so a setting left by an earlier online test in the
            // same JVM does not carry over.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Platform.splashMs = 0;
        // splashMs 0 skips the splash wait. Every ShadowMediaPlayer source reports a 300 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Launches online and waits for the first question, the language menu. */
    MainActivity start() throws Exception {
        MainActivity activity = launch(true);
        waitFor(() -> GameMain.initialized && GameMain.state == GameMain.STATE_FORCE_COVER_SOUND2);
        return activity;
    }

    void waitFor(BooleanSupplier condition) throws Exception {
        // The overall limit is 20 s, and the failure names GameMain.state to show where the flow
        // stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out, state " + GameMain.state);
            // Idling the main looper runs what was posted to it, such as runOnUiThread work, which
            // would otherwise never run under Robolectric's paused looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    void pause(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Goes through waitFor rather than sleeping, so the looper keeps running during the pause.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Two game ticks: a new screen is built on its first tick, which drops the keys. */
    void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            long t = Platform.lastTickTime;
            waitFor(() -> Platform.lastTickTime != t);
        }
    }

    /** Presses and releases an Android key on the game's view, a few ticks apart. */
    void key(int keyCode) throws Exception {
        Midlet.view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        pause(200);
        Midlet.view.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        pause(100);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        Midlet.view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws the view as the next frame would and writes it to target/NAME.png. */
    Bitmap screenshot(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Screen.width, Screen.height, Bitmap.Config.ARGB_8888);
        Midlet.view.draw(new Canvas(bitmap));
        if (name != null) {
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }

    /** Ends the game thread and clears what the next launch builds anew. */
    @After
    public void end() throws Exception {
        Platform.running = false;
        Thread thread = Platform.thread;
        if (thread != null) thread.join(5000);
        // Clearing engine and destroyed lets the next launch build a fresh game. join waits at
        // most 5 s.
        Platform.engine = null;
        Platform.destroyed = false;
        ScoreServer.stop();
    }
}
