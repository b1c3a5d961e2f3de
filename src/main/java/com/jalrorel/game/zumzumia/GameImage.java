/*
 * Wraps an Android Bitmap together with a Paint used when blitting it, plus a Graphics whose
 * Canvas draws into the bitmap and is created on first request. The static factories build the
 * bitmap from an asset path, a byte range or a blank size. Blank creation and byte decoding return
 * null when no bitmap results, while asset loading throws IOException instead.
 */
package com.jalrorel.game.zumzumia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;

public final class GameImage
{
	protected Bitmap bitmap;
	protected Graphics graphics;
	protected Paint paint;
	
	/**
	 * Leaves bitmap null, so getWidth, getHeight, draw and getGraphics cannot be used until a
	 * bitmap is assigned.
	 */
	protected GameImage()
	{
		this.bitmap = null;
		this.paint = new Paint();
	}
	
	private GameImage(String path)
	{
		this.bitmap = BitmapFactory.decodeStream(Midlet.openResource(path));
		this.paint = new Paint();
	}
	
	private GameImage(byte[] data, int offset, int len)
	{
		this.bitmap = BitmapFactory.decodeByteArray(data, offset, len);
		this.paint = new Paint();
	}
	
	private GameImage(int width, int height)
	{
		// RGB_565 has no alpha channel, so blank images are fully opaque.
		this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		this.paint = new Paint();
	}
	
	public static GameImage createBlank(int width, int height)
	{
		GameImage img = new GameImage(width, height);
		if (img.bitmap == null)
		{
			img = null;			
		}
		return img;
	}
	
    public static GameImage loadFromAssets(String path) throws IOException
    {
		GameImage img = new GameImage(path);
    	if (img.bitmap == null)
    		throw new IOException();
		return img;
    }
	
    public static GameImage decodeBytes(byte[] data, int offset, int len)
    {
		GameImage img = new GameImage(data, offset, len);
    	if (img.bitmap == null)
    	{
    		img = null;
    	}
		return img;
    }
    
	public final int getWidth()
    {         
         return bitmap.getWidth();
    }

	public final void draw(Canvas c, int x, int y)
	{
		c.drawBitmap(bitmap, x, y, paint);
	}
	
    public final int getHeight()
    {                            
           return bitmap.getHeight();
    }

    /**
     * The Graphics is created once and kept, so every caller draws into the same Canvas and the
     * strokes accumulate in this image's bitmap.
     */
    public final Graphics getGraphics()
    {
         if (graphics == null)
         {
              graphics = new Graphics();
              graphics.canvas = new Canvas();
              graphics.canvas.setBitmap(bitmap);
         }
         return graphics;
    }
}
