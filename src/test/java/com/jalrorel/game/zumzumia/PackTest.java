/*
 * Loads tracks through LevelManager's private loadAssets and loadTrack by reflection. Track 5's
 * raw steps are read first to predict where its holes and last point land after scaling. Then all
 * 35 tracks are loaded and checked for dense points, paired holes and coin targets on screen.
 * Built coordinates are 16.16 fixed point, so they are shifted right by 16 before being compared
 * with pixel values.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** LoadTrack builds points, holes and coin spots; every track 0..34 loads. */
public class PackTest extends GameRun {
    static void inScreen(int fx, int fy) {
        // Negative values fail before the shift; the failure message gives the position in pixels.
        assertTrue((fx >> 16) + "," + (fy >> 16), fx >= 0 && fx >> 16 < Screen.width && fy >= 0 && fy >> 16 < Screen.height);
    }

    @Test
    public void everyTrackBuildsPointsHolesAndCoinSpots() throws Exception {
        start();
        Method assets = LevelManager.class.getDeclaredMethod("loadAssets");
        Method load = LevelManager.class.getDeclaredMethod("loadTrack", int.class, int.class);
        assets.setAccessible(true);
        load.setAccessible(true);
        // loadAssets must run before any loadTrack call.
        assets.invoke(null);
        // track 5 as its entry reads: a start, then steps (dx, dy, toggles a hidden section) on
        // a 500x500 field; a hole at the start and where each toggling step begins
        DataInputStream in = new DataInputStream(Midlet.openResource("dataBin.pack/5"));
        int x = in.readShort(), y = in.readShort();
        List<int[]> holes = new ArrayList<>();
        holes.add(new int[] {x, y});
        // Each step takes three bytes; a partial step at the end is never read.
        while (in.available() >= 3) {
            int dx = in.readByte(), dy = in.readByte();
            // The hole is recorded before the step is applied, so it marks where the toggling step
            // begins.
            if (in.readBoolean()) holes.add(new int[] {x, y});
            x += dx;
            y += dy;
        }
        load.invoke(null, 5, 3);
        // Pack coordinates are scaled from 500 units to the area; for example, an area 480 wide at
        // offset 0 maps x = 250 to 240.
        int left = LevelManager.offsetX >> 16, top = LevelManager.offsetY >> 16;
        int w = LevelManager.areaWidth >> 16, h = LevelManager.areaHeight >> 16;
        Coords[] points = LevelManager.trackPoints, built = LevelManager.holePoints;
        assertEquals(holes.size(), built.length);
        for (int i = 0; i < built.length; i++) {
            // A tolerance of one pixel allows for rounding in the scaling.
            assertEquals(left + holes.get(i)[0] * w / 500, built[i].x >> 16, 1);
            assertEquals(top + holes.get(i)[1] * h / 500, built[i].y >> 16, 1);
        }
        // The last built point must land within 3 pixels of the summed steps.
        assertEquals(left + x * w / 500, points[points.length - 1].x >> 16, 3);
        assertEquals(top + y * h / 500, points[points.length - 1].y >> 16, 3);
        int hidden = 0;
        for (int i = 1; i < points.length; i++) {
            // Neighbouring points must be at most 3 pixels apart.
            assertTrue(Coords.distance(points[i - 1], points[i]) <= 3 << 16);
            hidden += points[i].hidden ? 1 : 0;
        }
        assertTrue(hidden > 0);
        for (int track = 0; track < 35; track++) {
            load.invoke(null, track, 3);
            // populate fills items and targets, which the check below needs to be non-empty.
            TrackItem.populate(40);
            assertTrue("track " + track, LevelManager.trackPoints.length > 100 && TrackItem.items.size() > 1
                    && !TrackItem.targets.isEmpty());
            // Holes come in pairs: at least two, and always an even count.
            assertTrue(LevelManager.holePoints.length >= 2 && LevelManager.holePoints.length % 2 == 0);
            for (Coords p : LevelManager.trackPoints) inScreen(p.x, p.y);
            for (Object spot : TrackItem.targets) inScreen(((int[]) spot)[0], ((int[]) spot)[1]);
        }
    }
}
