/*
 * Runs the game as a static state machine. init loads the splash images, fonts, packed graphics,
 * saved settings and sounds while splash and progress screens show, and finishes by setting state
 * to startState. After that, update handles input for the current state and moves between menus,
 * play, score tables, SMS offers and score upload, while paint draws whatever that state needs.
 * All of this state sits in static fields that are shared with LevelManager, ScoreScreen,
 * KeyConfig and Platform. saveState and loadState store settings and a game in progress in one
 * record of the "cfgZZ2" store, and both must use the same field order.
 */
package com.jalrorel.game.zumzumia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Hashtable;

public final class GameMain {
	
	/**
	 * barImage and lineImage make up the progress bar. backImage is tiled over the screen behind
	 * the progress bar and in the splash built when no "spl" image exists.
	 */
	static GameImage barImage, lineImage, backImage;
	
	/**
	 * Each menu is a ScoreScreen whose optionIds map the cursor row to a fixed action id. The
	 * menus are rebuilt after a language change, so their labels follow the loaded resources.
	 */
	static ScoreScreen mainMenu, difficultyMenu, optionsMenu, modeMenu, languageMenu;
	
	static BitmapFont normalFont, titleFont, hintFont;
	
	static SoundPlayer soundPlayer;
	
	/**
	 * Set as the last step of init and cleared by destroy. While it is false, paint draws only
	 * splash states and update does nothing but clear isUploading.
	 */
	static boolean initialized = false;
	
	/**
	 * A value of -1 means any size is accepted. When either value is set and differs from the
	 * screen, update and paint replace all screens with a black screen showing noFlipImage.
	 */
	static int requiredWidth = -1, requiredHeight = -1;
	
	static GameImage noFlipImage = null;
	
	/**
	 * paint and update switch on these ids. A state that neither switch lists draws nothing and
	 * takes no input.
	 */
	static final int	STATE_NONE = 0, STATE_SPLASH = 1, STATE_SPLASH2 = 2, STATE_LOAD = 3, STATE_MAIN_MENU = 4, STATE_DIFFICULTY_MENU = 5, STATE_GAME = 6,
			STATE_GAME_PAUSE_MENU = 7, STATE_GAME_HELP = 8, STATE_ABOUT = 9, STATE_GAME_OVER = 10, STATE_VIEW_SCORES = 11, STATE_NAME_ENTRY = 12,
			STATE_HIGH_SCORES = 13, STATE_CONTINUE_PREVIOUS = 14, STATE_OPTIONS = 15, STATE_GAME_MODE_MENU = 16, STATE_FORCE_COVER_SOUND = 17,
			STATE_VIEW_SCORES2 = 18, STATE_BUY_LINKS = 19, STATE_GAME_OVER_OUT_OF_LIVES = 20, STATE_SCORED_HELP = 21, STATE_SCORING_MODE_GAME_OVER = 22, STATE_SMS_POPUP = 23,
			STATE_HIGH_SCORES_HELP = 24, STATE_GET_SCORING_LINK = 25, STATE_FORCE_COVER_SOUND2 = 26, STATE_FORCE_COVER_SOUND3 = 27, STATE_SMS_WAP = 28,
			STATE_LIFEPLUS = 29, STATE_GAME_OVER_MP = 30, STATE_LIFEPLUS2 = 31, STATE_HIGH_SCORES_NET_AUTHORIZE_WARNING = 32, STATE_HIGH_SCORES_NET_AUTHORIZE_RESULTS = 33,
			STATE_GAME_HELP2 = 34;
	
	/**
	 * returnState tells a menu used on several paths where to go next. For example, the mode menu
	 * goes on to STATE_DIFFICULTY_MENU when a game is starting and to STATE_HIGH_SCORES when
	 * scores are being viewed.
	 */
	static int state = STATE_NONE, returnState = STATE_NONE, startState = STATE_MAIN_MENU;
	
	static boolean scoringMode = false, httpConnect = true;
	
	/**
	 * Number, message text and displayed cost for the extra-life SMS offer. They are chosen in the
	 * STATE_GAME_OVER_MP branch of update.
	 */
	static String sblNumber = "", sblText = "", lifePlusCost = "";
	
	static GameImage splashImage = null;
	
	/**
	 * Also scales the life bonus in updateStatus2 through 1 << difficulty, so difficulty 2 counts
	 * each life four times 5000.
	 */
	static int difficulty = 1;
	
	static boolean hasSavedGame = false;
	
	/**
	 * Indices into the sound file list given to SoundPlayer. When snd_alt is set, init remaps them
	 * so that several events share one of only four files.
	 */
	static int	sndMainTheme = 0, sndWinGame = 1, sndGameOver = 2, sndWinLevel = 3, sndShot = 4, sndDisappear = 5, sndFault = 6, sndBonus = 7, sndTrack = 8;
	
	public static boolean accelEnabled = false, isExtraFlag = false;
	
	private static int lastSoundType = -1;
	
	/**
	 * Destination and body of the score SMS. prepareSms replaces both before the send dialog
	 * opens.
	 */
	private static String smsPort = "4446", smsText = "Zum-Zum";
	
	private static boolean smsSent = false;
	
	/**
	 * -1 hides the progress screen. Values 0 to 100 are drawn by paint as the filled share of the
	 * bar.
	 */
	private static int progressPercent = -1;
	
	private static long lastProgressTime = -1;
	
	private static boolean isUploading = false;
	
	/**
	 * selectedDifficulty holds the last difficulty menu id. isSurvival holds the mode menu id,
	 * where 0 is quest and 1 is survival, and update turns it into LevelManager.endless.
	 */
	private static int selectedDifficulty = 0, isSurvival = 0;
	
	/**
	 * Raised around the Platform.getDefaultByteA and getDefaultByteB calls so that tick does
	 * nothing while one of them runs.
	 */
	public static boolean isBusy = false;
	
	/**
	 * Finds the operator string's prefix in netCodeArray to get a two-letter code, then tries an
	 * exact match of the System.MCC property in countryCodeArray, and otherwise returns
	 * defaultCode. For example, "+380..." becomes "380..." and gives "UA". Exceptions from either
	 * lookup are swallowed, so a failed lookup simply falls through to the next step.
	 */
	private static String getCountryCode(String defaultCode) {
		int i;
		String netCode = null, countryCode = null;
		final String[][] netCodeArray = {{"380", "UA"}, {"7", "RU"}}, countryCodeArray = {{"255", "UA"}, {"250", "RU"}};
		try {
			netCode = Platform.getNetworkOperator();
		} catch (final Throwable t) {
		}
		if (netCode != null) {
			// Dropping a leading plus lets "+7..." match the prefix "7" the same way as "7...".
			if (netCode.startsWith("+")) netCode = netCode.substring(1);
			for (i = 0; i < netCodeArray.length; ++i)
				if (netCode.startsWith(netCodeArray[i][0])) {
					netCode = netCodeArray[i][1];
					return netCode;
				}
		}
		try {
			// Unlike the operator prefix, the MCC must match exactly: "250" gives "RU".
			countryCode = System.getProperty("System.MCC");
		} catch (final Throwable t) {
		}
		if (countryCode != null) for (i = 0; i < countryCodeArray.length; ++i)
			if (countryCode.equals(countryCodeArray[i][0])) {
				countryCode = countryCodeArray[i][1];
				return countryCode;
			}
		return defaultCode;
	}
	
	/**
	 * Fills the placeholders of the template STR. [PROV_GAME_ID] and [USER_AGENT] take config
	 * values, and a value starting with "JADPRP-" names an application property to read instead. A
	 * missing property or a failed lookup becomes "NULL". [COUNTRY] inside the game id comes from
	 * getCountryCode with "RU" as the default. [SCORE] and [NAME] are filled next, and [CRC32] is
	 * filled last.
	 */
	private static String buildSmsText(String STR, final int SCORE, final String NAME) {
		String PROV_GAME_ID = KeyConfig.getString("SMSSCRGAMEID");
		try {
			// The rest after the prefix is trimmed, so a value of "JADPRP- Foo" reads the property
			// "Foo".
			if (PROV_GAME_ID.startsWith("JADPRP-")) {
				PROV_GAME_ID = Platform.getAppProperty(PROV_GAME_ID.substring("JADPRP-".length()).trim());
				if (PROV_GAME_ID == null) PROV_GAME_ID = "NULL";
			}
		} catch (final Throwable t) {
			PROV_GAME_ID = "NULL";
		}
		if (PROV_GAME_ID != null) if (PROV_GAME_ID.indexOf("[COUNTRY]") >= 0) PROV_GAME_ID =
				replaceAll(PROV_GAME_ID, "[COUNTRY]", getCountryCode("RU"));
		String USER_AGENT = KeyConfig.getString("SMSSCRUSRAGNT");
		try {
			if (USER_AGENT.startsWith("JADPRP-")) {
				USER_AGENT = Platform.getAppProperty(USER_AGENT.substring("JADPRP-".length()).trim());
				if (USER_AGENT == null) USER_AGENT = "NULL";
			}
		} catch (final Throwable t) {
			USER_AGENT = "NULL";
		}
		STR = replaceAll(STR, "[PROV_GAME_ID]", PROV_GAME_ID);
		STR = replaceAll(STR, "[USER_AGENT]", USER_AGENT);
		STR = replaceAll(STR, "[SCORE]", "" + SCORE);
		// A null or blank name is sent as "EMPTY", so [NAME] never becomes empty text.
		if (NAME == null || NAME.trim().length() < 1) {
			STR = replaceAll(STR, "[NAME]", "EMPTY");
		} else {
			STR = replaceAll(STR, "[NAME]", NAME.trim());
		}
		// The checksum covers the finished text with the marker removed, so it includes the ids,
		// score and name. If the template has no [CRC32], both strings are equal and no checksum
		// is added.
		String crcStr = replaceAll(STR, "[CRC32]", "");
		if (!crcStr.equals(STR)) STR = replaceAll(STR, "[CRC32]", Checksum.compute(crcStr));
		return STR;
	}
	
	/**
	 * Replaces the first remaining occurrence again and again until none is left. For example,
	 * ("a[X]b[X]", "[X]", "1") gives "a1b1". A null STR returns null, a null OLD returns an
	 * unchanged copy, and a null NEW deletes each occurrence.
	 */
	private static String replaceAll(final String STR, final String OLD, final String NEW) {
		if (STR == null) return null;
		String res = new String(STR);
		if (OLD != null) {
			final String new0 = NEW == null ? "" : NEW;
			try {
				int i = -1;
				while ((i = res.indexOf(OLD)) >= 0)
					res = res.substring(0, i) + new0 + res.substring(i + OLD.length());
			} catch (final Exception e) {
			}
		}
		return res;
	}
	
	static void init() {
		// Setting STATE_SPLASH2 before the first repaint makes paint clear the screen with the
		// ProvColor config colour rather than white.
		state = STATE_SPLASH2;
		Platform.engine.repaint();
		long splashT = System.currentTimeMillis();
		// If the "prov" image exists, the two-stage splash path is taken. Otherwise the fallback
		// image shows at once as STATE_SPLASH, and KeyConfig.scaleDivisor is set to a third of
		// WWW, or of a random value when WWW is 0. verifyKey later uses scaleDivisor to decode
		// hex.
		splashImage = PackLoader.loadImage("prov");
		if (splashImage != null) {
			state = STATE_SPLASH2;
		} else {
			splashImage = PackLoader.loadImage("jalrorel");
			state = STATE_SPLASH;
			KeyConfig.scaleDivisor =
					KeyConfig.getInt("WWW", 0) == 0 ? KeyConfig.randomInRange() / 3 : KeyConfig.getInt("WWW", 0) / 3;
		}
		Platform.engine.repaint();
		// The minusFont flag makes normal text reuse the title font, which has the title font's
		// colour.
		BitmapFont.useSystemFont = KeyConfig.getBoolean("defaultFont", false);
		titleFont = BitmapFont.load("fnta_", 0, 3);
		titleFont.textColor = 0x00FF55;
		if (KeyConfig.getBoolean("minusFont", false)) {
			normalFont = titleFont;
		} else {
			normalFont = BitmapFont.load("font_", 0, 3);
			normalFont.textColor = 0xFFFFAA;
		}
		hintFont = BitmapFont.load("fntb_", 0, 1);
		hintFont.textColor = 0x88FF33;
		LevelLoader.fullGame = !KeyConfig.getBoolean("noArtefact", false);
		Screen.altControls = LevelManager.fireShoots = KeyConfig.getBoolean("defAltCtrl", false);
		// Settings must be loaded before the menus are built, because the saved sound, control and
		// effect choices and hasSavedGame decide the menu contents and the initial selections.
		loadState();
		setSavePresent(hasSavedGame);
		buildMenus();
		buildOptionsMenu();
		// The first splash stays up for at least Platform.splashMs counted from when it appeared.
		// For example, with splashMs 2000 and 700 ms of loading, the code sleeps 1300 ms before
		// the second splash, "prov2" or the fallback image, is shown.
		if (state == STATE_SPLASH2) {
			splashT = System.currentTimeMillis() - splashT;
			if (splashT < Platform.splashMs) Platform.gcAndSleep(Platform.splashMs - splashT);
			state = STATE_NONE;
			splashImage = PackLoader.loadImage("prov2");
			if (splashImage == null) splashImage = PackLoader.loadImage("jalrorel");
			if (splashImage != null) {
				state = STATE_SPLASH;
				Platform.engine.repaint();
				splashT = System.currentTimeMillis();
			}
		}
		Particle.loadEffects();
		final PackLoader pack = new PackLoader("gameBack.pack");
		// The bar height used by LevelManager is taken from the gBarLU image of the background
		// pack.
		LevelManager.barHeight = pack.getImage("gBarLU").getHeight();
		barImage = pack.getImage("bar");
		lineImage = pack.getImage("line");
		PackLoader.setColorAdjust(-158, -39, -42, false);
		backImage = pack.getImage("back2");
		final long t = System.currentTimeMillis() - splashT;
		if (t < Platform.splashMs) Platform.gcAndSleep(Platform.splashMs - t);
		int i;
		state = STATE_NONE;
		splashImage = PackLoader.loadImage("spl");
		// When no "spl" image exists, a screen-sized image is filled with tiled copies of
		// backImage. It is dropped again right after the STATE_LOAD repaint.
		if (splashImage == null) {
			splashImage = GameImage.createBlank(Screen.width, Screen.height);
			Graphics g = splashImage.getGraphics();
			for (i = 0; i < Screen.height; i += backImage.getHeight())
				for (int j = 0; j < Screen.width; j += backImage.getWidth())
					g.drawImage(backImage, j, i, 20);
		}
		state = STATE_LOAD;
		Platform.engine.repaint();
		splashImage = null;
		Platform.gcAndSleep(100);
		splashT = System.currentTimeMillis();
		String[] sndFiles;
		// The full set has nine files, one for each sound index. The alternative set has four: win
		// level, game over and win game all use the fault sound, and track, bonus and disappear
		// share one file.
		if (!KeyConfig.getBoolean("snd_alt", false)) {
			sndFiles =
					new String[]{"/maintheme", "/wingame", "/gameover", "/winlevel", "/shot", "/disapear",
							"/fault", "/bonus", "/track"};
		} else {
			sndFiles = new String[]{"/maintheme", "/fault", "/shot", "/disapear"};
			sndMainTheme = 0;
			sndFault = 1;
			sndWinLevel = sndGameOver = sndWinGame = 1;
			sndShot = 2;
			sndTrack = sndBonus = sndDisappear = 3;
		}
		soundPlayer = new SoundPlayer(sndFiles, KeyConfig.getInt("SMTYPE", 0));
		KeyConfig.getString("SP");
		scoringMode = KeyConfig.getBoolean("isScoringMode", false);
		httpConnect = KeyConfig.getBoolean("isHttpConnect", true);
		// When several languages exist, the language picker comes first, and choosing a language
		// then opens the sound question in update. Otherwise the sound question opens here,
		// because loadState sets startState to STATE_FORCE_COVER_SOUND.
		if (KeyConfig.languages != null) startState = STATE_FORCE_COVER_SOUND2;
		if (startState == STATE_FORCE_COVER_SOUND) ScoreScreen.openText("strSndTitle",
				BitmapFont.format(KeyConfig.getString("strSndQuest"), new Object[]{Platform.version}), "strNo",
				"strYes");
		state = startState;
		final long t2 = System.currentTimeMillis() - splashT;
		if (t2 < Platform.splashMs) Platform.gcAndSleep(Platform.splashMs - t2);
		requiredWidth = KeyConfig.getInt("needScrW", -1);
		requiredHeight = KeyConfig.getInt("needScrH", -1);
		// Set last, so that paint and update do not touch the menus or fonts before everything
		// exists.
		initialized = true;
	}
	
	/**
	 * -1 hides the progress screen at once. Other values repaint at most once per 512 ms window,
	 * compared as now >> 9. For example, with the last repaint at 1024 ms, a call at 1500 ms
	 * shares window 2 and is skipped, while one at 1536 ms opens window 3 and repaints. The value
	 * 101 always passes: it shows 100, then hides the bar and sleeps 50 ms. Every call stamps
	 * Platform.lastTickTime.
	 */
	static void setProgress(final int ipPercent) {
		final long now = System.currentTimeMillis();
		Platform.lastTickTime = now;
		if (ipPercent == -1) {
			progressPercent = ipPercent;
		} else if ((now >> 9) > (lastProgressTime >> 9) || ipPercent == 101) {
			lastProgressTime = now;
			progressPercent = ipPercent > 100 ? 100 : ipPercent;
			if (ipPercent != -1) Platform.engine.repaint();
			if (ipPercent > 100) {
				progressPercent = -1;
				Platform.gcAndSleep(50);
			}
		}
	}
	
	/**
	 * code is a sound index and -1 means stop. While lastSoundType is -1, each request cuts off the
	 * current sound. After a request of any other type has played, new requests are dropped until
	 * the current sound ends.
	 */
	static void playSound(final int code, final int type) {
		try {
			if (code == -1) {
				soundPlayer.stop();
				// Stopping sets lastSoundType to 1, so until a request with type -1 arrives, new
				// sounds start only once nothing is playing.
				lastSoundType = 1;
			} else if (lastSoundType == -1) {
				if (SoundPlayer.isPlaying()) soundPlayer.stop();
				soundPlayer.play(code, type);
				// The main theme is always requested with type -1, which leaves lastSoundType at
				// -1, so the next sound cuts the theme off.
				lastSoundType = type;
			} else if (!SoundPlayer.isPlaying()) {
				soundPlayer.play(code, type);
				lastSoundType = type;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the score SMS body according to SMS_ALT_PREFIX. Mode 0 gives prefix, score, "++" and
	 * then the checksum of that text. Mode 1 gives prefix, " zoom ", the score and a space,
	 * followed by its checksum. Mode 2 fills the prefix as a buildSmsText template. Any other mode
	 * keeps the mode-0 text without a checksum. For example, with prefix "ZZ" and score 1200, mode
	 * 0 checksums "ZZ1200++". A yes/no dialog then waits in STATE_SCORING_MODE_GAME_OVER.
	 */
	private static void prepareSms(final int iScore, final String userName) {
		// Without SMS sending there is nothing to offer.
		if (!KeyConfig.getBoolean("SMS", false) || !SmsSender.isAvailable()) {
			state = STATE_MAIN_MENU;
			return;
		}
		String s;
		s = KeyConfig.getString("SMS_PREFIX") + iScore + "++";
		switch (KeyConfig.getInt("SMS_ALT_PREFIX", 0)) {
			case 0:
				s += Checksum.compute(s);
				break;
			case 1:
				s = KeyConfig.getString("SMS_PREFIX") + " zoom " + iScore + " ";
				s += Checksum.compute(s);
				break;
			case 2:
				s = buildSmsText(KeyConfig.getString("SMS_PREFIX"), iScore, userName);
				break;
			default:
				break;
		}
		smsText = s;
		smsPort = KeyConfig.getString("SMS_NUM");
		ScoreScreen.openText("mnuScore", BitmapFont.format(KeyConfig.getString("SMS_STR"),
				new Object[]{KeyConfig.getString("SMS_COST")}), "strYes", "strNo");
		state = STATE_SCORING_MODE_GAME_OVER;
		returnState = STATE_MAIN_MENU;
	}
	
	static void paint(final Graphics g) {
		int i, j;
		int width;
		int height;
		// Before init finishes, only the splash and load states draw: a full-screen fill with the
		// image centred. Every other state leaves the frame as it is.
		if (!initialized) {
			switch (state) {
				case STATE_SPLASH:
				case STATE_SPLASH2:
				case STATE_LOAD:
					if (splashImage != null) {
						Graphics.setColor(state == STATE_SPLASH2 ? KeyConfig.getInt("ProvColor", 0xFFFFFF) : 0xFFFFFF);
						g.fillRect(0, 0, Screen.width, Screen.height);
						g.drawImage(splashImage, Screen.width >> 1, Screen.height >> 1, 3);
					}
			}
		} else if (progressPercent >= 0) {
			// The background is tiled from the top-left until it covers the screen, even if the
			// last tile overhangs.
			for (i = 0; i < Screen.height; i += backImage.getHeight())
				for (j = 0; j < Screen.width; j += backImage.getWidth())
					g.drawImage(backImage, j, i, 20);
			i = Screen.width >> 1;
			// The bar is placed half its own height below the screen centre, and the percentage
			// label is drawn at the same point.
			j = (Screen.height + barImage.getHeight()) >> 1;
			g.drawImage(barImage, i, j, 3);
			// The clip reveals only the left part of the line image. For example, a 200-pixel line
			// at 40% is clipped to 80 pixels from its left edge.
			g.setClip((Screen.width - lineImage.getWidth()) >> 1, 0, lineImage.getWidth() * progressPercent / 100,
					Screen.height);
			g.drawImage(lineImage, i, j, 3);
			g.setClip(0, 0, Screen.width, Screen.height);
			titleFont.draw(g, progressPercent + "%", i, j, 65);
			LevelManager.drawSplash(g);
		} else if (!((requiredWidth == -1 || requiredWidth == Screen.width) && (requiredHeight == -1 || requiredHeight == Screen.height))) {
			try {
				width = Screen.width;
				height = Screen.height;
				Graphics.setColor(0);
				g.setClip(0, 0, width, height);
				g.fillRect(0, 0, width, height);
				if (noFlipImage != null) g.drawImage(noFlipImage, width >> 1, height >> 1, 3);
				return;
			} catch (final Exception e) {
				return;
			}
		} else {
			// Menus draw through their own picker, while all text and score dialogs share the
			// static ScoreScreen.paint, which shows whichever dialog was last opened.
			switch (state) {
				case STATE_MAIN_MENU:
					mainMenu.paintPicker(g);
					break;
				case STATE_DIFFICULTY_MENU:
					difficultyMenu.paintPicker(g);
					break;
				case STATE_GAME_MODE_MENU:
					modeMenu.paintPicker(g);
					break;
				case STATE_OPTIONS:
					optionsMenu.paintPicker(g);
					break;
				case STATE_FORCE_COVER_SOUND2:
				case STATE_FORCE_COVER_SOUND3:
					languageMenu.paintPicker(g);
					break;
				case STATE_GAME_HELP:
				case STATE_ABOUT:
				case STATE_GAME_OVER:
				case STATE_NAME_ENTRY:
				case STATE_HIGH_SCORES:
				case STATE_CONTINUE_PREVIOUS:
				case STATE_FORCE_COVER_SOUND:
				case STATE_VIEW_SCORES2:
				case STATE_BUY_LINKS:
				case STATE_GAME_OVER_OUT_OF_LIVES:
				case STATE_SCORED_HELP:
				case STATE_SCORING_MODE_GAME_OVER:
				case STATE_HIGH_SCORES_HELP:
				case STATE_GET_SCORING_LINK:
				case STATE_SMS_WAP:
				case STATE_LIFEPLUS:
				case STATE_HIGH_SCORES_NET_AUTHORIZE_WARNING:
				case STATE_HIGH_SCORES_NET_AUTHORIZE_RESULTS:
				case STATE_GAME_HELP2:
					ScoreScreen.paint(g);
					break;
				case STATE_GAME:
					LevelManager.drawState(g);
					break;
				case STATE_NONE:
					break;
			}
		}
		// Drawn over any screen: the full bar with the upload label.
		if (isUploading) {
			i = Screen.width >> 1;
			j = (Screen.height + barImage.getHeight()) >> 1;
			g.drawImage(barImage, i, j, 3);
			g.drawImage(lineImage, i, j, 3);
			titleFont.draw(g, KeyConfig.getString("strUpload"), i, j, 65);
		}
	}
	
	/**
	 * Collects the progress percentage out of 35 levels, the score and the level, but only logs
	 * them. For example, level 7 gives 20%, and a win forces 100. It then asks
	 * Platform.getDefaultByteA with isBusy raised, and a nonzero byte stops the application by
	 * clearing Platform.running.
	 */
	static void gameOver2(final boolean iWin) {
		try {
			final int percent = LevelManager.level * 100 / 35;
			final int score = LevelManager.totalScore;
			final int level = LevelManager.level;
			final int ipPercent = iWin ? 100 : percent;
			isBusy = true;
			final byte b = Platform.getDefaultByteA();
			isBusy = false;
			System.out.println("gameOver(ipPercent: " + ipPercent + ", ipScore: " + score + ", ipLevel: " + level + "): " + b);
			if (b != 0) Platform.running = false;
		} catch (final Exception e) {
			// isBusy is cleared again here so that an exception cannot leave tick blocked.
			isBusy = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns to the pre-init condition that paint and update check. An exception from release is
	 * swallowed.
	 */
	static void destroy() {
		initialized = false;
		splashImage = null;
		state = STATE_NONE;
		try {
			soundPlayer.release();
			soundPlayer = null;
		} catch (final Exception e) {
		}
	}
	
	/**
	 * Keeps the flag and the main menu in step: the Continue item exists only while a saved game
	 * is marked present.
	 */
	private static void setSavePresent(final boolean iv) {
		hasSavedGame = iv;
		buildMainMenu(iv);
	}
	
	/**
	 * Reads an integer application property named by KeyConfig.jarSizeHeader, and a "JSM" value
	 * from the application property, then the system property, then a "JSM: value" line of the
	 * resource named by KeyConfig.manifestName. It compares the integer with the first four bytes
	 * of the decoded JSM value. It then reads the property named by KeyConfig.midpHeader. Any
	 * exception keeps the random starting result.
	 */
	private static int verifyKey() {
		final Hashtable props = KeyConfig.properties;
		final int scale = KeyConfig.scaleDivisor;
		int result = KeyConfig.randomInRange();
		try {
			final String key1 = new String(KeyConfig.jarSizeHeader);
			final String str = Midlet.getAppProperty(key1);
			String str3;
			str3 = Midlet.getAppProperty("JSM");
			if (str3 == null) str3 = System.getProperty("JSM");
			if (str3 == null) {
				// look for a "JSM: value" line in the bundled resource file
				final DataInputStream dis = new DataInputStream(KeyConfig.openResource(new String(KeyConfig.manifestName)));
				try {
					String line;
					while ((line = KeyConfig.readLine(dis, false)) != null) {
						final int colon = line.indexOf(':');
						if (colon > -1 && line.substring(0, colon).equals("JSM")) {
							// Skips the colon and the following space, so "JSM: 0A1B" yields
							// "0A1B".
							str3 = line.substring(colon + 2, line.length());
							break;
						}
					}
				} catch (final EOFException e) {
				}
				dis.close();
			}
			final byte[] b = KeyConfig.hexToBytes(str3, scale, false);
			final int ji2 = str == null ? -1 : Integer.parseInt(str);
			// Big-endian assembly of the first four decoded bytes. For example, 00 00 01 02 gives
			// 258.
			final int ji3 = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8
					| (b[3] & 0xFF) << 0;
			final String str4 = new String();
			// Both tests must hold. For example, 1000 and 1002 differ by 2, and 1000 >> 2 and 1002
			// >> 2 are both 250, so the result becomes negative and is stored under the same key.
			if (Math.abs(ji2 - ji3) < 3 && Math.abs((ji2 >> 2) - (ji3 >> 2)) < 2) {
				result = -KeyConfig.randomInRange();
				props.put(key1, "" + result);
			}
			final String key2 = new String(KeyConfig.midpHeader);
			final String smartKey = Midlet.getAppProperty(key2);
			if (smartKey.equals(str4)) {
				props.put(key2, str4);
			} else {
				// Builds the reversed string, which equals the original only when the value reads
				// the same both ways.
				int i2 = smartKey.length() - 1;
				String recrKey = "";
				for (; i2 >= 0; --i2)
					recrKey += smartKey.charAt(i2);
				if (smartKey.equals(recrKey)) {
					// The subtraction reduces to result = KeyConfig.randomMax + (value >> 8).
					result -= result - KeyConfig.randomMax - (Integer.parseInt(smartKey) >> 8);
					props.put(recrKey, "" + result);
				}
			}
		} catch (final Exception e) {
		}
		return result;
	}
	
	static void update() {
		// Input is not processed before init, but the upload flag is still cleared.
		if (!initialized) {
			isUploading = false;
			return;
		}
		// While the screen size is wrong, only the flip image is loaded, once, and a running game
		// is ended through tick. No menu input is taken.
		if (!((requiredWidth == -1 || requiredWidth == Screen.width) && (requiredHeight == -1 || requiredHeight == Screen.height))) {
			try {
				if (noFlipImage == null) noFlipImage = PackLoader.loadImage("noflip_1");
				if (state == STATE_GAME) tick();
			} catch (final Exception e) {
			}
			return;
		}
		// Screen.playing is true only while the game screen is active and LevelManager.gameState
		// is 2.
		Screen.playing = LevelManager.gameState == 2 && state == STATE_GAME;
		switch (state) {
			case STATE_MAIN_MENU:
				// The action ids come from buildMainMenu: 0 Play, 1 Continue, 2 Help, 3 About, 4
				// WAP link, 6 Scores, 7 Options and 15 Exit. Because ids are read through
				// optionIds, they stay correct whichever optional items are missing.
				if (mainMenu.handleInput()) switch (mainMenu.optionIds[mainMenu.cursor]) {
					case 0:
						LevelManager.loadSplash();
						if (hasSavedGame) {
							// Playing over a saved game first asks for confirmation. The reply is
							// handled by the STATE_NAME_ENTRY case, where 3 discards the save and
							// starts a new game.
							ScoreScreen.openText("strAlert", BitmapFont.format(KeyConfig.getString("abortText"), new Object[]{Platform.version}), "strNo", "strYes");
							state = STATE_NAME_ENTRY;
						} else {
							// The save is marked present at once, so the main menu gains Continue.
							// Scoring mode skips the mode menu and forces survival on difficulty
							// 1.
							setSavePresent(true);
							if (scoringMode) {
								isSurvival = 1;
								difficulty = 1;
								state = STATE_DIFFICULTY_MENU;
							} else {
								state = STATE_GAME_MODE_MENU;
								returnState = STATE_DIFFICULTY_MENU;
							}
							stopMusic();
							LevelManager.gameState = 6;
						}
						break;
					case 1:
						// Continue resumes the game restored by loadState, which set
						// LevelManager.gameState to 3.
						LevelManager.loadSplash();
						state = STATE_GAME;
						Screen.resume();
						stopMusic();
						break;
					case 2:
						state = STATE_GAME_HELP;
						break;
					case 3:
						ScoreScreen.openText("mnuAbout", BitmapFont.format(KeyConfig.getString("aboutText"), new Object[]{Platform.version}), "strBack", null);
						state = STATE_ABOUT;
						break;
					case 4:
						final String jadWapKey = KeyConfig.getString("jadWapKey");
						// A jadWapKey of "n/a", or a property that does not exist, falls back to
						// the URL config string. When openUrl returns true, the application stops
						// running.
						final String wapURL = jadWapKey.equals("n/a") ? KeyConfig.getString("URL") : Platform.getAppProperty(jadWapKey);
						Platform.running = !Screen.openUrl(wapURL == null ? KeyConfig.getString("URL") : wapURL);
						break;
					case 5:
						setSavePresent(false);
						mainMenu.cursor = 0;
						break;
					case 6:
						if (scoringMode) {
							// In scoring mode, the scoring URL is wrapped to three quarters of the
							// screen width, for example 180 pixels on a 240-pixel screen. The wrap
							// uses the "$~" break mark, and the font is reset to "$" afterwards.
							// The yes/no labels and the question appear only when WAP is set.
							final String scoringWap = KeyConfig.getString("strScoringWap"), scoringUrl = KeyConfig.getString("strScoringUrl"), scoringQuest = KeyConfig.getBoolean("WAP", false) ? KeyConfig.getString("strScoringQuest") : "", leftLabel = KeyConfig.getBoolean("WAP", false) ? "strNo" : "strBack", rightLabel = KeyConfig.getBoolean("WAP", false) ? "strYes" : null;
							normalFont.lineBreakMark = "$~";
							final String lb = normalFont.insertLineBreaks("~" + scoringUrl + "$", Screen.width - (Screen.width >> 2));
							normalFont.lineBreakMark = "$";
							ScoreScreen.openText("mnuScore", BitmapFont.format(scoringWap, new Object[]{lb, scoringQuest}), leftLabel, rightLabel);
							state = STATE_GET_SCORING_LINK;
						} else {
							state = STATE_GAME_MODE_MENU;
							returnState = STATE_HIGH_SCORES;
						}
						break;
					case 7:
						state = STATE_OPTIONS;
						break;
					case 15:
						// Settings and any game in progress are saved before the application
						// stops.
						saveState();
						Platform.running = false;
						return;
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_GAME:
				LevelManager.updateState();
				// Any of these keys leaves the game for the main menu. hasSavedGame stays set, so
				// Continue remains on offer. The music stops, gameOver2 reports a loss, game
				// graphics are reset if deinitGameGfx is set, and the main theme restarts.
				if (KeyConfig.bbsoftsRightKey || KeyConfig.specialKeyA || KeyConfig.specialKeyB) {
					Platform.periodicCheck(false);
					KeyConfig.resetKeyState();
					state = STATE_MAIN_MENU;
					stopMusic();
					gameOver2(false);
					if (KeyConfig.getBoolean("deinitGameGfx", false)) LevelManager.reset();
					playSound(sndMainTheme, -1);
				}
				break;
			case STATE_GAME_HELP:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				if (ScoreScreen.handleHelpInput()) state = STATE_MAIN_MENU;
				break;
			case STATE_GAME_HELP2:
				if (ScoreScreen.handleHelpInput()) {
					state = STATE_GAME;
					ScoreScreen.controlsHelpShown = true;
					Screen.resume();
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_SCORED_HELP:
			case STATE_HIGH_SCORES_HELP:
				// In the dialogs opened in this file, handleScoreInput returns 2 for the left
				// label and 3 for the right one. For example, the sound question is opened with
				// "strNo" and "strYes", and a 3 enables sound.
				if (ScoreScreen.handleScoreInput() == 2) state = STATE_MAIN_MENU;
				break;
			case STATE_DIFFICULTY_MENU:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				if (difficultyMenu.handleInput()) {
					// Difficulty ids are 0 easy, 1 normal and 2 hard, as built in buildMenus.
					selectedDifficulty = difficultyMenu.optionIds[difficultyMenu.cursor];
					if (returnState == STATE_HIGH_SCORES) {
						state = STATE_HIGH_SCORES;
					} else {
						difficulty = selectedDifficulty;
						LevelManager.endless = isSurvival != 0;
						// The controls help shows until it is first closed: closing it sets
						// ScoreScreen.controlsHelpShown, which saveState persists.
						if (KeyConfig.getBoolean("SHWCTRLHLP", false) && !ScoreScreen.controlsHelpShown) {
							state = STATE_GAME_HELP2;
						} else {
							state = STATE_GAME;
							Screen.resume();
						}
					}
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_GAME_OVER:
				// Both 3 and 1 resume play, and 2 returns to the main menu.
				final int verdict = ScoreScreen.handleScoreInput();
				if (verdict == 3 || verdict == 1) {
					state = STATE_GAME;
					Screen.resume();
				}
				if (verdict == 2) {
					state = STATE_MAIN_MENU;
				}
				break;
			case STATE_VIEW_SCORES:
				// This state passes through in a single tick. It clears the saved game, because
				// that game has ended, and then goes either to the score SMS or to name entry,
				// which STATE_CONTINUE_PREVIOUS handles.
				setSavePresent(false);
				mainMenu.cursor = 0;
				if (scoringMode && KeyConfig.getInt("SMS_ALT_PREFIX", 0) != 2) {
					prepareSms(LevelManager.totalScore, ScoreScreen.nameBuffer);
				} else {
					state = STATE_CONTINUE_PREVIOUS;
				}
				break;
			case STATE_NAME_ENTRY:
				final int abortAnswer = ScoreScreen.handleScoreInput();
				// Confirming the abort starts a new game the same way as Play without a save,
				// including marking the save present.
				if (abortAnswer == 3) {
					setSavePresent(true);
					mainMenu.cursor = 0;
					if (scoringMode) {
						isSurvival = 1;
						difficulty = 1;
						state = STATE_DIFFICULTY_MENU;
						LevelManager.gameState = 6;
					} else {
						state = STATE_GAME_MODE_MENU;
						returnState = STATE_DIFFICULTY_MENU;
						LevelManager.gameState = 6;
					}
					stopMusic();
				} else if (abortAnswer == 2 || abortAnswer == 1) {
					state = STATE_MAIN_MENU;
					playSound(sndMainTheme, -1);
				}
				break;
			case STATE_OPTIONS:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				// Option ids come from buildOptionsMenu: 0 sound, 1 controls, 2 effects, 3
				// language, 4 accelerometer and 15 back. Each toggle advances its item's selection
				// and then reads the new value.
				if (optionsMenu.handleInput()) switch (optionsMenu.optionIds[optionsMenu.cursor]) {
					case 0:
						optionsMenu.advanceSelection();
						// Turning sound on plays the main theme straight away. Turning it off
						// stops the music before disabling, so no track keeps playing.
						if (optionsMenu.getSelection(0) != 0) {
							SoundPlayer.enabled = true;
							playSound(sndMainTheme, -1);
						} else {
							stopMusic();
							SoundPlayer.enabled = false;
						}
						break;
					case 1:
						optionsMenu.advanceSelection();
						Screen.altControls = LevelManager.fireShoots =
								optionsMenu.getSelection(1) != 0;
						break;
					case 2:
						optionsMenu.advanceSelection();
						Particle.enabled = optionsMenu.getSelection(2) != 0;
						break;
					case 3:
						state = STATE_FORCE_COVER_SOUND3;
						break;
					case 4:
						optionsMenu.advanceSelection();
						Screen.accelerometer = optionsMenu.getSelection(4) != 0;
						break;
					case 15:
						state = STATE_MAIN_MENU;
						break;
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_GAME_MODE_MENU:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				if (modeMenu.handleInput()) {
					// Mode ids are 0 quest and 1 survival. On the scores path, the table for that
					// mode opens, with the upload label only when httpConnect is set.
					isSurvival = modeMenu.optionIds[modeMenu.cursor];
					if (returnState == STATE_HIGH_SCORES) {
						ScoreScreen.openScore(isSurvival, "strMenu", httpConnect ? "strUpload" : null);
						state = STATE_HIGH_SCORES;
					} else {
						difficulty = selectedDifficulty;
						LevelManager.endless = isSurvival != 0;
						state = STATE_DIFFICULTY_MENU;
					}
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_FORCE_COVER_SOUND:
				final int iForce = ScoreScreen.handleScoreInput();
				// Both answers also set the options menu's sound item, so the menu matches the
				// choice.
				if (iForce == 3) {
					SoundPlayer.enabled = true;
					optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
					playSound(sndMainTheme, -1);
					state = STATE_MAIN_MENU;
				} else if (iForce == 2) {
					SoundPlayer.enabled = false;
					optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
					state = STATE_MAIN_MENU;
				}
				break;
			case STATE_BUY_LINKS:
				final int event = ScoreScreen.handleScoreInput();
				// The left answer sends the stored SMS when sending is available. Either answer
				// returns to returnState, and the about text is opened if that state is
				// STATE_VIEW_SCORES2.
				if (event == 2) {
					if (KeyConfig.getBoolean("SMS", false) && SmsSender.isAvailable()) {
						SmsSender.send(smsPort, smsText);
					}
					state = returnState;
				} else if (event == 3 && state == STATE_BUY_LINKS) {
					state = returnState;
				}
				if (state == STATE_VIEW_SCORES2) ScoreScreen.openText("mnuAbout", BitmapFont.format(KeyConfig.getString("aboutText"), new Object[]{Platform.version}), "mnuWap", null);
				break;
			case STATE_SCORING_MODE_GAME_OVER:
				final int smsAnswer = ScoreScreen.handleScoreInput();
				// The send runs only when SMS is enabled and available. Its result decides the
				// message shown by STATE_SMS_POPUP on the next tick.
				if (smsAnswer == 2) {
					if (KeyConfig.getBoolean("SMS", false) && SmsSender.isAvailable()) { // Send sms
						state = STATE_SMS_POPUP;
						smsSent = SmsSender.send(smsPort, smsText);
					}
				} else if (smsAnswer == 3) {
					state = STATE_MAIN_MENU;
				}
				break;
			case STATE_SMS_POPUP:
				// Opens the success or failure text and moves to STATE_HIGH_SCORES_HELP, where
				// answer 2 returns to the main menu.
				ScoreScreen.openText("mnuScore", BitmapFont.format(KeyConfig.getString(smsSent ? "SMS_OK" : "SMS_FAULT"), new Object[]{Platform.version}), "strOK", null);
				state = STATE_HIGH_SCORES_HELP;
				break;
			case STATE_CONTINUE_PREVIOUS:
				// Nothing happens until a non-empty name is confirmed with answer 2. The name is
				// saved first, so the next entry starts from it.
				if (ScoreScreen.handleNameInput() == 2) if (ScoreScreen.nameBuffer != null && ScoreScreen.nameBuffer.length() > 0) {
					saveState();
					if (!scoringMode) { // Normal mode
						// The score goes only into the local table when no httpScoring address is
						// configured or httpConnect is off. Otherwise the network question comes
						// first.
						if (KeyConfig.getString("httpScoring").length() == 0 || !httpConnect) { // No HTTP
							ScoreScreen.openScore(LevelManager.endless ? 1 : 0, "strMenu", httpConnect ? "strUpload" : null);
							ScoreScreen.addScore(ScoreScreen.nameBuffer, LevelManager.totalScore);
							state = STATE_HIGH_SCORES;
							playSound(sndMainTheme, -1);
						} else {
							ScoreScreen.openText("strWarning", BitmapFont.format(KeyConfig.getString("hs.qst"), new Object[]{Platform.version}), "strNo", "strYes");
							state = STATE_HIGH_SCORES_NET_AUTHORIZE_WARNING;
						}
					} else { // Scoring mode
						prepareSms(LevelManager.totalScore, ScoreScreen.nameBuffer);
					}
				}
				break;
			case STATE_SMS_WAP:
				final int lifePlusAnswer = ScoreScreen.handleScoreInput();
				// The extra-life SMS appends the HC-MP-suffix application property, after a space,
				// when that property exists. The outcome is checked in STATE_LIFEPLUS2.
				if (lifePlusAnswer == 2) {
					String lifeText = sblText;
					if (Platform.getAppProperty("HC-MP-suffix") != null) lifeText += " " + Platform.getAppProperty("HC-MP-suffix");
					state = STATE_LIFEPLUS2;
					smsSent = SmsSender.send(sblNumber, lifeText);
				} else if (lifePlusAnswer == 3) {
					state = STATE_GAME;
					Screen.resume();
				}
				break;
			case STATE_HIGH_SCORES:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				final int tableAnswer = ScoreScreen.handleScoreInput();
				if (tableAnswer == 2) state = STATE_MAIN_MENU;
				if (tableAnswer == 3) {
					// Builds a query such as hs.URL?game_id=ID&table=T&top_count=20. T is the
					// quest table when scoreSlot is 0 and the survival table otherwise.
					String url =
							KeyConfig.getString("hs.URL") + "?game_id=" + KeyConfig.getString("gameID") + "&table=" +
									(ScoreScreen.scoreSlot == 0 ?
											KeyConfig.getString("hs.tab.qst") :
											KeyConfig.getString("hs.tab.sur")) + "&top_count=20";
					// hs.playerID is -1 until loadState or an upload stores an id. A stored id
					// adds the record_id parameter.
					if (KeyConfig.getInt("hs.playerID", -1) != -1)
						url += "&record_id=" + KeyConfig.getString("hs.playerID");
					Platform.running = !Screen.openUrl(url);
				}
				break;
			case STATE_ABOUT:
			case STATE_VIEW_SCORES2:
				if (KeyConfig.specialKeyA) state = STATE_MAIN_MENU;
				if (ScoreScreen.handleScoreInput() == 2) state = STATE_MAIN_MENU;
				break;
			case STATE_GET_SCORING_LINK:
				final int linkAnswer = ScoreScreen.handleScoreInput();
				if (linkAnswer == 2) state = STATE_MAIN_MENU;
				// Opening the link requires WAP, which is also the only case in which the dialog
				// has a right label.
				if (linkAnswer == 3 && KeyConfig.getBoolean("WAP", false)) {
					Platform.running = !Screen.openUrl(KeyConfig.getString("strScoringUrl"));
					state = STATE_MAIN_MENU;
				}
				break;
			case STATE_FORCE_COVER_SOUND2:
			case STATE_FORCE_COVER_SOUND3:
				if (languageMenu.handleInput()) {
					// Loads the chosen language's resources and rebuilds all menus, so that every
					// label uses the new texts.
					KeyConfig.loadResources(null, languageMenu.optionIds[languageMenu.cursor]);
					setSavePresent(hasSavedGame);
					buildMenus();
					buildOptionsMenu();
					if (state == STATE_FORCE_COVER_SOUND2) {
						ScoreScreen.openText("strSndTitle", BitmapFont.format(KeyConfig.getString("strSndQuest"), new Object[]{Platform.version}), "strNo", "strYes");
						state = STATE_FORCE_COVER_SOUND;
					} else {
						state = STATE_OPTIONS;
					}
				}
				KeyConfig.resetKeyState();
				break;
			case STATE_LIFEPLUS:
				if (ScoreScreen.handleScoreInput() == 2) {
					state = STATE_GAME;
					Screen.resume();
				}
				break;
			case STATE_LIFEPLUS2:
				// The SMS result from STATE_SMS_WAP is applied here on the following tick. Success
				// adds one life and resumes play. Failure shows a message, and its answer 2
				// resumes play in STATE_LIFEPLUS.
				if (!smsSent) {
					ScoreScreen.openText("lifePlusTitle", BitmapFont.format(KeyConfig.getString("lifePlusFailed"), new Object[]{Platform.version}), "strOK", null);
					state = STATE_LIFEPLUS;
				} else {
					LevelManager.lives++;
					state = STATE_GAME;
					Screen.resume();
				}
				break;
			case STATE_GAME_OVER_MP:
				// The extra-life offer needs SMS, isGameSBL and an available sender. Otherwise
				// play resumes directly.
				if (KeyConfig.getBoolean("SMS", false) && KeyConfig.getBoolean("isGameSBL", false) && SmsSender.isAvailable()) {
					final Object smscValue = KeyConfig.properties.get("sbl_smsc");
					String smscList = smscValue == null ? null : (String) smscValue;
					if (smscList != null && smscList.equals("n/a")) smscList = null;
					String operatorCode = null;
					try {
						operatorCode = Platform.getNetworkOperator();
					} catch (final Throwable t) {
					}
					boolean suitable = false;
					// When sbl_smsc is missing or "n/a", a single number, text and cost are used,
					// and text mode 2 fills the template with score 0 and an empty name.
					if (smscList == null) {
						sblNumber = KeyConfig.getString("sbln");
						sblText = KeyConfig.getString("sblt");
						if (KeyConfig.getInt("SMS_ALT_PREFIX", 0) == 2) sblText =
								buildSmsText(KeyConfig.getString("sblt"), 0, "");
						lifePlusCost = KeyConfig.getString("lifePlusCost");
						suitable = true;
					} else {
						// The lists are split on '|' and matched by index to the operator code's
						// prefix. For example, sbl_smsc "250|255" and operator "+25501" match
						// index 1. When several prefixes match, the last one wins.
						final String[] smscs = KeyConfig.splitString(smscList, '|');
						final String[] numbers = KeyConfig.splitString(KeyConfig.getString("sbln"), '|');
						final String[] texts = KeyConfig.splitString(KeyConfig.getString("sblt"), '|');
						final String[] costs = KeyConfig.splitString(KeyConfig.getString("lifePlusCost"), '|');
						// With a list configured but no operator code known, no number can be
						// chosen, so play resumes without an offer.
						if (operatorCode == null) {
							state = STATE_GAME;
							Screen.resume();
							return;
						}
						if (operatorCode.startsWith("+")) operatorCode = operatorCode.substring(1);
						for (int j = 0; j < smscs.length; ++j) {
							if (operatorCode.startsWith(smscs[j])) {
								sblNumber = numbers[j];
								sblText = texts[j];
								lifePlusCost = costs[j];
								suitable = true;
							}
						}
					}
					if (suitable) {
						ScoreScreen.openText("lifePlusTitle", BitmapFont.format(KeyConfig.getString("lifePlusText"), new Object[]{lifePlusCost}), "strYes", "strNo");
						state = STATE_SMS_WAP;
					} else {
						state = STATE_GAME;
						Screen.resume();
					}
				} else {
					state = STATE_GAME;
					Screen.resume();
				}
				break;
			case STATE_HIGH_SCORES_NET_AUTHORIZE_WARNING: // HTTP Warning Message
				int uploadAnswer = ScoreScreen.handleScoreInput();
				// Answer 2 keeps the score local. Answer 3 or 1 uploads it through
				// ServerClient.submitScore to the table for the current mode.
				if (uploadAnswer == 2) {
					ScoreScreen.openScore(LevelManager.endless ? 1 : 0, "strMenu", httpConnect ? "strUpload" : null);
					ScoreScreen.addScore(ScoreScreen.nameBuffer, LevelManager.totalScore);
					state = STATE_HIGH_SCORES;
					playSound(sndMainTheme, -1);
				}
				if (uploadAnswer == 3 || uploadAnswer == 1) {
					int[] results = null;
					try {
						results = ServerClient.submitScore(KeyConfig.getString("gameID"), KeyConfig.getString("httpScoring"), KeyConfig.getString(isSurvival == 0 ? "hs.tab.qst" : "hs.tab.sur"), ScoreScreen.nameBuffer, LevelManager.totalScore);
					} catch (final Exception e) {
					}
					String resultText;
					// A null result, including one caused by an exception, shows the failure text.
					// Otherwise the returned id is stored as hs.playerID and saved. When the id is
					// -1 the outside text is shown, and otherwise the inside text with results[3],
					// [2] and [1].
					if (results == null) {
						resultText = KeyConfig.getString("hs.fail");
					} else {
						if (results[0] == -1) {
							resultText = BitmapFont.format(KeyConfig.getString("hs.outside"), new Object[]{new Integer(results[0])});
						} else {
							resultText = BitmapFont.format(KeyConfig.getString("hs.inside"), new Object[]{new Integer(results[3]), new Integer(results[2]), new Integer(results[1])});
						}
						KeyConfig.properties.put("hs.playerID", "" + results[0]);
						saveState();
					}
					// A second format pass fills the version into whichever text was chosen.
					resultText = BitmapFont.format(resultText, new Object[]{Platform.version});
					ScoreScreen.openText("strWarning", resultText, "strOK", null);
					state = STATE_HIGH_SCORES_NET_AUTHORIZE_RESULTS;
				}
				break;
			case STATE_HIGH_SCORES_NET_AUTHORIZE_RESULTS: // HTTP Status Message
				int resultAnswer = ScoreScreen.handleScoreInput();
				// After the upload result, the local table opens with the score added, just as in
				// the no-upload path.
				if (resultAnswer == 2 || resultAnswer == 1) {
					ScoreScreen.openScore(LevelManager.endless ? 1 : 0, "strMenu", httpConnect ? "strUpload" : null);
					ScoreScreen.addScore(ScoreScreen.nameBuffer, LevelManager.totalScore);
					state = STATE_HIGH_SCORES;
					playSound(sndMainTheme, -1);
				}
				break;
		}
		// The upload overlay lasts only until the end of the update that follows.
		isUploading = false;
	}
	
	/**
	 * Difficulty ids are 0 to 2, mode ids are 0 for quest and 1 for survival, and the language
	 * menu has one entry per language, labelled LNG_NAMEi with id i.
	 */
	private static void buildMenus() {
		final String[][] difficultyItems = {{KeyConfig.getString("mnuEasy")}, {KeyConfig.getString("mnuNorm")}, {KeyConfig.getString("mnuHard")}};
		difficultyMenu = new ScoreScreen(difficultyItems, new int[]{0, 1, 2});
		LevelManager.computeKey();
		final String[][] modeItems = {{KeyConfig.getString("mnuQuest")}, {KeyConfig.getString("mnuSurvival")}};
		modeMenu = new ScoreScreen(modeItems, new int[]{0, 1});
		LevelLoader.checkLicense();
		int i;
		if (KeyConfig.languages != null) {
			final int[] languageMenuVariants;
			languageMenuVariants = new int[KeyConfig.languages.length];
			String languageMenuItems[][] = new String[KeyConfig.languages.length][1];
			for (i = 0; i < KeyConfig.languages.length; i++) {
				languageMenuItems[i][0] = KeyConfig.getString("LNG_NAME" + i);
				languageMenuVariants[i] = i;
			}
			languageMenu = new ScoreScreen(languageMenuItems, languageMenuVariants);
		}
	}
	
	private static void buildOptionsMenu() {
		// The four fixed items are sound, controls, effects and back, and language and
		// accelerometer are added when present. For example, with languages and the accelerometer,
		// the six rows carry ids 0, 1, 2, 3, 4 and 15. Without languages, the accelerometer moves
		// to row 3 but keeps id 4.
		int i, optionsSize =
				4 + (KeyConfig.languages != null ? 1 :
						0) + (KeyConfig.getBoolean("isAccel", false) && accelEnabled ? 1 : 0);
		int variants[] = new int[optionsSize];
		String optionsMenuItems[][] = new String[optionsSize][];
		optionsMenuItems[0] =
				new String[]{KeyConfig.getString("mnuSndOff"), KeyConfig.getString("mnuSndOn")};
		variants[0] = 0;
		i = 1;
		// defTouchCtrl only changes the labels of the controls item, not its id or what it does.
		if (!KeyConfig.getBoolean("defTouchCtrl", false)) {
			optionsMenuItems[1] = new String[]{KeyConfig.getString("mnuCtrl1"), KeyConfig.getString("mnuCtrl2")};
		} else {
			optionsMenuItems[1] =
					new String[]{KeyConfig.getString("touchCtrl1"), KeyConfig.getString("touchCtrl2")};
		}
		variants[1] = 1;
		i++;
		optionsMenuItems[2] =
				new String[]{KeyConfig.getString("mnuEffOFF"), KeyConfig.getString("mnuEffON")};
		variants[2] = 2;
		i++;
		if (KeyConfig.languages != null) {
			optionsMenuItems[3] = new String[]{KeyConfig.getString("LNG")};
			variants[3] = 3;
			i++;
		}
		if (KeyConfig.getBoolean("isAccel", false) && accelEnabled) {
			optionsMenuItems[i] = new String[]{KeyConfig.getString("mnuAccelOFF"), KeyConfig.getString("mnuAccelON")};
			variants[i] = 4;
			i++;
		}
		optionsMenuItems[i] = new String[]{KeyConfig.getString("strBack")};
		variants[i] = 15;
		verifyKey();
		optionsMenu = new ScoreScreen(optionsMenuItems, variants);
		// The initial selections reflect the settings already loaded by loadState or changed in
		// the options menu.
		optionsMenu.setSelection(0, SoundPlayer.enabled ? 1 : 0);
		optionsMenu.setSelection(1, LevelManager.fireShoots ? 1 : 0);
		optionsMenu.setSelection(2, Particle.enabled ? 1 : 0);
		optionsMenu.setSelection(4, Screen.accelerometer ? 1 : 0);
		ScoreScreen.verifyFlag();
	}
	
	/**
	 * Counts from eight possible items, removing Continue when there is no save, the WAP link
	 * unless WAP is set and DIMG is not, and Scores when hsTabPresent is false. For example, with
	 * no save, no WAP and a table, six rows remain: Play, Options, Scores, Help, About and Exit.
	 */
	private static void buildMainMenu(final boolean withContinueOption) {
		int i = 8;
		String mainMenuItems[][];
		i -= withContinueOption ? 0 : 1;
		i -=
				KeyConfig.getBoolean("WAP", false) && !KeyConfig.getBoolean("DIMG", false) ?
						0 : 1;
		i -= KeyConfig.getBoolean("hsTabPresent", true) ? 0 : 1;
		final int mainMenuVariants[] = new int[i];
		mainMenuItems = new String[i][];
		i = 0;
		if (withContinueOption) {
			mainMenuItems[i] = new String[]{KeyConfig.getString("mnuCont")};
			mainMenuVariants[i] = 1;
			i++;
		}
		mainMenuItems[i] = new String[]{KeyConfig.getString("mnuPlay")};
		mainMenuVariants[i] = 0;
		i++;
		mainMenuItems[i] = new String[]{KeyConfig.getString("mnuOptions")};
		mainMenuVariants[i] = 7;
		i++;
		if (KeyConfig.getBoolean("hsTabPresent", true)) {
			mainMenuItems[i] = new String[]{KeyConfig.getString("mnuScore")};
			mainMenuVariants[i] = 6;
			i++;
		}
		mainMenuItems[i] = new String[]{KeyConfig.getString("mnuHelp")};
		mainMenuVariants[i] = 2;
		i++;
		mainMenuItems[i] = new String[]{KeyConfig.getString("mnuAbout")};
		mainMenuVariants[i] = 3;
		i++;
		if (KeyConfig.getBoolean("WAP", false) && !KeyConfig.getBoolean("DIMG", false)) {
			mainMenuItems[i] = new String[]{KeyConfig.getString("mnuWap")};
			mainMenuVariants[i] = 4;
			i++;
		}
		mainMenuItems[i] = new String[]{KeyConfig.getString("mnuExit")};
		mainMenuVariants[i] = 15;
		mainMenu = new ScoreScreen(mainMenuItems, mainMenuVariants);
	}
	
	/**
	 * Writes one record, record 1 of "cfgZZ2", in the exact order loadState reads: settings, name,
	 * save flag, player id and help flag, then the game fields only while hasSavedGame is set.
	 */
	static void saveState() {
		RecordStore store = null;
		try {
			store = RecordStore.open("cfgZZ2", true);
			final ByteArrayOutputStream bas = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bas);
			dos.writeBoolean(SoundPlayer.enabled);
			dos.writeInt(difficulty);
			dos.writeBoolean(LevelManager.fireShoots);
			dos.writeBoolean(LevelManager.endless);
			dos.writeBoolean(Particle.enabled);
			dos.writeBoolean(Screen.accelerometer);
			dos.writeUTF(ScoreScreen.nameBuffer);
			dos.writeBoolean(hasSavedGame);
			dos.writeInt(KeyConfig.getInt("hs.playerID", -1));
			dos.writeBoolean(ScoreScreen.controlsHelpShown);
			if (hasSavedGame) {
				dos.writeInt(LevelManager.totalScore);
				dos.writeInt(LevelManager.levelScore);
				dos.writeInt(LevelManager.multiplier);
				dos.writeInt(LevelManager.lives);
				dos.writeInt(LevelManager.ballsBlownUp);
				dos.writeInt(LevelManager.groupsCleared);
				dos.writeInt(LevelManager.chainReactions);
				dos.writeInt(LevelManager.currentCombo);
				dos.writeInt(LevelManager.misses);
				dos.writeInt(LevelManager.ballsDestroyed);
				dos.writeInt(LevelManager.bestCombo);
				dos.writeInt(LevelManager.chainPercent);
				dos.writeInt(LevelManager.colorCount);
				dos.writeInt(LevelManager.level);
				dos.writeInt(LevelManager.endlessTrack);
				// Five colour slots are always written. Pending items beyond five are not saved,
				// and empty slots hold -1. For example, two pending items are stored as their
				// colours followed by -1, -1 and -1.
				for (int i = 0; i < 5; ++i)
					dos.writeInt(i < TrackItem.pending.size() ?
							((TrackItem) TrackItem.pending.elementAt(i)).colorIndex :
							-1);
			}
			final byte[] data = bas.toByteArray();
			// An existing record 1 is overwritten. Only an empty store gets a new record.
			if (store.getCount() != 0) store.setRecord(1, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (store != null) Platform.sleep(10);
		}
	}
	
	/**
	 * Restores the fields in saveState's order. A saved game sets LevelManager.gameState to 3 so
	 * that Continue can resume it. Any read failure returns false, and fields read before the
	 * failure keep their new values.
	 */
	private static boolean loadState() {
		RecordStore store = null;
		boolean loaded = false;
		try {
			store = RecordStore.open("cfgZZ2", true);
			if (store.getCount() != 0) {
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				SoundPlayer.enabled = dis.readBoolean();
				difficulty = dis.readInt();
				Screen.altControls = LevelManager.fireShoots = dis.readBoolean();
				LevelManager.endless = dis.readBoolean();
				Particle.enabled = dis.readBoolean();
				Screen.accelerometer = dis.readBoolean();
				ScoreScreen.nameBuffer = dis.readUTF();
				hasSavedGame = dis.readBoolean();
				KeyConfig.properties.put("hs.playerID", "" + dis.readInt());
				ScoreScreen.controlsHelpShown = dis.readBoolean();
				if (hasSavedGame) {
					LevelManager.gameState = 3;
					LevelManager.totalScore = dis.readInt();
					LevelManager.levelScore = dis.readInt();
					LevelManager.multiplier = dis.readInt();
					LevelManager.lives = dis.readInt();
					LevelManager.ballsBlownUp = dis.readInt();
					LevelManager.groupsCleared = dis.readInt();
					LevelManager.chainReactions = dis.readInt();
					LevelManager.currentCombo = dis.readInt();
					LevelManager.misses = dis.readInt();
					LevelManager.ballsDestroyed = dis.readInt();
					LevelManager.bestCombo = dis.readInt();
					LevelManager.chainPercent = dis.readInt();
					LevelManager.colorCount = dis.readInt();
					LevelManager.level = dis.readInt();
					LevelManager.endlessTrack = dis.readInt();
					TrackItem.pending.removeAllElements();
					// Five colour slots are always stored; the -1 padding leaves no pending item.
					for (int i = 0; i < 5; ++i) {
						final TrackItem ti = new TrackItem(0, 1);
						ti.colorIndex = dis.readInt();
						if (ti.colorIndex >= 0) TrackItem.pending.addElement(ti);
					}
				}
				dis.close();
				loaded = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			loaded = false;
		} finally {
			if (store != null) Platform.sleep(10);
		}
		// The first screen is the sound question, whether or not loading worked. A game with no
		// lives left, or a quest past level 34, is not offered for continuing.
		startState = STATE_FORCE_COVER_SOUND;
		if (LevelManager.lives <= 0 || (!LevelManager.endless && LevelManager.level > 34)) hasSavedGame = false;
		return loaded;
	}
	
	static {
		// Draws and discards four values from KeyConfig.randomInRange when the class loads.
		KeyConfig.randomInRange();
		KeyConfig.randomInRange();
		KeyConfig.randomInRange();
		KeyConfig.randomInRange();
	}
	
	/**
	 * Exceptions from the player are printed, not passed on, so callers can stop the music at any
	 * time.
	 */
	static void stopMusic() {
		try {
			soundPlayer.stop();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int updateCounter = 0;
	
	/**
	 * The score adds, outside endless mode, the level score and a life bonus. For example, a total
	 * of 10000, a level score of 2000, 3 lives and difficulty 1 give 10000 + 2000 + 3·5000·2 =
	 * 42000. Only every third call queries Platform.getDefaultByteB, and a nonzero byte stops the
	 * application.
	 */
	public static void updateStatus2() {
		try {
			final int percent = LevelManager.level * 100 / 35;
			final int score =
					LevelManager.totalScore +
							(LevelManager.endless ? 0 :
									LevelManager.levelScore +
											LevelManager.lives * 5000 * (1 << difficulty));
			final int level = LevelManager.level;
			++updateCounter;
			if (updateCounter >= 3) {
				updateCounter = 0;
				isBusy = true;
				final byte b = Platform.getDefaultByteB();
				System.out.println("updateStatus(ipPercent: " + percent + ", ipScore: " + score + ", ipLevel: " + level + "): " + b);
				isBusy = false;
				if (b != 0) Platform.running = false;
			}
		} catch (final Exception e) {
			isBusy = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * When no status query is running, ends an active game by returning to the main menu, and
	 * stops the music in every case. update calls it while the screen size is wrong.
	 */
	static void tick() {
		if (!isBusy && initialized) {
			if (state == STATE_GAME) {
				KeyConfig.resetKeyState();
				state = STATE_MAIN_MENU;
				stopMusic();
			}
			stopMusic();
		}
	}
	
}
