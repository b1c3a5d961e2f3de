/*
 * Runs the game on one background thread that the first startGame starts. The thread waits for
 * running, loads settings, then repeats update, key-timer countdown and repaint at a fixed tick
 * until running is cleared. Input, size, sensor and lifecycle callbacks go to Screen, to engine or
 * to GameMain. A failed online check at the start of the thread exits the app at once. The timing
 * fields are static and read elsewhere, such as tickMs in KeyConfig.setTimedKey.
 */
package com.jalrorel.game.zumzumia;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

/**
 * This is the game class AppCtrl loads by name. Its run method is the game loop thread.
 */
public class Platform extends Midlet implements Runnable {

    /**
     * The constructor sets this to the most recently built Platform.
     */
    static Platform instance;

    public Platform() {
        instance = this;
    }

    static Thread thread;
    /**
     * This is volatile because startGame and destroyGame write it from other threads while run
     * polls it.
     */
    static volatile boolean running;
    static Screen engine;

    static String version = "1.0";
    
    /**
     * Loop timings are in milliseconds. loadSettings may override them from KeyConfig.
     */
    static long tickMs = 60L;
    /**
     * idleMs is the short sleep when a tick overran, and limitMs is how far behind the loop may
     * fall before pauseGame. Only loadSettings changes splashMs here.
     */
    static long idleMs = 5L;
    static long limitMs = 5000L;
    static long splashMs = 2000L;
    private static long lastCheck = 0L;
    
    static long tickStartTime = 0L;
    static long lastTickTime = 0L;
    
    /**
     * This counts the ticks left on a timed key hold. It is -1 when idle, and 0 makes the next
     * tick reset the keys.
     */
    static int idleCounter = 0;
    static boolean destroyed = false;

    /**
     * Called from the loop thread after startGame has created engine, which init needs. A failure
     * in GameMain.init is printed, not rethrown.
     */
    public static void loadSettings() {
        KeyConfig.loadKeyBindings();
        // A missing setting keeps the current value. A non-number throws from getInt outside the
        // try and ends the game thread.
        tickMs = KeyConfig.getInt("TICK", (int)tickMs);
        idleMs = KeyConfig.getInt("DEFSLP", (int)idleMs);
        limitMs = KeyConfig.getInt("LIMIT", (int)limitMs);
        splashMs = KeyConfig.getInt("SPLASH", (int)splashMs);   
        KeyConfig.getBoolean("DISPLAY_NULL", true);
        engine.init();
        // This relies on engine.init having set baseSize from the canvas size.
        KeyConfig.scaleDivisor = Screen.baseSize / 3;
        try {
            GameMain.init();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The manifest version replaces the default only when it is present.
        version = Midlet.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0";
        }
    }

    static void gcAndSleep(long ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    public static final void periodicCheck(boolean isGame) {
        long currentTime = System.currentTimeMillis();
        // Math.abs means a clock jumping back by 60 s also triggers. Because lastCheck starts at
        // 0, the first call triggers.
        if (Math.abs(currentTime - lastCheck) >= 60000) {
            AdBannerView.showDialog(isGame);
            lastCheck = System.currentTimeMillis();
        }
    }
    
    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (Exception e) {}
    }

    public static final String getNetworkOperator() throws Throwable {
        TelephonyManager telephonyManager = (TelephonyManager) AppCtrl.context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperator();
    }
    
    public static final byte getDefaultByteA() {
        return 0;
    }
    
    public static final byte getDefaultByteB() {
        return 0;
    } 

    public static final GameImage getDefaultImage() {
        return null;
    }
    
    /**
     * A false result makes run exit the app without starting the loop.
     */
    public static final boolean isOnline() {
        return AdBannerView.tryRefresh();
    }

    @Override
    protected final void keyPressed(final int keyCode) {
        Screen.keyPressed(keyCode);
    }

    @Override
    protected final void sizeChanged(final int width, final int height) {
        Screen.sizeChanged(width, height);
    }

    @Override
    protected final void sensorChanged(final int sensorType, final float[] values) {
        Screen.sensorChanged(sensorType, values);
    }

    @Override
    protected final void paint(final Graphics g) {
        engine.paint(g);
    }

    @Override
    protected final void startGame() {
        // Only the first call creates the engine and starts the thread. Later calls, such as from
        // resume, just set running and tick. The 1 s sleep blocks the calling thread.
        if (engine == null) {
            // SystemClock.sleep ignores interrupts, so this always blocks for the full second.
            SystemClock.sleep(1000L);
            GameMain.isExtraFlag = !AppCtrl.isODROID();
            // registerListener returns false when the sensor is unavailable, which leaves
            // accelEnabled false.
            GameMain.accelEnabled = sensorManager.registerListener(view, SensorManager.SENSOR_ORIENTATION);
            engine = new Screen();
            thread = new Thread(this);
            thread.start();
        }
        // Clearing pending makes the next orientation reading the new level position.
        Screen.pending = null;
        // Setting this releases run from its wait loop.
        running = true;
        GameMain.tick();
    }

    @Override
    protected final void keyReleased(final int keyCode) {
        Screen.keyReleased(keyCode);
    }

    @Override
    protected final void pointerPressed(final int x, final int y) {
        engine.pointerPressed(x, y);
    }

    @Override
    protected final void pauseGame() {
        // Pausing does not stop the loop; it only ticks the game.
        GameMain.tick();
    }

    @Override
    protected final void pointerReleased(final int x, final int y) {
        engine.pointerReleased(x, y);
    }

    @Override
    protected final void destroyGame() {
        // Clearing running ends the loop. destroyed stops run from calling exit, which would call
        // destroyGame again.
        running = false;
        destroyed = true;
        GameMain.destroy();
    }

    @Override
    protected final void pointerDragged(final int x, final int y) {
        engine.pointerDragged(x, y);
    }

    @Override
    public void run() {
        if (isOnline()) {
            // Polls every 10 ms until startGame sets running.
            for (;;) {
                if (running) {
                    break;
                }
                sleep(10L);
            }

            loadSettings();
            lastTickTime = System.currentTimeMillis();
            while (running) {
                tickStartTime = System.currentTimeMillis();
                GameMain.update();
                // An idleCounter of 0 resets key state once and then parks at -1. A positive value
                // counts down one per tick.
                if (idleCounter == 0) {
                    KeyConfig.resetKeyState();
                    idleCounter = -1;
                } else if (idleCounter > 0) {
                    idleCounter--;
                }

                // Skips the repaint and sleep when update stopped the game.
                if (!running) {
                    break;
                }

                // From here on, tickStartTime holds how long this tick's update took.
                tickStartTime = System.currentTimeMillis() - tickStartTime;
                engine.repaint();
                
                // sleep out the rest of the tick; pause when far behind
                final long sleepTime = tickMs - (System.currentTimeMillis() - lastTickTime);
                if (sleepTime > 0L) {
                    sleep(sleepTime);
                } else if (sleepTime < -limitMs) {
                    // pauseGame only ticks GameMain here, and the loop goes on without sleeping.
                    pauseGame();
                } else {
                    sleep( idleMs);
                }

                lastTickTime = System.currentTimeMillis();
            }

            // When destroyGame ended the loop, GameMain.destroy has already run once from that
            // call.
            GameMain.destroy();

            // A later startGame does not start a new thread, because it checks engine, which stays
            // set.
            thread = null;

            // Exits only when the loop ended without destroyGame having run.
            if (!destroyed) {
                exit();
            }
        } else {
            // Without a connection the loop never starts, and running is never waited for.
            exit();
        }
    }
}
