/*
 * Loads PNG images from asset folders through GameImage and can shift each pixel's hue, saturation
 * and value. The shift amounts are static, so one setColorAdjust call affects every instance until
 * the next call. When a shift is set, getImage copies the decoded bitmap, rewrites every pixel
 * through shiftColor and swaps the copy into the GameImage. loadFrames repeats getImage with
 * rising numeric suffixes.
 */
package com.jalrorel.game.zumzumia;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

/**
 * One pack of images: the pack X.pack is the asset folder X.pack/, an image is X.pack/name.png
 * and numbered frames are X.pack/name_0.png, name_1.png, ... Nothing is kept between calls. The
 * colour adjust set by setColorAdjust applies to every pack image loaded after it, not to the
 * lone images of loadImage.
 */
final class PackLoader
{
    /**
     * Only setColorAdjust sets these. When all three are 0, getImage skips the pixel pass.
     */
    private static int hueShift, saturationShift, valueShift;

    private final String folder;

    PackLoader(String name)
    {
        folder = name + "/";
    }

    /**
     * Null when the image is absent.
     */
    GameImage getImage(String name)
    {
        GameImage image = loadImage(folder + name);
        if (image != null && (hueShift != 0 || saturationShift != 0 || valueShift != 0))
        {
            // setPixels needs a mutable bitmap, so the decoded one is copied rather than edited.
            Bitmap bitmap = image.bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = shiftColor(pixels[i], hueShift, saturationShift, valueShift, false);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            image.bitmap = bitmap;
        }
        return image;
    }

    /**
     * The callers pass true for images drawn once into a back buffer; as nothing is kept, the
     * flag changes nothing.
     */
    GameImage getImage(String name, boolean drawnOnce)
    {
        return getImage(name);
    }

    /**
     * The frames name_0, name_1, ... up to the first absent one.
     */
    GameImage[] loadFrames(String name)
    {
        Vector frames = new Vector();
        GameImage frame;
        // frames.size() is the next index, so the suffixes run 0, 1, 2 and so on. A gap ends the
        // list: name_0, name_1 and name_3 give two frames, and a missing name_0 gives an empty
        // array.
        while ((frame = getImage(name + "_" + frames.size())) != null)
            frames.addElement(frame);
        GameImage[] result = new GameImage[frames.size()];
        frames.copyInto(result);
        return result;
    }

    GameImage[] loadFrames(String name, boolean drawnOnce)
    {
        return loadFrames(name);
    }

    /**
     * Nothing is kept per pack, so there is nothing to drop.
     */
    void release(String prefix)
    {
    }

    /**
     * A lone image name.png at the assets root, without colour adjust; null when absent.
     */
    static GameImage loadImage(String name)
    {
        try
        {
            // Any exception, not only a missing file, becomes null.
            return GameImage.loadFromAssets(name + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Hue in degrees, saturation and value in percent of full scale, added to the images loaded
     * after this call; (0, 0, 0) loads them unchanged. The flag is always false and unused.
     */
    static void setColorAdjust(int hue, int saturation, int value, boolean unused)
    {
        hueShift = hue;
        saturationShift = saturation;
        valueShift = value;
    }

    /**
     * The colour adjust of setColorAdjust on one colour: the hue turns, saturation and value are
     * clamped to 0..100 percent, the top byte (alpha) is kept. The flag is always false and unused.
     */
    static int shiftColor(int rgb, int hue, int saturation, int value, boolean unused)
    {
        float[] hsv = new float[3];
        Color.RGBToHSV((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, hsv);
        // Adding 360 after the first % turns negative remainders positive. Example: 350 shifted by
        // 20 gives 10, and 10 shifted by -30 gives 340.
        hsv[0] = ((hsv[0] + hue) % 360 + 360) % 360;
        // Example: a saturation of 0.8 plus 30 percent is clamped to 1.0.
        hsv[1] = Math.max(0, Math.min(1, hsv[1] + saturation / 100f));
        hsv[2] = Math.max(0, Math.min(1, hsv[2] + value / 100f));
        // rgb >>> 24 reads alpha unsigned, so an opaque pixel passes 255, not -1.
        return Color.HSVToColor(rgb >>> 24, hsv);
    }
}
