/*
 * Builds and runs the levels of a chain-of-balls shooter: it loads sprite packs, reads track data
 * from dataBin.pack, fits it to the screen as fixed-point points, paints the static scenery into
 * an off-screen buffer and steps a game-state machine. startLevel chains the work in a fixed
 * order: loadAssets, then loadTrack, then TrackItem.populate, then buildScenery. That order
 * matters because loadTrack needs the gun sprite sizes for its margins, and buildScenery draws the
 * points and holes that loadTrack produced. All state is static and package-visible, so track
 * geometry, layout values, sprites and scores are shared with the other game classes. updateState
 * advances gameState one step per call, and drawState paints whatever that state shows.
 */
package com.jalrorel.game.zumzumia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every member is static and no instance is ever made, so level data, sprites and scores exist
 * once per program.
 */
public final class LevelManager {

    /**
     * Fixed-point screen points along the track, one per unit of length; hidden marks a point
     * in a hidden section.
     */
    static Coords[] trackPoints;

    /**
     * Fixed-point positions where the track starts and where it enters or leaves a hidden section;
     * buildScenery draws hole sprites at each one.
     */
    static Coords[] holePoints;

    /**
     * Screen-sized off-screen image. buildScenery paints the static scenery into it once per
     * level, and drawState copies it to the screen before the moving layers.
     */
    static GameImage backBuffer;

    /**
     * Drawing context of backBuffer, created together with it in loadAssets; every scenery draw in
     * this class goes through it.
     */
    static Graphics graphics;

    static GameImage ppImage;

    static GameImage[] scarabSprites;

    /**
     * Indexed by ball type and then by animation frame; loadAssets fills ten types from the
     * entries ball0 to ball9.
     */
    static GameImage[][] ballSprites;

    static GameImage[] miniBallSprites;

    static GameImage[][] bonusSprites;

    static GameImage[][] fireBallSprites;

    static GameImage[] ball10Sprites;

    static GameImage[] explosionSprites;

    /**
     * Rows 0 to 6 hold the road effect tinted with each colour shift in loadAssets; row 7 is the
     * same array as effRoadSprites, untinted.
     */
    static GameImage[][] roadEffectSprites;

    static GameImage[] effRoadSprites;

    static GameImage[] boomSprites;

    /**
     * Seven tinted hole marks; buildScenery picks one by colour number modulo 7.
     */
    static GameImage[] holeColorSprites;

    static GameImage[] coinSprites;

    static GameImage[] newCoinSprites;

    static GameImage[] kernelSprites;

    /**
     * The four gun sprites set the play-area margins in loadTrack, so they must be loaded before
     * any track is read.
     */
    static GameImage gunUpSprite;

    static GameImage gunDownSprite;

    static GameImage gunLeftSprite;

    static GameImage gunRightSprite;

    /**
     * Set by startLevel once a level is built. While it is false, drawState draws nothing and
     * updateState only sets it.
     */
    static boolean initialized;

    /**
     * Fixed-point screen point where the track begins; loadTrack replaces it for every track and
     * walks the steps from a copy of it.
     */
    static Coords startPos;

    /**
     * True while the sprites from loadAssets are held; reset clears it so that the next
     * loadAssets, or drawState in a playing state, reloads them.
     */
    private static boolean assetsLoaded;

    /**
     * Fixed-point factor from the 500-unit track field to areaWidth; loadTrack replaces the
     * starting value on every load.
     */
    private static int scaleX;

    private static int scaleY;

    /**
     * offsetX, offsetY, areaWidth and areaHeight hold pixels while loadTrack computes them. They
     * are then overwritten with their fixed-point values and stay in that form after the load.
     */
    static int offsetX;

    static int offsetY;

    static int areaWidth;

    static int areaHeight;

    static int barHeight;

    /**
     * One value from 0 to 3 per track, indexed by track number. loadTrack uses it to choose the
     * orientation and the axis swap, and pickSegment uses it to alternate kinds of track in
     * endless mode.
     */
    private static int[] segmentTypes;

    /**
     * Set from the screen proportions at the start of every loadTrack call.
     */
    private static boolean mirrored;

    /**
     * Rows of three values, one of which is passed to PackLoader.setColorAdjust to tint the
     * scenery; startLevel only picks rows 0 to 3.
     */
    static int[][] colorAdjusts;

    /**
     * State-machine value from 0 to 8, read by updateState and drawState; the starting value 6
     * begins a new game.
     */
    static int gameState;

    // score step at which an extra life is granted
    private static int lifeBonusStep;

    static int level;

    static int totalScore;

    static int levelScore;

    /**
     * levelScore as of the previous update in state 2, so the extra-life test in updateState
     * counts each crossing of lifeBonusStep only once.
     */
    static int lastScore;

    static int multiplier;

    static int lives;

    static int streak;

    static int ballsBlownUp;

    static int groupsCleared;

    static int chainReactions;

    static int currentCombo;

    static int misses;

    static int ballsDestroyed;

    static int bestCombo;

    /**
     * Percentage handed to TrackItem.populate. startLevel derives it from difficulty and level,
     * and endless play raises it by one after each round that is won below the score threshold.
     */
    static int chainPercent;

    static int colorCount;

    static boolean endless;

    static boolean fireShoots;

    /**
     * Track index for endless mode, starting at a random value from 0 to 34 and moved on by
     * pickSegment.
     */
    static int endlessTrack;

    static {
        initialized = false;
        startPos = new Coords(10, 10);
        assetsLoaded = false;
        scaleX = 65536;
        scaleY = 65536;
        offsetX = 5;
        offsetY = 5;
        areaWidth = 5;
        areaHeight = 5;
        barHeight = -1;
        segmentTypes = new int[]{
                0, 0, 2, 1, 1, 1, 1, 0, 2, 2,
                0, 1, 0, 2, 3, 0, 0, 1, 0, 0,
                0, 1, 2, 0, 0, 0, 0, 1, 0, 0,
                0, 0, 0, 0, 0
        };
        mirrored = false;
        colorAdjusts = new int[][]{
                {19, 26, 0}, {-42, 8, 5}, {89, -13, -6}, {-158, -39, -2},
                {-158, -39, -42}
        };
        gameState = 6;
        lifeBonusStep = 50000;
        level = 0;
        totalScore = 0;
        levelScore = 0;
        lastScore = 0;
        multiplier = 1;
        lives = 0;
        streak = 0;
        ballsBlownUp = 0;
        groupsCleared = 0;
        chainReactions = 0;
        currentCombo = 0;
        misses = 0;
        ballsDestroyed = 0;
        bestCombo = 0;
        chainPercent = 25;
        // Same difficulty-to-colours rule as startLevel, so the count is valid before any level is
        // built.
        colorCount = GameMain.difficulty == 0 ? 3 : GameMain.difficulty == 1 ? 4 : 5;
        endless = false;
        fireShoots = false;
        endlessTrack = KeyConfig.nextRandomBelow(35);
    }

    /**
     * Loads the splash image once; later calls do nothing while ppImage is set, and a failure
     * leaves it null so that drawSplash skips it.
     */
    static void loadSplash() {
        int w = 3000;
        if (ppImage == null) {
            try {
                if (Screen.width >= 176) {
                    w = 6000;
                }

                if (Screen.width >= 200) {
                    w = 10000;
                }

                ppImage = Platform.getDefaultImage();
            } catch (Exception e) {
                System.out.println("ERROR in \n  ppPng = IASDK.loadIAImage(\"pp.png\" ," + w + "):");
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds one level and reports progress from 0 up to 101, then -1. The order is fixed:
     * loadAssets, then loadTrack, then populate, then buildScenery.
     */
    private static void startLevel(int level) {
        GameMain.setProgress(0);
        loadAssets();
        GameMain.setProgress(30);
        // Normal play cycles through the 35 tracks, so level 37 reuses track 2.
        int track = level % 35;
        if (endless) {
            track = endlessTrack % 35;
        }

        // Example: difficulty 1, level 12, not endless: chain 25 + 25 + 12 = 62 %, colours 4 + 12 /
        // 10 = 5. Endless at difficulty 2, level 6: (75 + 6) >> 1 = 40 %, colours 5 + 6 / 3 = 7.
        int percent = GameMain.difficulty == 0 ? 15 : (GameMain.difficulty == 1 ? 25 : 50);
        percent += 25;
        chainPercent = percent;
        colorCount = GameMain.difficulty == 0 ? 3 : (GameMain.difficulty == 1 ? 4 : 5);
        // Before the endless halving, chainPercent is the difficulty base plus 25 plus the level
        // number.
        chainPercent += level;
        if (endless) {
            chainPercent >>= 1;
            // Endless mode adds a colour every 3 levels, the normal game every 10; 7 is the cap.
            colorCount += level / 3;
        } else {
            colorCount += level / 10;
        }

        if (colorCount > 7) {
            colorCount = 7;
        }

        // populate runs only after loadTrack has built the new track's points and targets and
        // reset TrackItem with the colour count.
        loadTrack(track, colorCount);
        TrackItem.populate(chainPercent);
        // Random picks: decor map 0 to 8, backdrop 0 to 4, palette 0 to 3 (a row of colorAdjusts).
        int decorMap = KeyConfig.nextRandomBelow(9);
        int backIndex = KeyConfig.nextRandomBelow(5);
        int palette = KeyConfig.nextRandomBelow(4);
        GameMain.setProgress(50);
        buildScenery(decorMap, backIndex, palette);
        GameMain.setProgress(101);
        GameMain.setProgress(-1);
        initialized = true;
    }

    /**
     * Reads track number track from dataBin.pack, fits it to the play area, and turns it into
     * per-unit trackPoints and holePoints; TrackItem.targets is filled from the entry c plus
     * track. The level's score, multiplier and streak are cleared first.
     */
    private static void loadTrack(int track, int types) {
        levelScore = 0;
        lastScore = 0;
        multiplier = 1;
        streak = 0;
        // True when the width exceeds the height less half a bar. The value is recomputed here on
        // every load.
        mirrored = Screen.width > Screen.height - (barHeight >> 1);
        // Example: at 240x320 with barHeight 20, 240 > 310 is false; at 320x240, 320 > 230 is
        // true. mirror keeps this result, and swap starts from it before each segment type
        // overrides it.
        boolean mirror = mirrored;
        Vector steps = new Vector();

        ByteArrayInputStream stream = new ByteArrayInputStream(KeyConfig.readResourceBytes("dataBin.pack", "" + track));
        DataInputStream data = new DataInputStream(stream);
        // When swap is true, the two values of every stored coordinate pair trade places, so the
        // track is transposed across the diagonal before scaling.
        boolean swap = mirror;
        try {
            // This random orientation stands only for track numbers of 35 or more; every lower
            // track gets it replaced in the switch.
            int orientation = KeyConfig.nextRandomBelow(4);
            if (track < segmentTypes.length) {
                int side = KeyConfig.nextRandomBelow(2);
                // Example: type 1 on a tall screen (mirror false) gives swap false and orientation
                // 2 or 3, while type 0 there gives swap false and orientation 0 or 1. Types 2 and
                // 3 keep the orientation of types 1 and 0 but invert swap.
                switch (segmentTypes[track]) {
                    case 1:
                        swap = mirror;
                        orientation = side + (!mirror ? 2 : 0);
                        break;
                    case 2:
                        swap = !mirror;
                        orientation = side + (!mirror ? 2 : 0);
                        break;
                    case 3:
                        swap = !mirror;
                        orientation = side + (mirror ? 2 : 0);
                        break;
                    default:
                        swap = mirror;
                        orientation = side + (mirror ? 2 : 0);
                }
            }

            TrackItem.reset(orientation, types, true);
            // Orientations 0 and 1 reserve room for the up and down guns above and below the
            // field; 2 and 3 reserve it to the left and right. barHeight is taken off the top and
            // the bottom in both cases.
            if (orientation == 0 || orientation == 1) {
                offsetX = 5;
                areaWidth = Screen.width - offsetX - 5;
                offsetY = gunUpSprite.getHeight() + 5 + barHeight;
                areaHeight = Screen.height - offsetY - 5 - gunDownSprite.getHeight() - barHeight;
            } else {
                offsetX = gunLeftSprite.getWidth() + 5;
                areaWidth = Screen.width - offsetX - 5 - gunRightSprite.getWidth();
                offsetY = barHeight + 5;
                areaHeight = Screen.height - offsetY - 5 - barHeight;
            }

            // track data is authored for a 500x500 field and scaled in fixed point
            scaleX = KeyConfig.fixedDivide(KeyConfig.intToFixed(areaWidth), KeyConfig.intToFixed(500));
            scaleY = KeyConfig.fixedDivide(KeyConfig.intToFixed(areaHeight), KeyConfig.intToFixed(500));
            // From here on the four layout values are fixed point, so later code adds them only to
            // other fixed-point numbers.
            offsetX = KeyConfig.intToFixed(offsetX);
            offsetY = KeyConfig.intToFixed(offsetY);
            areaWidth = KeyConfig.intToFixed(areaWidth);
            areaHeight = KeyConfig.intToFixed(areaHeight);
            // Each track entry starts with two shorts giving the start point in 500-unit field
            // coordinates. Example: an areaWidth of 230 pixels gives a scaleX of 230/500 = 0.46,
            // so a value of 250 lands 115 pixels right of offsetX.
            short startA = data.readShort();
            short startB = data.readShort();
            int startX = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? startA : startB), scaleX) + offsetX;
            int startY = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? startB : startA), scaleY) + offsetY;
            startPos = new Coords(startX, startY);

            try {
                boolean hidden = false;

                while (true) {
                    // read() returns -1 at the end of the data instead of throwing, so the loop
                    // ends when readBoolean throws EOFException; a record cut short is never
                    // added.
                    byte stepA = (byte) data.read();
                    byte stepB = (byte) data.read();
                    // Steps are signed byte offsets, scaled like the start point but without the
                    // offset, because they are relative moves.
                    int dx = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? stepA : stepB), scaleX);
                    int dy = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? stepB : stepA), scaleY);
                    // a set flag toggles between visible and hidden track sections
                    if (data.readBoolean()) {
                        if (!hidden) {
                            hidden = true;
                        } else {
                            hidden = false;
                        }
                    }

                    // The flag toggles before the step is stored, so the step that carries a set
                    // flag is itself the first step of the new hidden or visible section.
                    steps.addElement(new Coords(dx, dy, hidden));
                }
            } catch (EOFException e) {
            } finally {
                // The EOFException is the normal end of the step list; these closes run on that
                // path as well.
                data.close();
                stream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The c entry holds path points as pairs of shorts, mapped with the same swap, scale and
        // offset as the start point so that they share screen space with the track.
        ByteArrayInputStream pathStream = new ByteArrayInputStream(KeyConfig.readResourceBytes("dataBin.pack", "c" + track));
        DataInputStream pathData = new DataInputStream(pathStream);

        try {
            // targets is cleared first, so points from the previous track never remain even if the
            // read stops early.
            TrackItem.targets.removeAllElements();

            try {
                while (true) {
                    int[] point = new int[2];
                    short pathA = pathData.readShort();
                    short pathB = pathData.readShort();
                    point[0] = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? pathA : pathB), scaleX) + offsetX;
                    point[1] = KeyConfig.fixedMultiply(KeyConfig.intToFixed(!swap ? pathB : pathA), scaleY) + offsetY;
                    TrackItem.targets.addElement(point);
                }
            } catch (EOFException e) {
            } finally {
                pathData.close();
                pathStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Vector distances = new Vector();
        Coords origin = new Coords(0, 0);
        int total = 0;

        for (int index = 0; index < steps.size(); index++) {
            int length = Coords.distance(origin, (Coords) steps.elementAt(index));
            distances.addElement(new Coords(total, total + length));
            total += length;
        }

        Vector points = new Vector();
        Vector holes = new Vector();
        // cursor walks the absolute position step by step, and each step emits count points spaced
        // delta apart, ending at cursor plus step. Example: a step of (3, 4) units has length 5,
        // so count is 5 and delta (0.6, 0.8) gives points at one fifth to five fifths of the step.
        Coords cursor = startPos.copy();
        boolean hiddenSection = false;

        try {
            for (int index = 0; index < steps.size(); index++) {
                // A step shorter than one unit gives a count of 0 and is passed over, with neither
                // points nor a cursor move.
                int count = KeyConfig.fixedToInt(Coords.distance(origin, (Coords) steps.elementAt(index)));
                if (count != 0) {
                    Coords step = (Coords) steps.elementAt(index);
                    Coords delta = step.divide(count);
                    Coords point = cursor.copy();
                    point.hidden = step.hidden;
                    // a hole is placed wherever the track enters or leaves a hidden section
                    if (step.hidden != hiddenSection || index == 0) {
                        hiddenSection = step.hidden;
                        holes.addElement(point.copy());
                    }

                    // The cursor itself is not emitted and the first point is one delta past it,
                    // so consecutive steps do not repeat their shared corner.
                    for (int i = 0; i < count; i++) {
                        points.addElement(point.plus(delta));
                        point.add(delta);
                    }

                    cursor.add(step);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // thin out hidden points: of every run only each other point is kept
        int run = 0;
        int inRun = 0;

        // Trace for hidden points h1 to h5: h1 starts a run (run 1) and stays. h2 makes run 2 and
        // is removed, and index steps back so h3 is seen in the same slot with run 3, which resets
        // to 1, and h3 is kept. h4 is removed and h5 kept. A visible point ends the run.
        for (int index = 0; index < points.size(); index++) {
            if (((Coords) points.elementAt(index)).hidden) {
                if (inRun != 0) {
                    ++run;
                    if (run > 1 && run < 3) {
                        points.removeElementAt(index);
                        --index;
                    } else if (run >= 3) {
                        run = 1;
                    }
                } else {
                    run = 1;
                    inRun = 1;
                }
            } else {
                run = 0;
                inRun = 0;
            }
        }

        // The arrays are sized exactly to the vectors and replace the previous track's arrays.
        trackPoints = new Coords[points.size()];
        holePoints = new Coords[holes.size()];
        points.copyInto(trackPoints);
        holes.copyInto(holePoints);
    }

    /**
     * Paints the level's static scenery into backBuffer in layers: tiled backdrop and decor, lower
     * hole sprites, road edges, road centre, hole covers, then the top and bottom bars. Each layer
     * covers the earlier ones where they overlap, so the draw order is the stacking order.
     */
    private static void buildScenery(int decorMap, int backIndex, int palette) {
        Particle.particles.removeAllElements();
        Platform.gcAndSleep(50L);
        PackLoader pack = new PackLoader("gameBack.pack");
        // The chosen palette tints every image loaded from this pack until setColorAdjust is set
        // back to zeros before the bars.
        PackLoader.setColorAdjust(colorAdjusts[palette][0], colorAdjusts[palette][1], colorAdjusts[palette][2], false);
        GameMain.setProgress(55);
        drawBackdrop(pack, backIndex, decorMap);
        GameMain.setProgress(60);
        Platform.gcAndSleep(50L);
        GameImage[] roadCenter = pack.loadFrames("roadC", true);
        GameImage[] roadEdge = pack.loadFrames("road-", true);
        GameImage holeIn = pack.getImage("holeIn", true);
        GameImage holeOut = pack.getImage("holeOut", true);
        GameImage holeUp = pack.getImage("holeUP", true);
        GameMain.setProgress(65);
        int color = 1;

        GameImage image;
        int index;
        // Even-indexed holes get holeOut and odd ones holeIn. The colour mark goes on every hole
        // except the first and last, and color rises after each even index, so holes 1 and 2 share
        // colour 1 and holes 3 and 4 share colour 2.
        for (index = 0; index < holePoints.length; ++index) {
            Coords hole = holePoints[index];
            image = (index & 1) == 0 ? holeOut : holeIn;
            graphics.drawImage(image, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 3);
            if (index > 0 && index < holePoints.length - 1) {
                image = holeColorSprites[color % 7];
                graphics.drawImage(image, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 3);
                if ((index & 1) == 0) {
                    ++color;
                }
            }

            // The first and last holes both get particle effect 18; with a single hole both tests
            // pass and it gets two.
            if (index == holePoints.length - 1) {
                Particle.spawn(18, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 0);
            }

            if (index == 0) {
                Particle.spawn(18, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 0);
            }
        }

        Platform.gcAndSleep(50L);
        GameMain.setProgress(70);

        int inner;
        // Each edge frame is drawn over the visible points before the centre pass, so the centre
        // frames cover the inner part of the edges. Progress moves from 70 toward 80 as the frames
        // advance, and this pass skips the final point.
        for (index = 0; index < roadEdge.length; ++index) {
            for (inner = 0; inner < trackPoints.length - 1; ++inner) {
                Coords point = trackPoints[inner];
                if (!point.hidden) {
                    graphics.drawImage(roadEdge[index], KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 3);
                }
            }

            GameMain.setProgress(70 + index * 10 / roadEdge.length);
        }

        for (index = 0; index < trackPoints.length; ++index) {
            Coords point = trackPoints[index];
            if (!point.hidden) {
                // Each visible point gets a random centre frame; Math.abs of the remainder keeps
                // the index between 0 and roadCenter.length - 1.
                inner = Math.abs(KeyConfig.random.nextInt() % roadCenter.length);
                graphics.drawImage(roadCenter[inner], KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 3);
            }
        }

        Platform.gcAndSleep(50L);
        GameMain.setProgress(90);
        color = 1;

        // holeUp and the colour marks are drawn again on top of the road. color restarts at 1 so
        // each hole gets the same tint as in the first pass.
        for (index = 0; index < holePoints.length; ++index) {
            Coords hole = holePoints[index];
            graphics.drawImage(holeUp, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 3);
            if (index > 0 && index < holePoints.length - 1) {
                image = holeColorSprites[color % 7];
                graphics.drawImage(image, KeyConfig.fixedToInt(hole.x), KeyConfig.fixedToInt(hole.y), 3);
                if ((index & 1) == 0) {
                    ++color;
                }
            }
        }

        Platform.gcAndSleep(50L);
        GameMain.setProgress(95);
        // Zeroed adjustments make the bar images load untinted.
        PackLoader.setColorAdjust(0, 0, 0, false);
        image = pack.getImage("gBarU", true);
        GameImage bottom = pack.getImage("gBarD", true);

        // gBarU along the top and gBarD along the bottom are repeated across the full width,
        // stepping by the width of gBarU.
        for (inner = 0; inner < Screen.width; inner += image.getWidth()) {
            graphics.drawImage(image, inner, 0, 20);
            graphics.drawImage(bottom, inner, Screen.height, 36);
        }

        // The corner and centre bar pieces are drawn only when LevelLoader.fullGame is set.
        if (LevelLoader.fullGame) {
            Platform.gcAndSleep(50L);
            GameMain.setProgress(96);
            image = pack.getImage("gBarLU", true);
            bottom = pack.getImage("gBarLD", true);
            graphics.drawImage(image, 0, 0, 20);
            graphics.drawImage(bottom, 0, Screen.height, 36);
            Platform.gcAndSleep(50L);
            GameMain.setProgress(97);
            image = pack.getImage("gBarRU", true);
            bottom = pack.getImage("gBarRD", true);
            graphics.drawImage(image, Screen.width, 0, 24);
            graphics.drawImage(bottom, Screen.width, Screen.height, 40);
            Platform.gcAndSleep(50L);
            GameMain.setProgress(98);
            bottom = pack.getImage("gBarCD", true);
            graphics.drawImage(bottom, Screen.width >> 1, Screen.height, 33);
        }

        Platform.gcAndSleep(50L);
        GameMain.setProgress(99);
    }

    /**
     * Draws the splash image centred horizontally, a sixth of the way down, and draws nothing when
     * loading failed.
     */
    static void drawSplash(Graphics g) {
        if (ppImage != null) {
            g.drawImage(ppImage, Screen.width >> 1, Screen.height / 6, 3);
        }

    }

    /**
     * Tiles the backdrop image back plus backIndex over the whole screen, then places decor from
     * the map entry m plus decorMap. Each decor record is one byte of sprite number and two shorts
     * in the 500-unit field, scaled to the whole screen rather than the play area.
     */
    static void drawBackdrop(PackLoader pack, int backIndex, int decorMap) {
        GameImage back = pack.getImage("back" + backIndex);
        pack.release("back");
        // Decor images are cached by number, so each number is fetched from the pack at most once
        // per call when the fetch succeeds.
        GameImage[] decor = new GameImage[50];
        Platform.gcAndSleep(10L);

        for (int y = 0; y < Screen.height; y += back.getHeight()) {
            for (int x = 0; x < Screen.width; x += back.getWidth()) {
                graphics.drawImage(back, x, y, 20);
            }
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(KeyConfig.readResourceBytes("dataBin.pack", "m" + decorMap));
        DataInputStream data = new DataInputStream(stream);

        try {
            int scaleW = KeyConfig.fixedDivide(KeyConfig.intToFixed(Screen.width), KeyConfig.intToFixed(500));
            int scaleH = KeyConfig.fixedDivide(KeyConfig.intToFixed(Screen.height), KeyConfig.intToFixed(500));

            try {
                while (true) {
                    // At the end of the data read() returns -1 and the following readShort throws
                    // EOFException, which ends placement.
                    int id = data.read();
                    int x = KeyConfig.fixedMultiply(KeyConfig.intToFixed(data.readShort()), scaleW);
                    int y = KeyConfig.fixedMultiply(KeyConfig.intToFixed(data.readShort()), scaleH);
                    if (decor[id] == null) {
                        decor[id] = pack.getImage("decor" + id, true);
                    }

                    if (decor[id] != null) {
                        graphics.drawImage(decor[id], KeyConfig.fixedToInt(x), KeyConfig.fixedToInt(y), 3);
                    }
                }
            } catch (EOFException e) {
            }
        } catch (Exception e) {
        } finally {
            try {
                data.close();
                stream.close();
            } catch (Exception e) {
            }
        }

        Platform.gcAndSleep(100L);
    }

    /**
     * If the previous track's segment type is 0 or 3, the result is a track whose segment type is 1
     * or 2; otherwise one whose type is 0 or 3. The loops end because segmentTypes holds both kinds.
     */
    private static int pickSegment(int previous) {
        int index = KeyConfig.nextRandomBelow(35);
        // Example: segmentTypes[0] is 0, so after track 0 the draw repeats until it hits a type 1
        // or type 2 track, such as track 2 or track 3.
        if (segmentTypes[previous] == 0 || segmentTypes[previous] == 3) {
            while (segmentTypes[index] != 1 && segmentTypes[index] != 2) {
                index = KeyConfig.nextRandomBelow(35);
            }
        } else {
            while (segmentTypes[index] != 0 && segmentTypes[index] != 3) {
                index = KeyConfig.nextRandomBelow(35);
            }
        }

        return index;
    }

    /**
     * Drops every sprite reference loaded by loadAssets and clears assetsLoaded. backBuffer and
     * graphics are kept, so the painted scenery survives, and drawState reloads the sprites when a
     * playing state is drawn.
     */
    static void reset() {
        kernelSprites = null;
        effRoadSprites = null;
        boomSprites = null;
        holeColorSprites = null;
        newCoinSprites = null;
        coinSprites = null;
        explosionSprites = null;
        ball10Sprites = null;
        miniBallSprites = null;
        scarabSprites = null;
        fireBallSprites = bonusSprites = ballSprites = roadEffectSprites = null;
        gunRightSprite = gunLeftSprite = gunDownSprite = gunUpSprite = null;
        assetsLoaded = false;
        Platform.gcAndSleep(10L);
    }

    /**
     * Paints the current gameState. Nothing is drawn before initialized is set, and states 3, 5,
     * 6, 7 and 8 draw nothing here.
     */
    static void drawState(Graphics g) {
        if (initialized) {
            // Sprites released by reset are reloaded here before states 1 and 2 need them.
            if (!assetsLoaded && (gameState == 1 || gameState == 2)) {
                loadAssets();
                GameMain.setProgress(101);
                GameMain.setProgress(-1);
            }

            switch (gameState) {
                case 1:
                    g.drawImage(backBuffer, 0, 0, 20);
                    Particle.drawAll(g);
                    break;
                case 2:
                    g.drawImage(backBuffer, 0, 0, 20);
                    TrackItem.paint(g);
                    TrackItem.render(g);
                    Particle.drawAll(g);
                    // The lives figure shown is one less than the counter, beside the score of the
                    // banked total plus the current level.
                    GameMain.titleFont.draw(g, "# x " + (lives - 1), 3, 0, 20);
                    GameMain.titleFont.draw(g, "" + (totalScore + levelScore), Screen.width - 4, 0, 24);
                    break;
                case 3:
                case 5:
                case 6:
                default:
                    break;
                case 4:
                    if (backBuffer != null) {
                        g.drawImage(backBuffer, 0, 0, 20);
                        LevelLoader.render(g);
                        int margin;
                        // With BBSofts set, Next moves to the left and Menu to the right, both a
                        // sixth of the width in from the edges; otherwise Menu sits at the left
                        // edge and Next at the right.
                        if (KeyConfig.getBoolean("BBSofts", false)) {
                            margin = Screen.width / 6;
                            GameMain.titleFont.draw(g, KeyConfig.getString("strNext"), margin + 3, Screen.height, 36);
                            GameMain.titleFont.draw(g, KeyConfig.getString("strMenu"), Screen.width - 4 - margin, Screen.height, 40);
                        } else {
                            GameMain.titleFont.draw(g, KeyConfig.getString("strMenu"), 3, Screen.height, 36);
                            GameMain.titleFont.draw(g, KeyConfig.getString("strNext"), Screen.width - 4, Screen.height, 40);
                            margin = 0;
                        }

                        // touch areas of the two soft keys, at least 72 pixels wide
                        if (Screen.pointerState == 1 || Screen.pointerState == 2) {
                            int width = GameMain.titleFont.getStringWidth(KeyConfig.getString("strNext"));
                            int left;
                            if (KeyConfig.getBoolean("BBSofts", false)) {
                                left = margin + 3;
                            } else {
                                left = Screen.width - 4 - margin - width;
                            }

                            int top = Screen.height - 72;
                            if (width < 72) {
                                // A narrow label gets a 72-pixel area centred on it. Example: a
                                // 40-pixel label at left 100 has its centre at 120, so left
                                // becomes 84 and the area spans 84 to 156; it is then clamped
                                // inside the screen.
                                left = (width >> 1) + left - 36;
                                width = 72;
                            }

                            if (left < 0) {
                                left = 0;
                            }

                            if (left + width > Screen.width) {
                                left = Screen.width - width;
                            }

                            // A hit sets bbsoftsLeftKey, which state 4 of updateState accepts like
                            // key 5, and clears pointerState so the same touch is not handled
                            // again.
                            if (Screen.hitArea(left, top, width + left, top + 72)) {
                                KeyConfig.bbsoftsLeftKey = true;
                                Screen.pointerState = 0;
                            }

                            // margin is reused as the left edge of the Menu area, which is sized
                            // and clamped by the same rules as the Next area.
                            int menuWidth = GameMain.titleFont.getStringWidth(KeyConfig.getString("strMenu"));
                            if (KeyConfig.getBoolean("BBSofts", false)) {
                                margin = Screen.width - 4 - margin - menuWidth;
                            } else {
                                margin += 3;
                            }

                            if (menuWidth < 72) {
                                margin = margin + (menuWidth >> 1) - 36;
                                menuWidth = 72;
                            }

                            if (margin < 0) {
                                margin = 0;
                            }

                            if (margin + menuWidth > Screen.width) {
                                margin = Screen.width - menuWidth;
                            }

                            if (Screen.hitArea(margin, top, menuWidth + margin, top + 72)) {
                                KeyConfig.bbsoftsRightKey = true;
                                Screen.pointerState = 0;
                            }
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Starts from KeyConfig.randomInRange and compares a platform string against an @-separated
     * list decoded from the PME string. The platform string comes from a system property, with an
     * application property as the fallback. A match stores the negated key in KeyConfig.properties
     * under the property name. Unless the platform string equals a third application property, the
     * key is also stored under the application property's value; otherwise a fresh random key is
     * returned instead. Any exception returns the key as it stood.
     */
    static int computeKey() {
        Hashtable table = KeyConfig.properties;
        int divisor = KeyConfig.scaleDivisor;
        int key = KeyConfig.randomInRange();

        try {
            String platform = System.getProperty(new String(KeyConfig.platformKey));
            String version = Midlet.getAppProperty(new String(KeyConfig.midletVersionHeader));
            if (platform == null) {
                platform = version;
            }

            String list = new String(KeyConfig.hexToBytes(KeyConfig.getString("PME"), divisor, false));
            String[] entries = KeyConfig.splitString(list, '@');
            boolean matched = false;

            int index;
            // The prefix test covers every entry except the last; the exact test that follows
            // covers every entry, the last one included.
            for (index = 0; index < entries.length - 1; ++index) {
                if (platform.startsWith(entries[index])) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                for (index = 0; index < entries.length; ++index) {
                    if (entries[index].equals(platform)) {
                        matched = true;
                        break;
                    }
                }
            }

            if (matched) {
                String name = new String(KeyConfig.platformKey);
                StringBuilder builder = new StringBuilder().append("");
                if (matched) {
                    key = -key;
                }

                String value = builder.append(key).toString();
                table.put(name, value);
            }

            if (platform.equals(Midlet.getAppProperty(new String(KeyConfig.microEditionVersionKey)))) {
                key = KeyConfig.randomInRange();
            } else {
                String name = version;
                String value = "" + key;
                table.put(name, value);
            }

            return key;
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * Advances gameState one step per call. A new game goes from 6 to 3 (the level intro, then 4),
     * or straight to 0 in endless mode. State 0 sets up the intro and moves to 1, then 2 for play.
     * From play a normal win leads to 5 and a loss to 8, which either resumes play or falls to 5.
     * State 5 shows the results and returns to 3 or goes to 7 for name entry, which leads back to
     * 6.
     */
    static void updateState() {
        if (initialized) {
            // Layout and scenery were computed for the old screen size, so a backBuffer that no
            // longer matches the screen makes the method show a warning text and switch the main
            // state.
            if (backBuffer != null && (backBuffer.getWidth() != Screen.width || backBuffer.getHeight() != Screen.height)) {
                ScoreScreen.openText("strWarning", BitmapFont.format(KeyConfig.getString("sizeChangeText"), new Object[]{Platform.version}), "strMenu", null);
                GameMain.state = GameMain.STATE_SCORED_HELP;
            } else {
                switch (gameState) {
                    case 0: {
                        GameMain.playSound(GameMain.sndTrack, 1);
                        int delay = 0;
                        // Intro particles go on the visible points at steps of twice the ball
                        // radius from loadAssets. The last argument falls by one for every two
                        // particles placed: 0, 0, -1, -1, -2.
                        for (int index = 0; index < trackPoints.length; index += TrackItem.radius << 1) {
                            Coords point = trackPoints[index];
                            if (!point.hidden) {
                                Particle.spawn(1, KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), -(delay >> 1));
                                delay++;
                            }
                        }
                        multiplier = 1;
                        streak = 0;
                        bestCombo = 0;
                        ballsDestroyed = 0;
                        misses = 0;
                        currentCombo = 0;
                        chainReactions = 0;
                        groupsCleared = 0;
                        ballsBlownUp = 0;
                        levelScore = 0;
                        gameState = 1;
                        break;
                    }
                    case 1:
                        gameState = 2;
                        Screen.resetTiming();
                        Screen.elapsedTime = 0L;
                        break;
                    case 2:
                        // A true result from TrackItem.update ends the round, and gameWon then
                        // chooses between the win path and the loss path.
                        if (TrackItem.update()) {
                            if (TrackItem.gameWon) {
                                if (!endless) {
                                    level++;
                                    if (KeyConfig.getBoolean("deinitGameGfx", false)) {
                                        reset();
                                    }
                                    gameState = 5;
                                    // Level 35 after the increment means the last track was
                                    // cleared, which ends the game through gameOver2(true).
                                    if (TrackItem.gameWon && level == 35) {
                                        GameMain.gameOver2(true);
                                        break;
                                    }
                                    if (TrackItem.gameWon) {
                                        GameMain.saveState();
                                    }
                                    break;
                                }
                                // Endless play advances only when this level's score reaches
                                // (difficulty + 1) × 30000, which is 60000 at difficulty 1. It
                                // then banks the score, adds a life and builds the next endless
                                // track at once. Below the threshold the chain is refilled on the
                                // same track with chainPercent one higher.
                                if (levelScore >= (GameMain.difficulty + 1) * 30000) {
                                    totalScore += levelScore;
                                    lives++;
                                    level++;
                                    endlessTrack = pickSegment(endlessTrack);
                                    KeyConfig.resetKeyState();
                                    startLevel(level);
                                    gameState = 0;
                                    GameMain.updateCounter = 3;
                                    GameMain.saveState();
                                    break;
                                }
                                chainPercent++;
                                TrackItem.populate(chainPercent);
                                TrackItem.reset(TrackItem.mode, TrackItem.typeCount, false);
                                break;
                            }
                            // A loss costs a life, and state 8 decides on the next update whether
                            // play resumes.
                            lives--;
                            if (KeyConfig.getBoolean("isGameSBL", false) && lives <= 0) {
                                GameMain.state = GameMain.STATE_GAME_OVER_MP;
                            }
                            gameState = 8;
                            break;
                        }
                        // Example: with totalScore 40000, lastScore 9000 and levelScore 12000,
                        // 49000/50000 is 0 and 52000/50000 is 1, so one life is added.
                        if ((totalScore + lastScore) / lifeBonusStep < (totalScore + levelScore) / lifeBonusStep) {
                            lives++;
                            Particle.spawnBurst(GameMain.titleFont.getHeight() << 1, GameMain.titleFont.getHeight() >> 1);
                        }
                        lastScore = levelScore;
                        // In debug mode the star key rebuilds the current level and the hash key
                        // skips to the next one, both restarting from state 0.
                        if (KeyConfig.debugMode) {
                            if (KeyConfig.keyStarDown) {
                                KeyConfig.resetKeyState();
                                mirrored = !mirrored;
                                startLevel(level);
                                gameState = 0;
                            }
                            if (KeyConfig.keyHashDown) {
                                KeyConfig.resetKeyState();
                                level++;
                                startLevel(level);
                                gameState = 0;
                            }
                        }
                        break;
                    case 3:
                        if (!endless) {
                            LevelLoader.loadLevel(level);
                            gameState = 4;
                            break;
                        }
                        startLevel(level);
                        gameState = 0;
                        break;
                    case 4:
                        // The level intro waits for key 5 or a touch on the Next area, then frees
                        // the LevelLoader resources before building the level.
                        if (KeyConfig.key5Down || KeyConfig.bbsoftsLeftKey) {
                            KeyConfig.resetKeyState();
                            LevelLoader.releaseResources();
                            startLevel(level);
                            gameState = 0;
                        }
                        LevelLoader.tick();
                        break;
                    case 5:
                        KeyConfig.resetKeyState();
                        GameMain.state = GameMain.STATE_GAME_OVER;
                        Platform.periodicCheck(false);
                        // levelScore is banked into totalScore for every outcome.
                        totalScore += levelScore;
                        if (!endless) {
                            if (TrackItem.gameWon && level < 35) {
                                // Clearing a level before the last adds 5000 per remaining life,
                                // doubled for each difficulty step. Example: 3 lives at difficulty
                                // 2 give 3 × 5000 × 4 = 60000. The bonus goes into both totals so
                                // the result screen shows it.
                                totalScore += lives * 5000 * (1 << GameMain.difficulty);
                                levelScore += lives * 5000 * (1 << GameMain.difficulty);
                            }
                            // A lost game gets a game-over line before the summary, clearing the
                            // last level gets the final-win line, and a normal clear gets no
                            // prefix.
                            String gameOverText = !TrackItem.gameWon ? KeyConfig.getString("resultGOvr") + "$$" : "";
                            ScoreScreen.openText("strResult",
                                    BitmapFont.format((TrackItem.gameWon && level == 35 ? KeyConfig.getString("resultGWin") + "$$" : gameOverText) + KeyConfig.getString("resultText"),
                                    new Object[]{"" + level, TrackItem.gameWon ? KeyConfig.getString("resultLvOk") : KeyConfig.getString("resultLvNO"), "" + levelScore, "" + totalScore,
                                    "" + groupsCleared, "" + ballsBlownUp, "" + chainReactions, "" + misses, "" + ballsDestroyed, "" + bestCombo}), "strMenu", "strNext");
                            levelScore = 0;
                            if (TrackItem.gameWon && level < 35) {
                                GameMain.stopMusic();
                                gameState = 3;
                                GameMain.playSound(GameMain.sndWinLevel, 1);
                                break;
                            }
                            gameState = 7;
                            if (!TrackItem.gameWon) {
                                GameMain.playSound(GameMain.sndGameOver, 1);
                                break;
                            }
                            GameMain.playSound(GameMain.sndWinGame, 1);
                            break;
                        }
                        // In endless mode a win restarts the same level number from state 0, while
                        // a loss shows the survival score and moves on to name entry.
                        if (TrackItem.gameWon) {
                            GameMain.stopMusic();
                            KeyConfig.resetKeyState();
                            GameMain.playSound(GameMain.sndWinLevel, 1);
                            startLevel(level);
                            gameState = 0;
                            break;
                        }
                        ScoreScreen.openText("strResult", BitmapFont.format(KeyConfig.getString("resultSurv"), new Object[]{"" + totalScore}), "strMenu", "strNext");
                        levelScore = 0;
                        gameState = 7;
                        GameMain.playSound(GameMain.sndGameOver, 1);
                        break;
                    case 6:
                        TrackItem.pending.removeAllElements();
                        GameMain.updateCounter = 0;
                        totalScore = 0;
                        level = 0;
                        // Lives come from the iDefLifes setting, or 3 when that setting is absent.
                        lives = KeyConfig.getInt("iDefLifes", 3);
                        if (!endless) {
                            gameState = 3;
                            break;
                        }
                        KeyConfig.resetKeyState();
                        startLevel(level);
                        gameState = 0;
                        break;
                    case 7:
                        ScoreScreen.openNameEntry();
                        GameMain.state = GameMain.STATE_VIEW_SCORES;
                        gameState = 6;
                        GameMain.stopMusic();
                        break;
                    case 8:
                        // With lives left, the chain is refilled on the same track and play
                        // resumes in state 2.
                        if (lives > 0) {
                            GameMain.stopMusic();
                            TrackItem.populate(chainPercent);
                            TrackItem.reset(TrackItem.mode, TrackItem.typeCount, false);
                            gameState = 2;
                            break;
                        }
                        if (KeyConfig.getBoolean("deinitGameGfx", false)) {
                            reset();
                        }
                        // Out of lives, level and endlessTrack still advance before the results in
                        // state 5.
                        level++;
                        endlessTrack = pickSegment(endlessTrack);
                        gameState = 5;
                        GameMain.stopMusic();
                        if (!TrackItem.gameWon) {
                            GameMain.gameOver2(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The first call only marks the class initialized.
            initialized = true;
        }
    }

    /**
     * Loads every sprite set once, from gfx.pack and effects.pack, and creates backBuffer on first
     * use; it does nothing while assetsLoaded is set. It must run before loadTrack, which reads
     * the gun sprite sizes.
     */
    private static void loadAssets() {
        if (!assetsLoaded) {
            if (backBuffer == null) {
                backBuffer = GameImage.createBlank(Screen.width, Screen.height);
                graphics = backBuffer.getGraphics();
            }

            PackLoader pack = new PackLoader("gfx.pack");
            scarabSprites = pack.loadFrames("scarab");
            ballSprites = new GameImage[10][];

            for (int index = 0; index < ballSprites.length; ++index) {
                ballSprites[index] = pack.loadFrames("ball" + index);
            }

            miniBallSprites = pack.loadFrames("miniBall");
            GameMain.setProgress(5);
            bonusSprites = new GameImage[7][];

            for (int index = 0; index < bonusSprites.length; ++index) {
                bonusSprites[index] = pack.loadFrames("bon" + index);
            }

            GameMain.setProgress(10);
            fireBallSprites = new GameImage[4][];

            for (int index = 0; index < fireBallSprites.length; ++index) {
                fireBallSprites[index] = pack.loadFrames("fBall" + index);
            }

            ball10Sprites = pack.loadFrames("ball10");
            coinSprites = pack.loadFrames("coin");
            newCoinSprites = pack.loadFrames("newCoin");
            gunUpSprite = pack.getImage("gunU");
            gunDownSprite = pack.getImage("gunD");
            gunLeftSprite = pack.getImage("gunL");
            gunRightSprite = pack.getImage("gunR");
            GameMain.setProgress(15);
            explosionSprites = pack.loadFrames("expl");
            effRoadSprites = pack.loadFrames("effRoad");
            roadEffectSprites = new GameImage[8][];
            roadEffectSprites[7] = effRoadSprites;
            boomSprites = pack.loadFrames("effBoom");
            // One row of tint values per hole colour and road-effect copy; row 0, all zeros,
            // leaves the art as drawn.
            int[][] colorShifts = new int[][]{{0, 0, 0}, {-30, 50, 0}, {80, 50, 0}, {180, 50, 0}, {-90, 50, 0}, {0, -100, 30}, {0, -100, -30}};
            Platform.gcAndSleep(100L);
            PackLoader effects = new PackLoader("effects.pack");
            kernelSprites = effects.loadFrames("kernel");
            holeColorSprites = new GameImage[7];

            // one tinted copy of the road effect and hole colour per colour shift
            for (int index = 0; index < 7; ++index) {
                // Each call sets the tint for the loads that follow. After the loop the last row
                // stays set, and buildScenery sets its own palette before loading.
                PackLoader.setColorAdjust(colorShifts[index][0], colorShifts[index][1], colorShifts[index][2], false);
                roadEffectSprites[index] = effects.loadFrames("effRoad");
                holeColorSprites[index] = effects.getImage("holeColor");
                // Progress runs from 20 to 27 across the seven tints.
                GameMain.setProgress(index * 9 / 7 + 20);
            }

            // These radii come from sprite widths, so they change with the loaded art; the intro
            // particle spacing in updateState uses radius.
            TrackItem.spacing = scarabSprites[0].getWidth() >> 1;
            TrackItem.radius = ballSprites[0][0].getWidth() >> 1;
            Platform.gcAndSleep(10L);
            assetsLoaded = true;
        }

    }
}
