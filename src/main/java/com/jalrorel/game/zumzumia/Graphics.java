/*
 * Gives game code J2ME drawing calls over an Android Canvas, which the caller sets in the public
 * canvas field before drawing. All instances share two static Paints, so setColor changes the
 * colour everywhere. Anchor bits shift the given point by the width or height of what is drawn.
 * The clip calls keep their own rectangle in step with the canvas clip, so the getters answer
 * without querying the canvas.
 */
package com.jalrorel.game.zumzumia;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * J2ME-style drawing over an Android Canvas. The colour is shared by every Graphics. Anchors are
 * J2ME's: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32 (LEFT and TOP are the default).
 * The clip is kept as a rectangle laid over one canvas save, so setClip can widen it again.
 */
public class Graphics {
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;

    private static final Paint paint = new Paint();
    private static final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        text.setTextSize(TextMetrics.textSize());
    }

    public Canvas canvas;

    /**
     * The canvas the clip fields describe; Screen.paint clears it at each frame, as the view may
     * hand over a fresh canvas in the same object.
     */
    Canvas clipped;
    private int saved;
    private int clipX, clipY, clipW, clipH;

    public static void setColor(int rgb) {
        // OR-ing in 0xFF000000 forces full opacity, so a J2ME 0xRRGGBB value never draws
        // transparent.
        paint.setColor(0xFF000000 | rgb);
        text.setColor(0xFF000000 | rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /**
     * Like J2ME, the outline covers w + 1 by h + 1 pixels.
     */
    public void drawRect(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        // The .5 offsets put the one-pixel stroke on pixel centres, so it lands on whole pixels
        // instead of straddling two.
        canvas.drawRect(x + .5f, y + .5f, x + w + .5f, y + h + .5f, paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
    }

    /**
     * The text size is TextMetrics', so BitmapFont's system-font layout matches what is drawn.
     */
    public void drawString(String str, int x, int y, int anchor) {
        x = anchorX(x, (int) text.measureText(str), anchor);
        y = anchorY(y, TextMetrics.textSize(), anchor);
        // drawText takes a baseline. ascent is negative, so subtracting it puts the top of the
        // text at y.
        canvas.drawText(str, x, y - text.ascent(), text);
    }

    public void drawImage(GameImage img, int x, int y, int anchor) {
        img.draw(canvas, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor));
    }

    private static int anchorX(int x, int w, int anchor) {
        // HCENTER wins when both bits are set. Example: x 100 and width 40 give 80 with HCENTER,
        // 60 with RIGHT and 100 otherwise.
        return (anchor & HCENTER) != 0 ? x - (w >> 1) : (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & VCENTER) != 0 ? y - (h >> 1) : (anchor & BOTTOM) != 0 ? y - h : y;
    }

    /**
     * The first clip call on a canvas saves it, the whole canvas being the clip until then.
     */
    private void track() {
        // The check compares Canvas objects, so a new canvas, or clipped reset to null by
        // Screen.paint, starts fresh tracking.
        if (clipped != canvas) {
            clipped = canvas;
            saved = canvas.save();
            clipX = 0;
            clipY = 0;
            clipW = canvas.getWidth();
            clipH = canvas.getHeight();
        }
    }

    public void setClip(int x, int y, int w, int h) {
        track();
        // Restoring to the saved count drops every earlier clip, so the new clip may be wider than
        // the old one. The fresh save is what the next setClip restores to.
        canvas.restoreToCount(saved);
        saved = canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Narrows the clip to its overlap with the box; no overlap leaves an empty clip.
     */
    public void clipTo(int x, int y, int w, int h) {
        track();
        canvas.clipRect(x, y, x + w, y + h);
        // Example: clip (0,0,100,100) and box (80,90,50,50) give right 100 and bottom 100, so the
        // clip becomes (80,90,20,10). A box at (200,0,10,10) gives a width of 0.
        int right = Math.min(clipX + clipW, x + w);
        int bottom = Math.min(clipY + clipH, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipW = Math.max(0, right - clipX);
        clipH = Math.max(0, bottom - clipY);
    }

    public int getClipX() {
        track();
        return clipX;
    }

    public int getClipY() {
        track();
        return clipY;
    }

    public int getClipWidth() {
        track();
        return clipW;
    }

    public int getClipHeight() {
        track();
        return clipH;
    }
}
