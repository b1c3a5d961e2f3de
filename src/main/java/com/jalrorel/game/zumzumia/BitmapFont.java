/*
 * Draws and measures text in one of two ways: with a bitmap font split across several strip
 * images, or through TextMetrics and drawString when useSystemFont is set. Each strip comes from a
 * .png holding its glyphs side by side and a .dat listing its characters in order with their pixel
 * widths. load() sums those widths into x offsets, so draw() can clip to a single glyph cell and
 * shift the strip so that glyph lands under it. Text is uppercased, and strips are searched in
 * order until one contains the character. getStringWidth() feeds wrap(), insertLineBreaks() and
 * the anchor maths in draw(), while format() fills in {n} placeholders.
 */
package com.jalrorel.game.zumzumia;

import java.io.DataInputStream;
import java.util.Vector;

public final class BitmapFont
{
    /**
     * One image per strip, indexed the same as glyphChars, glyphOffsets and glyphWidths.
     */
    private GameImage[] glyphImages;    
    /**
     * glyphOffsets[i][j] is the x position of glyph j inside strip i, the sum of widths 0..j-1.
     * The extra last entry holds the strip's total width.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    /**
     * The characters of strip i in glyph order, so a character's indexOf in this string is its
     * glyph index. A null entry marks a strip whose .dat failed to load, and lookups skip it.
     */
    private String[] glyphChars;
    
    public int maxGlyphWidth = 0;
    /**
     * Read only from strip 0's .dat. It is added after every glyph and every space, on top of
     * charSpacing.
     */
    private int spacing = 0;
    int shadowColor = 0;
    int textColor = 0x00FFAA00;
    
    private int charSpacing = 0;    
    /**
     * getStringWidth() gives no width to this marker. wrap() breaks lines at it and
     * insertLineBreaks() inserts it.
     */
    String lineBreakMark="$";
    
    public static boolean useSystemFont = false;
    
    private BitmapFont() {}
    
    /**
     * Loads strips name0 .. name(fragmCnt-1). A .dat read error is printed and leaves that strip's
     * characters null. An image load error ends the loop, and the font becomes null only if strip
     * 0's image was never loaded.
     */
    public static BitmapFont load (String name, int charSpacing, int fragmCnt)
    {
        BitmapFont bitmapFont = new BitmapFont();
        bitmapFont.charSpacing = charSpacing;
        
        if (!useSystemFont)
        {
          try
          {
            bitmapFont.glyphChars = new String[fragmCnt];
            bitmapFont.glyphImages = new GameImage[fragmCnt];
            bitmapFont.glyphOffsets = new int[fragmCnt][];
            bitmapFont.glyphWidths = new byte[fragmCnt][];
            
            for (int i = 0; i < fragmCnt; i++)
              {
                bitmapFont.glyphImages[i] = GameImage.loadFromAssets ("/" + name + i + ".png");
                StringBuffer sb = new StringBuffer();
                
                DataInputStream dis = new DataInputStream (KeyConfig.openResource (name + i + ".dat"));
                try
                {
                    // The count is a signed byte, so one strip holds at most 127 glyphs. The
                    // second byte sets spacing for strip 0 and is skipped for later strips.
                    byte cnt = dis.readByte();
                    if (i == 0) bitmapFont.spacing = dis.readByte(); else dis.readByte();
                    // One slot larger than the glyph count, so the offsets array can also hold the
                    // strip's end position.
                    bitmapFont.glyphOffsets[i] = new int[cnt + 1];
                    bitmapFont.glyphWidths[i] = new byte[cnt + 1];
                    
                    for (int j = 0; j < cnt; j++)
                    {                        
                        // Lookups use indexOf on the joined string. That index matches glyph j
                        // only when every entry read here is a single character.
                        sb.append (dis.readUTF());
                        bitmapFont.glyphWidths[i][j] = dis.readByte();                        
                        
                        if (bitmapFont.maxGlyphWidth < bitmapFont.glyphWidths[i][j])
                          bitmapFont.maxGlyphWidth = bitmapFont.glyphWidths[i][j];
                        
                        // Running total of widths: widths 5, 7, 6 give offsets 0, 5, 12, 18.
                        bitmapFont.glyphOffsets[i][j + 1] = bitmapFont.glyphOffsets[i][j] + bitmapFont.glyphWidths[i][j];
                    }
                    
                    dis.close();  dis = null;
                    bitmapFont.glyphChars[i] = sb.toString(); sb = null;
                }
                    catch (Exception e) {e.printStackTrace();}
              }          
              
          }
        catch (Exception e)
        {
          if (bitmapFont.glyphImages == null || bitmapFont.glyphImages[0] == null) 
            {
              bitmapFont = null;
            }
        }
        }
        
        return bitmapFont;
    }

    /**
     * Formats the string with arguments indicated as {n}, for example "Welcome {0}"
     * If you want insert the { sign, you should duplicate it like {{0}
     */
    public static String format (String str, Object[] args)
    {
      // Example: "Hi {0}!" with args {"Bob"} gives "Hi Bob!", and "{{0}" with the same args gives
      // "{Bob". An index at or past args.length is dropped with no text. A '{' as the last
      // character sets inArg when the loop ends, so it is dropped.
      StringBuffer sb = new StringBuffer();      
      boolean inArg = false;
      
      for (int pos = 0, len = str.length(); pos < len; ++pos)
      {
        char c = str.charAt (pos);
        
        if (inArg)
        {
          int closing = str.indexOf ('}', pos);
          
          if (closing <= -1)
          {
            // No '}' follows, so the '{' and this character are copied as plain text.
            sb.append ('{').append (str.charAt (pos));
            inArg = false;
          }
          else
          {
            try
            {
              int argIndex = Integer.parseInt (str.substring (pos, closing));
              
              if (argIndex < args.length)
                sb.append (args[argIndex]);
              
              // The loop's ++pos then steps past the '}', so the closing brace is never copied.
              pos = closing;
              inArg = false;
            }
            catch (Exception e)
            {
              // Text that is not a number, such as "{ab}", becomes "{a" here; "b}" is then copied
              // normally, giving "{ab}".
              sb.append ('{').append (str.charAt (pos));
              inArg = false;
            }
          }
       
        }
        else if (c == '{')
        {
          int nextOpening = str.indexOf ('{', pos + 1);
          int nextClosing = str.indexOf ('}', pos);
          
          // Another '{' comes before the next '}', so this one is literal; this is how "{{0}"
          // keeps its first brace. When there is no '}' at all, nextClosing is -1, the test fails
          // and inArg is set.
          if (nextOpening > -1 && nextOpening < nextClosing)
          {
            sb.append (c);
          }
          else
          {
            inArg = true;
          }
        }
        else
        {
          sb.append (c);
        }
      }
      
      return sb.toString();
    }
    
    /**
     * TextMetrics.create() is called before each use. The bitmap height is taken from strip 0's
     * image only.
     */
    public final int getHeight()
    {
        int h=0;
        if (useSystemFont)
        {
            TextMetrics.create();
            h = TextMetrics.textSize();
        }
        else
        h = glyphImages[0].getHeight();
        
        return h;
    }
    
    /**
     * A space costs glyph 0 of strip 0 plus spacing. Any other character costs its width plus
     * charSpacing plus spacing, and a character found in no strip adds 0. Example: "AB" with
     * widths 6 and 8, charSpacing 1 and spacing 2 gives 9 + 11 = 20, trailing gap included.
     */
    public final int getStringWidth (String str)
    {
        int sum = 0;
        
        if (useSystemFont)
        {
            TextMetrics.create();
            sum = TextMetrics.measureWidth(str);
        } else {
            // Lookups are done on uppercase text, the same way draw() does them.
            str = str.toUpperCase();
            
            for (int i = 0; i < str.length(); i++)
            {
                if (str.charAt (i) == ' ')
                        {
                          sum += glyphWidths[0][0];                        
                          sum += spacing;
                        }
                else
                {
                for (int k = 0; k < glyphChars.length; k++)
                {
                    if (glyphChars[k] == null) continue;
                    
                    int charIndex = glyphChars[k].indexOf (str.charAt (i));
                    
                    if (charIndex != -1)
                    {                        
                        sum += glyphWidths[k][charIndex] + charSpacing;
                        sum+=spacing;
                        break;
                    }                
                }
            }
            }
        }
        return sum;
    }
    
    /**
     * Packs words greedily into lines no wider than width, splitting at spaces and at
     * lineBreakMark. i is the end of the last word taken and j is the start of the current line.
     * Example: "AA BB", where only "AA" fits, gives "AA" and then "BB". An empty string gives one
     * empty line.
     */
    public final Vector wrap (String str, int width)
    {
        Vector lines = new Vector();        
        
        int i = -1, j;     
        
        do
        {
            // Starting one past i skips the space or one-character mark that ended the previous
            // line.
            j = i + 1;
            
            do
            {
                int next = str.indexOf (" ", i + 1);
                
                if (next == -1)
                {
                    next = str.length();                    
                }
                
                // A lineBreakMark that comes before the next space ends the word there, and ends
                // the line once the word is taken.
                int i2 = str.indexOf (lineBreakMark, i + 1);
                
                if (i2 == -1)
                	i2 = str.length();
                if (i2 < next) {
                	next = i2;
                }
                
                if (getStringWidth (str.substring (j, next)) > width)
                {                    
                    // a single word wider than the line is still taken whole
                    if (i < j)
                    {
                        i = next;
                    }
                    
                    break;
                }
                
                i = next;
                
                if (i2==i) {
                	break;
                }
                else if (i == str.length())
                {
                    break;
                }
            } while (true);
            
            // The separator at i is left out of both this line and the next.
            lines.addElement (str.substring (j, i));     
        } while (i < str.length());
        
        return lines;
    }
        
    /**
     * Anchor bits move x and y from the given point: bit 1 centres horizontally, 8 aligns right,
     * 64 centres vertically and 32 aligns bottom. Where bits are combined, every shift is applied.
     */
    public final void draw (Graphics g, String str, int x, int y, int anchor)
    {
                    if (useSystemFont)
                                  {
                                  final int HCENTER = 1;
                                  final int RIGHT = 8;
                                  final int VCENTER = 64;
                                  final int BOTTOM = 32;                                        
                                        try
                                        {
                                        if ((anchor & HCENTER) == HCENTER)
                                                {
                                                      x -= (getStringWidth(str))>>1;                                                        
                                                }
                                        if ((anchor&RIGHT) == RIGHT) {
                                              x -= getStringWidth(str);
                                        }
                                        if ((anchor&VCENTER) == VCENTER) {
                                              y -= getHeight()>>1;  
                                        }
                                        if ((anchor&BOTTOM) == BOTTOM) {
                                              y -= getHeight();
                                        }
                                          // Draws the text four times, each offset by one pixel,
                                          // in shadowColor, then once in textColor on top, giving
                                          // a one-pixel outline.
                                          Graphics.setColor (shadowColor);
                                          g.drawString (str, x - 1, y, 20);
                                          g.drawString (str, x, y - 1, 20);
                                          g.drawString (str, x + 1, y, 20);
                                          g.drawString (str, x, y + 1, 20);                                          
                                          Graphics.setColor (textColor);
                                          
                                          g.drawString (str, x, y, 20);                                          
                                        }
                                        catch (Exception e) {}
                                  } else
        
                                {
        // The clip is saved because each glyph narrows it, and it must be restored after every
        // character.
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();    
        
        if ((anchor & 1) == 1)
        {
                x -= (getStringWidth(str))>>1;                                
        }
        
        if ((anchor&8) == 8) {
              x -= getStringWidth(str);
        }
        if ((anchor&64) == 64) {
              y -= getHeight()>>1;  
        }
        if ((anchor&32) == 32) {
              y -= getHeight();
        }
        
        str = str.toUpperCase();
        
        int charIndex=-1;
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt (i) != ' ')
            {                                                        
            for (int k = 0; k < glyphChars.length; k++)
            {
                if (glyphChars[k] == null) continue;
                
                charIndex = glyphChars[k].indexOf (str.charAt (i));
                
                if (charIndex!=-1)
                {                                                  
                    // Clip to the glyph's cell, then draw the whole strip shifted left by the
                    // glyph's offset so only that glyph shows. Example: offset 12 and width 7 draw
                    // the strip at x-12, clipped to x..x+7.
                    g.clipTo (x, y, glyphWidths[k][charIndex], glyphImages[k].getHeight());                    
                    g.drawImage (glyphImages[k], x - glyphOffsets[k][charIndex], y, 20);
                    x += glyphWidths[k][charIndex] + charSpacing;
                    x+=spacing;
                    break;
                }
            }
            
            g.setClip (prevX, prevY, prevW, prevH);
            
            // charIndex keeps the result from the last strip tried, so -1 here means no strip had
            // the character. Nothing is drawn and x does not advance.
            if (charIndex==-1) {
          	  System.out.println("Not_found: "+str.charAt(i)+" #"+(int)str.charAt(i));
          	  }          
            }
            else
            {
              // Same space advance as getStringWidth(), so measured and drawn widths agree.
              x += glyphWidths[0][0];              
            	x+=spacing;
            }
        }
    }
    }
    
    /**
     * Breaks character by character, not at word boundaries, ending a line with lineBreakMark just
     * before the character that would push it past pixelWidth. If the first character alone is
     * wider than pixelWidth, the result starts with an empty segment followed by the mark.
     */
    public final String insertLineBreaks (String str, int pixelWidth)
    {
      // Rebuilt and re-measured on every character, so the cost grows with the square of the
      // length.
      String st="";
      String line="";
      for (int i=0; i<str.length(); i++) {
    	  if (getStringWidth(line+str.charAt(i))>pixelWidth) {
    		  st=st+line+lineBreakMark;
    		  line="";
    	  }
    	  line=line+str.charAt(i);
      }
      if (line.length()>0)
    	  st=st+line;
      return st;
    }
    
}
