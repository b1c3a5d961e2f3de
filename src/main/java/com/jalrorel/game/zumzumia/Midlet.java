/*
 * Abstract base for the game: subclasses supply input, painting and lifecycle hooks. Its static
 * helpers use MidletView.appContext, which exists only after a MidletView is built. setup must run
 * after AppCtrl's constructor because it reads AppCtrl.context. setup builds the view, installs it
 * as the content, and registers this object as MidletView.midlet so that events reach the hooks.
 */
package com.jalrorel.game.zumzumia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.Window;

import java.io.InputStream;

public abstract class Midlet {

    /**
     * Only MIDlet-Version, versionName and versionCode give a value. Other keys, or a failed
     * package lookup, return null.
     */
    public static String getAppProperty(String key) {
        try {
            PackageInfo pinfo = MidletView.appContext.getPackageManager().getPackageInfo(MidletView.appContext.getPackageName(), 0);
            if(key.equals("MIDlet-Version") || key.equals("versionName")) {
                return pinfo.versionName;
            } else if(key.equals("versionCode")) {
                return ""+pinfo.versionCode;
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    
    /**
     * Strips a leading slash so resource-style paths become asset paths, e.g. "/img/a.png" opens
     * "img/a.png". Any failure returns null, including a missing asset or an empty name, whose
     * charAt(0) throws.
     */
    public static InputStream openResource(String name) {
        InputStream stream = null;
        try {
            if (name.charAt(0) == '/') {
                name = name.substring(1);
            }
            stream = MidletView.appContext.getAssets().open(name);
        } catch (Exception ex) {
        }

        return stream;
    }
    
    /**
     * Opens the URI with a browsable VIEW intent. The result is false even when an activity
     * starts, and exceptions are swallowed.
     */
    public static boolean platformRequest(String uri) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse(uri));
            MidletView.appContext.startActivity(i);
        } catch (Exception ex) {
        }
        return false;
    }
    
    public static MidletView view;
    public static SensorManager sensorManager;
    
    protected abstract void keyPressed(int key);

    protected abstract void sizeChanged(int w, int h);

    protected abstract void sensorChanged(int sensorType, float[] values);

    protected abstract void paint(Graphics g);

    protected abstract void startGame();

    protected abstract void keyReleased(int key);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pauseGame();

    protected abstract void pointerReleased(int x, int y);

    protected abstract void destroyGame();

    protected abstract void pointerDragged(int x, int y);

    protected final void start() {
        startGame();
    }

    protected final void pause() {
        pauseGame();
    }

    protected final void resume() {
        startGame();
    }

    /**
     * Needs sensorManager, which is assigned only at the end of setup.
     */
    protected static void unregisterSensors() {
        sensorManager.unregisterListener(view);
    }

    /**
     * Lets the game clean up, then kills the whole process instead of returning to the caller.
     */
    public final void exit() {
        destroyGame();
        AppCtrl.context.finishActivity(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final void setup() {

        // Window features must be requested before setContentView below, or Android throws.
        AppCtrl.context.requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppCtrl.context.requestWindowFeature(Window.FEATURE_PROGRESS);

        view = new MidletView(AppCtrl.context);
        AppCtrl.context.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        AdBannerView.install();

        SystemClock.sleep(100L);

        // Input or draw events reaching the view before this assignment find midlet still null.
        MidletView.midlet = this;
        sensorManager = (SensorManager) AppCtrl.context.getSystemService(Context.SENSOR_SERVICE);
    }

}
