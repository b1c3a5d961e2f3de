/*
 * Plays the first quest level with a rigged board. After reaching play, it moves the gun along its
 * edge and then to the opposite edge. It rebuilds the chain so five balls of the loaded colour lie
 * across the gun's line, fires once, and checks the score, the result text and that Next opens the
 * second page.
 */
package com.jalrorel.game.zumzumia;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Quest game: through the controls help and a level page, play, a won level, the result and the next page. */
public class QuestFlowTest extends FlowSteps {
    @Test
    public void questLevelIsPlayedWonAndLeadsToTheNextPage() throws Exception {
        toFirstPage(1); // Normal
        assertTrue(ScoreScreen.controlsHelpShown); // the controls help is marked as shown, so it shows only once
        // FIRE on the level page starts play, gameState 2.
        press(KEYCODE_DPAD_CENTER, () -> LevelManager.gameState == 2);
        int start = lead();
        waitFor(() -> lead() > start + 20); // the chain rolls in

        // mode is the gun's edge, 0 to 3, and scroll its place along it. Both are read before the
        // move so the press can be seen to take.
        int mode = TrackItem.mode, gun = get(TrackItem.class, "scroll");
        press(mode < 2 ? KEYCODE_DPAD_RIGHT : KEYCODE_DPAD_DOWN, () -> get(TrackItem.class, "scroll") > gun);
        int[] offEdge = {KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT};
        // mode ^ 1 pairs the edges 0/1 and 2/3, so edge 0 becomes 1 and edge 3 becomes 2.
        press(offEdge[mode], () -> TrackItem.mode == (mode ^ 1)); // to the far edge
        int edge = mode ^ 1;

        hold(() -> { // five balls of the loaded colour across the gun's line of fire
            int colour = get(TrackItem.class, "pendingType"), r = TrackItem.radius, at = -1, best = Integer.MAX_VALUE;
            // On edges 2 and 3 the line of fire is scroll plus the bar height in 16.16; on edges 0
            // and 1 it is scroll itself.
            int line = get(TrackItem.class, "scroll") + (edge < 2 ? 0 : KeyConfig.intToFixed(LevelManager.barHeight));
            Coords[] track = LevelManager.trackPoints;
            // Points are tried from a quarter of the track up to 8 radii before its end, so i ± 4r
            // stays inside the array. A point qualifies when it is within one unit (65536) of the
            // line and it and the points 4r either side are visible.
            for (int i = track.length / 4; i < track.length - 8 * r; i++) {
                Coords c = track[i];
                // The smallest value wins. On edge 0 that is the least y, on edge 1 the greatest
                // y, and likewise x for edges 2 and 3.
                int far = new int[]{c.y, -c.y, c.x, -c.x}[edge]; // the nearest crossing to the gun
                if (Math.abs((edge < 2 ? c.x : c.y) - line) < 65536 && !c.hidden && !track[i - 4 * r].hidden
                        && !track[i + 4 * r].hidden && far < best) {
                    best = far;
                    at = i;
                }
            }
            assertTrue(at > 0);
            // The chain is cut to six items. Items 1 to 5 lie two radii apart, centred on at: with
            // r = 10 and at = 500 they sit at 480, 500 and 520 for j = 2, 3 and 4. Item 0 trails
            // 5r plus spacing behind.
            TrackItem.items.setSize(6);
            for (int j = 1; j < 6; j++) {
                TrackItem ball = (TrackItem) TrackItem.items.elementAt(j);
                ball.position = at + (j - 3) * 2 * r;
                ball.colorIndex = colour;
            }
            ((TrackItem) TrackItem.items.elementAt(0)).position = at - 5 * r - TrackItem.spacing;
        });
        int[] intoField = {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT};
        // The shot counts as fired once the gun's state leaves 0 or the chain has already
        // collapsed.
        press(intoField[edge], () -> get(TrackItem.class, "state") != 0 || TrackItem.items.size() < 2);
        waitFor(() -> TrackItem.items.size() < 2 && LevelManager.levelScore > 0); // the shot joins the five, all six vanish
        // 50 × 6 × 2 = 600 for the one group.
        assertEquals(50 * 6 * 2, LevelManager.levelScore);
        waitFor(() -> TrackItem.gameWon); // "Level complete!" over the track
        waitFor(() -> ScoreScreen.lines[0].startsWith("~Level"));
        assertEquals(GameMain.STATE_GAME_OVER, GameMain.state);
        // 600 for the group, 3 lives x 5000 x 2, and the coins swept along the rest of the track
        int total = LevelManager.totalScore;
        assertTrue(total > 30600);
        String result = String.join("/", ScoreScreen.lines);
        // On the first level, the level score and the total are the same figure. Best combo may be
        // any number.
        assertTrue(result, result.matches("~Level 1/Complete!//Level score: " + total + "/Total score: " + total
                + "//Groups cleared: 1/Balls blown up: 0/Chain reactions: 0/Misses: 0/Balls destroyed: 6/Best combo: \\d+"));
        assertEquals("Next", ScoreScreen.softRight);
        press(KEYCODE_SOFT_RIGHT, () -> LevelManager.gameState == 4); // Next: the second page
        // level counts from 0, so 1 is the second level.
        assertEquals(1, LevelManager.level);
        assertEquals(GameMain.STATE_GAME, GameMain.state);
    }
}
