/*
 * Measures text with one anti-aliased Paint created when the class loads. Width and text size are
 * truncated to int, e.g. 12.7 becomes 12. Instances hold no state, and create simply returns a new
 * one.
 */
package com.jalrorel.game.zumzumia;

import android.graphics.Paint;

public final class TextMetrics {
    private static Paint paint;
    
    static {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private TextMetrics() {}

    public static int measureWidth(final String string) {
        return (int) paint.measureText(string);
    }

    public static TextMetrics create() {
        return new TextMetrics();
    }

    public static int textSize() {
        return (int) paint.getTextSize();
    } 
}
