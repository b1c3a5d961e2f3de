/*
 * Sends the game's texts through the Activity held in AppCtrl.context. Callers must read a false
 * return from send as "not sent", since the first call on Android 6 and later may only ask for the
 * permission; a later call can succeed once the player grants it.
 */
package com.jalrorel.game.zumzumia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * Sends the game's text messages (scores, the extra life) with Android's SMS manager.
 */
final class SmsSender {
    /** True only when the device has telephony. */
    static boolean isAvailable() {
        return AppCtrl.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Sends text to number and returns true when the message went out. From Android 6 on, while
     * the SMS permission is not given, it asks for it and returns false: nothing is sent.
     */
    static boolean send(final String number, final String text) {
        final Activity a = AppCtrl.context;
        if (Build.VERSION.SDK_INT >= 23
                && a.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // runOnUiThread lets send be called from the game's own thread. The permission request
            // is not awaited, so this call returns false whatever the player answers.
            a.runOnUiThread(new Runnable() {
                public void run() {
                    a.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 0);
                }
            });
            return false;
        }
        try {
            // The sent and delivery intents are null, so no report is watched. True means only
            // that the manager accepted the text without throwing.
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
