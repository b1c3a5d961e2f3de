/*
 * Keeps one static list of short-lived effects, each stored as a type code, a position and a frame
 * counter. The effects include sprite animations, coins that fly to the top of the screen, numeric
 * labels drawn as dots, and a rotating orbit of kernel sprites. The spawn methods append to the
 * list, updateAll advances every particle once and removes finished ones, and drawAll renders each
 * one by type from LevelManager's sprite arrays. loadEffects must run before any type 10 or 11
 * label is drawn, because it fills glyphShapes. A negative frame works as a start delay: advance
 * counts it up while drawParticle skips it.
 */
package com.jalrorel.game.zumzumia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

final class Particle
{
    /**
     * Stays null until loadEffects runs, and its null check is also what stops loadEffects from
     * running its body twice.
     */
    private static int[][][] glyphShapes; // point offsets of each glyph shape
    
    /**
     * Only spawnWithLabel checks this flag; spawn and spawnBurst add particles whatever its value.
     */
    static boolean enabled = true;
    static Vector particles = new Vector();
    
    /**
     * Extra degrees added to the orbit's 5-degree turn on every advance of a type 18 particle.
     */
    static int angleStep = 0;
    /**
     * Starts as 300 in fixed point, and loadEffects multiplies it by the same screen factor as the
     * glyph offsets.
     */
    private static int glyphSpacing = KeyConfig.intToFixed(0x12C);
    
    int posY;
    int posX;
    int type;
    /**
     * Animation step, which type 18 uses as an angle in degrees instead; negative values delay the
     * start.
     */
    int frame;
    int[] glyphs; // glyph indices into glyphShapes

    /**
     * Maps '0' to '9' to glyphs 0 to 9, 'x' to 10 and '-' to 11; any other character keeps the
     * array default of 0 and draws as glyph 0. glyphs stays null when glyphStr is null.
     */
    private Particle(int type, int x, int y, String glyphStr, int frame)
    {
        this.type = type;
        this.posX = x;
        this.posY = y;
        this.frame = frame;
        if (glyphStr != null)
        {
            this.glyphs = new int[glyphStr.length()];
            for (int i = 0; i < glyphs.length; i++)
            {
                char c = glyphStr.charAt(i);
                if (c >= '0' && c <= '9')
                    glyphs[i] = (c - '0');
                else
                if (c == 'x')
                    glyphs[i] = 0xA;
                else
                if (c == '-')
                    glyphs[i] = 0xB;
            }
        }
    }

    /**
     * Runs its body only once. Offsets and glyphSpacing are both scaled by the same screen-width
     * factor.
     */
    static void loadEffects()
    {
        if (glyphShapes != null)
            return;
        // Scale factor equal to centerX divided by 2000, computed with KeyConfig's fixed-point
        // helpers; for example, a centerX of 240 gives 0.12.
        int linearScale = KeyConfig.fixedDivide(KeyConfig.intToFixed(Screen.centerX), KeyConfig.intToFixed(0x7D0));
        glyphSpacing = KeyConfig.fixedMultiply(glyphSpacing, linearScale);
        ByteArrayInputStream rawBytes = new ByteArrayInputStream(KeyConfig.readResourceBytes("dataBin.pack", "effects"));
        DataInputStream s = new DataInputStream(rawBytes);
        try
        {
        	// The array is assigned before any byte is read, so a read failure still leaves it
        	// non-null and later calls will not retry.
        	glyphShapes = new int[12][][];
        	for (int i = 0; i < glyphShapes.length; i++)
        	{
        		// Each record holds a point count, one ignored byte, and then one x byte and one y
        		// byte per point.
        		int size = s.read();
        		s.read();
        		glyphShapes[i] = new int[size][2];
        		for (int j = 0; j < size; j++)
        		{
        			// Subtracting 25 centres the coordinate byte on zero, and the result is then
        			// multiplied by 10 and by the screen scale.
        			int x = s.read() - 25;
        			int y = s.read() - 25;
        			glyphShapes[i][j][0] = KeyConfig.fixedMultiply(KeyConfig.intToFixed(x) * 10, linearScale);
        			glyphShapes[i][j][1] = KeyConfig.fixedMultiply(KeyConfig.intToFixed(y) * 10, linearScale);
        		}
        	}
        } catch (Exception e)
        {
        }		
    	finally
    	{
    		try { s.close(); rawBytes.close(); } catch (Exception e) {}
    	}
    }

    /**
     * Spawns one type 12 particle at the point and five road effects of type 2 plus a random value
     * below 7. The five are scattered in a square as wide as gunDownSprite is tall, centred on the
     * point, and each waits a random 0 to 4 frames before it starts.
     */
    static void spawnBurst(int x, int y)
    {
        int size = LevelManager.gunDownSprite.getHeight();
        int half = size >> 1;
        Particle.spawn(12, x, y, 0);
        for (int i = 0; i < 5; i++)
            Particle.spawn(2 + KeyConfig.nextRandomBelow(7), KeyConfig.nextRandomBelow(size) + x - half, KeyConfig.nextRandomBelow(size) + y - half, -KeyConfig.nextRandomBelow(5));
    }

    /**
     * Type 15 is never stored; it expands into rings of type 16 explosions instead. The rings sit
     * at radii 0, radius, …, 5×radius, with 12 particles per ring spaced 30° apart, so 72
     * particles in all. Each outer ring starts one frame later than the ring inside it. The
     * radius-0 ring stacks its 12 particles on the centre.
     */
    static void spawn(int type, int x, int y, int frame)
    {
        if (type != 15)
        {
            particles.addElement(new Particle(type, x, y, null, frame));
        } else {
            int maxRadius = TrackItem.radius * 6;
            int startFrame = 0;
            for (int r = 0; r < maxRadius; r += TrackItem.radius, startFrame--)
            {
                for (int a = 0; a < 360; a += 30)
                {
                    // Sine drives x and cosine drives y, so angle 0 points along +y.
                    int px = x + KeyConfig.fixedToInt(KeyConfig.sinDegrees(a) * r);
                    int py = y + KeyConfig.fixedToInt(KeyConfig.cosDegrees(a) * r);
                    particles.addElement(new Particle(16, px, py, null, startFrame));
                }
            }
        }
    }

    /**
     * Used for the type 10 and 11 labels, which need the glyph string; nothing is added while
     * enabled is false.
     */
    static void spawnWithLabel(int type, int x, int y, String glyphStr, int frame)
    {
        if (!enabled)
            return;
        particles.addElement(new Particle(type, x, y, glyphStr, frame));
    }

    /**
     * Draws in list order, so later-spawned particles appear on top.
     */
    static void drawAll(Graphics g)
    {
        for (int i = 0; i < particles.size(); i++)
            ((Particle) particles.elementAt(i)).drawParticle(g);
    }
    
    private void drawParticle(Graphics g)
    {
        // Types that have no case here (0, 13, 14 and 15) draw nothing.
        switch (this.type)
        {
            case 1: {
                if (this.frame < 0)
                    break;
                g.drawImage(LevelManager.effRoadSprites[this.frame], this.posX, this.posY, 0x03);
                break;
            }
            case 17:
            {
                // A coin plays four phases: newCoin frames, coin frames, coin frames again, then
                // newCoin frames again. With 4 newCoin and 6 coin sprites, frames 0–3, 4–9, 10–15
                // and 16–19 cover the phases, and advance ends the coin at 20.
                if (this.frame >= 0 && this.frame < LevelManager.newCoinSprites.length)
                        g.drawImage(LevelManager.newCoinSprites[this.frame], this.posX, this.posY, 0x03);
                if (this.frame >= LevelManager.newCoinSprites.length && this.frame < LevelManager.newCoinSprites.length + LevelManager.coinSprites.length)
                	g.drawImage(LevelManager.coinSprites[this.frame - LevelManager.newCoinSprites.length], this.posX, this.posY, 0x03);
                if (this.frame >= LevelManager.newCoinSprites.length + LevelManager.coinSprites.length && this.frame < LevelManager.newCoinSprites.length + (LevelManager.coinSprites.length << 1))
                	g.drawImage(LevelManager.coinSprites[this.frame - (LevelManager.newCoinSprites.length) - (LevelManager.coinSprites.length)], this.posX, this.posY, 0x03);
                if (this.frame >= LevelManager.newCoinSprites.length + (LevelManager.coinSprites.length << 1)
                    && this.frame < (LevelManager.newCoinSprites.length << 1) + (LevelManager.coinSprites.length << 1))
                {
                    g.drawImage(LevelManager.newCoinSprites[this.frame - (LevelManager.newCoinSprites.length + (LevelManager.coinSprites.length << 1))], this.posX, this.posY, 0x03);
                }
                break;
            }
            case 2: 
            case 3:
            case 4:
            case 5: 
            case 6: 
            case 7:
            case 8:
            case 9: {
                if (this.frame < 0)
                    break;
                // Types 2 to 9 select rows 0 to 7 of roadEffectSprites.
                g.drawImage(LevelManager.roadEffectSprites[this.type - 2][this.frame], this.posX, this.posY, 0x03);
                break;
            }
            case 10: 
            case 11:
            {
                // After the first 2L frames, where L is the effRoadSprites length, the index is
                // mirrored so the label shrinks back. With L = 8, frame 17 maps to 32 − 17 − 1 =
                // 14.
                int frameIndex = this.frame;
                if (frameIndex >= LevelManager.effRoadSprites.length << 1)
                    frameIndex = (LevelManager.effRoadSprites.length << 2) - frameIndex - 1;
                // The scale grows in proportion to (frameIndex + L/2) / L, so with L = 8 a
                // frameIndex of 4 gives a base ratio of 1, which is then multiplied by a constant
                // factor.
                int linearScale = KeyConfig.fixedMultiply(KeyConfig.fixedDivide(KeyConfig.intToFixed(frameIndex + (LevelManager.effRoadSprites.length >> 1)), KeyConfig.intToFixed(LevelManager.effRoadSprites.length)), KeyConfig.fixedDivide(1, 2));
                int labelStride = KeyConfig.fixedToInt(KeyConfig.fixedMultiply(glyphSpacing, linearScale));
                int w = this.glyphs.length * labelStride;
                // Centres the row of glyphs on posX. For example, 3 glyphs with a stride of 10
                // start at posX − 10 and land at posX − 10, posX and posX + 10.
                int labelStart = this.posX - ((w - labelStride) >> 1);
                for (int i = 0; i < this.glyphs.length; i++)
                {
                	for (int j = 0; j < glyphShapes[this.glyphs[i]].length; j++)
                	{
                		int x = labelStart + KeyConfig.fixedToInt(KeyConfig.fixedMultiply(glyphShapes[this.glyphs[i]][j][0], linearScale));
                		int y = this.posY + KeyConfig.fixedToInt(KeyConfig.fixedMultiply(glyphShapes[this.glyphs[i]][j][1], linearScale));
                		// Each sprite frame lasts four ticks; every point of a glyph is drawn as
                		// one sprite, from effRoadSprites for type 10 or from roadEffectSprites[1]
                		// for type 11. This local frame shadows the field of the same name.
                		int frame = this.frame >> 2;
                		if (this.frame >= 0 && frame >= 0 && frame < LevelManager.effRoadSprites.length && this.type == 0xA)
                			g.drawImage(LevelManager.effRoadSprites[frame], x, y, 0x03);
                		if (this.frame >= 0 && frame >= 0 && frame < LevelManager.roadEffectSprites[1].length && this.type == 0xB)
                			g.drawImage(LevelManager.roadEffectSprites[1][frame], x, y, 0x03);
                	}
                	labelStart += labelStride;
                }
                break;
            }
            case 12: {
                if (this.frame < 0)
                    break;
                g.drawImage(LevelManager.boomSprites[this.frame], this.posX, this.posY, 0x03);
                break;
            }
            case 16: {
                if (this.frame < 0)
                    break;
                g.drawImage(LevelManager.explosionSprites[this.frame], this.posX, this.posY, 0x03);
                break;
            }
            case 18: {
                // Draws nine sprites in three triples whose angles trail by 0°, 15° and 30°, and
                // the points within each triple are 120° apart.
                if (this.frame < 0 || this.frame >= 360)
                    break;
                int angle = this.frame + 330;
                if (angle >= 360)
                    angle -= 360;
                // x is halved and y is quartered, so the first point of each triple moves on an
                // ellipse twice as wide as it is tall.
                int x = KeyConfig.fixedToInt(KeyConfig.sinDegrees(angle) * (TrackItem.radius * 3)) >> 1;
                int y = KeyConfig.fixedToInt(KeyConfig.cosDegrees(angle) * (TrackItem.radius * 3)) >> 2;
                g.drawImage(LevelManager.kernelSprites[5], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((KeyConfig.sinDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                g.drawImage(LevelManager.kernelSprites[5], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((-KeyConfig.sinDegrees(angle) - (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                g.drawImage(LevelManager.kernelSprites[5], x + this.posX, y + this.posY, 3);

                angle = this.frame + 345;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt(KeyConfig.sinDegrees(angle) * (TrackItem.radius * 3)) >> 1;
                y = KeyConfig.fixedToInt(KeyConfig.cosDegrees(angle) * (TrackItem.radius * 3)) >> 2;
                // The sprite is chosen by angle: 4 when the angle is strictly between 60 and 120
                // or between 240 and 300, otherwise 3 when it is between 90 and 270, otherwise 5.
                // For example, 100 gives 4, 150 gives 3 and 30 gives 5.
                int t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((KeyConfig.sinDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((-KeyConfig.sinDegrees(angle) - (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);

                angle = this.frame;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt(KeyConfig.sinDegrees(angle) * (TrackItem.radius * 3)) >> 1;
                y = KeyConfig.fixedToInt(KeyConfig.cosDegrees(angle) * (TrackItem.radius * 3)) >> 2;
                // The leading triple picks from sprites 0 to 2 using the same angle bands as the
                // middle triple.
                t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((KeyConfig.sinDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);
                angle += 120;
                if (angle >= 360)
                    angle -= 360;
                x = KeyConfig.fixedToInt((-KeyConfig.sinDegrees(angle) - (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                y = KeyConfig.fixedToInt((KeyConfig.cosDegrees(angle) + (KeyConfig.sinDegrees(angle) << 1)) * TrackItem.radius) >> 1;
                t = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                g.drawImage(LevelManager.kernelSprites[t], x + this.posX, y + this.posY, 3);
                break;
            }
        }
    }

    /**
     * Returns true while at least one remaining particle is of a type other than 18, so the
     * endlessly looping orbit alone never keeps the result true.
     */
    static boolean updateAll()
    {
        int potencialRoadParticlesCount = 0;
        for (int i = 0; i < particles.size(); i++)
        {
            if (((Particle) particles.elementAt(i)).advance())
            {
                // Stepping i back makes the element that shifts into slot i get checked on the
                // next pass.
                particles.removeElementAt(i--);
            } else
            {
                if (((Particle) particles.elementAt(i)).type != 18)
                    potencialRoadParticlesCount++;
            }
        }
		return potencialRoadParticlesCount > 0;
    }
    
    /**
     * Returns true once a one-shot animation ends. Type 18 loops forever, and types with no case
     * here never end, so they stay in the list.
     */
    private boolean advance()
    {
        switch (this.type) {
            case 1: {
                this.frame++;
                if (this.frame == LevelManager.effRoadSprites.length)
                {
                    this.type = 0;
                    this.frame = 0;
                    return true;
                }
                break;
            }
            case 2: 
            case 3: 
            case 4: 
            case 5:
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                this.frame++;
                if (this.frame == LevelManager.roadEffectSprites[this.type - 2].length)
                {
                    this.type = 0;
                    this.frame = 0;
                    return true;
                }
                break;
            }
            case 17: {
                this.frame++;
                // A finished coin adds 10 × 2^difficulty to levelScore; for example, difficulty 2
                // adds 40.
                if (this.frame >= (LevelManager.newCoinSprites.length << 1) + (LevelManager.coinSprites.length << 1))
                {
                    this.type = 0;
                    this.frame = 0;
                    LevelManager.levelScore += (1 << GameMain.difficulty) * 10;
                    return true;
                }
                // In the second half of its frames the coin moves an eighth of the remaining
                // distance toward (centerX, 0) each tick. For example, posX 100 with centerX 240
                // moves by 140 >> 3 = 17.
                if ((this.frame >= LevelManager.newCoinSprites.length + LevelManager.coinSprites.length) && (this.frame < (LevelManager.newCoinSprites.length << 1) + (LevelManager.coinSprites.length << 1)))
                {
                    this.posX += (Screen.centerX - this.posX) >> 3;
                    this.posY += (-this.posY) >> 3;
                }
                break;
            }
            case 10: 
            case 11:
            {
                this.frame++;
                // During the first 2L ticks the label grows in place. After that the frame rises
                // by 2 per tick and the label slides a quarter of the way toward (centerX, 0) each
                // tick. With L = 8, ticks 1–15 stay in place, the next eight ticks move it through
                // frames 17 to 31, and the tick after that ends it.
                if (this.frame >= LevelManager.effRoadSprites.length << 1)
                {
                    this.frame++;
                    if (this.frame >= LevelManager.effRoadSprites.length << 2)
                    {
                        this.type = 0;
                        this.frame = 0;
                        return true;
                    }
                    this.posX += (Screen.centerX - this.posX) >> 2;
                    this.posY += (-this.posY) >> 2;
                }
                break;
            }
            case 12: {
                this.frame++;
                if (this.frame == LevelManager.boomSprites.length)
                {
                    this.type = 0;
                    this.frame = 0;
                    return true;
                }
                break;
            }
            case 16: {
                this.frame++;
                if (this.frame == LevelManager.explosionSprites.length)
                {
                    this.type = 0;
                    this.frame = 0;
                    return true;
                }
                break;
            }
            case 18:
            {
                // A single subtraction keeps the angle below 360 only while angleStep + 5 is less
                // than 360.
                this.frame += angleStep + 5;
                if (this.frame >= 360)
                	this.frame -= 360;
            	break;
            }
        }
        return false;
    }
}
