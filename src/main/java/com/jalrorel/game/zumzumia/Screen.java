/*
 * Connects view events to the game. Size, key, touch and orientation input lands in static fields
 * that GameMain reads during update and paint. paint wraps GameMain.paint in a canvas save and
 * resets clip tracking, so each frame starts unclipped. repaint runs on the game thread, adds up
 * playing time and asks the view to redraw. Touch movement feeds two separate pools: velocity
 * while playing and drag for scrolling lists.
 */
package com.jalrorel.game.zumzumia;

import android.hardware.SensorManager;

/**
 * The game canvas Platform creates: it paints GameMain, asks the view for frames, and keeps the
 * screen size, keys, touch and tilt in static fields the game reads.
 *
 * Touch: a press sets pointerState 1 and moveState 0, a move sets pointerState 2, unless a caller
 * took the touch by setting pointerState to 0. The checks run while painting, so a release leaves
 * pointerState as it is until one more frame has been painted.
 */
public class Screen extends ScreenUtil {
    static int width;
    static int height;
    static int centerX;
    /**
     * This is the shorter screen side, from which KeyConfig.scaleDivisor is derived.
     */
    static int baseSize;

    /** 0 no touch (or taken), 1 pressed, 2 moved. */
    static int pointerState;
    /**
     * A release sets this. paint then clears pointerState only after GameMain has painted with it.
     */
    private static boolean released;
    /**
     * This stays -1 until the first press, so hitArea matches no box that starts at 0 or above.
     */
    private static int pointerX = -1;
    private static int pointerY = -1;
    /** Movement not yet taken by drag, in pixels. */
    private static int dragX;
    private static int dragY;

    /** Movement along x and y while playing, in pixels, which TrackItem takes. */
    static int velocityA;
    static int velocityB;
    /** 0 fresh touch, 1 pushed, 2 moved, 3 swipe taken (TrackItem steps through them). */
    static int moveState;
    /** The gun switched edge on this press: it must not fire until the key or touch ends. */
    static boolean selected;
    static int screenMode;
    static int touchedIndex = -1;

    /** The tilt, -8..8 each, along x and along y. */
    static int deltaA;
    static int deltaB;
    /** The orientation counted as level, taken from the first reading after a start or resume. */
    static float[] pending;

    static long elapsedTime;
    private static long lastTime;
    static boolean playing;
    static boolean altControls;
    static boolean accelerometer;

    void init() {
        sizeChanged(MidletView.canvasWidth, MidletView.canvasHeight);
        resetTiming();
    }

    void paint(Graphics g) {
        int count = g.canvas.save();
        g.clipped = null;
        GameMain.paint(g);
        // Restoring to the saved count also pops any saves Graphics made for clips, so no clip
        // carries into the next frame.
        g.canvas.restoreToCount(count);
        if (released) {
            released = false;
            pointerState = 0;
        }
    }

    /**
     * Called by the game thread each tick; play time counts only while playing.
     */
    void repaint() {
        long now = System.currentTimeMillis();
        if (playing) {
            // Time between repaints adds up only while playing. resetTiming keeps a gap spent away
            // from play from being added.
            elapsedTime += now - lastTime;
        }
        lastTime = now;
        // postInvalidate can be called from this non-UI thread; the paint itself happens later on
        // the UI thread.
        Midlet.view.postInvalidate();
    }

    static void resetTiming() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Back into play from a menu: the time away does not count, old touch movement is dropped and
     * the tilt is levelled again.
     */
    static void resume() {
        resetTiming();
        velocityA = 0;
        velocityB = 0;
        pending = null;
    }

    static void sizeChanged(int w, int h) {
        width = w;
        height = h;
        centerX = w >> 1;
        baseSize = Math.min(w, h);
    }

    static void keyPressed(int code) {
        KeyConfig.setKeyState(code, true);
    }

    static void keyReleased(int code) {
        KeyConfig.setKeyState(code, false);
        selected = false;
    }

    /**
     * Tilting the right edge down gives a positive deltaA, the top edge down a negative deltaB;
     * every 3 degrees from level is one step.
     */
    static void sensorChanged(int type, float[] values) {
        if (!accelerometer) {
            deltaA = 0;
            deltaB = 0;
            pending = null;
        } else if (type == SensorManager.SENSOR_ORIENTATION) {
            if (pending == null) {
                // The reading is copied, so later events cannot overwrite the level reference in
                // place.
                pending = values.clone();
            }
            // Example: a roll 10 degrees past level gives 3, and a pitch difference of 30 degrees
            // gives 10, which is clamped to 8.
            deltaA = tilt(values[2] - pending[2]);
            deltaB = tilt(pending[1] - values[1]);
        }
    }

    private static int tilt(float degrees) {
        // The int cast truncates toward zero, so anything within 3 degrees of level either way
        // reads 0.
        return Math.max(-8, Math.min(8, (int) (degrees / 3)));
    }

    void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerState = 1;
        released = false;
        moveState = 0;
        velocityA = 0;
        velocityB = 0;
        dragX = 0;
        dragY = 0;
    }

    void pointerDragged(int x, int y) {
        if (pointerState != 0) {
            pointerState = 2;
            if (playing) {
                // velocity gathers only while playing, while drag always gathers, so the two pools
                // are spent independently.
                velocityA += x - pointerX;
                velocityB += y - pointerY;
            }
            dragX += x - pointerX;
            dragY += y - pointerY;
        }
        // The position updates even for a taken touch, so a later move is measured only from here.
        pointerX = x;
        pointerY = y;
    }

    void pointerReleased(int x, int y) {
        released = true;
        selected = false;
    }

    /**
     * The touch point lies in the box from (x1, y1) up to, not including, (x2, y2).
     */
    static boolean hitArea(int x1, int y1, int x2, int y2) {
        // Only the position is checked. The point stays after a release, so tapArea adds the state
        // check.
        return pointerX >= x1 && pointerX < x2 && pointerY >= y1 && pointerY < y2;
    }

    /**
     * A touch that is down or moving lies in the box.
     */
    static boolean tapArea(int x1, int y1, int x2, int y2) {
        return (pointerState == 1 || pointerState == 2) && hitArea(x1, y1, x2, y2);
    }

    /**
     * The whole units the touch moved up (or left) since the last call, so a list follows the
     * finger; the rest is kept for the next call.
     */
    static int drag(boolean horizontal, int unit) {
        // Division truncates toward zero, so the remainder is kept in either direction. Example:
        // dragY of -45 with unit 20 gives units -2, leaves -5 and returns 2.
        int units = (horizontal ? dragX : dragY) / unit;
        if (horizontal) {
            dragX -= units * unit;
        } else {
            dragY -= units * unit;
        }
        return -units;
    }
}
