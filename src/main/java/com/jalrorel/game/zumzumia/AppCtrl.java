/*
 * Connects an Android activity's lifecycle to a game object loaded by reflection. The constructor
 * stores the activity in the static context, which Midlet reads later. onCreate instantiates the
 * class named Platform in this package as a Midlet and calls its setup. The other lifecycle
 * callbacks reach the game only once that object exists.
 */
package com.jalrorel.game.zumzumia;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

public class AppCtrl {
    public static Activity context;
    public static Midlet midlet;

    /**
     * Rejects a null activity because Midlet.setup needs context. Setting midlet to null makes the
     * next onCreate load a fresh instance.
     */
    public AppCtrl(Activity mainActivity) {
        if (mainActivity == null) {
            throw new RuntimeException("activity == null, sex impossible 8-(");
        } else {
            context = mainActivity;
            midlet = null;
        }
    }

    /**
     * Sleeps 50 ms after asking for a collection. An interrupted sleep is ignored.
     */
    public static final void gc() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }


    /**
     * Matches case-insensitively on either model or product. Any exception thrown here, such as
     * one from a null field, yields false.
     */
    public static final boolean isODROID() {
        try {
            return Build.MODEL.toLowerCase().contains("odroid") || Build.PRODUCT.toLowerCase().contains("odroid");
        } catch (Exception e) {
        }

        return false;
    }

    public void onCreate() {
        if (midlet == null) {
            try {
                // the main MIDlet class is looked up by name in this package
                String mName = AppCtrl.class.getPackage().getName() + ".Platform";
                Log.i("STARTER_CLS", "Starting " + mName + "...");
                // newInstance needs a no-argument constructor. If the loaded class is not a
                // Midlet, the ClassCastException goes to the catch below.
                midlet = (Midlet) Class.forName(mName).newInstance();
                if (midlet == null) {
                    throw new Exception("midlet is null");
                }
            } catch (Exception e) {
                Log.e("STARTER_CLS", "main MIDlet is not found!");
                e.printStackTrace();
                // Leaves midlet null, so every later lifecycle callback does nothing.
                return;
            }
        }
        midlet.setup();
    }

    public void onStart() {
        if (midlet != null) {
            midlet.start();
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (midlet != null) {
            Midlet.unregisterSensors();
        }
    }

    public void onPause() {
        if (midlet != null) {
            midlet.pause();
        }
    }

    /**
     * Resuming calls startGame again, just as onStart does.
     */
    public void onResume() {
        if (midlet != null) {
            midlet.resume();
        }
    }
}
