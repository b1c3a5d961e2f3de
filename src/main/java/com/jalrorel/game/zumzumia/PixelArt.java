/*
 * Parses a text asset into a static table of frames per animation. Each instance steps through one
 * animation and paints its current frame as a filled rectangle. The table is shared, so a new load
 * replaces it for every instance, and only one slot is loaded at a time. count, draw and update
 * index the table directly, so a load must have succeeded before them.
 */
package com.jalrorel.game.zumzumia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The animated control pictures of help. The animations come from the text asset
 * {@code <name>.txt}: one frame a line, {@code animation x y width height RRGGBB ticks}, frames
 * in order, blank lines and lines starting with '#' ignored. A frame is a filled rectangle placed
 * relative to the point it is drawn at, and stays up for the given number of updates.
 */
final class PixelArt {
	/** animation, frame: {x, y, width, height, colour, ticks} */
	private static int[][][] animations;
	private static int loadedSlot = -1;
	/** The animation this plays: the first index of getBounds. */
	int frames;
	int frameIdx;
	private int ticks;

	PixelArt(int animation) {
		frames = animation;
	}

	/** Loads the animations of {@code <name>.txt} into the slot; status(slot) is 0 when that worked. */
	static void load(String name, int slot) {
		// Clearing first means a failed load leaves status at 1 instead of keeping the previous
		// slot's data.
		animations = null;
		loadedSlot = -1;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(Midlet.openResource(name + ".txt"), "UTF-8"));
			Vector list = new Vector();
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#') {
					continue;
				}

				String[] parts = line.split("\\s+");
				int animation = Integer.parseInt(parts[0]);
				// Animation numbers may come in any order and may skip values; each gap gets an
				// empty frame list.
				while (list.size() <= animation) {
					list.addElement(new Vector());
				}

				((Vector) list.elementAt(animation)).addElement(new int[]{Integer.parseInt(parts[1]),
						Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
						Integer.parseInt(parts[5], 16), Integer.parseInt(parts[6])});
			}

			reader.close();
			int[][][] loaded = new int[list.size()][][];
			for (int i = 0; i < loaded.length; ++i) {
				Vector frameList = (Vector) list.elementAt(i);
				loaded[i] = new int[frameList.size()][];
				frameList.copyInto(loaded[i]);
			}

			// The table is published only after the whole file parses, so one bad line, such as a
			// missing field or a non-number, loads nothing.
			animations = loaded;
			loadedSlot = slot;
		} catch (Exception ignored) {
			// a missing or broken file leaves the slot unloaded
		}
	}

	/** 0 when the slot holds loaded animations, 1 otherwise. */
	static int status(int slot) {
		return animations != null && slot == loadedSlot ? 0 : 1;
	}

	/** {x, y, width, height} of a frame, relative to the point the animation is drawn at. */
	static int[] getBounds(int animation, int frame) {
		// A new array is returned, so callers cannot change the table through it.
		int[] f = animations[animation][frame];
		return new int[]{f[0], f[1], f[2], f[3]};
	}

	/** Starts the animation from its first frame. */
	void prepare() {
		frameIdx = 0;
		ticks = 0;
	}

	int count() {
		return animations[frames].length;
	}

	void draw(Graphics g, int x, int y) {
		int[] f = animations[frames][frameIdx];
		Graphics.setColor(f[4]);
		g.fillRect(x + f[0], y + f[1], f[2], f[3]);
	}

	/** Moves to the next frame, after the last the first, once the frame's ticks have passed. */
	void update() {
		if (++ticks >= animations[frames][frameIdx][5]) {
			ticks = 0;
			// Example: in a 3-frame animation at frame 2 with ticks 4, the fourth update wraps to
			// frame 0.
			frameIdx = (frameIdx + 1) % count();
		}
	}
}
