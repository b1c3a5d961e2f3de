/*
 * Forwards each Android lifecycle callback to one AppCtrl, always after the superclass has run its
 * own handling.
 */
package com.jalrorel.game.zumzumia;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity Android launches; it hands its lifecycle to AppCtrl.
 */
public class MainActivity extends Activity {
    private AppCtrl appCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appCtrl is null until this point, and Android calls onCreate before the other callbacks
        // here.
        appCtrl = new AppCtrl(this);
        appCtrl.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appCtrl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appCtrl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        appCtrl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appCtrl.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appCtrl.onDestroy();
    }
}
