/*
 * Static shortcuts: openUrl delegates to Midlet.platformRequest, which returns false. width and
 * height read the view's current canvas size, and identity returns its argument.
 */
package com.jalrorel.game.zumzumia;

public abstract class ScreenUtil {
    public static boolean openUrl(String code) {
        return Midlet.platformRequest(code);
    }

    public static int identity(int val) {
        return val;
    }
    
    public static int width() {
        return MidletView.canvasWidth;
    }
    
    public static int height() {
        return MidletView.canvasHeight;
    }
}
