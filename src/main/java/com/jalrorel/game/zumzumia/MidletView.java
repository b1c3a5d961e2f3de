/*
 * Android view that passes drawing, key and touch events, size changes and sensor readings to the
 * static midlet. Keys become the game's integer codes, and small touch moves are filtered out. The
 * static canvas size is read by ScreenUtil. A static back buffer is kept at that size and rebuilt
 * whenever the size changes. midlet must be set before the first event arrives.
 */
package com.jalrorel.game.zumzumia;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class MidletView extends View implements SensorListener {

    /**
     * Set by the constructor and used by Midlet's static helpers for assets, package info and
     * intents.
     */
    public static Context appContext = null;

    public Graphics graphics;
    /**
     * -100 marks "no touch in progress". ACTION_DOWN replaces it before any move is compared.
     */
    private int lastX = -100;
    private int lastY = -100;
    public static Midlet midlet;

    public static GameImage backBuffer = null;
    public static int backBufferW = -1;
    public static int backBufferH = -1;
    public static Graphics backBufferGraphics = null;

    /**
     * Defaults that stay in effect until the first onSizeChanged.
     */
    public static int canvasWidth = 320;
    public static int canvasHeight = 480;

    private int x;
    private int y;

    public MidletView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        graphics = new Graphics();
        appContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt when missing or stale: rotating from 320x480 to 480x320 creates a new blank
        // 480x320 image. The frame itself is painted to the canvas through graphics, not into this
        // buffer.
        if (backBuffer == null || backBufferW != canvasWidth || backBufferH != canvasHeight) {
            backBuffer = null;
            backBuffer = GameImage.createBlank(canvasWidth, canvasHeight);
            backBufferW = canvasWidth;
            backBufferH = canvasHeight;
            backBufferGraphics = backBuffer.getGraphics();
        }
        graphics.canvas = canvas;
        midlet.paint(graphics);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            midlet.keyPressed(8);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            midlet.keyPressed(1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            midlet.keyPressed(6);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            midlet.keyPressed(2);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            midlet.keyPressed(5);
            res = true;
        } else if (keyCode == 1) {
            midlet.keyPressed(KeyConfig.softKey1);
            res = true;
        } else if (keyCode == 2) {
            midlet.keyPressed(KeyConfig.rightSoftKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == 8) {
            midlet.keyPressed(KeyConfig.softKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT || keyCode == 7) {
            midlet.keyPressed(KeyConfig.rightSoftKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_Q) {
            midlet.keyPressed(1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_A) {
            midlet.keyPressed(6);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_O) {
            midlet.keyPressed(2);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_P) {
            midlet.keyPressed(5);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            midlet.keyPressed(8);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            midlet.keyPressed(1048570);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            midlet.keyPressed(1048571);
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            midlet.keyReleased(8);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            midlet.keyReleased(1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            midlet.keyReleased(6);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            midlet.keyReleased(2);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            midlet.keyReleased(5);
            res = true;
        } else if (keyCode == 1) {
            midlet.keyReleased(KeyConfig.softKey1);
            res = true;
        } else if (keyCode == 2) {
            midlet.keyReleased(KeyConfig.rightSoftKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == 8) {
            midlet.keyReleased(KeyConfig.softKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT || keyCode == 7) {
            midlet.keyReleased(KeyConfig.rightSoftKey1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_Q) {
            midlet.keyReleased(1);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_A) {
            midlet.keyReleased(6);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_O) {
            midlet.keyReleased(2);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_P) {
            midlet.keyReleased(5);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
            midlet.keyReleased(8);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            midlet.keyReleased(1048570);
            res = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            midlet.keyReleased(1048571);
            res = true;
        } else {
            res = super.onKeyUp(keyCode, event);
        }
        return res;
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    /**
     * Holds this view's monitor while forwarding, so the call cannot overlap other code
     * synchronized on this view.
     */
    public void onSensorChanged(int sensor, float[] values) {
        synchronized (this) {
            midlet.sensorChanged(sensor, values);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stores the new size before notifying the game, so sizeChanged and ScreenUtil see it. The
        // next onDraw rebuilds the back buffer.
        canvasWidth = w;
        canvasHeight = h;
        midlet.sizeChanged(canvasWidth, canvasHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                x = (int) event.getX();
                y = (int) event.getY();
                midlet.pointerPressed(x, y);
                lastX = x;
                lastY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                x = (int) event.getX();
                y = (int) event.getY();
                midlet.pointerReleased(x, y);
                lastX = -100;
                lastY = -100;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                x = (int) event.getX();
                y = (int) event.getY();
                // ignore moves of three pixels or less
                int k = 3;
                // With the last point at (100,100), a move to (103,102) is dropped, but (104,100)
                // fires and becomes the new reference. Slow drags therefore report in steps of at
                // least 4 pixels.
                if (Math.abs(x - lastX) > k || Math.abs(y - lastY) > k) {
                    midlet.pointerDragged(x, y);
                    lastX = x;
                    lastY = y;
                }
                break;
            }

            default:
                flag = false;
        }

        return flag;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball events get only the default handling.
        return super.onTrackballEvent(event);
    }
}
