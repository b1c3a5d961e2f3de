/*
 * Runs a track shooter's ball chain: a pusher at index 0 of items drives coloured balls along
 * LevelManager.trackPoints, while a gun sliding along one screen edge fires colours taken from the
 * pending queue into the chain. populate builds the chain and reset prepares the gun and queue.
 * Each update moves the chain, calls handleInput to run the shot state machine and updateBonus to
 * cycle the coin target, and reports when a finished round's end sequence is over. paint draws the
 * gun and shot; render draws the chain, queue preview, coin and end message. Nearly all state is
 * static, so one chain and one gun exist at a time, and update and render expect items to hold at
 * least the pusher and targets at least one entry.
 */
package com.jalrorel.game.zumzumia;

import java.util.Vector;

final class TrackItem {
    /**
     * Minimum gap in track points kept behind the pusher: the first ball stays spacing + radius
     * (13) ahead of it. draw also aims the pusher's sprite at the point this far ahead.
     */
    static int spacing = 8;
    /**
     * Touching balls sit 2 × radius (10) track points apart, and the shot hit tests use 2 × radius
     * as their reach.
     */
    static int radius = 5;
    /**
     * Index into LevelManager.trackPoints. It is negative while a ball waits behind the start and
     * can pass the end; draw skips both cases.
     */
    int position;
    /**
     * 0 for the pusher at items index 0, 1 for a coloured ball.
     */
    int kind;
    /**
     * For a ball, its rolling frame into ballSprites[colour], stepped by one on each shift. For
     * the pusher, the direction index chosen by directionOf.
     */
    int frame;
    /**
     * Ball colour: 0 to 6 are ordinary, 7 matches any neighbour, 8 flies through and destroys
     * balls, 9 explodes after insertion, 10 removes one ball it touches. -1 marks a queue entry
     * that has no colour yet.
     */
    int colorIndex;
    /**
     * The chain in track order: index 0 is the pusher, positions rise along the vector, and the
     * last element is the leading ball.
     */
    static Vector items = new Vector();
    /**
     * Colours queued for the gun. render previews the first five, and collectPickup trims the
     * queue to ten.
     */
    static Vector pending = new Vector();
    /**
     * Coin target positions as int[] {x, y} in fixed point. drawBonus reads an entry on every
     * render, so the vector must not be empty.
     */
    static Vector targets = new Vector();
    /**
     * Pickup carried by a ball. The three-argument constructor sets -1 for none or 0 to 6, which
     * collectPickup turns into effects.
     */
    int bonus;

    /**
     * Edge holding the gun: 0 top firing down, 1 bottom firing up, 2 left firing right, 3 right
     * firing left.
     */
    static int mode = 1;
    /**
     * Fixed-point gun position along its edge, clamped by handleInput to between range / 16 and
     * range minus range / 16.
     */
    private static int scroll = 0;
    /**
     * range is the fixed-point length of the edge the gun slides along. step is the slide per key
     * press, a thirty-second of the shorter screen side.
     */
    private static int range = 100;
    private static int step = 4;
    /**
     * Colour loaded in the gun. It is -1 between firing and the reload in state 3.
     */
    private static int pendingType = -1;
    /**
     * Number of ordinary colours in play; random colours are drawn from 0 to typeCount - 1.
     */
    static int typeCount = 4;
    /**
     * Per-edge offsets of the loaded ball from the gun sprite's centre, in x (offsets) and y
     * (anchors). reset derives them from sprite sizes, and paint and the firing code read them by
     * mode.
     */
    private static int[] offsets = new int[4];
    private static int[] anchors = new int[4];

    /**
     * Fixed-point centre of the shot in flight.
     */
    private static int shotX = 0;
    private static int shotY = 0;
    /**
     * Colour of the shot in flight, -1 when there is none.
     */
    private static int shotColor = -1;
    /**
     * Flight direction of the shot: 0 up, 1 down, 2 left, 3 right. It also selects the
     * fireBallSprites and ball10Sprites entry.
     */
    private static int direction = 0;
    /**
     * Shot state machine run by handleInput: 0 ready, 1 in flight, 2 opening room for insertion, 3
     * reload, 4 match test after an insertion, 44 match test after a removal, 5 waiting for a gap
     * to close, 6 and 7 the exploding ball's fuse.
     */
    private static int state = 0;
    /**
     * Fixed-point vector from the shot to the hit ball's point. State 2 moves the shot a quarter
     * of it per update.
     */
    private static int deltaX = 0;
    private static int deltaY = 0;
    /**
     * Item index used by insertion and the match test. findNearestItem stores -(n + 1) to mean
     * insertion at n, behind ball n, and n + 1 for insertion just ahead of it.
     */
    private static int index = 0;
    /**
     * Track point where the next inserted ball is placed.
     */
    private static int insertPosition = 0;
    /**
     * Update counter: 2 for the insertion animation and 10 for the exploding ball's fuse.
     */
    private static int timer = 0;
    /**
     * Balls removed by one colour 8 or colour 10 shot. A colour 8 miss shows the count and clears
     * it.
     */
    private static int comboCount = 0;
    /**
     * Set to 1 when a gap on the left sent the test to state 5 with index lowered by one; state 5
     * adds it back.
     */
    private static int reverse = 0;
    /**
     * Fixed-point distance a shot covers in four sub-steps. reset sets it to the mini ball sprite
     * height.
     */
    private static int speedStep = KeyConfig.intToFixed(5);
    /**
     * Colour shift that drives drawTrail. Each trail drawn raises it by 40, and it wraps at 2880.
     */
    private static int hue = 0;
    /**
     * Base trail colours, indexed by the loaded colour 0 to 10.
     */
    private static int[] colors = {
            16776960, 16711680, 65280, 35071,
            16711935, 16777045, 11184640, 16777028,
            16777045, 16777045, 16777045
    };
    /**
     * Coin cycle state: -1 unscheduled, 0 waiting, 1 appearing, 2 shown, 3 vanishing. Only states
     * 1 to 3 can be hit.
     */
    private static int bonusState = -1;
    private static int targetIndex = 0;
    /**
     * In states 0 and 2 bonusTimer counts milliseconds; in states 1 and 3 it is a frame index into
     * newCoinSprites.
     */
    private static int bonusTimer = 0;
    /**
     * Loop frame of the shown coin.
     */
    private static int animFrame = 0;
    /**
     * populate rolls both for every ball. The three-argument constructor uses spawnType as the
     * colour unless spawnKind is 0, in which case it rolls its own.
     */
    private static int spawnType = 0;
    private static int spawnKind = 0;
    /**
     * Shared animation frame, advanced once per render and wrapped at the length of
     * bonusSprites[0].
     */
    private static int tickFrame = 0;
    /**
     * Track points the chain still has to roll backwards. While it is positive, update drives the
     * chain in reverse.
     */
    private static int bonusDistance = 0;
    /**
     * Milliseconds of fast shots left. While it is positive, paint also draws the aiming trail.
     */
    private static int timeBonus = 0;
    /**
     * Milliseconds the chain stays paused.
     */
    private static int bonusPending = 0;
    /**
     * Milliseconds before a finished round may end: 3000 after a win, 4000 after a loss.
     */
    private static int endCountdown = 0;
    /**
     * finished marks a round that has ended and is playing its end sequence. gameWon records
     * whether only the pusher was left.
     */
    private static boolean finished = false;
    static boolean gameWon = false;

    /**
     * Base chain speed in fixed-point track points per update, recomputed on every update.
     */
    private static int speedScale = KeyConfig.intToFixed(1);
    /**
     * velocity eases towards the target speed. residual keeps the fraction of a track point not
     * yet applied.
     */
    private static int velocity = 0;
    private static int residual = 0;

    /**
     * Builds a pusher or a queue entry. colorIndex and bonus keep Java's default 0 unless the
     * caller sets them.
     */
    TrackItem(int pos, int k) {
        position = pos;
        kind = k;
        frame = 0;
    }

    /**
     * Builds a chain ball and rolls its pickup. The chance is 15, 12 or 10 in 100 for difficulty
     * 0, 1 and 2. In 90 of 100 of those cases the kind is redrawn until it is neither 2 nor 5, so
     * those two appear only in the remaining tenth. Example: at difficulty 0 a given one of them
     * comes up about 15% × 10% × 1/7 ≈ 0.2% per ball.
     */
    private TrackItem(int pos, int k, int randRange) {
        position = pos;
        kind = k;
        if(spawnKind == 0) {
            // abs of nextInt() % randRange gives 0 to randRange - 1. State 2 passes 2 here and
            // then overwrites the colour.
            colorIndex = Math.abs(KeyConfig.random.nextInt() % randRange);
        } else {
            colorIndex = spawnType;
        }
        frame = 0;
        int bonusRoll = KeyConfig.nextRandomBelow(100);
        int bonusChance = 15;
        if(GameMain.difficulty == 1) {
            bonusChance = 12;
        } else if(GameMain.difficulty == 2) {
            bonusChance = 10;
        }
        bonus = -1;
        if(bonusRoll < bonusChance) {
            if(KeyConfig.nextRandomBelow(100) < 90) {
                // bonus kinds 2 and 5 only come from the rarer roll
                while(bonus < 0 || bonus == 2 || bonus == 5) {
                    bonus = KeyConfig.nextRandomBelow(7);
                }
                return;
            }
            bonus = KeyConfig.nextRandomBelow(7);
        }
    }

    /**
     * Maps a fixed-point vector to one of twelve indices for scarabSprites: 0 along +x, 3 along
     * +y, 6 along -x, 9 along -y. The three sectors inside each quadrant are chosen by comparing
     * the fixed-point slope dy / dx with the threshold constants. Components under 8 raw units
     * count as zero, and a zero vector keeps current.
     */
    private static int directionOf(int dx, int dy, int current) {
        int dir = current;
        if(Math.abs(dx) < 8) {
            dx = 0;
        }
        if(Math.abs(dy) < 8) {
            dy = 0;
        }
        if(dy == 0 && dx > 0) {
            dir = 0;
        } else if(dy > 0 && dx == 0) {
            dir = 3;
        } else if(dy == 0 && dx < 0) {
            dir = 6;
        } else if(dy < 0 && dx == 0) {
            dir = 9;
        } else if(dy != 0 || dx != 0) {
            // Both components are non-zero here, since every case with one zero component is
            // handled above, so the division has a non-zero divisor.
            int slope = KeyConfig.fixedDivide(dy, dx);
            if(dy > 0 && dx > 0) {
                if(slope < 17559) {
                    dir = 0;
                } else if(slope < 65536) {
                    dir = 1;
                } else if(slope < 244594) {
                    dir = 2;
                } else {
                    dir = 3;
                }
            } else if(dy > 0 && dx < 0) {
                if(slope < -244595) {
                    dir = 3;
                } else if(slope < -65536) {
                    dir = 4;
                } else if(slope < -17560) {
                    dir = 5;
                } else {
                    dir = 6;
                }
            } else if(dy < 0 && dx < 0) {
                if(slope < 17559) {
                    dir = 6;
                } else if(slope < 65536) {
                    dir = 7;
                } else if(slope < 244594) {
                    dir = 8;
                } else {
                    dir = 9;
                }
            } else if(dy < 0 && dx > 0) {
                if(slope < -244595) {
                    dir = 9;
                } else if(slope < -65536) {
                    dir = 10;
                } else if(slope < -17560) {
                    dir = 11;
                } else {
                    dir = 0;
                }
            }
        }
        return dir;
    }

    /**
     * Rebuilds the chain. The pusher goes in at 0; each new ball is appended at 0 and moved to 1,
     * and shiftItemBack then pushes every earlier item back to keep its gap. The leading ball ends
     * at position 1 with the rest at negative positions, off the track until the pusher drives
     * them on.
     */
    static void populate(int percent) {
        clearItems();
        // Ball slots along the track, scaled by percent. Example: 1000 track points give 1000 / 10
        // = 100 slots, and percent 60 gives 60 balls plus the pusher.
        int count = LevelManager.trackPoints.length / (radius << 1) * percent / 100;
        items.addElement(new TrackItem(0, 0));
        for(int i = 1; i < count + 1; i++) {
            spawnType = KeyConfig.nextRandomBelow(typeCount);
            // A harder difficulty rolls spawnKind from a smaller range, so 0, which lets the
            // constructor roll its own colour, comes up 1 in 7, 1 in 5 or 1 in 3.
            if(GameMain.difficulty == 0) {
                spawnKind = KeyConfig.nextRandomBelow(7);
            } else if(GameMain.difficulty == 1) {
                spawnKind = KeyConfig.nextRandomBelow(5);
            } else {
                spawnKind = KeyConfig.nextRandomBelow(3);
            }
            items.addElement(new TrackItem(0, 1, typeCount));
            if(spawnKind > 0) {
                spawnKind--;
            }
            shiftItemBack(items.size() - 1, -1);
        }
    }

    /**
     * Moves item index forward by offset. If that leaves the next item closer than its required
     * gap, it pushes that item forward by the shortfall, recursing towards the front. The gap is
     * spacing + radius (13) ahead of the pusher and 2 × radius (10) between balls. Example: a ball
     * at 20 moved by 3 with the next at 28 leaves 10 - 5 = 5 of overlap, so the next goes to 33.
     */
    private static void shiftItem(int index, int offset) {
        TrackItem item = (TrackItem) items.elementAt(index);
        TrackItem next = null;
        if(index + 1 < items.size()) {
            next = (TrackItem)items.elementAt(index + 1);
        }
        item.position += offset;
        if(item.kind == 1) {
            // The roll advances one frame per call whatever the offset's size, backwards for zero
            // or negative offsets. Wrapping uses ballSprites[0], so every colour needs that many
            // frames.
            item.frame += (offset > 0 ? 1 : -1);
            if(item.frame < 0) {
                item.frame = LevelManager.ballSprites[0].length - 1;
            }
            if(item.frame >= LevelManager.ballSprites[0].length) {
                item.frame = 0;
            }
        }
        if(next != null) {
            int diff = (item.kind == 0 ? spacing : radius) + radius - (next.position - item.position);
            if(diff > 0) {
                shiftItem(index + 1, diff);
            }
        }
    }

    /**
     * Prepares the gun for a round. It refills the queue, sets the gun edge and colour count,
     * derives the ball offsets from sprite sizes, and sets the slide range and step. The reset
     * flag also clears the pickup timers and recentres the gun; without it the gun keeps its
     * scroll. Setting state 3 makes the next handleInput reload the gun from the queue.
     */
    static void reset(int screenMode, int types, boolean reset) {
        if(reset) {
            bonusDistance = 0;
            timeBonus = 0;
            bonusPending = 0;
        }
        endCountdown = 0;
        finished = false;
        // Tops the queue up to six entries, each starting at colour -1.
        while(pending.size() < 6) {
            TrackItem item = new TrackItem(0, 1);
            item.colorIndex = -1;
            for(int i = 0; item.colorIndex < 0 && item.colorIndex >= 7 && i < 10; i++) {
                int rand = KeyConfig.nextRandomBelow(items.size() - 1) + 1;
                item.colorIndex = ((TrackItem)items.elementAt(rand)).colorIndex;
                if(i == 9 && item.colorIndex < 0 && item.colorIndex >= 7) {
                    item.colorIndex = KeyConfig.nextRandomBelow(typeCount);
                }
            }
            pending.addElement(item);
        }
        // Puts every ordinary entry, and any -1, back to -1. State 3 later gives such entries a
        // colour found on the chain.
        for(int i = 0; i < pending.size(); i++) {
            TrackItem item = (TrackItem) pending.elementAt(i);
            if(item.colorIndex < 7) {
                item.colorIndex = -1;
                for(int j = 0; item.colorIndex < 0 && item.colorIndex >= 7 && j < 10; j++) {
                    int rand = KeyConfig.nextRandomBelow(items.size() - 1) + 1;
                    item.colorIndex = ((TrackItem)items.elementAt(rand)).colorIndex;
                    if(j == 9 && item.colorIndex < 0 && item.colorIndex >= 7) {
                        item.colorIndex = KeyConfig.nextRandomBelow(typeCount);
                    }
                }
            }
        }
        state = 3;
        shotColor = -1;
        mode = screenMode;
        Screen.screenMode = screenMode;
        typeCount = types;
        speedStep = KeyConfig.intToFixed(LevelManager.miniBallSprites[0].getHeight());
        // A random loaded colour. State 3 moves it to the back of the queue and loads the queue's
        // head.
        pendingType = KeyConfig.nextRandomBelow(typeCount);
        offsets[0] = 0;
        // Half the size difference between gun and ball, signed so that paint places the loaded
        // ball on the side of the gun centre facing the play area.
        anchors[0] = -(LevelManager.gunUpSprite.getHeight() - LevelManager.miniBallSprites[0].getHeight() >> 1);
        offsets[1] = 0;
        anchors[1] = LevelManager.gunDownSprite.getHeight() - LevelManager.miniBallSprites[0].getHeight() >> 1;
        offsets[2] = -(LevelManager.gunLeftSprite.getWidth() - LevelManager.miniBallSprites[0].getWidth() >> 1);
        anchors[2] = 0;
        offsets[3] = LevelManager.gunRightSprite.getWidth() - LevelManager.miniBallSprites[0].getWidth() >> 1;
        anchors[3] = 0;
        // Side guns (2, 3) slide along the height between the bars; top and bottom guns slide
        // along the width.
        if(screenMode != 0 && screenMode != 1) {
            // Example: a height of 220 with twice a 20-pixel bar removed leaves 180 pixels to
            // slide along, and a reset starts the gun at 90.
            range = KeyConfig.intToFixed(Screen.height - (LevelManager.barHeight << 1));
            if(reset) {
                scroll = range >> 1;
            }
        } else {
            range = KeyConfig.intToFixed(Screen.width);
            if(reset) {
                scroll = range >> 1;
            }
        }
        // Example: a 176 × 208 screen gives 176 >> 5 = 5 pixels per step, in fixed point.
        step = KeyConfig.intToFixed(Screen.width < Screen.height ? Screen.width >> 5 : Screen.height >> 5);
    }

    /**
     * Draws the gun at its edge with the loaded ball, the aiming trail while timeBonus runs, and
     * the shot in flight. Colours 0 to 6 and 9 use their first ball frame, and 7 and 8 animate
     * with tickFrame. A loaded colour 10 uses the ball10Sprites entry for the direction that gun
     * fires, the same one the shot uses in flight.
     */
    static void paint(Graphics g) {
        switch(mode) {
            case 0:
                // Top gun: x follows scroll and y sits half a sprite below the top bar. The trail
                // runs from the loaded ball down to the bottom bar.
                int rx = KeyConfig.fixedToInt(scroll);
                int ry = LevelManager.gunDownSprite.getHeight() / 2 + LevelManager.barHeight;
                g.drawImage(LevelManager.gunDownSprite, rx, ry, 3);


                if(timeBonus > 0 && pendingType >= 0) {
                    drawTrail(g, rx + offsets[0], ry - anchors[0], rx + offsets[0], Screen.height - LevelManager.barHeight, pendingType);
                }
                if(pendingType >= 0) {
                    if(pendingType < 10) {
                        g.drawImage(LevelManager.ballSprites[pendingType][pendingType < 7 || pendingType == 9 ? 0 : tickFrame], offsets[0] + rx, ry - anchors[0], 3);
                    } else if(pendingType == 10) {
                        g.drawImage(LevelManager.ball10Sprites[1], offsets[0] + rx, ry - anchors[0], 3);
                    }
                }
                break;

            case 1:
                // Bottom gun: mirrors the top gun, with the trail running up to the top bar.
                int rx2 = KeyConfig.fixedToInt(scroll);
                int ry2 = Screen.height - LevelManager.gunUpSprite.getHeight() / 2 - LevelManager.barHeight;
                g.drawImage(LevelManager.gunUpSprite, rx2, ry2, 3);

                if(timeBonus > 0 && pendingType >= 0) {
                    drawTrail(g, rx2 + offsets[1], ry2 - anchors[1], rx2 + offsets[1], LevelManager.barHeight, pendingType);
                }
                if(pendingType >= 0) {
                    if(pendingType < 10) {
                        g.drawImage(LevelManager.ballSprites[pendingType][pendingType < 7 || pendingType == 9 ? 0 : tickFrame], offsets[1] + rx2, ry2 - anchors[1], 3);
                    } else if(pendingType == 10) {
                        g.drawImage(LevelManager.ball10Sprites[0], offsets[1] + rx2, ry2 - anchors[1], 3);
                    }
                }
                break;

            case 2:
                // Left gun: x is fixed at half the sprite width and y comes from scroll below the
                // top bar. The trail runs right to the screen edge.
                int rx3 = LevelManager.gunRightSprite.getWidth() / 2;
                int ry3 = KeyConfig.fixedToInt(scroll) + LevelManager.barHeight;
                g.drawImage(LevelManager.gunRightSprite, rx3, ry3, 3);


                if(timeBonus > 0 && pendingType >= 0) {
                    drawTrail(g, rx3 - offsets[2], ry3 + anchors[2], Screen.width, ry3 + anchors[2], pendingType);
                }
                if(pendingType >= 0) {
                    if(pendingType < 10) {
                        g.drawImage(LevelManager.ballSprites[pendingType][pendingType < 7 || pendingType == 9 ? 0 : tickFrame], rx3 - offsets[2], anchors[2] + ry3, 3);
                    } else if(pendingType == 10) {
                        g.drawImage(LevelManager.ball10Sprites[3], rx3 - offsets[2], anchors[2] + ry3, 3);
                    }
                }
                break;

            case 3:
                // Right gun: mirrors the left gun, with the trail running left to x = 0.
                int rx4 = Screen.width - LevelManager.gunLeftSprite.getWidth() / 2;
                int ry4 = KeyConfig.fixedToInt(scroll) + LevelManager.barHeight;
                g.drawImage(LevelManager.gunLeftSprite, rx4, ry4, 3);


                if(timeBonus > 0 && pendingType >= 0) {
                    drawTrail(g, rx4 - offsets[3], ry4 + anchors[3], 0, ry4 + anchors[3], pendingType);
                }
                if(pendingType >= 0) {
                    if(pendingType < 10) {
                        g.drawImage(LevelManager.ballSprites[pendingType][pendingType < 7 || pendingType == 9 ? 0 : tickFrame], rx4 - offsets[3], anchors[3] + ry4, 3);
                    } else if(pendingType == 10) {
                        g.drawImage(LevelManager.ball10Sprites[2], rx4 - offsets[3], anchors[3] + ry4, 3);
                    }
                }
        }
        // Shot colours 0 to 7 and 9 draw as plain balls. Colours 8 and 10 have their own sprites,
        // chosen by direction.
        if(shotColor >= 0 && shotColor < 8 || shotColor == 9) {
            g.drawImage(LevelManager.ballSprites[shotColor][shotColor < 7 || shotColor == 9 ? 0 : tickFrame], KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 3);
        } else if(shotColor == 8) {
            // The fireball sprite is moved half a ball height in its direction of travel, with a
            // drawing anchor chosen per direction.
            int anchor = 3;
            int dx = 0;
            int dy = 0;
            switch(direction) {
                case 0:
                    dx = 0;
                    dy = -(LevelManager.ballSprites[0][0].getHeight() >> 1);
                    anchor = 17;
                    break;

                case 1:
                    dx = 0;
                    dy = LevelManager.ballSprites[0][0].getHeight() >> 1;
                    anchor = 33;
                    break;

                case 2:
                    dx = -(LevelManager.ballSprites[0][0].getHeight() >> 1);
                    dy = 0;
                    anchor = 6;
                    break;

                case 3:
                    dx = LevelManager.ballSprites[0][0].getHeight() >> 1;
                    dy = 0;
                    anchor = 10;
                    break;
            }
            g.drawImage(LevelManager.fireBallSprites[direction][tickFrame], dx + KeyConfig.fixedToInt(shotX), dy + KeyConfig.fixedToInt(shotY), anchor);
        } else if(shotColor == 10) {
            g.drawImage(LevelManager.ball10Sprites[direction], KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 3);
        }
    }
    /**
     * Draws the aiming line as 32 segments from start towards end. Each segment's colour is
     * colors[typeIndex] shifted by a shade that drops by 10 per segment from hue. A shade only
     * takes effect between 1 and 359, so segments outside that band keep the last colour, and hue
     * rising by 40 per call moves the band along the line. Example: with hue 400 the first four
     * segments (shades 390 to 360) keep the unshifted colour and the fifth uses shade 350.
     */
    private static void drawTrail(Graphics g,int startX, int startY, int endX, int endY, int typeIndex) {
        // A change in x marks a horizontal trail; vertical trails keep x fixed.
        boolean horizontal = endX - startX != 0;
        int shade = hue;
        int color = PackLoader.shiftColor(colors[typeIndex], hue >= 360 ? 0 : hue, 0, 0, false);
        if(horizontal) {
            int delta = endX - startX;
            // This local step shadows the static field. An arithmetic shift keeps the delta's sign
            // (-100 >> 5 is -4), and the loop runs until the coordinate passes the end in that
            // direction.
            int step = delta >> 5;
            int segEnd = startX + step;
            int curX = startX;
            while((delta < 0) ? curX > endX : curX < endX) {
                shade -= 10;
                if(shade > 0 && shade < 360) {
                    color = PackLoader.shiftColor(colors[typeIndex], shade, 0, 0, false);
                }
                Graphics.setColor(color);
                g.drawLine(curX, startY, segEnd, endY);
                curX += step;
                segEnd += step;
            }
        } else {
            int delta = endY - startY;
            int step = delta >> 5;
            int segEnd = startY + step;
            int curY = startY;
            while((delta < 0) ? curY > endY : curY < endY) {
                shade -= 10;
                if(shade > 0 && shade < 360) {
                    color = PackLoader.shiftColor(colors[typeIndex], shade, 0, 0, false);
                }
                Graphics.setColor(color);
                g.drawLine(startX, curY, endX, segEnd);
                curY += step;
                segEnd += step;
            }
        }
        // Runs hue through 0 to 2840 in steps of 40, one step per trail drawn.
        hue += 40;
        if(hue >= 2880) {
            hue = 0;
        }
    }

    /**
     * Advances the chain by one update. It picks a target speed, eases velocity towards it,
     * applies whole track points to the chain, then runs input, the shot state machine and the
     * coin cycle. It then checks for the end: the leading ball passing the track's end loses, and
     * a chain with only the pusher left wins. After that, each call removes the leading ball until
     * only the pusher remains and endCountdown has expired, and only then returns true.
     */
    static boolean update() {
        // Example: the leading ball at 500 of 1000 points gives 40 × 500 / 1000 = 20. A chain
        // still behind the start gives a negative value, clamped to 0.
        Particle.angleStep = 40 * ((TrackItem)items.elementAt(items.size() - 1)).position / LevelManager.trackPoints.length;
        if(Particle.angleStep < 0) {
            Particle.angleStep = 0;
        }
        // In the ready state, a gap of more than spacing + radius between the pusher and the first
        // ball is added to bonusDistance, so the balls roll back to meet the pusher.
        if(items.size() > 1 && bonusDistance <= 0 && state == 0) {
            TrackItem a = (TrackItem) items.elementAt(0);
            TrackItem b = (TrackItem) items.elementAt(1);
            if(b.position - a.position > spacing + radius) {
                bonusDistance = bonusDistance + b.position - a.position;
            }
        }
        // Example: with 176 as the shorter screen side, difficulty 0 gives 10 / 8 = 1.25 track
        // points per update and difficulty 2 gives 8 / 8 = 1.0. Endless mode adds a quarter.
        speedScale = (Screen.width < Screen.height ? Screen.width : Screen.height) * (KeyConfig.intToFixed(10 - GameMain.difficulty) >> 3) / 176;
        if(LevelManager.endless) {
            speedScale = speedScale * 5 >> 2;
        }
        int speed = speedScale;
        // Counts the pusher plus every ball on a visible track point. A chain of fewer than six
        // items with some of them hidden is hurried at twice speedScale, and any pause is
        // cancelled.
        int shownCount = 1;
        for(int i = 1; i < items.size(); i++) {
            TrackItem a = ((TrackItem)items.elementAt(i));
            if(a.position > 0 && a.position < LevelManager.trackPoints.length && !LevelManager.trackPoints[a.position].hidden) {
                ++shownCount;
            }
        }
        if(shownCount < items.size() && items.size() < 6) {
            bonusPending = 0;
            speed = scaledValue(2, 1);
        }
        // A backward push overrides the other speeds. The remaining distance, measured against an
        // eighth of the track, picks 1 to 4 times speedScale in reverse. Example: a 1000-point
        // track gives 125, so under 15 rolls back at 1×, under 31 at 2×, under 62 at 3× and more
        // at 4×. The push is dropped once the leading ball is within 32 points of the start.
        if(bonusDistance > 0) {
            if(((TrackItem) items.elementAt(items.size() - 1)).position < (spacing << 2)) {
                bonusDistance = 0;
            } else {
                int step = LevelManager.trackPoints.length >> 3;
                if(bonusDistance <= 0) {
                    speed = 0;
                } else if(bonusDistance < step >> 3) {
                    speed = -scaledValue(1, 1);
                } else if(bonusDistance < step >> 2) {
                    speed = -scaledValue(2, 1);
                } else if(bonusDistance < step >> 1) {
                    speed = -scaledValue(3, 1);
                } else {
                    speed = -scaledValue(4, 1);
                }
            }
        } else if(bonusPending > 0) {
            // A pause pickup holds the chain still for its remaining milliseconds.
            bonusPending = (int)(bonusPending - Platform.tickMs);
            speed = 0;
        } else if(state != 2 && state != 7) {
            // Normal advance uses at least speedScale, and 2×, 3× or 4× while the leading ball is
            // in the first quarter, eighth or sixteenth of the track. Example: on a 1000-point
            // track a leading ball at 100 is under 125 but not under 62, giving 3×.
            TrackItem last = (TrackItem) items.elementAt(items.size() - 1);
            speed = Math.max(speed, speedScale);
            // speed up while the tail is still near the start of the track
            if(last.position < LevelManager.trackPoints.length >> 2) {
                speed = scaledValue(2, 1);
            }
            if(last.position < LevelManager.trackPoints.length >> 3) {
                speed = scaledValue(3, 1);
            }
            if(last.position < LevelManager.trackPoints.length >> 4) {
                speed = scaledValue(4, 1);
            }
        } else if(state == 2 || state == 7) {
            speed = 0;
        } else if(speed < 0) {
            speed >>= 2;
        } else {
            speed = 0;
        }

        // Velocity changes by at most a quarter of speedScale per update. Example: with speedScale
        // 1.25 the limit is 0.3125, so going from 0 to 2.5 takes eight updates.
        int threshold = scaledValue(1, 4);
        int delta = speed - velocity;
        if(delta < -threshold) {
            delta = -threshold;
        }
        if(delta > threshold) {
            delta = threshold;
        }
        velocity += delta;
        // Only whole track points are applied, and residual carries the fraction. Example: a
        // steady velocity of 1.25 moves the chain 1, 1, 1, then 2 points over four updates.
        int newSpeed = KeyConfig.fixedToInt(residual + velocity);
        residual = velocity + residual - KeyConfig.intToFixed(newSpeed);
        if(state != 2 && state != 7) {
            if(timeBonus > 0) {
                timeBonus = (int)(timeBonus - Platform.tickMs);
            }
            // A negative speed moves the leading ball back, and shiftItemBack carries every ball
            // in contact behind it; bonusDistance shrinks by the same amount. Zero or a positive
            // speed drives the chain from the pusher.
            if(newSpeed < 0) {
                if(items.size() > 1) {
                    findGap(0);
                }
                shiftItemBack(items.size() - 1, -newSpeed);
                bonusDistance = bonusDistance + newSpeed;
                if(((TrackItem) items.elementAt(items.size() - 1)).position < 0) {
                    bonusDistance = 0;
                }
            } else {
                shiftItem(0, newSpeed);
            }
        }
        // After the round ends, the fire and swap keys are cleared so handleInput cannot act on
        // them.
        if(finished) {
            KeyConfig.key5Down = false;
            KeyConfig.bbsoftsLeftKey = false;
            KeyConfig.bbsoftsRightKey = false;
        }
        handleInput();
        updateBonus();
        if(!finished) {
            try {
                Particle.updateAll();
                // The leading ball past the end of the track loses; only the head left wins.
                // endCountdown then counts down the ms: 3000 for a win, 4000 for a loss.
                if(((TrackItem) items.elementAt(items.size() - 1)).position > LevelManager.trackPoints.length || items.size() < 2) {
                    gameWon = items.size() < 2;
                    endCountdown = (items.size() < 2? 1000 : 2000) + 2000;
                    finished = true;
                    // Burst at the pusher's point, using point 0 while the pusher is still behind
                    // the start.
                    TrackItem item = (TrackItem) items.elementAt(0);
                    Coords pos = LevelManager.trackPoints[item.position < 0 ? 0 : item.position];
                    if(!pos.hidden) {
                        Particle.spawn(12, KeyConfig.fixedToInt(pos.x), KeyConfig.fixedToInt(pos.y), 0);
                    }
                    int x;
                    Coords point;
                    // A won round that is not endless spawns particles every 2 × radius points
                    // from the pusher to the track's end, each with a more negative last argument.
                    if(items.size() < 2 && !LevelManager.endless) {
                        x = item.position < 0 ? 0 : item.position;

                        for(int wave = 0; x < LevelManager.trackPoints.length; x += radius << 1) {
                            if(x < 0) {
                                x = 0;
                            }
                            point = LevelManager.trackPoints[x];
                            if(!point.hidden) {
                                Particle.spawn(17, KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), -wave);
                            }
                            ++wave;
                        }
                    } else if(items.size() < 2 && LevelManager.endless) {
                        // endless mode: reverse the track and keep going
                        endCountdown = 0;
                        // Endless mode reverses the track in place instead of showing a result.
                        // With endCountdown at 0, the end sequence can close on the next update.
                        x = LevelManager.trackPoints.length - 1;

                        for(int front = 0; front < LevelManager.trackPoints.length >> 1; --x) {
                            point = LevelManager.trackPoints[front];
                            LevelManager.trackPoints[front] = LevelManager.trackPoints[x];
                            LevelManager.trackPoints[x] = point;
                            ++front;
                        }
                    } else if(items.size() > 1) {
                        GameMain.playSound(GameMain.sndFault, 1);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } else {
            // End sequence: one ball leaves from the front per update with a burst in its colour,
            // so a chain of 40 balls takes 40 updates to clear.
            if(items.size() > 1) {
                TrackItem tail = (TrackItem) items.elementAt(items.size() - 1);
                if(tail.position >= 0 && tail.position < LevelManager.trackPoints.length) {
                    Coords tailPos = LevelManager.trackPoints[tail.position];
                    if(!tailPos.hidden) {
                        Particle.spawn(tail.colorIndex + 2, KeyConfig.fixedToInt(tailPos.x), KeyConfig.fixedToInt(tailPos.y), 0);
                    }
                }
                items.removeElementAt(items.size() - 1);
            }
            endCountdown = (int)(endCountdown - Platform.tickMs);
            // While Particle.updateAll reports true, an expired countdown is set back to 200 ms,
            // so the round cannot close.
            if(Particle.updateAll() && endCountdown < 0) {
                endCountdown = 200;
            }
            // Clears finished for the next round before telling the caller this one is over.
            if(endCountdown < 0 && items.size() <= 1) {
                finished = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads keys and touch motion for the current gun edge, then runs one step of the shot state
     * machine. Every edge works the same way: tilt deltas and keys slide the gun, a swipe across
     * the edge becomes the key that flips the gun to the opposite edge or fires, and a swipe along
     * the edge drags the gun. With fireShoots set, key 5 fires and the hash or left soft key swaps
     * the loaded colour. Without it, the key pointing into the play area fires and key 5 swaps.
     */
    private static void handleInput() {
        boolean fired = false;
        if(LevelManager.fireShoots && KeyConfig.key5Down && state == 0) {
            KeyConfig.resetKeyState();
            KeyConfig.setTimedKey(8, 500);
            fired = true;
        } else if((!LevelManager.fireShoots || !KeyConfig.keyHashDown) && (!LevelManager.fireShoots || !KeyConfig.bbsoftsLeftKey) && (LevelManager.fireShoots || !KeyConfig.key5Down)) {
            switch(mode) {
                case 0:
                    // Tilt: for deltaA from -1 to -8 the divisor falls from 8 to 1, so the slide
                    // grows from half a step to four steps. Positive values mirror this.
                    if(Screen.deltaA < 0) {
                        scroll -= (step << 2) / (Screen.deltaA + 9);
                    }
                    if(Screen.deltaA > 0) {
                        scroll += (step << 2) / (9 - Screen.deltaA);
                    }
                    // A swipe across the edge faster than twice the step becomes key 2 or key 8.
                    // moveState 3 then keeps later updates from taking it as a swipe or drag
                    // again. A slower swipe along the edge drags the gun now, and the rest of
                    // velocityA is applied on the next update through moveState 1.
                    if(Screen.velocityB < -(KeyConfig.fixedToInt(step) << 1) && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key2Down = true;
                        Screen.moveState = 3;
                        Screen.velocityB = 0;
                    } else if(Screen.velocityB > KeyConfig.fixedToInt(step) << 1 && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key8Down = true;
                        Screen.moveState = 3;
                        Screen.velocityB = 0;
                    } else if(Math.abs(Screen.velocityA) > KeyConfig.fixedToInt(step) && Screen.moveState != 1 && Screen.moveState != 3) {
                        int push = KeyConfig.intToFixed(step + Math.abs(Screen.velocityA >> 1));
                        if(Screen.velocityA < 0) {
                            scroll -= push;
                            Screen.velocityA += KeyConfig.fixedToInt(push);
                        } else {
                            scroll += push;
                            Screen.velocityA -= KeyConfig.fixedToInt(push);
                        }
                        Screen.moveState = 1;
                    } else if(Screen.moveState == 1) {
                        scroll += KeyConfig.intToFixed(Screen.velocityA);
                        Screen.velocityA = 0;
                        Screen.moveState = 2;
                    }
                    if(Math.abs(Screen.velocityB) > KeyConfig.fixedToInt(step)) {
                        Screen.moveState = 2;
                    }
                    if(Screen.moveState == 3) {
                        Screen.velocityA = 0;
                    }
                    Screen.velocityB = 0;
                    if(KeyConfig.key4Down) {
                        scroll -= step;
                        // Movement doubles once Platform.idleCounter reaches 4.
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll -= step;
                        }
                    } else if(KeyConfig.key6Down) {
                        scroll += step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll += step;
                        }
                    } else if(KeyConfig.key2Down || LevelManager.fireShoots && KeyConfig.key8Down) {
                        Screen.selected = true;
                        mode = 1;
                        Screen.screenMode = 1;
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKey(1, 500);
                        Particle.spawnBurst(KeyConfig.fixedToInt(scroll), LevelManager.gunDownSprite.getHeight() / 2 + LevelManager.barHeight);
                    }
                    // Keeps the gun a sixteenth of the range from each end. Example: a 176-pixel
                    // range allows 11 to 165 pixels.
                    if(scroll < range >> 4) {
                        scroll = range >> 4;
                    }
                    if(scroll > range - (range >> 4)) {
                        scroll = range - (range >> 4);
                    }
                    // Without fireShoots, key 8 fires the top gun. The key reset stops the same
                    // press from firing again.
                    if(!LevelManager.fireShoots && KeyConfig.key8Down && state == 0 && !Screen.selected) {
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKey(6, 500);
                        fired = true;
                    }
                    break;

                // Bottom gun: handled like the top gun with keys 2 and 8 swapped, so key 8 flips
                // to the top and key 2 fires.
                case 1:
                    if(Screen.deltaA < 0) {
                        scroll -= (step << 2) / (Screen.deltaA + 9);
                    }
                    if(Screen.deltaA > 0) {
                        scroll += (step << 2) / (9 - Screen.deltaA);
                    }
                    if(Screen.velocityB < -(KeyConfig.fixedToInt(step) << 1) && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key2Down = true;
                        Screen.moveState = 3;
                        Screen.velocityB = 0;
                    } else if(Screen.velocityB > KeyConfig.fixedToInt(step) << 1 && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key8Down = true;
                        Screen.moveState = 3;
                        Screen.velocityB = 0;
                    } else if(Math.abs(Screen.velocityA) > KeyConfig.fixedToInt(step) && Screen.moveState != 1 && Screen.moveState != 3) {
                        int push = KeyConfig.intToFixed(step + Math.abs(Screen.velocityA >> 1));
                        if(Screen.velocityA < 0) {
                            scroll -= push;
                            Screen.velocityA += KeyConfig.fixedToInt(push);
                        } else {
                            scroll += push;
                            Screen.velocityA -= KeyConfig.fixedToInt(push);
                        }
                        Screen.moveState = 1;
                    } else if(Screen.moveState == 1) {
                        scroll += KeyConfig.intToFixed(Screen.velocityA);
                        Screen.velocityA = 0;
                        Screen.moveState = 2;
                    }
                    if(Math.abs(Screen.velocityB) > KeyConfig.fixedToInt(step)) {
                        Screen.moveState = 2;
                    }
                    if(Screen.moveState == 3) {
                        Screen.velocityA = 0;
                    }
                    Screen.velocityB = 0;
                    if(KeyConfig.key4Down) {
                        scroll -= step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll -= step;
                        }
                    } else if(KeyConfig.key6Down) {
                        scroll += step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll += step;
                        }
                    } else if(KeyConfig.key8Down || LevelManager.fireShoots && KeyConfig.key2Down) {
                        Screen.selected = true;
                        mode = 0;
                        Screen.screenMode = 0;
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKeyWithDelay(6);
                        Particle.spawnBurst(KeyConfig.fixedToInt(scroll), Screen.height - LevelManager.gunUpSprite.getHeight() / 2 - LevelManager.barHeight);
                    }
                    if(scroll < range >> 4) {
                        scroll = range >> 4;
                    }
                    if(scroll > range - (range >> 4)) {
                        scroll = range - (range >> 4);
                    }
                    if(!LevelManager.fireShoots && KeyConfig.key2Down && state == 0 && !Screen.selected) {
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKey(1, 500);
                        fired = true;
                    }
                    break;

                // Left gun: slides along the height, so deltaB and velocityB move it and velocityA
                // swipes become keys 4 and 6. Key 4 flips it to the right edge and key 6 fires.
                case 2:
                    if(Screen.deltaB < 0) {
                        scroll -= (step << 2) / (Screen.deltaB + 9);
                    }
                    if(Screen.deltaB > 0) {
                        scroll += (step << 2) / (9 - Screen.deltaB);
                    }
                    if(Screen.velocityA < -(KeyConfig.fixedToInt(step) << 1) && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key4Down = true;
                        Screen.moveState = 3;
                        Screen.velocityA = 0;
                    } else if(Screen.velocityA > KeyConfig.fixedToInt(step) << 1 && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key6Down = true;
                        Screen.moveState = 3;
                        Screen.velocityA = 0;
                    } else if(Math.abs(Screen.velocityB) > KeyConfig.fixedToInt(step) && Screen.moveState != 1 && Screen.moveState != 3) {
                        int push = KeyConfig.intToFixed(step + Math.abs(Screen.velocityB >> 1));
                        if(Screen.velocityB < 0) {
                            scroll -= push;
                            Screen.velocityB += KeyConfig.fixedToInt(push);
                        } else {
                            scroll += push;
                            Screen.velocityB -= KeyConfig.fixedToInt(push);
                        }
                        Screen.moveState = 1;
                    } else if(Screen.moveState == 1) {
                        scroll += KeyConfig.intToFixed(Screen.velocityB);
                        Screen.velocityB = 0;
                        Screen.moveState = 2;
                    }
                    if(Math.abs(Screen.velocityA) > KeyConfig.fixedToInt(step)) {
                        Screen.moveState = 2;
                    }
                    if(Screen.moveState == 3) {
                        Screen.velocityB = 0;
                    }
                    Screen.velocityA = 0;
                    if(KeyConfig.key2Down) {
                        scroll -= step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll -= step;
                        }
                    } else if(KeyConfig.key8Down) {
                        scroll += step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll += step;
                        }
                    } else if(KeyConfig.key4Down || LevelManager.fireShoots && KeyConfig.key6Down) {
                        Screen.selected = true;
                        mode = 3;
                        Screen.screenMode = 3;
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKeyWithDelay(2);
                        Particle.spawnBurst(LevelManager.gunRightSprite.getWidth() / 2, KeyConfig.fixedToInt(scroll) + LevelManager.barHeight);
                    }
                    if(scroll < range >> 4) {
                        scroll = range >> 4;
                    }
                    if(scroll > range - (range >> 4)) {
                        scroll = range - (range >> 4);
                    }
                    if(!LevelManager.fireShoots && KeyConfig.key6Down && state == 0 && !Screen.selected) {
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKey(5, 500);
                        fired = true;
                    }
                    break;


                // Right gun: handled like the left gun, with key 6 flipping to the left edge and
                // key 4 firing.
                case 3:
                    if(Screen.deltaB < 0) {
                        scroll -= (step << 2) / (Screen.deltaB + 9);
                    }
                    if(Screen.deltaB > 0) {
                        scroll += (step << 2) / (9 - Screen.deltaB);
                    }
                    if(Screen.velocityA < -(KeyConfig.fixedToInt(step) << 1) && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key4Down = true;
                        Screen.moveState = 3;
                        Screen.velocityA = 0;
                    } else if(Screen.velocityA > KeyConfig.fixedToInt(step) << 1 && Screen.moveState != 1 && Screen.moveState != 3) {
                        KeyConfig.key6Down = true;
                        Screen.moveState = 3;
                        Screen.velocityA = 0;
                    } else if(Math.abs(Screen.velocityB) > KeyConfig.fixedToInt(step) && Screen.moveState != 1 && Screen.moveState != 3) {
                        int push = KeyConfig.intToFixed(step + Math.abs(Screen.velocityB >> 1));
                        if(Screen.velocityB < 0) {
                            scroll -= push;
                            Screen.velocityB += KeyConfig.fixedToInt(push);
                        } else {
                            scroll += push;
                            Screen.velocityB -= KeyConfig.fixedToInt(push);
                        }
                        Screen.moveState = 1;
                    } else if(Screen.moveState == 1) {
                        scroll += KeyConfig.intToFixed(Screen.velocityB);
                        Screen.velocityB = 0;
                        Screen.moveState = 2;
                    }
                    if(Math.abs(Screen.velocityA) > KeyConfig.fixedToInt(step)) {
                        Screen.moveState = 2;
                    }
                    if(Screen.moveState == 3) {
                        Screen.velocityB = 0;
                    }
                    Screen.velocityA = 0;
                    if(KeyConfig.key2Down) {
                        scroll -= step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll -= step;
                        }
                    } else if(KeyConfig.key8Down) {
                        scroll += step;
                        if(Platform.idleCounter >> 2 > 0) {
                            scroll += step;
                        }
                    } else if(KeyConfig.key6Down || LevelManager.fireShoots && KeyConfig.key4Down) {
                        Screen.selected = true;
                        mode = 2;
                        Screen.screenMode = 2;
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKeyWithDelay(5);
                        Particle.spawnBurst(Screen.width - LevelManager.gunLeftSprite.getWidth() / 2, KeyConfig.fixedToInt(scroll) + LevelManager.barHeight);
                    }
                    if(scroll < range >> 4) {
                        scroll = range >> 4;
                    }
                    if(scroll > range - (range >> 4)) {
                        scroll = range - (range >> 4);
                    }
                    if(!LevelManager.fireShoots && KeyConfig.key4Down && state == 0 && !Screen.selected) {
                        KeyConfig.resetKeyState();
                        KeyConfig.setTimedKey(2, 500);
                        fired = true;
                    }
            }
        } else {
            KeyConfig.resetKeyState();
            // A swap in the ready state goes to state 3, which sends the loaded colour to the back
            // of the queue and loads the next one.
            if(state == 0) {
                state = 3;
                fired = false;
            }
        }
        // Firing moves the loaded colour into the shot, empties the gun, and starts the shot at
        // the loaded ball's spot, heading away from its edge.
        if(fired && state == 0) {
            shotColor = pendingType;
            pendingType = -1;
            switch(mode) {
                case 0:
                    shotX = scroll;
                    shotY = KeyConfig.intToFixed(LevelManager.gunDownSprite.getHeight() / 2 - anchors[0] + LevelManager.barHeight);
                    direction = 1;
                    break;

                case 1:
                    shotX = scroll;
                    shotY = KeyConfig.intToFixed(Screen.height - LevelManager.gunDownSprite.getHeight() / 2 - anchors[1] - LevelManager.barHeight);
                    direction = 0;
                    break;

                case 2:
                    shotX = KeyConfig.intToFixed(LevelManager.gunRightSprite.getWidth() / 2 - anchors[2]);
                    shotY = scroll + KeyConfig.intToFixed(LevelManager.barHeight);
                    direction = 3;
                    break;

                case 3:
                    shotX = KeyConfig.intToFixed(Screen.width - LevelManager.gunRightSprite.getWidth() / 2 - anchors[3]);
                    shotY = scroll + KeyConfig.intToFixed(LevelManager.barHeight);
                    direction = 2;
            }
            state = 1;
            GameMain.playSound(GameMain.sndShot, 1);
        }
        // Once the round has ended, any shot or pending test is dropped with a burst and the gun
        // returns to ready.
        if(finished && state != 0) {
            Particle.spawn(2, KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 0);
            state = 0;
            shotColor = -1;
        } else {
            switch(state) {
                case 1: {
                    // The shot advances in up to 8 sub-steps of speedStep / 4 per update, 16 while
                    // timeBonus runs, testing for a hit before each move; the sub-step that hits
                    // still moves once. Example: with a 10-pixel mini ball a sub-step is 2.5
                    // pixels, so the shot covers 20 pixels per update, 40 with the bonus.
                    boolean hit = false;
                    for(int tries = 0; !hit && tries < (timeBonus <= 0 ? 8 : 16); ++tries) {
                        hit = findNearestItem();
                        // A coin hit gives the shot back: its colour reloads the gun and the gun
                        // is ready again. checkTargetHit returns false for colour 8, so it flies
                        // on.
                        if(checkTargetHit()) {
                            pendingType = shotColor;
                            shotColor = -1;
                            state = 0;
                            GameMain.playSound(GameMain.sndBonus, 1);
                            hit = true;
                        } else if(hit) {
                            // Colour 10 removes the highest-indexed ball within 2 × radius pixels
                            // and collects its pickup. It tests for a match only if the gap lies
                            // past index 2 and the balls now on either side of it share a colour.
                            // Setting slot to 0 ends the scan after one removal.
                            if(shotColor == 10) {
                                Coords shotCoord = new Coords(shotX, shotY);
                                Particle.spawn(16, KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 0);
                                int reach = radius << 1;

                                for(int slot = items.size() - 1; slot >= 0; --slot) {
                                    TrackItem item = (TrackItem) items.elementAt(slot);
                                    if(item.kind == 1 && item.position >= 0 && item.position < LevelManager.trackPoints.length && KeyConfig.fixedToInt(Coords.distance(shotCoord, LevelManager.trackPoints[item.position])) <= reach && !shotCoord.hidden) {
                                        Particle.spawn(12, KeyConfig.fixedToInt(LevelManager.trackPoints[item.position].x), KeyConfig.fixedToInt(LevelManager.trackPoints[item.position].y), 0);
                                        if(collectPickup(item.bonus)) {
                                            GameMain.playSound(GameMain.sndBonus, 1);
                                        }
                                        items.removeElementAt(slot);
                                        if(slot > 2 && slot < items.size() && ((TrackItem) items.elementAt(slot - 1)).colorIndex == ((TrackItem) items.elementAt(slot)).colorIndex) {
                                            state = 4;
                                            index = slot;
                                        } else {
                                            state = 3;
                                        }
                                        ++comboCount;
                                        slot = 0;
                                    }
                                }
                                if(index >= items.size()) {
                                    state = 3;
                                }
                                shotColor = -1;
                            } else {
                                // Colours 0 to 7 and 9 go to state 2 to be inserted where
                                // findNearestItem chose.
                                state = 2;
                            }
                        }
                        switch(direction) {
                            case 0:
                                shotY -= speedStep >> 2;
                                break;
                            case 1:
                                shotY += speedStep >> 2;
                                break;
                            case 2:
                                shotX -= speedStep >> 2;
                                break;
                            case 3:
                                shotX += speedStep >> 2;
                                break;

                        }
                    }
                    // A miss is a shot leaving the screen sideways by more than a sixty-fourth of
                    // its width or, for vertical shots only, coming within twice the bar height of
                    // the top or bottom. Because && binds tighter than ||, the y test is skipped
                    // for horizontal shots.
                    if(KeyConfig.fixedToInt(shotX) < -(Screen.width >> 6) || KeyConfig.fixedToInt(shotX) > Screen.width + (Screen.width >> 6) || (KeyConfig.fixedToInt(shotY) < LevelManager.barHeight << 1 || KeyConfig.fixedToInt(shotY) > Screen.height - (LevelManager.barHeight << 1)) && direction != 2 && direction != 3) {
                        state = 3;
                        Particle.spawn(12, KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 0);
                        // A colour 8 miss shows how many balls it destroyed. Any other miss costs
                        // 100 × 2^difficulty points (100, 200 or 400) and counts as a miss. Either
                        // way the streak ends.
                        if(shotColor == 8) {
                            if(comboCount > 0) {
                                Particle.spawnWithLabel(10, Screen.width >> 1, Screen.height >> 1, comboCount + "", 0);
                                comboCount = 0;
                            }
                        } else {
                            LevelManager.levelScore -= (100 * (1 << GameMain.difficulty));
                            Particle.spawnWithLabel(11, Screen.width >> 1, Screen.height >> 1, "-100", 0);
                            LevelManager.misses++;
                        }
                        LevelManager.streak = 0;
                    }
                    break;
                }

                // Insertion runs over three updates (timer 2, 1, 0). Each one moves the shot a
                // quarter of deltaX and deltaY and moves the balls on one side of the insertion
                // point (radius >> 1) + 1 = 3 points to open room; at timer -1 the ball is
                // inserted.
                case 2:
                    if(timer >= 0) {
                        shotX += deltaX >> 2;
                        shotY += deltaY >> 2;
                        // A positive index inserts just ahead of ball index - 1, so that ball and
                        // those behind it move back. A negative one inserts at ball -index - 1, so
                        // that ball and those ahead move forward.
                        if(index > 0) {
                            shiftItemBack(index - 1, (radius >> 1) + 1);
                        } else {
                            shiftItem(-index - 1, (radius >> 1) + 1);
                        }
                    } else {
                        // The three-argument constructor also rolls a pickup for the inserted
                        // ball; its colour is then replaced by the shot's.
                        TrackItem inserted = new TrackItem(insertPosition, 1, 2);
                        inserted.colorIndex = shotColor;
                        if(index < 0) {
                            index = -index - 1;
                        }
                        items.insertElementAt(inserted, index);
                        // Moving the new ball back one point and then forward one leaves it in
                        // place, but pushes aside any neighbour it overlaps.
                        shiftItemBack(index, 1);
                        shiftItem(index, 1);
                        // An exploding ball (9) starts its fuse; any other colour goes to the
                        // match test.
                        state = shotColor == 9 ? 6 : 4;

                        shotColor = -1;
                    }
                    --timer;
                    break;

                case 3:
                    // Reload: the chain multiplier resets and the queue is topped up to six with
                    // colours copied from random chain balls. If ten tries find only special
                    // colours, a random ordinary colour is used. Ordinary queued colours missing
                    // from the chain are then rolled again.
                    LevelManager.multiplier = 1;
                    if(items.size() > 1) {
                        while(pending.size() < 6) {
                            TrackItem item = new TrackItem(0, 1);
                            item.colorIndex = -1;
                            for(int attempt = 0; (item.colorIndex < 0 || item.colorIndex >= 7) && attempt < 10; ++attempt) {
                                int pick = KeyConfig.nextRandomBelow(items.size() - 1) + 1;
                                item.colorIndex = ((TrackItem) items.elementAt(pick)).colorIndex;
                                if(attempt == 9 && (item.colorIndex < 0 || item.colorIndex >= 7)) {
                                    item.colorIndex = KeyConfig.nextRandomBelow(typeCount);
                                }
                            }

                            pending.addElement(item);
                        }

                        // colorMask gets bit c for each ball colour c, and masking with 255 keeps
                        // colours 0 to 7. hasColor records whether an ordinary colour is on the
                        // chain. A -1 entry fails the bit test, since 1 << -1 is bit 31, so it is
                        // rolled too.
                        int hasColor = 0;
                        int colorMask = 0;

                        for(int i = 1; i < items.size(); ++i) {
                            colorMask |= 1 << ((TrackItem) items.elementAt(i)).colorIndex;
                            hasColor = ((TrackItem) items.elementAt(i)).colorIndex < 7 ? 1 : hasColor;
                        }

                        int presentColors = colorMask & 255;

                        // queued balls must match a colour still on the track
                        for(int i = 0; i < pending.size(); ++i) {
                            TrackItem item = (TrackItem) pending.elementAt(i);
                            if(item.colorIndex < 7) {
                                while((1 << item.colorIndex & presentColors) == 0 && items.size() > 1 && hasColor != 0) {
                                    item.colorIndex = KeyConfig.nextRandomBelow(typeCount);
                                }
                            }
                        }
                    }
                    // The loaded colour, if any, goes to the back of the queue before the head is
                    // loaded, so a swap rotates the queue. After a shot pendingType is -1 and
                    // nothing is appended.
                    if(pending.size() > 0) {
                        TrackItem item = new TrackItem(0, 1);
                        item.colorIndex = -1;
                        switch(pendingType) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                item.colorIndex = pendingType;
                        }
                        if(item.colorIndex != -1) {
                            pending.addElement(item);
                        }
                        pendingType = ((TrackItem) pending.elementAt(0)).colorIndex;
                        pending.removeElementAt(0);
                    }
                    state = 0;
                    shotColor = -1;
                    break;

                case 4:
                    // The match test loops within one update: state 4 follows an insertion, and 44
                    // follows a removal. It counts matching balls on each side of index, up to 15
                    // each way. It then waits for a gap to close (state 5), removes a run of three
                    // or more, or reloads (state 3).
                    while(state == 4 || state == 44) {
                        TrackItem hitItem = (TrackItem) items.elementAt(index);
                        reverse = 0;
                        int leftColor = hitItem.colorIndex;
                        int rightColor = hitItem.colorIndex;
                        boolean rightDone = false;
                        boolean leftDone = false;
                        int rightCount = 0;
                        int leftCount = 0;
                        // colour 7 matches any neighbour and takes over its colour
                        for(int offset = 1; offset < 16 && (!leftDone || !rightDone); ++offset) {
                            if(!leftDone && index - offset >= 0) {
                                TrackItem neighbour = (TrackItem) items.elementAt(index - offset);
                                if(neighbour.kind == 1 && (leftColor == neighbour.colorIndex || neighbour.colorIndex == 7)) {
                                    ++leftCount;
                                } else if(neighbour.kind == 1 && leftColor == 7) {
                                    leftColor = neighbour.colorIndex;
                                    ++leftCount;
                                } else {
                                    leftDone = true;
                                }
                            }
                            if(!rightDone && index + offset < items.size()) {
                                TrackItem neighbour = (TrackItem) items.elementAt(index + offset);
                                if(neighbour.kind == 1 && (rightColor == neighbour.colorIndex || neighbour.colorIndex == 7)) {
                                    ++rightCount;
                                } else if(neighbour.kind == 1 && rightColor == 7) {
                                    rightColor = neighbour.colorIndex;
                                    ++rightCount;
                                } else {
                                    rightDone = true;
                                }
                            }
                            // Once one side has found an ordinary colour, a colour 7 hit ball
                            // takes it on the other side too.
                            if(leftColor == 7 && rightColor != 7) {
                                leftColor = rightColor;
                            }
                            if(leftColor != 7 && rightColor == 7) {
                                rightColor = leftColor;
                            }
                        }
                        // When a colour 7 ball joined two different colours, only the longer side
                        // is kept; a tie keeps the right side. Example: two reds behind and three
                        // blues ahead keep the three blues.
                        if(leftColor != rightColor) {
                            if(leftCount > rightCount) {
                                rightCount = 0;
                            } else {
                                leftCount = 0;
                            }
                        }
                        // Matched balls must touch: a run of n on one side may span at most 11 × n
                        // points (2 × radius + 1 each). Example: two balls behind may reach back
                        // 22 points; any more and the test waits in state 5. For the left side,
                        // index is lowered so state 5 watches the space just behind the hit ball,
                        // and reverse restores index afterwards.
                        if(leftCount > 0) {
                            int gap = hitItem.position - ((TrackItem) items.elementAt(index - leftCount)).position;
                            if(gap > ((radius << 1) + 1) * leftCount) {
                                --index;
                                reverse = 1;
                                state = 5;
                                return;
                            }
                        } else if(rightCount > 0) {
                            if(((TrackItem) items.elementAt(index + rightCount)).position - hitItem.position > ((radius << 1) + 1) * rightCount) {
                                state = 5;
                                return;
                            }
                        }
                        if(leftCount + 1 + rightCount > 2) {
                            if(state == 4) {
                                int sumY = 0;
                                int sumX = 0;
                                boolean bonusHit = false;
                                // Removes the run from its rearmost ball forward. Each ball's
                                // point feeds the label's average position (the screen centre
                                // stands in for balls off the track), and each ball's pickup is
                                // collected.
                                for(int n = 0; n < leftCount + 1 + rightCount; ++n) {
                                    TrackItem removed = (TrackItem) items.elementAt(index - leftCount);
                                    Coords point;
                                    if(removed.position >= 0 && removed.position < LevelManager.trackPoints.length) {
                                        point = LevelManager.trackPoints[removed.position];
                                        sumX += KeyConfig.fixedToInt(point.x);
                                        sumY += KeyConfig.fixedToInt(point.y);
                                        if(!point.hidden) {
                                            Particle.spawn(12, KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 0);
                                        }
                                    } else {
                                        sumX += Screen.width >> 1;
                                        sumY += Screen.height >> 1;
                                    }
                                    bonusHit = collectPickup(removed.bonus) ? true : bonusHit;
                                    LevelManager.ballsDestroyed++;
                                    items.removeElementAt(index - leftCount);
                                }
                                sumY /= leftCount + 1 + rightCount;
                                sumX /= leftCount + 1 + rightCount;
                                int points;
                                // A new chain (multiplier 1) saves the previous combo as best if
                                // it is larger and starts a new count; a cascade adds to the
                                // current count.
                                if(LevelManager.multiplier == 1) {
                                    if(LevelManager.bestCombo < LevelManager.currentCombo) {
                                        LevelManager.bestCombo = LevelManager.currentCombo;
                                    }
                                    LevelManager.currentCombo = leftCount + 1 + rightCount;
                                } else {
                                    LevelManager.currentCombo += leftCount + 1 + rightCount;
                                }
                                // Example: three balls at difficulty 1 give 50 × 3 × 2 = 300
                                // points. With multiplier 2 and streak 1 the score gains 900 and
                                // the label reads 300x3.
                                points = 50 * (rightCount + (leftCount + 1)) * (1 << GameMain.difficulty);
                                LevelManager.levelScore += points * (LevelManager.multiplier + LevelManager.streak);
                                LevelManager.groupsCleared++;
                                if(LevelManager.multiplier > 1) {
                                    LevelManager.chainReactions++;
                                }
                                Particle.spawnWithLabel(10, sumX, sumY, points + "" + (LevelManager.multiplier + LevelManager.streak > 1 ? "x" + (LevelManager.multiplier + LevelManager.streak) : ""), 0);
                                LevelManager.multiplier *= 2;
                                // streak grows once per shot that starts a chain. It is reset by a
                                // miss or by a fresh shot that matches nothing, but not when a
                                // cascade merely ends.
                                if(LevelManager.multiplier == 2) {
                                    ++LevelManager.streak;
                                }
                                GameMain.playSound(bonusHit ? GameMain.sndBonus : GameMain.sndDisappear, 1);
                                // If a ball sits just behind the removed run, and that slot is not
                                // the pusher at 0, the test repeats from it as a cascade in state
                                // 44. Otherwise the chain settles with a reload.
                                if(index - leftCount - 1 > 0 && index - leftCount - 1 < items.size()) {
                                    if(((TrackItem) items.elementAt(index - leftCount - 1)).kind == 1) {
                                        index = index - leftCount - 1;
                                    }
                                    state = 44;
                                } else {
                                    state = 3;
                                }
                            } else if(!(leftCount + 1 + rightCount > 2 && leftCount >= 0 && rightCount > 0)) {
                                state = 3;
                                LevelManager.multiplier = 1;
                            } else {
                                state = 5;
                            }
                        } else {
                            // The streak ends only when a fresh shot (state 4) fails to
                            // match. A cascade that runs out keeps it.
                            LevelManager.multiplier = 1;
                            if(state == 4) {
                                LevelManager.streak = 0;
                            }
                            state = 3;
                        }
                    }
                    break;

                // Closes a gap by rolling the front of the chain back (radius + 1) >> 1 = 3 points
                // per update. Once the ball after index is within 2 × radius of it, the match test
                // runs again with reverse added to index.
                case 5: {
                    TrackItem current = (TrackItem) items.elementAt(index);
                    if(((TrackItem) items.elementAt(index + 1)).position - current.position <= radius << 1) {
                        state = 4;
                        index += reverse;
                    }
                    shiftItemBack(items.size() - 1, radius + 1 >> 1);
                    break;
                }

                // Marks the exploding ball's fuse at its point and gives it 10 more updates.
                case 6: {
                    TrackItem current = (TrackItem) items.elementAt(index);
                    Particle.spawn(15, KeyConfig.fixedToInt(LevelManager.trackPoints[current.position].x), KeyConfig.fixedToInt(LevelManager.trackPoints[current.position].y), 0);
                    timer = 10;
                    state = 7;
                    break;
                }

                // After the fuse (11 updates from state 6, while the chain stands still), every
                // ball within radius × 6 = 30 pixels of the exploding ball's point is removed, the
                // exploding ball included, and each one's pickup is collected.
                case 7:
                    --timer;
                    if(timer < 0) {
                        TrackItem current = (TrackItem) items.elementAt(index);
                        Coords center = LevelManager.trackPoints[current.position];
                        int blastRange = radius * 6;
                        for(int i = items.size() - 1; i >= 0; --i) {
                            TrackItem item = (TrackItem) items.elementAt(i);
                            if(item.kind == 1 && item.position >= 0 && item.position < LevelManager.trackPoints.length) {
                                Coords point = LevelManager.trackPoints[item.position];
                                if(KeyConfig.fixedToInt(Coords.distance(center, point)) < blastRange && !center.hidden) {
                                    Particle.spawn(12, KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 0);
                                    if(collectPickup(item.bonus)) {
                                        GameMain.playSound(GameMain.sndBonus, 1);
                                    }
                                    items.removeElementAt(i);
                                    ++LevelManager.ballsBlownUp;
                                }
                            }
                        }
                        state = 3;
                    }
            }

            // Key 5 is cleared after each state machine step, so it only counts in the update it
            // was set.
            KeyConfig.key5Down = false;
        }
    }

    /**
     * Mirror of shiftItem: moves item index back by offset and pushes the previous item back by
     * any overlap, recursing towards the pusher; a negative offset moves the item forward, as
     * populate uses it. Example: a ball at 30 moved back 4 to 26, with the previous ball at 18,
     * leaves 10 - 8 = 2 of overlap, so that ball goes to 16.
     */
    private static void shiftItemBack(int index, int offset) {
        TrackItem item = (TrackItem) items.elementAt(index);
        TrackItem prev = null;
        if(index - 1 >= 0) {
            prev = (TrackItem) items.elementAt(index - 1);
        }
        item.position -= offset;
        if(item.kind == 1) {
            item.frame += offset > 0 ? 1 : -1;
            if(item.frame < 0) {
                item.frame = LevelManager.ballSprites[0].length - 1;
            }
            if(item.frame >= LevelManager.ballSprites[0].length) {
                item.frame = 0;
            }
        }
        if(prev != null) {
            int overlap = (prev.kind == 0 ? spacing : radius) + radius - (item.position - prev.position);
            if(overlap > 0) {
                shiftItemBack(index - 1, overlap);
            }
        }
    }

    /**
     * Draws the chain, then previews up to five queued colours right to left along the bottom bar,
     * then the coin and, after a round that is not endless, the win or loss message. Colours 7, 8,
     * 9 and 10 use the bonusSprites rows of the pickups that collectPickup turns into them.
     * Entries at -1 take no slot.
     */
    static void render(Graphics g) {
        for(int i = 0; i < items.size(); ++i) {
            ((TrackItem)items.elementAt(i)).draw(g);
        }
        // slotX moves left by each drawn sprite's width plus 2 pixels.
        int slotX = Screen.width - 2;

        for(int slot = 0; slot < pending.size() && slot < 5; ++slot) {
            int colorIndex = ((TrackItem) pending.elementAt(slot)).colorIndex;

            int bonusIndex;
            switch(colorIndex) {
                case 7:
                    bonusIndex = 1;
                    break;
                case 8:
                    bonusIndex = 2;
                    break;
                case 9:
                    bonusIndex = 5;
                    break;
                case 10:
                    bonusIndex = 6;
                    break;

                default:
                    bonusIndex = -1;
            }

            if(bonusIndex != -1) {
                g.drawImage(LevelManager.bonusSprites[bonusIndex][tickFrame], slotX, Screen.height - 1, 40);
                slotX -= LevelManager.bonusSprites[bonusIndex][tickFrame].getWidth() + 2;
            } else if(colorIndex >= 0 && colorIndex < 7) {
                g.drawImage(LevelManager.miniBallSprites[colorIndex], slotX, Screen.height + 1 - (LevelManager.barHeight >> 1), 10);
                slotX -= LevelManager.miniBallSprites[colorIndex].getWidth() + 2;
            }
        }

        drawBonus(g);
        // tickFrame also indexes ballSprites for colours 7 and 8 and fireBallSprites, so those need at
        // least as many frames as bonusSprites[0].
        ++tickFrame;
        if(tickFrame >= LevelManager.bonusSprites[0].length) {
            tickFrame = 0;
        }

        if(finished && !LevelManager.endless) {
            GameMain.titleFont.draw(g, KeyConfig.getString(gameWon ? "gameOK" : "gameFAULT"), Screen.width >> 1, Screen.height >> 1, 33);
        }

    }

    /**
     * Applies a ball's pickup. 0 adds an eighth of the track to the backward push; 1, 2, 5 and 6
     * queue colours 7, 8, 9 and 10; 3 pauses the chain 3000 ms more; 4 adds 15000 ms of fast shots
     * with the aiming trail. Returns false for -1 or any other value.
     */
    private static boolean collectPickup(int bonus) {
        boolean collected = false;

        switch(bonus) {
            case 0:
                bonusDistance = bonusDistance + (LevelManager.trackPoints.length >> 3);
                collected = true;
                break;

            case 1:
            case 2:
            case 5:
            case 6:
                TrackItem item = new TrackItem(0, 1);

                switch(bonus) {
                    case 1:
                        item.colorIndex = 7;
                        break;
                    case 2:
                        item.colorIndex = 8;
                        break;
                    case 5:
                        item.colorIndex = 9;
                        break;
                    case 6:
                        item.colorIndex = 10;
                }

                pending.addElement(item);
                collected = true;
                break;


            case 3:
                bonusPending += 3000;
                collected = true;
                break;


            case 4:
                timeBonus += 15000;
                collected = true;
        }

        if(collected) {
            GameMain.playSound(GameMain.sndBonus, 1);
        }

        // Caps the queue at ten by dropping its head, the next colour to load.
        if(pending.size() > 10) {
            pending.removeElementAt(0);
        }

        return collected;
    }

    /**
     * Returns the index of the first item from start lying more than 2 × radius from the next one,
     * or the last index when there is no such gap.
     */
    private static int findGap(int start) {
        boolean gapFound = false;
        int offset = start;

        while(offset < items.size() - 1 && !gapFound) {
            TrackItem a = (TrackItem) items.elementAt(offset);
            TrackItem b = (TrackItem) items.elementAt(offset + 1);
            if(Math.abs(a.position - b.position) > radius << 1) {
                gapFound = true;
            } else {
                ++offset;
            }
        }

        return offset;
    }

    /**
     * Returns factor * speedScale / divisor in fixed point. With speedScale 1.25, (2,1) gives 2.5
     * and (1,4) gives 0.3125.
     */
    private static int scaledValue(int factor, int divisor) {
        int val = KeyConfig.fixedMultiply(KeyConfig.intToFixed(factor), speedScale);

        return divisor != 0 || divisor != 1 ? KeyConfig.fixedDivide(val, KeyConfig.intToFixed(divisor)) : val;
    }

    /**
     * Draws one item at its track point. Positions outside the track and hidden points draw
     * nothing.
     */
    private void draw(Graphics g) {
        switch(kind) {
            case 0:
                if(position >= 0 && position < LevelManager.trackPoints.length && !finished) {
                    Coords point = LevelManager.trackPoints[position];
                    Coords ahead;
                    // The pusher faces the point spacing ahead of it, using point 0 near the end,
                    // and directionOf keeps the last facing for near-zero vectors. It is not drawn
                    // once the round has ended.
                    if(position + spacing < LevelManager.trackPoints.length) {
                        ahead = LevelManager.trackPoints[position + spacing];
                    } else {
                        ahead = LevelManager.trackPoints[0];
                    }
                    int dx = ahead.x - point.x;
                    int dy = ahead.y - point.y;
                    if(!point.hidden) {
                        frame = directionOf(dx, dy, frame);
                        g.drawImage(LevelManager.scarabSprites[frame], KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 3);
                    }
                }
                break;

            case 1:
                if(position >= 0 && position < LevelManager.trackPoints.length) {
                    Coords point = LevelManager.trackPoints[position];
                    if(!point.hidden) {
                        // The ball sprite is chosen by colour and rolling frame, and a pickup icon
                        // is laid over it using the shared tickFrame.
                        g.drawImage(LevelManager.ballSprites[colorIndex][frame], KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 3);
                    }
                    if(bonus >= 0 && !point.hidden) {
                        g.drawImage(LevelManager.bonusSprites[bonus][tickFrame], KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 36);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tests the shot against the coin while it is appearing, shown or vanishing, using a per-axis
     * test within 2 × radius before the exact distance. A hit scores 500 × 2^difficulty and sets
     * the coin to -1 so updateBonus schedules a new one. It returns true unless the shot is colour
     * 8, which keeps flying.
     */
    private static boolean checkTargetHit() {
        if(bonusState == 1 || bonusState == 2 || bonusState == 3) {
            int[] target = (int[]) targets.elementAt(targetIndex);
            int limit = KeyConfig.intToFixed(radius << 1);
            int dist = limit;
            if(Math.abs(shotX - target[0]) < limit && Math.abs(shotY - target[1]) < limit) {
                dist = Coords.distance(new Coords(shotX, shotY), new Coords(target[0], target[1]));
            }

            if(dist < limit) {
                LevelManager.levelScore += (500 * (1 << GameMain.difficulty));
                LevelManager.groupsCleared++;
                if(LevelManager.multiplier > 1) {
                    LevelManager.chainReactions++;
                }

                Particle.spawn(12, KeyConfig.fixedToInt(target[0]), KeyConfig.fixedToInt(target[1]), 0);
                Particle.spawn(12, KeyConfig.fixedToInt(shotX), KeyConfig.fixedToInt(shotY), 0);
                Particle.spawnWithLabel(10, KeyConfig.fixedToInt(target[0]), KeyConfig.fixedToInt(target[1]), "500", 0);
                bonusState = -1;
                if(shotColor == 8) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Draws the coin in bonusState 1 to 3 and advances its loop frame on each call. In state 1 the
     * index length - bonusTimer - 1 plays newCoinSprites forward as bonusTimer counts down; in
     * state 3 bonusTimer plays them backwards. The target entry is read before the state is
     * checked, so targets must not be empty.
     */
    private static void drawBonus(Graphics g) {
        ++animFrame;
        if(animFrame >= LevelManager.coinSprites.length) {
            animFrame = 0;
        }

        if(targetIndex < 0 || targetIndex >= targets.size()) {
            targetIndex = 0;
        }

        int[] target = (int[]) targets.elementAt(targetIndex);
        switch(bonusState) {
            case 1:
                g.drawImage(LevelManager.newCoinSprites[LevelManager.newCoinSprites.length - bonusTimer - 1], KeyConfig.fixedToInt(target[0]), KeyConfig.fixedToInt(target[1]), 3);
                break;

            case 2:
                g.drawImage(LevelManager.coinSprites[animFrame], KeyConfig.fixedToInt(target[0]), KeyConfig.fixedToInt(target[1]), 3);
                break;

            case 3:
                g.drawImage(LevelManager.newCoinSprites[bonusTimer], KeyConfig.fixedToInt(target[0]), KeyConfig.fixedToInt(target[1]), 3);
        }
    }

    /**
     * Finds the ball whose visible track point is nearest the shot within 2 × radius. On success
     * it fills in index, deltaX, deltaY, timer and insertPosition for state 2 and returns true.
     * For shot colour 8 no ball is chosen: each ball in the box that is also within 2 × spacing is
     * destroyed at once for 20 × 2^difficulty points, and the method returns false.
     */
    private static boolean findNearestItem() {
        int dist = KeyConfig.intToFixed(radius << 1);
        int nearest = -1;

        for(int i = 0; i < items.size(); ++i) {
            TrackItem item = (TrackItem) items.elementAt(i);
            if(item.kind == 1 && item.position >= 0 && item.position < LevelManager.trackPoints.length) {
                Coords point = LevelManager.trackPoints[item.position];
                if(Math.abs(point.x - shotX) <= KeyConfig.intToFixed(radius << 1) && Math.abs(point.y - shotY) <= KeyConfig.intToFixed(radius << 1) && !point.hidden) {
                    int itemDist = Coords.distance(new Coords(shotX, shotY), point);
                    if(itemDist < dist && shotColor != 8) {
                        nearest = i;
                        dist = itemDist;
                    }

                    if(shotColor == 8 && itemDist < KeyConfig.intToFixed(spacing << 1)) {
                        Particle.spawn(item.colorIndex + 2, KeyConfig.fixedToInt(point.x), KeyConfig.fixedToInt(point.y), 0);
                        ++comboCount;
                        LevelManager.ballsBlownUp++;
                        LevelManager.levelScore += 20 * (1 << GameMain.difficulty);
                        collectPickup(item.bonus);
                        LevelManager.ballsDestroyed++;
                        // Decrementing i makes the loop revisit the slot the next ball moved into.
                        items.removeElementAt(i--);
                    }
                }
            }
        }

        if(dist < KeyConfig.intToFixed(radius << 1)) {
            TrackItem item = (TrackItem) items.elementAt(nearest);
            // Chooses the side by comparing the shot's distance to the track points two behind and
            // two ahead of the hit ball; a point beyond either end becomes point 0. Example: a
            // shot nearer the point ahead gets index nearest + 1 and goes in ahead of the ball.
            int rightIndex = item.position - 2;
            int leftIndex = item.position + 2;

            Coords rightPoint = LevelManager.trackPoints[rightIndex < 0 ? 0 : rightIndex];
            Coords leftPoint = LevelManager.trackPoints[leftIndex >= LevelManager.trackPoints.length ? 0 : leftIndex];
            int rightDist = Coords.distance(new Coords(shotX, shotY), rightPoint);
            int leftDist = Coords.distance(new Coords(shotX, shotY), leftPoint);
            TrackItem hitItem = (TrackItem) items.elementAt(nearest);
            Coords hitPoint = LevelManager.trackPoints[hitItem.position];
            deltaX = hitPoint.x - shotX;
            deltaY = hitPoint.y - shotY;
            // negative index: insert on the other side of the hit ball
            index = leftDist > rightDist ? -(nearest + 1) : nearest + 1;
            timer = 2;
            insertPosition = hitItem.position;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the coin cycle. -1 schedules a wait of 5000 ms plus nextRandomBelow(5000). 0 counts
     * that down and picks a random target. 1 plays the appearing frames, one per call. 2 shows the
     * coin for another such wait. 3 plays the vanishing frames and returns to 0. A hit sets -1,
     * which restarts the cycle.
     */
    private static void updateBonus() {
        switch (bonusState) {
            case -1:
                bonusState = 0;
                bonusTimer = KeyConfig.nextRandomBelow(5000) + 5000;
                break;
            case 0:
                bonusTimer = (int) (bonusTimer - Platform.tickMs);
                if (bonusTimer < 0) {
                    bonusState = 1;
                    bonusTimer = LevelManager.newCoinSprites.length - 1;
                    targetIndex = KeyConfig.nextRandomBelow(targets.size());
                }
                break;

            case 1:
                --bonusTimer;
                if (bonusTimer < 0) {
                    bonusState = 2;
                    bonusTimer = KeyConfig.nextRandomBelow(5000) + 5000;
                }
                break;

            case 2:
                bonusTimer = (int) (bonusTimer - Platform.tickMs);
                if (bonusTimer < 0) {
                    bonusState = 3;
                    bonusTimer = LevelManager.newCoinSprites.length - 1;
                }
                break;

            case 3:
                --bonusTimer;
                if (bonusTimer < 0) {
                    bonusState = 0;
                    bonusTimer = KeyConfig.nextRandomBelow(5000) + 5000;
                }
        }

    }

    /**
     * Empties only the chain; the queue, targets and shot state stay as they are.
     */
    private static void clearItems() {
        items.removeAllElements();
    }

}
