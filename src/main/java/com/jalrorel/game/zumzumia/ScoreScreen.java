/*
 * Draws and drives the game's menu picker panel and its full-screen text views: paged help, plain
 * text, the high-score table and letter-grid name entry. show(mode) paints a static backdrop once
 * into the shared off-screen background image and sets state. paint or paintPicker copies that
 * backdrop each frame and draws the changing content on top. The handle methods then read the
 * KeyConfig key flags and the Screen touch fields to move scrollOffset, the cursor or the letter
 * selection. Touch hits found while painting are turned into those same key flags or
 * Screen.touchedIndex, and the handlers consume them. Instances are single option pickers that
 * rely on the static panel geometry from show(1); high scores persist in a RecordStore named "hs"
 * plus scoreSlot.
 */
package com.jalrorel.game.zumzumia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ScoreScreen {
	/**
	 * Screen mode. It is 1 for the picker panel, or 2 to 5 for help, text, scores and name entry,
	 * and is written only by show.
	 */
	static int state = 0;
	/**
	 * Number of normalFont lines that fit the text area; listHeight starts as this count times the
	 * font height.
	 */
	private static int visibleRows = 0;
	private static int listWidth = 0;
	private static int listHeight = 0;
	private static int listX = 0;
	private static int listY = 0;
	/**
	 * Half the height of the soft-bar frame; the scroll track is shortened by twice this value.
	 */
	private static int scrollHalf = 0;
	private static String title = "";
	static String softLeft = "";
	static String softRight = "";
	private static GameImage[] selFrames;
	private static GameImage[] arrowFrames;
	/**
	 * Vertical distance between picker rows, derived in show(1) from the font and selection-frame
	 * heights.
	 */
	private static int itemSpacing;
	/**
	 * Length in pixels of the scroll-bar track; scrollTrackY and scrollTrackX place its top end.
	 */
	private static int scrollTrack = 0;
	private static int scrollTrackY = 0;
	private static int scrollTrackX = 0;
	/**
	 * maxTextWidth and maxOptionCount only ever grow, each time a picker is constructed, and
	 * show(1) sizes the panel from them.
	 */
	private static int maxTextWidth = 0;
	private static int maxOptionCount = 0;
	/**
	 * Current help page. The page buttons keep it in 0..3, and it is reset to 0 after leaving from
	 * page 3.
	 */
	private static int helpPage = 0;
	/**
	 * Counted in text lines for the line views, but in pixels when the alternative help layout in
	 * pixelItems is shown.
	 */
	private static int scrollOffset = 0;
	/**
	 * Becomes true once the "help1_alt" property exists and is never set back to false in this
	 * class.
	 */
	private static boolean altHelp = false;
	/**
	 * Each element is an Object[] of content, an int[] {x, y, anchor} relative to the list area,
	 * and for strings a BitmapFont.
	 */
	private static Vector pixelItems = null;
	/**
	 * Total pixel height of the pixelItems layout; scrolling is limited by it.
	 */
	private static int pixelHeight = 0;
	public static boolean controlsHelpShown = false;
	static GameImage background;
	private static GameImage scrollUp;
	private static GameImage scrollDown;
	private static GameImage thumb;
	private static GameImage[] softFrames;
	private static Graphics graphics;
	static String[] lines;
	static int[] scores;
	/**
	 * Earliest time at which another touch-driven scroll step is accepted.
	 */
	private static long nextScrollTime = System.currentTimeMillis();
	/**
	 * Cleared at the start of paint and set once a touch has been used, so the drag handling and
	 * the soft-bar taps that follow ignore it.
	 */
	private static boolean handled = false;
	private static int delta;
	/**
	 * Index into letterSlots of the highlighted letter, 0..25.
	 */
	private static int selected = 0;
	/**
	 * One row per letter A to Z in order: {char code, x, y, hint font height, width of "W"}. The
	 * index therefore equals letter minus 'A'.
	 */
	private static int[][] letterSlots;
	private static int nameBoxX = 0;
	private static int nameBoxY = 0;
	/**
	 * Name being entered; the letter-adding paths in handleNameInput stop at 10 characters.
	 */
	static String nameBuffer = "GYZMEZ";
	/**
	 * listLeft, listTop, listPixelW and listPixelH describe the picker panel's inner area, already
	 * inset by 3 pixels on each side.
	 */
	private static int listLeft = 0;
	private static int listTop = 0;
	private static int listPixelW = 0;
	private static int listPixelH = 0;
	/**
	 * Widest alternative text among all rows plus the width of "WW"; it sets the width of the
	 * selection bar and its touch zones.
	 */
	int labelWidth;
	/**
	 * Each row holds alternative strings, and selectedIdx picks which one is shown; optionIds
	 * gives each row an id for lookup.
	 */
	String[][] options;
	int[] optionIds;
	int[] selectedIdx;
	int cursor;
	int topIndex;
	/**
	 * Picks the record store, so different slots keep separate score tables.
	 */
	static int scoreSlot = 0;
	/**
	 * Letter typed directly (as opposed to chosen on the grid), waiting for handleNameInput to
	 * consume it; 0 means none.
	 */
	static char pendingKey = 0;
	static long lastKeyTime = 0L;

	// Partner letter on a keypad that carries two letters per key.
	private static char mapChar(char ch) {
		// Letters not listed are returned unchanged, and the mapping is one-way: 'A' gives 'S',
		// but 'S' comes back as 'S'.
		if (ch == 'A') {
			ch = 'S';
		} else if (ch == 'B') {
			ch = 'N';
		} else if (ch == 'C') {
			ch = 'V';
		} else if (ch == 'D') {
			ch = 'F';
		} else if (ch == 'E') {
			ch = 'R';
		} else if (ch == 'G') {
			ch = 'H';
		} else if (ch == 'J') {
			ch = 'K';
		} else if (ch == 'O') {
			ch = 'P';
		} else if (ch == 'Q') {
			ch = 'W';
		} else if (ch == 'T') {
			ch = 'Y';
		} else if (ch == 'U') {
			ch = 'I';
		} else if (ch == 'Z') {
			ch = 'X';
		}

		return ch;
	}

	/**
	 * Widens the shared maxTextWidth and maxOptionCount so that show(1), which sizes the panel from
	 * these values when it runs, fits the widest and longest picker built so far.
	 */
	ScoreScreen(String[][] options, int[] optionIds) {
		this.options = options;
		this.optionIds = optionIds;
		// New int array, so every row starts by showing its first alternative.
		this.selectedIdx = new int[this.options.length];
		this.cursor = 0;
		this.topIndex = 0;
		// labelWidth must be computed before the shared maxima below are widened with it.
		this.computeLabelWidth();
		maxTextWidth = maxTextWidth < this.labelWidth ? this.labelWidth : maxTextWidth;
		maxOptionCount = maxOptionCount < this.options.length ? this.options.length : maxOptionCount;
	}

	/**
	 * Builds the backdrop for a mode, updates the shared layout fields and sets state. Mode 1 lays
	 * out the picker panel; modes 2 to 5 lay out the text views; other values change nothing but
	 * the trailing pause.
	 */
	static void show(int mode) {
		// The backdrop image is created once at the current screen size and reused; each later
		// call paints over it.
		if (background == null) {
			background = GameImage.createBlank(Screen.width, Screen.height);
			graphics = background.getGraphics();
		}

		switch (mode) {
			case 1: {
				GameImage splash = null;
				// The splash is used only when no required size is set (-1) or it equals the
				// screen, and the "splashInMenu" setting is not false.
				if ((GameMain.requiredWidth == -1 || GameMain.requiredWidth == Screen.width)
						&& (GameMain.requiredHeight == -1 || GameMain.requiredHeight == Screen.height)
						&& KeyConfig.getBoolean("splashInMenu", true)) {
					splash = PackLoader.loadImage("spl");
				}

				if (splash == null) {
					// Without a splash, the backdrop is tiled edge to edge with
					// GameMain.backImage.
					for (int y = 0; y < Screen.height; y += GameMain.backImage.getHeight()) {
						for (int x = 0; x < Screen.width; x += GameMain.backImage.getWidth()) {
							graphics.drawImage(GameMain.backImage, x, y, 20);
						}
					}
				} else {
					graphics.drawImage(splash, background.getWidth() >> 1, background.getHeight() >> 1, 3);
				}

				Platform.gcAndSleep(10L);
				GameImage titleImage = PackLoader.loadImage("title");
				GameImage scarab = PackLoader.loadImage("scarab");
				PackLoader pack = new PackLoader("menu.pack");
				GameImage tile = pack.getImage("mnuTile");
				GameImage tileBottom = pack.getImage("mnuTileD");
				GameImage tileLeft = pack.getImage("mnuTileL");
				GameImage tileRight = pack.getImage("mnuTileR");
				selFrames = pack.loadFrames("mnuSel");
				scrollDown = pack.getImage("mnuScrD");
				scrollUp = pack.getImage("mnuScrU");
				arrowFrames = new GameImage[]{pack.getImage("mnuSelL"), pack.getImage("mnuSelR")};
				// Font height plus half the extra height of the selection frame plus a quarter
				// font height; for example a 12 px font and a 20 px frame give 12 + 4 + 3 = 19.
				itemSpacing = GameMain.normalFont.getHeight()
						+ (selFrames[1].getHeight() - GameMain.normalFont.getHeight() >> 1)
						+ (GameMain.normalFont.getHeight() >> 2);
				// Each header image adds its height plus 5 px, and a missing image still reserves
				// 5 px.
				int headerHeight = (titleImage != null ? titleImage.getHeight() + 5 : 5)
						+ (scarab != null ? scarab.getHeight() + 5 : 5);
				int rows = (background.getHeight() - headerHeight) / tile.getHeight();

				// shrink the panel down to what the longest menu needs
				for (int neededRows = maxOptionCount * itemSpacing / tile.getHeight(); rows - 1 > neededRows; --rows) {
					;
				}

				int panelBottom = headerHeight + tile.getHeight() * rows;
				int cols = background.getWidth() / tile.getWidth();

				// Same shrinking rule for columns, driven by maxTextWidth.
				for (int neededCols = maxTextWidth / tile.getWidth(); cols - 1 > neededCols; --cols) {
					;
				}

				// A third of the height left below the panel; the title is drawn one gap from the
				// top, and the panel starts two gaps below the header height.
				int gap = (background.getHeight() - panelBottom) / 3;
				listLeft = background.getWidth() - tile.getWidth() * cols >> 1;
				listTop = (titleImage != null ? titleImage.getHeight() + 5 : 5)
						+ (scarab != null ? scarab.getHeight() + 5 : 5) + (gap << 1);
				listPixelW = cols * tile.getWidth();
				listPixelH = rows * tile.getHeight();
				if (titleImage != null) {
					graphics.drawImage(titleImage, Screen.width >> 1, gap, 17);
					// gap now holds the y of the scarab: one gap, the title height, then another
					// gap.
					gap = gap + titleImage.getHeight() + gap;
				}

				if (scarab != null) {
					graphics.drawImage(scarab, Screen.width >> 1, gap, 17);
				}

				for (int y = listTop; y < listTop + listPixelH; y += tile.getHeight()) {
					for (int x = listLeft; x < listLeft + listPixelW; x += tile.getWidth()) {
						graphics.drawImage(tile, x, y, 20);
					}
				}

				for (int x = listLeft; x < listLeft + listPixelW; x += tile.getWidth()) {
					graphics.drawImage(tileBottom, x, listTop + listPixelH, 6);
				}

				for (int y = listTop; y < listTop + listPixelH; y += tile.getHeight()) {
					graphics.drawImage(tileLeft, listLeft, y, 17);
					graphics.drawImage(tileRight, listLeft + listPixelW - 1, y, 17);
				}

				// Corner decorations are drawn only in the full game; any exception there skips
				// the remaining corners without failing the layout.
				if (LevelLoader.fullGame) {
					try {
						graphics.drawImage(pack.getImage("mnuDecorLU"), listLeft - tileLeft.getWidth(),
								listTop - tileLeft.getWidth(), 20);
						graphics.drawImage(pack.getImage("mnuDecorRU"), listLeft + listPixelW + tileLeft.getWidth(),
								listTop - tileLeft.getWidth(), 24);
						graphics.drawImage(pack.getImage("mnuDecorLD"), listLeft - tileLeft.getWidth(),
								listTop + listPixelH + tileLeft.getWidth(), 36);
						graphics.drawImage(pack.getImage("mnuDecorRD"), listLeft + listPixelW + tileLeft.getWidth(),
								listTop + listPixelH + tileLeft.getWidth(), 40);
					} catch (Exception ignored) {
					}
				}

				// Shrinks the stored area by 3 px on each side so items and touch zones stay
				// inside the border tiles.
				listLeft += 3;
				listTop += 3;
				listPixelW -= 6;
				listPixelH -= 6;
				state = 1;
				break;
			}
			case 2:
			case 3:
			case 4:
			case 5: {
				PackLoader pack = new PackLoader("menu.pack");
				// A colour adjustment is set only for tiling the dimmed backdrop and is set back
				// to zeros right after.
				PackLoader.setColorAdjust(0, -60, -50, false);
				GameImage back = GameMain.backImage;

				for (int y = 0; y < Screen.height; y += back.getHeight()) {
					for (int x = 0; x < Screen.width; x += back.getWidth()) {
						graphics.drawImage(back, x, y, 20);
					}
				}

				PackLoader.setColorAdjust(0, 0, 0, false);
				Platform.gcAndSleep(10L);
				softFrames = new GameImage[3];
				softFrames[0] = pack.getImage("softRL");
				softFrames[1] = pack.getImage("softC");
				softFrames[2] = pack.getImage("softLR");
				thumb = pack.getImage("scrC");
				GameImage barTop = pack.getImage("gBarU");
				GameImage barBottom = pack.getImage("gBarU");

				for (int x = 0; x < Screen.width; x += barTop.getWidth()) {
					graphics.drawImage(barTop, x, 0, 20);
					graphics.drawImage(barBottom, x, Screen.height, 36);
				}

				// Example with a 320 px screen, 20 px soft frame and 14 px font: area 280, 20
				// visible rows, listY 20, track from y 30 with length 260.
				scrollHalf = softFrames[1].getHeight() >> 1;
				int areaHeight = Screen.height - (softFrames[1].getHeight() << 1);
				scrollTrackX = Screen.width - thumb.getWidth();
				scrollTrackY = softFrames[1].getHeight() + (softFrames[1].getHeight() >> 1);
				scrollTrack = areaHeight - (scrollHalf << 1);
				listWidth = Screen.width - (thumb.getWidth() << 1);
				visibleRows = areaHeight / GameMain.normalFont.getHeight();
				listHeight = visibleRows * GameMain.normalFont.getHeight();
				listX = Screen.width - listWidth >> 1;
				listY = (areaHeight - listHeight >> 1) + softFrames[1].getHeight();
				// Name entry adds the letter grid and the name box under the text.
				if (mode == 5) {
					int cellHeight = GameMain.hintFont.getHeight() + 2;
					int cellWidth = GameMain.hintFont.getStringWidth("W") + 2;
					// Row width is a whole number of cells, so full rows are centred without a
					// partial cell.
					int rowWidth = (listWidth / cellWidth) * cellWidth;
					if (letterSlots == null) {
						letterSlots = new int[26][5];
					}

					int perRow = listWidth / cellWidth;
					// Rounds up. For example a 200 px list and 12 px cells give 16 per row and 2
					// rows, the second holding 10 letters.
					int rowCount = 26 / perRow + (26 % perRow > 0 ? 1 : 0);
					int rowX = listX + (listWidth - rowWidth >> 1) + 1;
					// The grid sits at the bottom of the list area, 1 px above its lower edge.
					int gridY = listY + listHeight - rowCount * cellHeight - 1;
					Graphics.setColor(65280);
					graphics.drawRect(rowX - 3, gridY - 4, rowWidth + 1, rowCount * cellHeight + 4);
					int slot = 0;
					int rowY = gridY;
					char letter = 'A';

					// The outer loop advances one row height each pass; the inner loop places up
					// to a row's worth of letters, recording each letter's slot and drawing it.
					for (int left = 26; left > 0; rowY += cellHeight) {
						// the last, shorter row is centred
						if (left < perRow) {
							rowX = listX + (listWidth - left * cellWidth >> 1);
						}

						for (int x = rowX; x < rowX + rowWidth && left > 0; --left) {
							letterSlots[slot][0] = letter;
							letterSlots[slot][1] = x;
							letterSlots[slot][2] = rowY;
							letterSlots[slot][3] = GameMain.hintFont.getHeight();
							letterSlots[slot][4] = GameMain.hintFont.getStringWidth("W");
							GameMain.hintFont.draw(graphics, "" + letter, x, rowY, 20);
							x += cellWidth;
							++slot;
							++letter;
						}
					}

					// The box is as wide as ten "W"s, matching the 10-character limit on
					// nameBuffer.
					int boxWidth = GameMain.normalFont.getStringWidth("WWWWWWWWWW") + 2;
					int boxX = listX + (listWidth - boxWidth >> 1);
					int boxY = -6 - GameMain.normalFont.getHeight() + gridY;
					Graphics.setColor(16776960);
					graphics.drawRect(boxX - 2, boxY - 1, boxWidth + 4, GameMain.normalFont.getHeight() + 1);
					nameBoxX = boxX;
					nameBoxY = boxY;
					// Text lines are cut off 5 px above the name box so the prompt never overlaps
					// it.
					listHeight = boxY - 5 - listY;
				}

				state = mode;
				break;
			}
			default:
				break;
		}

		Platform.gcAndSleep(10L);
	}

	/**
	 * scoreSlot is set before loadScores so the right record store is read; show(4) resets listY
	 * and listHeight before they are used below.
	 */
	static void openScore(int slot, String leftKey, String rightKey) {
		scoreSlot = slot;
		title = KeyConfig.getString("mnuScore");
		show(4);
		loadScores();
		int offset;
		// The shift happens before the subtraction: when the table is shorter than the area, listY
		// moves down by half the spare height. For example (280 - 10 * 14) >> 1 = 70. show resets
		// listY on each call, so shifts do not add up.
		if ((offset = listHeight - lines.length * GameMain.normalFont.getHeight() >> 1) > 0) {
			listY += offset;
		}

		scrollOffset = 0;
		softLeft = leftKey == null ? "" : KeyConfig.getString(leftKey);
		softRight = rightKey == null ? "" : KeyConfig.getString(rightKey);
	}

	/**
	 * Draws the current text view over the backdrop, then the soft bars. Touch hits found here
	 * become key flags or a letter index that the handlers read later.
	 */
	static void paint(Graphics g) {
		handled = false;
		if (state == 2 || state == 3 || state == 4 || state == 5) {
			g.drawImage(background, 0, 0, 20);
			boolean hasScrollBar = drawScrollBar(g);
			// Adding "WW" pads the title band; the clip keeps the repeated middle frame within
			// that width, and the end caps are drawn just outside it.
			int titleWidth = GameMain.titleFont.getStringWidth(title + "WW");
			int titleLeft;
			g.setClip(titleLeft = Screen.width - titleWidth >> 1, 0, titleWidth, Screen.height);

			for (int x = 0; x < titleWidth; x += softFrames[1].getWidth()) {
				g.drawImage(softFrames[1], titleLeft + x, 0, 20);
			}

			g.setClip(0, 0, Screen.width, Screen.height);
			g.drawImage(softFrames[0], titleLeft - softFrames[0].getWidth(), 0, 20);
			g.drawImage(softFrames[2], titleLeft + titleWidth, 0, 20);
			GameMain.titleFont.draw(g, title, titleLeft + (titleWidth >> 1), softFrames[1].getHeight(), 33);
			if (state == 2 && altHelp && pixelItems != null) {
				// With a scroll bar the content moves left by half the thumb width, leaving room
				// for the bar.
				int left = listX + (hasScrollBar ? -(thumb.getWidth() >> 1) : 0);
				drawPixelItems(g, pixelItems, 0, -scrollOffset, new int[]{left, listY, listWidth, listHeight});
			} else {
				// Draws at most visibleRows lines, starting at line scrollOffset.
				int line = scrollOffset;
				int y = listY;
				int row = 0;

				while (true) {
					if (row >= visibleRows || line >= lines.length) {
						break;
					}

					String text = lines[line];
					BitmapFont font = GameMain.normalFont;
					// Text and name-entry views centre their lines; help and scores align left.
					int anchor = state != 3 && state != 5 ? 20 : 17;
					int offsetX = state != 3 && state != 5 ? 0 : listWidth >> 1;
					// a leading '~' marks a centred heading line
					if (text.startsWith("~")) {
						text = lines[line].substring(1, text.length());
						font = GameMain.titleFont;
						anchor = 17;
						offsetX = listWidth >> 1;
					}

					if (hasScrollBar) {
						offsetX -= thumb.getWidth() >> 1;
					}

					// Scores draw scores[line] at the right edge; lines and scores share the same
					// index.
					if (state == 4) {
						font.draw(g, "" + scores[line], listWidth + listX + offsetX, y, 24);
					}

					font.draw(g, text, listX + offsetX, y, anchor);
					y = GameMain.normalFont.getHeight() + y;
					++line;
					++row;
				}
			}

			if (state == 5) {
				GameMain.normalFont.draw(g, nameBuffer, nameBoxX, nameBoxY, 20);
				Graphics.setColor(65280);
				g.drawRect(letterSlots[selected][1] - 1, letterSlots[selected][2] - 1, letterSlots[selected][3] + 1,
						letterSlots[selected][4] + 1);
				// A touch on a letter cell selects it and hands its index to handleNameInput
				// through Screen.touchedIndex; clearing pointerState stops the same touch from
				// also hitting a soft bar.
				if (Screen.pointerState == 1 || Screen.pointerState == 2) {
					for (int slot = 0; slot < letterSlots.length; ++slot) {
						if (Screen.hitArea(letterSlots[slot][1], letterSlots[slot][2],
								letterSlots[slot][1] + letterSlots[slot][3], letterSlots[slot][2] + letterSlots[slot][4])) {
							selected = slot;
							Screen.touchedIndex = slot;
							Screen.pointerState = 0;
							handled = true;
						}
					}
				} else {
					Screen.touchedIndex = -1;
				}
			}

			// Soft bars come last so that their tap checks see the handled flag already set by the
			// scroll bar or the letter grid.
			drawSoftBar(g, softLeft, false);
			drawSoftBar(g, softRight, true);
		}

	}

	/**
	 * Draws one soft-key label at the bottom edge and turns a tap on it into a soft-key state; an
	 * empty label draws nothing and takes no touch.
	 */
	private static void drawSoftBar(Graphics graphics, String text, boolean right) {
		if (!text.equals("")) {
			int textWidth = GameMain.titleFont.getStringWidth(text);
			int left;
			// With "BBSofts" the side flag is inverted before both placement and key choice. The
			// left label is then drawn centred at two thirds of the width, and a tap on it sets
			// the right soft key.
			if (KeyConfig.getBoolean("BBSofts", false)) {
				if (!right) {
					right = true;
				} else {
					right = false;
				}

				left = (!right ? Screen.width / 3 : Screen.width * 2 / 3) - (textWidth >> 1);
			} else {
				if (!right) {
					left = softFrames[0].getWidth();
				} else {
					left = Screen.width - softFrames[0].getWidth();
				}

				if (right) {
					left -= textWidth;
				}
			}

			graphics.setClip(left, 0, textWidth, Screen.height);

			for (int x = 0; x < textWidth; x += softFrames[1].getWidth()) {
				graphics.drawImage(softFrames[1], left + x, Screen.height, 36);
			}

			graphics.setClip(0, 0, Screen.width, Screen.height);
			graphics.drawImage(softFrames[0], left - softFrames[0].getWidth(), Screen.height, 36);
			graphics.drawImage(softFrames[2], left + textWidth, Screen.height, 36);
			GameMain.titleFont.draw(graphics, text, left + (textWidth >> 1), Screen.height, 33);
			if (!handled) {
				// The tap zone is the label plus one frame height on each side, at least 72 px
				// wide, moved left to stay on screen, and covers the bottom 50 px. For example 40
				// px text with a 20 px frame gives an 80 px zone.
				int touchLeft = left - softFrames[1].getHeight();
				int touchWidth = (softFrames[1].getHeight() << 1) + textWidth;
				if (touchWidth < 72) {
					touchWidth = 72;
				}

				if (touchLeft + touchWidth > Screen.width) {
					touchLeft = Screen.width - touchWidth;
				}

				boolean touched = Screen.tapArea(touchLeft, Screen.height - 50, touchWidth + touchLeft, Screen.height);
				if (touched) {
					if (!right) {
						KeyConfig.setKeyState(KeyConfig.softKey1, touched);
						Screen.pointerState = 0;
					} else {
						KeyConfig.setKeyState(KeyConfig.rightSoftKey1, touched);
						Screen.pointerState = 0;
					}
				}
			}
		}

	}

	/**
	 * Draws pixelItems relative to bounds, shifted by offsetX and offsetY. The clip is set to
	 * bounds before each item, and items that do not overlap the area vertically are skipped.
	 */
	private static void drawPixelItems(Graphics graphics, Vector items, int offsetX, int offsetY, int[] bounds) {
		if (items != null && bounds != null) {
			int count = items.size();

			for (int index = 0; index < count; ++index) {
				graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
				Object[] item = (Object[]) items.elementAt(index);
				Object content = item[0];
				int[] placement = (int[]) item[1];
				int x = bounds[0] + offsetX + placement[0];
				int y = bounds[1] + offsetY + placement[1];
				if (content instanceof String) {
					BitmapFont font = (BitmapFont) item[2];
					if (font.getHeight() + y > bounds[1] && y < bounds[1] + bounds[3]) {
						font.draw(graphics, (String) content, x, y, placement[2]);
					}
				} else if (content instanceof GameImage) {
					GameImage image = (GameImage) content;
					if (image.getHeight() + y > bounds[1] && y < bounds[1] + bounds[3]) {
						graphics.drawImage(image, x, y, placement[2]);
					}
				} else if (content instanceof PixelArt) {
					PixelArt art = (PixelArt) content;
					int[] frameBounds;
					// Uses the frame's own top offset and height from PixelArt.getBounds, so
					// animated frames of different size are tested correctly.
					if ((frameBounds = PixelArt.getBounds(art.frames, art.frameIdx))[1] + y + frameBounds[3] > bounds[1]
							&& frameBounds[1] + y < bounds[1] + bounds[3]) {
						art.draw(graphics, x, y);
					}

					// Animation advances every call, even when the art is off screen.
					art.update();
				}
			}

		}
	}

	/**
	 * The table is kept in descending order. The new entry goes before the first strictly lower
	 * score, lower entries move down and the last one drops off. For example, adding 300 to [500,
	 * 300, 100] puts it at index 2 and drops 100, so the older equal score stays above. A score
	 * that beats none is neither added nor saved.
	 */
	static void addScore(String name, int score) {
		for (int i = 0; i < lines.length; ++i) {
			if (scores[i] < score) {
				if (i + 1 != lines.length) {
					System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
					System.arraycopy(lines, i, lines, i + 1, lines.length - i - 1);
				}

				lines[i] = name;
				scores[i] = score;
				saveScores();
				break;
			}
		}

	}

	static void openText(String titleKey, String text, String leftKey, String rightKey) {
		// A title beginning with "_" is used literally without the underscore. Soft-key texts
		// beginning with "_" are kept as given, underscore included.
		if (titleKey.startsWith("_")) {
			title = titleKey.substring(1);
		} else {
			title = KeyConfig.getString(titleKey);
		}

		show(3);
		// Wrapping must follow show(3), which sets listWidth.
		lines = wrapText(listWidth, text);
		int offset;
		if ((offset = listHeight - lines.length * GameMain.normalFont.getHeight() >> 1) > 0) {
			listY += offset;
		}

		scrollOffset = 0;
		softLeft = leftKey == null ? "" : (leftKey.startsWith("_") ? leftKey : KeyConfig.getString(leftKey));
		softRight = rightKey == null ? "" : (rightKey.startsWith("_") ? rightKey : KeyConfig.getString(rightKey));
	}

	/**
	 * Runs the help screen. The first call outside state 2 builds it at the current page. Later
	 * calls scroll and turn pages. It returns true when the user leaves help: back from page 0, or
	 * forward from page 3, which also resets helpPage to 0.
	 */
	static boolean handleHelpInput() {
		if (state == 2) {
			if (!handled) {
				if (altHelp && pixelItems != null) {
					// Dragging scrolls by pixels in the picture layout (step 1) or by lines (step
					// of one font height), clamped to the content.
					if ((delta = Screen.drag(false, 1)) != 0) {
						scrollOffset += delta;
						if (scrollOffset + listHeight > pixelHeight) {
							scrollOffset = pixelHeight - listHeight;
						}

						if (scrollOffset < 0) {
							scrollOffset = 0;
						}

						handled = true;
					}
				} else if ((delta = Screen.drag(false, GameMain.normalFont.getHeight())) != 0) {
					scrollOffset += delta;
					if (scrollOffset + visibleRows > lines.length) {
						scrollOffset = lines.length - visibleRows;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}

					handled = true;
				}
			}

			if (KeyConfig.key8Down) {
				KeyConfig.key8Down = false;
				// Keys 8 and 2 move one font height in the picture layout, or one line otherwise.
				if (altHelp && pixelItems != null) {
					scrollOffset += GameMain.normalFont.getHeight();
					if (scrollOffset + listHeight > pixelHeight) {
						scrollOffset = pixelHeight - listHeight;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				} else {
					++scrollOffset;
					if (scrollOffset + visibleRows > lines.length) {
						scrollOffset = lines.length - visibleRows;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				}
			} else if (KeyConfig.key2Down) {
				KeyConfig.key2Down = false;
				if (altHelp && pixelItems != null) {
					scrollOffset -= GameMain.normalFont.getHeight();
					if (scrollOffset + listHeight > pixelHeight) {
						scrollOffset = pixelHeight - listHeight;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				} else {
					--scrollOffset;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
			} else if (KeyConfig.bbsoftsRightKey) {
				KeyConfig.bbsoftsRightKey = false;
				// In in-game help the back key returns false without changing the page.
				if (GameMain.state == GameMain.STATE_GAME_HELP2) {
					return false;
				}

				if (helpPage == 0) {
					return true;
				}

				showHelpPage(helpPage - 1);
			} else if (KeyConfig.bbsoftsLeftKey) {
				KeyConfig.bbsoftsLeftKey = false;
				if (helpPage == 3) {
					helpPage = 0;
					return true;
				}

				showHelpPage(helpPage + 1);
			}
		} else {
			show(2);
			showHelpPage(helpPage);
		}

		return false;
	}

	/**
	 * Splits text into lines no wider than width. The explicit break pass is used only with the
	 * system font when "wrapBySpace" is off; otherwise the raw text is wrapped directly.
	 */
	private static String[] wrapText(int width, String text) {
		String broken = GameMain.normalFont.insertLineBreaks(text, width);
		Vector wrapped;
		if (BitmapFont.useSystemFont & !KeyConfig.getBoolean("wrapBySpace", false)) {
			wrapped = GameMain.normalFont.wrap(broken, width);
		} else {
			wrapped = GameMain.normalFont.wrap(text, width);
		}

		String[] result = new String[wrapped.size()];
		wrapped.copyInto(result);
		return result;
	}

	/**
	 * Handles the text and score views. It returns 0 when nothing was chosen or in any other
	 * state, 1 for key 5, 2 for the right soft key and 3 for the left soft key. In
	 * STATE_VIEW_SCORES2 each of these three opens the "URL" setting and clears Platform.running.
	 */
	static int handleScoreInput() {
		byte result = 0;
		if (state != 3 && state != 4) {
			return result;
		} else {
			// Drag scrolling is clamped so the last page stays full when there are more lines than
			// rows.
			if (!handled && (delta = Screen.drag(false, GameMain.normalFont.getHeight())) != 0) {
				scrollOffset += delta;
				if (scrollOffset + visibleRows > lines.length) {
					scrollOffset = lines.length - visibleRows;
				}

				if (scrollOffset < 0) {
					scrollOffset = 0;
				}

				handled = true;
			}

			if (KeyConfig.key8Down) {
				KeyConfig.key8Down = false;
				++scrollOffset;
				if (scrollOffset + visibleRows > lines.length) {
					scrollOffset = lines.length - visibleRows;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
			} else if (KeyConfig.key2Down) {
				KeyConfig.key2Down = false;
				--scrollOffset;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else if (KeyConfig.bbsoftsRightKey) {
				KeyConfig.bbsoftsRightKey = false;
				if (GameMain.state == GameMain.STATE_VIEW_SCORES2) {
					Screen.openUrl(KeyConfig.getString("URL"));
					Platform.running = false;
				}

				result = 2;
			} else if (KeyConfig.bbsoftsLeftKey) {
				if (GameMain.state == GameMain.STATE_VIEW_SCORES2) {
					Screen.openUrl(KeyConfig.getString("URL"));
					Platform.running = false;
				}

				KeyConfig.bbsoftsLeftKey = false;
				result = 3;
			} else if (KeyConfig.key5Down) {
				if (GameMain.state == GameMain.STATE_VIEW_SCORES2) {
					Screen.openUrl(KeyConfig.getString("URL"));
					Platform.running = false;
				}

				KeyConfig.key5Down = false;
				result = 1;
			}

			return result;
		}
	}

	/**
	 * Same layout steps as openText, with show(5) adding the letter grid, and with OK and Clear as
	 * the soft labels.
	 */
	static void openNameEntry() {
		title = KeyConfig.getString("strName");
		show(5);
		lines = wrapText(listWidth, KeyConfig.getString("txtEnterName"));
		int offset;
		if ((offset = listHeight - lines.length * GameMain.normalFont.getHeight() >> 1) > 0) {
			listY += offset;
		}

		scrollOffset = 0;
		softLeft = KeyConfig.getString("strOK");
		softRight = KeyConfig.getString("strClear");
	}

	/**
	 * Loads the text and soft labels for a help page. When the alternative help exists, it also
	 * builds the pixel layout used instead of plain lines.
	 */
	private static void showHelpPage(int page) {
		if (GameMain.state == GameMain.STATE_GAME_HELP2) {
			title = KeyConfig.getString("mnuHelp");
		} else {
			title = KeyConfig.getString("strPage") + " " + (page + 1);
		}

		if (KeyConfig.properties.get("help1_alt") != null) {
			altHelp = true;
		}

		// Page 1 switches to "help1_alt" once altHelp is latched; the other pages always use
		// "help" plus the page number.
		String text = page == 1 && altHelp ? KeyConfig.getString("help1_alt")
				: KeyConfig.getString("help" + page);
		lines = wrapText(listWidth, text);
		helpPage = page;
		scrollOffset = 0;
		softLeft = KeyConfig.getString("strPrev");
		softRight = KeyConfig.getString("strNext");
		// Page 0 replaces Prev with Menu and page 3 replaces Next with Menu; in-game help
		// overrides both to an empty left label and Next.
		if (page == 0) {
			softLeft = KeyConfig.getString("strMenu");
		} else if (page == 3) {
			softRight = KeyConfig.getString("strMenu");
		}

		if (GameMain.state == GameMain.STATE_GAME_HELP2) {
			softLeft = "";
			softRight = KeyConfig.getString("strNext");
		}

		if (altHelp) {
			pixelItems = new Vector();
			pixelHeight = 0;
			int y = 0;

			// Each ordinary line adds a text item and moves y by its font height; a heading with
			// '~' uses the title font and is centred.
			for (int line = 0; line < lines.length; ++line) {
				// a "[PIX]" line is replaced by the control pictures
				if ("[PIX]".equals(lines[line])) {
					PixelArt.load("ctrlp", 0);
					// The animated block is added only when loading reports status 0. Its three
					// arts sit at 1/6, 1/2 and 5/6 of the width, for example x = 40, 120 and 200
					// on a 240 px list.
					if (PixelArt.status(0) == 0) {
						y += 10;
						int minTop = 0;
						PixelArt[] arts = new PixelArt[3];
						int maxHeight = 0;

						for (int art = 0; art < 3; ++art) {
							arts[art] = new PixelArt(art);
							arts[art].prepare();

							for (int frame = 0; frame < arts[art].count(); ++frame) {
								int[] bounds = PixelArt.getBounds(art, frame);
								if (bounds[3] > maxHeight) {
									maxHeight = bounds[3];
								}

								// minTop starts at 0, so only frames reaching above their origin
								// push the block down, keeping their tops at y.
								if (bounds[1] < minTop) {
									minTop = bounds[1];
								}
							}
						}

						int x = listWidth / 6;

						for (int art = 0; art < 3; x += listWidth / 3) {
							pixelItems.addElement(new Object[]{arts[art], new int[]{x, y - minTop, 17}});
							++art;
						}

						y += maxHeight + 10;
						// Each picture block adds its tallest height plus 20, matching the 10 px
						// margins above and below it.
						pixelHeight += maxHeight + 20;
					}

					y += 10;
					int picture = 0;
					int x = listWidth / 4;
					int maxHeight = 0;

					// Two still pictures at 1/4 and 3/4 of the width; one that fails to load is
					// skipped, and the row keeps the height of the other.
					while (picture < 2) {
						try {
							GameImage image = GameImage.loadFromAssets("/ctrlp" + picture + ".png");
							pixelItems.addElement(new Object[]{image, new int[]{x, y, 17}});
							if (image.getHeight() > maxHeight) {
								maxHeight = image.getHeight();
							}
						} catch (IOException ignored) {
						}

						++picture;
						x += listWidth / 2;
					}

					y += maxHeight + 10;
					pixelHeight += maxHeight + 20;
				} else {
					String lineText = lines[line];
					int anchor;
					BitmapFont font;
					int offsetX;
					if (lineText.startsWith("~")) {
						lineText = lines[line].substring(1, lineText.length());
						font = GameMain.titleFont;
						anchor = 17;
						offsetX = listWidth >> 1;
					} else {
						font = GameMain.normalFont;
						anchor = 20;
						offsetX = 0;
					}

					pixelItems.addElement(new Object[]{lineText, new int[]{offsetX, y, anchor}, font});
					pixelHeight += font.getHeight();
					y += font.getHeight();
				}
			}

		}
	}

	/**
	 * Draws the scroll bar only when the content is taller than the area, and returns whether it
	 * did. A touch at either end of the track sets key 2 or key 8 at most every 200 ms.
	 */
	private static boolean drawScrollBar(Graphics graphics) {
		boolean shown = false;
		if (lines.length > visibleRows || altHelp && state == 2 && pixelHeight > listHeight) {
			shown = true;
			int range = altHelp && state == 2 ? pixelHeight - listHeight : lines.length - visibleRows;
			// The thumb position is proportional to the scroll position. For example 30 lines in
			// 20 rows give a range of 10, and scrollOffset 5 on a 260 px track starting at 30
			// gives y = 160.
			int thumbY = scrollOffset * scrollTrack / range + scrollTrackY;
			Graphics.setColor(11171584);
			int centerX = scrollTrackX + (thumb.getWidth() >> 1);
			graphics.drawLine(centerX, scrollTrackY, centerX, scrollTrackY + scrollTrack);
			graphics.fillRect(centerX - 2, scrollTrackY - 2, 5, 5);
			graphics.fillRect(centerX - 2, scrollTrackY - 2 + scrollTrack, 5, 5);
			graphics.drawImage(thumb, scrollTrackX, thumbY, 6);
			if ((Screen.pointerState == 1 || Screen.pointerState == 2) && nextScrollTime <= System.currentTimeMillis()) {
				// A 20 px zone at the top of the track acts as key 2, and one at the bottom acts
				// as key 8. Both set handled so the drag code and the soft bars ignore the same
				// touch.
				if (Screen.tapArea(scrollTrackX, scrollTrackY - 3, Screen.width,
						scrollTrackY - 3 + 20)) {
					KeyConfig.key2Down = true;
					nextScrollTime = System.currentTimeMillis() + 200L;
					handled = true;
				}

				if (Screen.tapArea(scrollTrackX, scrollTrackY + scrollTrack - 20, Screen.width,
						scrollTrackY + scrollTrack + 3)) {
					KeyConfig.key8Down = true;
					nextScrollTime = System.currentTimeMillis() + 200L;
					handled = true;
				}
			}
		}

		return shown;
	}

	/**
	 * Handles the name-entry screen. It returns 2 when the right soft key confirms and 0
	 * otherwise; every other input only edits nameBuffer or moves the selection.
	 */
	static int handleNameInput() {
		if (state == 5) {
			if (Screen.touchedIndex != -1) {
				// Tapping the already selected letter acts as key 5 and appends it; tapping
				// another letter only selects it.
				if (selected == Screen.touchedIndex) {
					KeyConfig.key5Down = true;
				} else {
					selected = Screen.touchedIndex;
				}

				Screen.touchedIndex = -1;
			}

			// a repeated press on a two-letter key switches to the partner letter
			if (ScoreScreen.pendingKey != 0
					&& KeyConfig.getBoolean("BB_Pearl", false)) {
				// Within 2 s of the last typed key, a repeated letter toggles to its partner. For
				// example "A", then A again gives "S", then A again gives "A" back: the last
				// character is removed and the new letter appended.
				if (System.currentTimeMillis() - ScoreScreen.lastKeyTime < 2000L
						&& ScoreScreen.nameBuffer.length() > 0) {
					char last;
					if (ScoreScreen.pendingKey == (last = ScoreScreen.nameBuffer
							.charAt(ScoreScreen.nameBuffer.length() - 1))) {
						ScoreScreen.pendingKey = ScoreScreen.mapChar(ScoreScreen.pendingKey);
						ScoreScreen.nameBuffer = ScoreScreen.nameBuffer.substring(0,
								ScoreScreen.nameBuffer.length() - 1);
					} else if (ScoreScreen.mapChar(ScoreScreen.pendingKey) == last) {
						ScoreScreen.nameBuffer = ScoreScreen.nameBuffer.substring(0,
								ScoreScreen.nameBuffer.length() - 1);
					}
				}

				ScoreScreen.lastKeyTime = System.currentTimeMillis();
			}

			if (ScoreScreen.pendingKey != 0) {
				// pendingKey must be 'A' to 'Z', because it indexes letterSlots directly.
				selected = ScoreScreen.pendingKey - 'A';
				if (ScoreScreen.nameBuffer.length() < 10) {
					ScoreScreen.nameBuffer = ScoreScreen.nameBuffer
							+ (char) letterSlots[selected][0];
				}

				ScoreScreen.pendingKey = 0;
				KeyConfig.resetKeyState();
			}

			if (KeyConfig.bbsoftsRightKey) {
				KeyConfig.bbsoftsRightKey = false;
				return 2;
			}

			if (KeyConfig.bbsoftsLeftKey) {
				// Deletes the last character; an empty name stays empty.
				if (ScoreScreen.nameBuffer.length() > 0) {
					ScoreScreen.nameBuffer = ScoreScreen.nameBuffer.substring(0,
							ScoreScreen.nameBuffer.length() - 1);
				}
			} else if (KeyConfig.key5Down) {
				if (ScoreScreen.nameBuffer.length() < 10) {
					ScoreScreen.nameBuffer = ScoreScreen.nameBuffer
							+ (char) letterSlots[selected][0];
				}
			} else if (KeyConfig.key4Down) {
				// Keys 4 and 6 step through the letters in order, wrapping from A to Z and back.
				--selected;
				if (selected < 0) {
					selected = letterSlots.length - 1;
				}
			} else if (KeyConfig.key6Down) {
				++selected;
				if (selected >= letterSlots.length) {
					selected = 0;
				}
			} else {
				int best;
				int candidate;
				int bestDistance;
				if (KeyConfig.key2Down) {
					best = ScoreScreen.selected;
					candidate = ScoreScreen.selected;

					// nearest letter in a row above
					for (bestDistance = Integer.MAX_VALUE; candidate >= 0; --candidate) {
						if (ScoreScreen.letterSlots[ScoreScreen.selected][2] > ScoreScreen.letterSlots[candidate][2]) {
							int distance = Math.abs(ScoreScreen.letterSlots[ScoreScreen.selected][1] - ScoreScreen.letterSlots[candidate][1])
									+ Math.abs(ScoreScreen.letterSlots[ScoreScreen.selected][2] - ScoreScreen.letterSlots[candidate][2]);
							if (distance < bestDistance) {
								best = candidate;
								bestDistance = distance;
							}
						}
					}

					ScoreScreen.selected = best;
				} else if (KeyConfig.key8Down) {
					best = ScoreScreen.selected;
					candidate = ScoreScreen.selected;

					// nearest letter in a row below
					for (bestDistance = Integer.MAX_VALUE; candidate < ScoreScreen.letterSlots.length; ++candidate) {
						if (ScoreScreen.letterSlots[ScoreScreen.selected][2] < ScoreScreen.letterSlots[candidate][2]) {
							int distance = Math.abs(ScoreScreen.letterSlots[ScoreScreen.selected][1] - ScoreScreen.letterSlots[candidate][1])
									+ Math.abs(ScoreScreen.letterSlots[ScoreScreen.selected][2] - ScoreScreen.letterSlots[candidate][2]);
							if (distance < bestDistance) {
								best = candidate;
								bestDistance = distance;
							}
						}
					}

					ScoreScreen.selected = best;
				}
			}

			KeyConfig.resetKeyState();
		}

		return 0;
	}

	/**
	 * Returns a value from KeyConfig.randomInRange, negated when the application property named by
	 * vendorHeader equals the string decoded from "VVC". In that case, or when the
	 * microEditionSdkKey property matches instead, it also writes into KeyConfig.properties. Any
	 * exception leaves the result as drawn and stops further writes.
	 */
	static int verifyFlag() {
		Hashtable properties = KeyConfig.properties;
		int scale = KeyConfig.scaleDivisor;
		int result = KeyConfig.randomInRange();
		try {
			String key = new String(KeyConfig.vendorHeader);
			String value = Midlet.getAppProperty(key);
			String expected = new String(KeyConfig.hexToBytes(KeyConfig.getString("VVC"), scale, false));
			if (!value.equals(expected)) {
				if (Midlet.getAppProperty(new String(KeyConfig.microEditionSdkKey)).equals(expected)) {
					properties.put(key, "" + -result);
				}
			} else {
				result = -result;
				properties.put(key, "" + result);
				if (Midlet.getAppProperty(new String(KeyConfig.cldcHeader)).equals("1.1")) {
					properties.put(key, "1.1");
				} else {
					properties.put(key, "1.0");
				}

				if (Midlet.getAppProperty(new String(KeyConfig.midpHeader)).equals("1.0")) {
					properties.put(key, "1.0");
				} else {
					properties.put(key, "2.0");
				}
			}
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Ten placeholder entries using the "strEmpty" text with score 0; addScore keeps this length.
	 */
	private static void resetScores() {
		lines = new String[10];
		scores = new int[10];

		for (int i = 0; i < lines.length; ++i) {
			lines[i] = KeyConfig.getString("strEmpty");
			scores[i] = 0;
		}

	}

	/**
	 * Defaults are set first, so a missing or unreadable store still leaves a table. Record 1
	 * holds one count byte followed by that many UTF name and int score pairs. It returns true
	 * only after every pair has been read.
	 */
	private static boolean loadScores() {
		resetScores();
		RecordStore store = null;
		boolean loaded = false;

		try {
			DataInputStream in;
			if ((store = RecordStore.open("hs" + scoreSlot, true)).getCount() != 0) {
				in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				int count = in.read();
				lines = new String[count];
				scores = new int[count];

				for (int i = 0; i < count; ++i) {
					lines[i] = in.readUTF();
					scores[i] = in.readInt();
				}

				in.close();
				loaded = true;
			}
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				Platform.sleep(10L);
			}

		}

		return loaded;
	}

	private static void saveScores() {
		RecordStore store = null;

		try {
			store = RecordStore.open("hs" + scoreSlot, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The count is written as a single byte, matching the in.read() in loadScores.
			out.write(lines.length);

			for (int i = 0; i < lines.length; ++i) {
				out.writeUTF(lines[i]);
				out.writeInt(scores[i]);
			}

			byte[] data = bytes.toByteArray();
			// The table always lives in one record: it overwrites record 1 when the store has any
			// record, otherwise adds the first. Exceptions are swallowed, so a failed save keeps
			// whatever was stored before.
			if (store.getCount() != 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			out.close();
		} catch (Exception ignored) {
		} finally {
			if (store != null) {
				Platform.sleep(10L);
			}

		}

	}

	/**
	 * Widest alternative across all rows and values, plus the width of "WW" as padding.
	 */
	private void computeLabelWidth() {
		this.labelWidth = 0;

		for (int option = 0; option < this.options.length; ++option) {
			for (int value = 0; value < this.options[option].length; ++value) {
				int width;
				if (this.labelWidth < (width = GameMain.normalFont.getStringWidth(this.options[option][value]))) {
					this.labelWidth = width;
				}
			}
		}

		this.labelWidth += GameMain.normalFont.getStringWidth("WW");
	}

	/**
	 * Finds the row whose id matches and stores the value, wrapping any value at or past the row's
	 * length to 0. It returns the stored index, or -1 when no row has that id.
	 */
	final int setSelection(int id, int value) {
		for (int i = 0; i < this.optionIds.length; ++i) {
			if (this.optionIds[i] == id) {
				this.selectedIdx[i] = value;
				if (value >= this.options[i].length) {
					this.selectedIdx[i] = 0;
				}

				return this.selectedIdx[i];
			}
		}

		return -1;
	}

	final int getSelection(int id) {
		for (int i = 0; i < this.optionIds.length; ++i) {
			if (this.optionIds[i] == id) {
				return this.selectedIdx[i];
			}
		}

		return -1;
	}

	/**
	 * Draws the picker only in state 1. When the rows fit, they are centred in the panel.
	 * Otherwise room is kept for the arrows and only whole rows are shown: for example a 200 px
	 * panel, 10 px arrows and 19 px spacing leave 170 px and 8 visible rows.
	 */
	final void paintPicker(Graphics graphics) {
		if (state == 1) {
			graphics.drawImage(background, 0, 0, 20);
			boolean scrollable = false;
			int totalHeight = (this.options.length) * itemSpacing;
			int visibleHeight;
			int firstY;
			if (totalHeight <= listPixelH) {
				firstY = listTop + (listPixelH - totalHeight >> 1) + (itemSpacing >> 1);
				visibleHeight = totalHeight;
			} else {
				scrollable = true;
				int areaTop = listTop + scrollDown.getHeight()
						+ (scrollDown.getHeight() + itemSpacing >> 1);
				int area = listPixelH - scrollDown.getHeight() * 3;
				visibleHeight = area / itemSpacing * itemSpacing;
				firstY = areaTop + (area - visibleHeight >> 1);
			}

			// topIndex follows the cursor by at most one row per frame, which is enough while
			// handleInput moves the cursor one row per call.
			int cursorY = (this.cursor - this.topIndex) * itemSpacing + firstY;
			if (scrollable) {
				if (cursorY > firstY + visibleHeight - (itemSpacing >> 1)) {
					++this.topIndex;
				} else if (cursorY < firstY) {
					--this.topIndex;
				}
			}

			int selY = firstY + (this.cursor - this.topIndex) * itemSpacing;
			graphics.setClip(Screen.width - this.labelWidth >> 1, 0, this.labelWidth, Screen.height);
			int x = Screen.width - this.labelWidth >> 1;

			for (int drawn = 0; drawn < this.labelWidth; x += selFrames[1].getWidth()) {
				graphics.drawImage(selFrames[1], x, selY, 6);
				drawn += selFrames[1].getWidth();
			}

			graphics.setClip(0, 0, Screen.width, Screen.height);
			graphics.drawImage(selFrames[0], Screen.width - this.labelWidth >> 1,
					selY, 10);
			graphics.drawImage(selFrames[2], Screen.width + this.labelWidth >> 1,
					selY, 6);
			int bounce;
			// The time in roughly 128 ms steps cycles the arrow offset through -1, 0, 1, 0, -1, so
			// the scroll arrows bob.
			switch (Math.abs((int) System.currentTimeMillis() >> 7) % 5) {
			case 0:
				bounce = -1;
				break;
			case 1:
				bounce = 0;
				break;
			case 2:
				bounce = 1;
				break;
			case 3:
				bounce = 0;
				break;
			default:
				bounce = -1;
				break;
			}

			graphics.drawImage(arrowFrames[0],
					(Screen.width - this.labelWidth >> 1) - 2,
					selY - 1, 10);
			graphics.drawImage(arrowFrames[1],
					(Screen.width + this.labelWidth >> 1) + 2,
					selY - 1, 6);
			boolean moreAbove = this.topIndex > 0;
			boolean moreBelow = false;
			int index = this.topIndex;
			int itemY = firstY;

			// Draws rows until the visible height is used; moreBelow ends true only when the last
			// drawn row is not the final option.
			while (itemY < firstY + visibleHeight - (itemSpacing >> 1)
					&& index < this.options.length) {
				GameMain.normalFont.draw(graphics,
						this.options[index][this.selectedIdx[index]],
						Screen.width >> 1, itemY, 65);
				moreBelow = index != this.options.length - 1;
				++index;
				itemY += itemSpacing;
			}

			if (totalHeight > listPixelH) {
				if (moreAbove) {
					graphics.drawImage(scrollUp, Screen.width >> 1, listTop + bounce,
							17);
				}

				if (moreBelow) {
					graphics.drawImage(scrollDown, Screen.width >> 1,
							listTop + listPixelH - bounce, 33);
				}
			}

			// Tapping the selected row acts as key 5, unless a scroll tap has set
			// KeyConfig.scrollTapPending; that touch is then dropped and the flag cleared. Taps above or
			// below the row scroll one step, at most once per 100 ms.
			if (Screen.pointerState == 1 || Screen.pointerState == 2) {
				if (Screen.hitArea(Screen.width - this.labelWidth >> 1, selY - (selFrames[1].getHeight() >> 1),
						Screen.width + this.labelWidth >> 1,
						(selFrames[1].getHeight() >> 1) + selY)) {
					if (KeyConfig.scrollTapPending) {
						KeyConfig.scrollTapPending = false;
						KeyConfig.resetKeyState();
						Screen.pointerState = 0;
					} else {
						KeyConfig.key5Down = true;
						Screen.pointerState = 0;
					}
				}

				// The zone from above the panel down to the selected row acts as key 2, and the
				// zone below it down past the panel acts as key 8.
				if (Screen.hitArea(Screen.width - this.labelWidth >> 1, listTop - scrollUp.getHeight(),
						Screen.width + this.labelWidth >> 1, selY - (selFrames[1].getHeight() >> 1))) {
					if (nextScrollTime < System.currentTimeMillis()) {
						KeyConfig.key2Down = true;
						KeyConfig.scrollTapPending = true;
						nextScrollTime = System.currentTimeMillis() + 100L;
					} else {
						KeyConfig.key2Down = false;
					}
				}

				if (Screen.hitArea(Screen.width - this.labelWidth >> 1, (selFrames[1].getHeight() >> 1) + selY,
						Screen.width + this.labelWidth >> 1,
						listTop + listPixelH + scrollDown.getHeight())) {
					if (nextScrollTime < System.currentTimeMillis()) {
						KeyConfig.key8Down = true;
						KeyConfig.scrollTapPending = true;
						nextScrollTime = System.currentTimeMillis() + 100L;
					} else {
						KeyConfig.key8Down = false;
					}
				}
			}
		}

	}

	/**
	 * Moves the cursor with keys 2 and 8, clamped to the rows. It returns true when key 5 or the
	 * right soft key confirms; the first call outside state 1 only builds the panel with show(1).
	 */
	final boolean handleInput() {
		if (state == 1) {
			if (KeyConfig.key2Down) {
				if (this.cursor > 0) {
					--this.cursor;
				}
			} else if (KeyConfig.key8Down) {
				if (this.cursor < this.options.length - 1) {
					++this.cursor;
				}
			} else if (KeyConfig.key5Down | KeyConfig.bbsoftsRightKey) {
				KeyConfig.bbsoftsRightKey = false;
				KeyConfig.key5Down = false;
				return true;
			}
		} else {
			show(1);
		}

		return false;
	}

	final void advanceSelection() {
		int index;
		// Steps the current row to its next alternative, wrapping to 0. For example index 2 of 3
		// alternatives goes back to 0.
		++this.selectedIdx[index = this.cursor];
		if (this.selectedIdx[index] >= this.options[index].length) {
			this.selectedIdx[index] = 0;
		}

	}
}
