/*
 * Loads and draws the artwork for one level page on top of a backdrop drawn into LevelManager's
 * shared back buffer. loadLevel() frees the previous page's images and reads the layout size once.
 * It then draws the backdrop and reads name lists and positions from dataBin.pack entries, taking
 * the images from artefact.pack. Pages below 27 are drawn straight into the back buffer, and pages
 * 27 to 32 keep their items as sprites for render(). Each frame, render() draws from the static
 * fields using frameTick, which tick() advances and which drives both the animation and the
 * blinking. checkLicense() tests the app's provider URL against allowed host masks and folds the
 * outcome into the number it returns.
 */
package com.jalrorel.game.zumzumia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

final class LevelLoader
{
    private static GameImage artefactSprite;
    private static int[] artefactPos;
    
    private static GameImage[] decorSprites;
    private static int[][] decorPos;
    
    private static GameImage[] animFrames;
    private static int[][] animPos;

    /**
     * Ticks since the page finished loading. It is reset both before and after loading, and
     * render() uses it for animation frames and blinking.
     */
    private static int frameTick = 0;
    private static int levelNumber = 0;
    /**
     * -1 means the layout size has not been read yet, so it is read on the first full-game load
     * only.
     */
    private static int sizeWidth = -1;
    private static int sizeHeight = -1;
    /**
     * Offsets that centre the layout on the screen. They are added to every stored x,y position.
     */
    private static int originX = -1;
    private static int originY = -1;
    
    static boolean fullGame = true;
    
    /**
     * Drops all page image references so the collector can reclaim them before the next page
     * loads.
     */
    static void releaseResources()
    {
        artefactSprite = null;
        artefactPos = null;
        
        decorSprites = null;
        decorPos = null;
        
        animFrames = null;
        animPos = null;
        
        Platform.gcAndSleep (50);
    }

    static void loadLevel (int num)
    {
        releaseResources();
        Platform.gcAndSleep (50);
        
        // Clamps high values so debug jumps in tick() stay on page 34. For example, page 32 plus
        // five loads page 34 and sets levelNumber to 34.
        if (num > 34) num = 34; // WARNING: MAX PAGE
        levelNumber = num;
        
        // The previous page's entry supplies the artefact sprite. Page 0 uses its own entry.
        int prevNum = num > 0 ? num - 1: num;

        if (fullGame && sizeWidth == -1)
        {
            DataInputStream dis = new DataInputStream (new ByteArrayInputStream (KeyConfig.readResourceBytes ("dataBin.pack", "size")));

            try
            {
                sizeWidth = dis.readShort();
                sizeHeight = dis.readShort();
                
                // Example: a 480-pixel screen and a 400-pixel layout give originX 40.
                originX = (Screen.width - sizeWidth) >> 1;
                originY = (Screen.height - sizeHeight) >> 1;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try {dis.close();} catch (Exception e) {}
            }
        }
        
        GameMain.setProgress (0);

        frameTick = 0;

        // Must run before the per-page drawing below, which paints over the backdrop in the same
        // back buffer.
        loadBackground();
        Platform.gcAndSleep (50);
        
        GameMain.setProgress (10);

        if (fullGame)
        {
            artefactSprite = null;
            PackLoader pack = new PackLoader ("artefact.pack");
            
            if (num <= 32)
            {
                String[] names = null;
                int[][] pos = null;

                // An entry is a comma-separated list of names followed by one short x,y pair per
                // name. The last item of the previous page becomes the artefact that render()
                // blinks.
                DataInputStream disPrev = new DataInputStream (new ByteArrayInputStream (KeyConfig.readResourceBytes ("dataBin.pack", "ar" + prevNum)));

                try
                {
                    names = KeyConfig.splitString (disPrev.readUTF(), ',');
                    pos = new int[names.length][2];

                    for (int i = 0; i < names.length; i++)
                    {
                        pos[i][0] = disPrev.readShort();
                        pos[i][1] = disPrev.readShort();
                    }

                    artefactSprite = pack.getImage (names[names.length - 1]);
                    artefactPos = pos[names.length - 1];
                }                
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {disPrev.close();} catch (Exception e) {}
                }

                // The current page's list is read the same way. If reading fails, names and pos
                // may still hold the previous page's values.
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream (KeyConfig.readResourceBytes ("dataBin.pack", "ar" + num)));

                try
                {
                    names = KeyConfig.splitString (dis.readUTF(), ',');
                    pos = new int[names.length][2];

                    for (int i = 0; i < names.length; i++)
                    {
                        pos[i][0] = dis.readShort();
                        pos[i][1] = dis.readShort();
                    }
                }                
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {dis.close();} catch (Exception e) {}
                }
                
                if (names != null && pos != null)
                {
                    // Pages below 27 paint their items into the back buffer once, so render()
                    // never redraws them. Pages 27 to 32 keep them as decorSprites that are drawn
                    // every frame.
                    if (num < 27)
                    {
                        for (int i = 0; i < names.length; i++)
                        {
                            GameImage sprite = pack.getImage (names[i]);
                            LevelManager.graphics.drawImage (sprite, pos[i][0] + originX, pos[i][1] + originY, 20);
                        }
                    }
                    else
                    {
                        decorPos = pos;
                        decorSprites = new GameImage[names.length];

                        for (int i = 0; i < names.length; i++)
                        {
                            decorSprites[i] = pack.getImage (names[i]);
                        }
                    }
                }                
                
                // On page 0 the artefact is the last item of the page's own list. It is painted
                // once into the back buffer and then cleared, so it does not blink.
                if (num==0)
                  {
                    artefactSprite = pack.getImage (names[names.length - 1]);
                    LevelManager.graphics.drawImage (artefactSprite, pos[names.length-1][0] + originX, pos[names.length-1][1] + originY, 20);
                    artefactSprite=null;
                  }
            }
            else if (num == 33)
            {
                // Page 33 reads only the first string and the first position pair of page 32's
                // entry. That string is used whole as the image name.
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream (KeyConfig.readResourceBytes ("dataBin.pack", "ar" + prevNum)));

                try
                {
                    artefactPos = new int[2];
                    artefactSprite = pack.getImage (dis.readUTF());
                    artefactPos[0] = dis.readShort();
                    artefactPos[1] = dis.readShort();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {dis.close();} catch (Exception e) {}
                }
            }

            if (num > 27 && num < 35) // HERC
            {
                LevelManager.reset();
                
                // Pages 28 to 33 build four frames from three images, with frame 3 reusing frame
                // 1, so the cycle runs 0, 1, 2, 1. Page 34 loads every arAni frame plus the arEnd
                // image.
                if (num < 34)
                {
                    animFrames = new GameImage[4];
                    animPos = new int[4][2];

                    for (int i = 0; i < 3; i++)
                    {
                        animFrames[i] = pack.getImage ("arAni" + i);
                    }

                    animFrames[3] = animFrames[1];                    
                }
                else                
                {
                    animFrames = pack.loadFrames("arAni");
                    animPos = new int[animFrames.length][2];
                    artefactSprite = pack.getImage ("arEnd");
                }
                
                Platform.gcAndSleep (10);
                
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream (KeyConfig.readResourceBytes ("dataBin.pack", num < 34 ? "herc" : "herc_morfing")));

                try
                {
                    // Pages below 34 read three positions. Page 34 reads one position per frame,
                    // followed by the position for arEnd.
                    for (int i = 0; i < (num < 34 ? 3 : animFrames.length); i++)
                    {
                        animPos[i][0] = dis.readShort();
                        animPos[i][1] = dis.readShort();
                    }

                    if (num < 34)
                    {
                        animFrames[3] = animFrames[1];
                        animPos[3] = animPos[1];
                    }
                    else
                    {
                        artefactPos = new int[2];
                        artefactPos[0] = dis.readShort();
                        artefactPos[1] = dis.readShort();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try {dis.close();} catch (Exception e) {}
                }
                
            }
        }
        
        GameMain.setProgress (101);
        
        frameTick = 0;
        // Clears key state so keys pressed while loading are not acted on once the page starts.
        KeyConfig.resetKeyState();
    }
                
    static void render (Graphics g)
    {
        if (fullGame)
        {
            // On the last page the frames play once, each for two ticks, and then arEnd stays on
            // screen. With 5 frames, ticks 0 to 9 show frames and arEnd appears from tick 10.
            if (animFrames != null && levelNumber >= 34) // LAST
            {
                int ind = frameTick >> 1;

                if (ind < animFrames.length)
                {
                    if (animFrames[ind] != null)
                        g.drawImage (animFrames[ind], animPos[ind][0] + originX, animPos[ind][1] + originY, 20);
                }
                else
                {
                    if (artefactSprite != null)
                        g.drawImage (artefactSprite, artefactPos[0] + originX, artefactPos[1] + originY, 20);
                }
            }
            else
            {
                if (animFrames != null)
                {
                    int ind = frameTick >> 1;
                    // Each frame shows for two ticks and the four-frame loop repeats every 8
                    // ticks.
                    ind %= 4;

                    if (animFrames[ind] != null)
                        g.drawImage (animFrames[ind], animPos[ind][0] + originX, animPos[ind][1] + originY, 20);
                }

                if (decorSprites != null)
                {
                    for (int i = 0; i < decorSprites.length; i++)
                        g.drawImage (decorSprites[i], decorPos[i][0] + originX, decorPos[i][1] + originY, 20);
                }

                if (artefactSprite != null)
                {
                    // Visible on ticks 0-4, 10-14 and so on up to 44-49, then hidden for good from
                    // tick 50.
                    if ((frameTick % 10) < 5 && frameTick < 50)
                        g.drawImage (artefactSprite, artefactPos[0] + originX, artefactPos[1] + originY, 20);
                }
            }
        }
        else // DEMO
        {
            // Anchor 65 sets bits 1 and 64, so BitmapFont.draw() centres the text both ways on the
            // screen centre.
            GameMain.titleFont.draw (g, KeyConfig.getString ("strPage") + " " + levelNumber, Screen.width >> 1, Screen.height >> 1, 65);
        }
    }
        
    /**
     * Advances the animation clock once per call. In debug mode the # key goes forward one page
     * and the * key goes forward five.
     */
    static void tick()
    {
        ++frameTick;
        
        if (KeyConfig.debugMode)
        {
        if (KeyConfig.keyHashDown) // next level
        {
            KeyConfig.keyHashDown = false;
            ++levelNumber;
            loadLevel (levelNumber);
            frameTick = 0;
        }
        
        if (KeyConfig.keyStarDown) // skip five levels
        {
            KeyConfig.keyStarDown = false;
            levelNumber += 5;
            loadLevel (levelNumber);
            frameTick = 0;
        }
        }
    }

    /**
     * Returns the number from KeyConfig.randomInRange(), unchanged when the host check fails and
     * changed when it passes. It also stores the result as a string in KeyConfig.properties under
     * the key. Any exception, such as a missing provider property, skips the store and returns rnd
     * unchanged.
     */
    static int checkLicense()
    {
        Hashtable properties = KeyConfig.properties;
        int divider = KeyConfig.scaleDivisor;
        
        int rnd = KeyConfig.randomInRange();
        
        try
        {
            String key = new String (KeyConfig.jarUrlHeader);
            String providerUrl = Midlet.getAppProperty (key);
            String goodHostMask = KeyConfig.getString ("LRU");
            // The LRU string is hex-decoded with scaleDivisor into a '$'-separated list of host
            // masks. If the decoded text equals the fileScheme bytes, the check passes without
            // looking at the URL.
            goodHostMask = new String (KeyConfig.hexToBytes (goodHostMask, divider, false));
            boolean licenseOk = goodHostMask.equals (new String (KeyConfig.fileScheme));
            
            // otherwise accept a provider host listed in the allowed host masks
            if (!licenseOk && providerUrl.startsWith (new String (KeyConfig.httpScheme)) && providerUrl.startsWith (new String (KeyConfig.httpScheme)))
            {
                if (providerUrl.startsWith (new String (KeyConfig.httpScheme)))
                    providerUrl = providerUrl.substring (KeyConfig.httpScheme.length);
                
                if (providerUrl.startsWith (new String (KeyConfig.httpsScheme)))
                    providerUrl = providerUrl.substring (KeyConfig.httpsScheme.length);

                // After the scheme prefix is removed, the host is the first '/'-separated part of
                // the URL. It matches when any mask appears anywhere inside it.
                String[] oneHostMask = KeyConfig.splitString (providerUrl, '/');
                String[] goodHostMasks = KeyConfig.splitString (goodHostMask, '$');
                
                for (int i = 0; i < goodHostMasks.length; i++)
                {
                    if (oneHostMask[0].indexOf (goodHostMasks[i]) >= 0)
                    {
                        licenseOk = true;
                        break;
                    }
                }
            }
            
            // count the positions where key and provider URL share no bits
            byte[] xored = new byte[providerUrl.length()];
            // The key repeats over the URL: a 3-character key against a 7-character URL uses key
            // characters 0, 1, 2, 0, 1, 2, 0.
            int ind = 0, kInd = 0, crc = 0;
            
            while (ind < xored.length)
            {
                if (kInd >= key.length())
                {
                    kInd = 0;
                }
                
                xored[ind] = (byte)(key.charAt (kInd) & providerUrl.charAt (ind));
                if (xored[ind] == 0) ++crc;
                
                ++ind;
                ++kInd;
            }
            
            if (licenseOk)
            {
                // Example: a key of length 10, crc 4 and rnd 7 give -47.
                rnd = -(key.length() * crc) - rnd;
            }
            
            properties.put (key, "" + rnd);
        }
        catch (Exception e)
        {
        }
        
        return rnd;
    }
    
    /**
     * Creates the screen-sized back buffer and its graphics on first use only and keeps them
     * across levels. Each call repaints the backdrop from gameBack.pack.
     */
    private static void loadBackground()
    {
        PackLoader pack = new PackLoader ("gameBack.pack");
        
        PackLoader.setColorAdjust(
                LevelManager.colorAdjusts[4][0],
                LevelManager.colorAdjusts[4][1],
                LevelManager.colorAdjusts[4][2],
                false);
       
        if (LevelManager.backBuffer == null)
        {
            LevelManager.backBuffer = GameImage.createBlank (Screen.width, Screen.height);
            LevelManager.graphics = LevelManager.backBuffer.getGraphics();
        }

        LevelManager.drawBackdrop (pack, 0, 8);
        Platform.gcAndSleep (10);
    }
}
