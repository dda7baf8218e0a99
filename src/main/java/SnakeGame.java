/*
 * Runs a snake game on a full-screen MIDP GameCanvas. The constructor starts a thread that loads
 * resources while a splash screen shows progress. The thread then loops at a fixed frame delay:
 * each pass handles the latest buffered key with the current screen's handler, steps the board
 * only on an unpaused game screen, and paints. The single number screenId chooses both the paint
 * routine and the key routine. showScreen changes it, resets layout flags and starts a transition;
 * paint draws the new screen offscreen and reveals it in stripes or slides. A touch panel under
 * the play area turns pointer presses, drags and releases into key codes that travel through
 * keyPressed like hardware keys. Settings are stored in the "Config" record and scores in two
 * HighScores tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Almost all state is static so the static paint and input helpers can reach it without an
 * instance; the constructor stores the single canvas in instance for the code that needs it.
 */
public final class SnakeGame extends GameCanvas implements Runnable,CommandListener
{
	public static Init midlet;
	public static GameUtil utils;
	private static GameBoard gameEngine;

	public static SnakeGame instance;
	private static Random random = new Random();
	/**
	 * Holds only the most recent nonzero key code until processInput takes it, so keys pressed
	 * within one frame overwrite each other and only the last is handled.
	 */
	private static int lastKey;
	/**
	 * The game-loop thread started at the end of the constructor; run executes on it until
	 * exitRequested is set.
	 */
	public static Thread thread;

	private static Font titleFont;
	public static Font baseFont;
	public static int baseFontHeight;
	public static int spaceWidth;
	/**
	 * Width of menuText in baseFont, measured whenever the game screen is entered, for the
	 * bottom-right menu label.
	 */
	public static int labelWidth;
	private static int okWidth;
	private static int cancelWidth;
	public static KeyMap keyInput;
	public static HighScores[] scoreTables;
	public static HighScores scoreTable;
	public static DisplayHelper displayHelper;
	public static MusicPlayer soundPlayer;
	public static TextResources textTable;
	public static TextView textView = new TextView();

	public Display display;
	public static int width;
	public static int height;

	/**
	 * Target length of one frame in milliseconds: 80 on menus and other screens,
	 * GameBoard.tickDelay while the game screen is shown.
	 */
	private static int frameDelay = 80;
	/**
	 * Splash bar percentage; setProgress only lets it grow and caps it at 100.
	 */
	private static int loadProgress;

	/**
	 * Sixteen grey levels rising to white and back down, stepped through by index to animate
	 * arrows, the name cursor and score rows; half its length (8) gives odd score rows the
	 * opposite phase.
	 */
	public static int[] palette = new int[]{
			0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0,
			0xffffff,
			0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040 };
	/**
	 * Index into TextResources.languages(); persisted in the config record and checked against
	 * languageCount before use.
	 */
	public static int selectedLanguage;
	/**
	 * Language index drawn last, so the language list is repainted only when the selection moves
	 * or a full redraw is due.
	 */
	private static int lastLanguage;
	private static int languageTop;
	/**
	 * -1 means the language list spacing and top are not yet computed; they are computed once on
	 * the first full paint of that screen.
	 */
	private static int languageGap = -1;
	/**
	 * Help scroll position painted last; -1 forces the next help paint to redraw.
	 */
	private static int lastTextLine = -1;

	public static int unlockedPictures = 0;

	/**
	 * 0 is the main menu; 1 is the game-mode submenu, where subMenuItem 0 to 7 start a mode and 8
	 * goes back.
	 */
	private static int menuMode = 0;
	/**
	 * Main menu entry 0 to 7, matching updateMenuLabel and menuKey: resume, start, help, gallery,
	 * sound, scores, language, quit. It starts at 1 because nothing can be resumed yet.
	 */
	private static int menuItem = 1;
	private static int subMenuItem;
	/**
	 * Submenu index of the last started game; gameMode / 4 selects the score table, so modes 0 to
	 * 3 use table 0 and modes 4 to 7 use table 1.
	 */
	private static int gameMode;
	private static int scoreMode;
	private static String menuLabel;
	/**
	 * 0 means the menu label row has not been placed yet; paintMenu computes it once as the bottom
	 * text line.
	 */
	private static int menuLabelY;
	public static String menuText;
	private static String okText;
	private static String cancelText;
	private static Command menuCommand;
	private static Command okCommand;
	private static Command cancelCommand;
	/**
	 * The arrow and highlight fields below are shared by paintArrows; the language screen and the
	 * menu each set them before drawing.
	 */
	private static int arrowWidth;
	private static int arrowCount;
	private static int arrowOffset;
	private static int highlightX;
	private static int highlightY;
	private static int arrowColorIndex;
	private static String highlightText;

	// screens: 0 splash, 1 intro, 2 language, 3 menu, 4 help, 5 gallery, 6 game, 7 name entry, 8 scores, 9 exit
	private static int screenId = 0;
	/**
	 * Becomes 1 as the last step of loadResources; key handling and splashKey wait for it.
	 */
	private static byte initialized;
	/**
	 * 1 while paint is drawing a frame. It is claimed under the class lock so the loop thread and
	 * a system repaint never draw at once, and processInput skips keys while it is set.
	 */
	private static byte painting;
	/**
	 * 1 while the game screen is frozen by hideNotify, showNotify or the menu; the board is then
	 * neither updated nor painted.
	 */
	private static byte paused;

	public static byte soundOff;
	private static byte configOption;
	/**
	 * 1 from the start of a game until gameEnded; it makes the Resume entry reachable in the main
	 * menu.
	 */
	private static byte canContinue;
	/**
	 * 1 once a config record has been read completely or written, so the saved language and sound
	 * settings apply.
	 */
	private static byte hasConfig;
	/**
	 * Set on every screen change and resize; the help screen rebuilds its wrapped text when it
	 * finds it set.
	 */
	private static byte layoutDirty = 1;
	/**
	 * The first of two frames of a language change: that frame only paints the loading message, so
	 * the slow load on the next frame happens behind visible feedback.
	 */
	private static byte pendingText;
	private static byte languageChangePending;
	/**
	 * True until loadResources has built the touch panel and while a key handler runs. paint does
	 * not draw while it is set, and processInput skips keys.
	 */
	public static boolean keyLocked = true;
	/**
	 * Forces the current screen to repaint in full; each screen's paint routine clears it after
	 * drawing.
	 */
	public static boolean needsRedraw = true;
	private static byte menuDirty = 1;

	private static Image logoImage;
	private static Image progressImage;
	/**
	 * Time loading finished; the splash stays for 1000 ms after it unless a key ends it early.
	 */
	private static long splashStart;
	/**
	 * Player handle of the startup sound, or -1 when none was loaded; finishSplash stops it when
	 * set.
	 */
	private static int soundHandle = -1;
	private static Image introImage;
	/**
	 * 0 until the intro first paints outside a transition; the intro lasts 2000 ms from that
	 * moment.
	 */
	private static long introStart;

	private static Font scoreFont;
	private static String scoreModeLabel;
	/**
	 * Preformatted score rows for the current table; null makes the next paintScores rebuild rows
	 * and layout.
	 */
	private static StringBuffer[] scoreLines;
	private static int scoreLabelX;
	private static int scoreLabelY;
	private static int scoreLabelEnd;
	private static int paletteIndex;
	private static int scoreTotalWidth;
	private static int scoreTotalHeight;
	/**
	 * Offset of the table's first row below tableTop. It starts at tableHeight so the table
	 * scrolls in from the bottom.
	 */
	private static int scrollOffset = -1;
	/**
	 * 0 while the table scrolls up, 1 while it scrolls back down.
	 */
	private static int scrollDir;
	private static int columnWidth;
	private static int rowHeight;
	private static int tableLeft;
	private static int tableTop;
	private static int tableHeight;
	private static int columnCount;
	// zero when the score font is monospaced
	private static int charWidthDiff;
	/**
	 * Digit count of the rank 1 score; lower scores are padded on the left with dots to this width
	 * so the columns line up.
	 */
	private static int scoreDigits;
	/**
	 * Name entry commits over two frames: confirmPressed paints the loading text, then
	 * submitPending saves the name and score on the next frame.
	 */
	private static byte confirmPressed;
	private static byte submitPending;
	/**
	 * Characters allowed in a name, from the text table; null means the name entry layout must be
	 * rebuilt on the next paint.
	 */
	private static String charset;
	private static String scoreTitle;
	private static String scoreSubtitle;
	/**
	 * Persisted in the config record and used as the starting name at the next name entry.
	 */
	private static String playerName = "SNAKE";
	private static Font nameFont;
	/**
	 * Zero-based row of the score just entered, tinted in the table; highlightMode records which
	 * table it belongs to, so the tint only shows there.
	 */
	private static int highlightRow = -1;
	private static int highlightMode = -1;
	private static int titleX;
	private static int subtitleX;
	private static int titleY;
	private static int subtitleY;
	private static int newScore;
	/**
	 * Cursor position 0 to 4 in nameChars; cursorChar is the charset index of the character under
	 * it.
	 */
	private static int cursorPos;
	private static int cursorChar;
	/**
	 * Five-character name buffer edited in place by the name entry keys.
	 */
	private static char[] nameChars;
	private static int charCellWidth;
	private static int charCellHeight;
	private static int charGap;
	private static int startX;
	private static int nameY;
	private static int arrowSize;
	/**
	 * Animation offset shared by the name entry arrows and the score screen arrows; each screen
	 * wraps it to its own range.
	 */
	private static int arrowBlink;
	/**
	 * Top-left corner of the on-screen menu label during play; after loading it is set to width
	 * and height, off screen, until the game screen places it.
	 */
	public static int labelX;
	public static int labelY;
	public static boolean transitioning;
	/**
	 * 0 to 3 are stripe reveals whose value is the direction; 4 to 7 are slides whose value minus
	 * 4 is the start corner.
	 */
	private static int transitionKind;
	/**
	 * For slides, 1 restricts the motion to one axis, chosen by transitionParity; 0 slides
	 * diagonally.
	 */
	private static byte transitionFlag;
	private static int transitionStep;
	/**
	 * The last four kinds, newest at the end; random transitions avoid all of them.
	 */
	private static int[] transitionHistory;
	/**
	 * A per-kind toggle, seeded randomly at load. Each use of a kind copies its value into
	 * transitionFlag and flips it, so the variant alternates.
	 */
	private static byte[] transitionUsed;
	/**
	 * Offscreen image the size of the play area, created lazily on the first drawn frame; while
	 * transitioning, screens draw here and the transition copies it to the display.
	 */
	private static Image transitionBuffer;
	private static Graphics transitionGraphics;
	private static int transitionParity;
	// eased percentages for the slide transition
	private static byte[] easeTable = {1, 2, 4, 7, 11, 16, 22, 29, 37, 45, 53, 61, 69, 77, 85, 90, 94, 96, 98, 99, 100};
	/**
	 * The canvas's offscreen graphics from getGraphics; flushGraphics shows what is drawn into it.
	 */
	private static Graphics screenGraphics;
	/**
	 * Set to end the run loop, after which sound stops and the MIDlet is destroyed.
	 */
	private static byte exitRequested;
	/**
	 * Where the current screen draws: the transition buffer during a transition, otherwise the
	 * screen.
	 */
	private static Graphics targetGraphics;
	/**
	 * Set by updateMenuLabel so paintMenu clears the screen and re-centres the highlighted label.
	 */
	private static byte menuRedraw = 1;
	/**
	 * The first character of each label is drawn as the big digit, the rest as a smaller caption.
	 */
	private static String[] digitLabels = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	/**
	 * The key code sent for each keypad cell, by the same index as digitLabels.
	 */
	private static int[] digitKeyCodes = { KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9 };
	/**
	 * Whether the device reports pointer drags; swipe control and tap-to-fire in the play area
	 * depend on it.
	 */
	private static boolean pointerMotion;
	/**
	 * Height of the touch panel. After layoutPanel the height field excludes it, and the panel is
	 * drawn starting at y = height.
	 */
	public static int panelHeight;
	private static int keyRowHeight;
	// column widths below are 8.8 fixed point
	private static int padColWidth;
	/**
	 * Row height of the direction pad in pixels; the pad is three rows of panelHeight / 3.
	 */
	private static int padRowHeight;
	private static int keyColWidth;
	private static int keyPanelWidth;
	/**
	 * Keypad cell held by the pointer, or -1 when none is held.
	 */
	private static int pressedKey = -1;
	/**
	 * 1006 or 1007 while the soft key strip is held, 0 otherwise; pointerReleased sends the
	 * matching release.
	 */
	private static int softKeyCode;
	/**
	 * Keypad cell drawn pressed; highlightTicks counts the frames until the press highlight is
	 * cleared.
	 */
	private static int highlightKey = -1;
	private static int highlightTicks;
	/**
	 * Anchor of the current drag in the play area; pointerY -1 means no drag is being tracked.
	 */
	private static int pointerX;
	private static int pointerY = -1;
	/**
	 * True from a press in the play area until a swipe registers or the pointer lifts; a release
	 * while it is still true fires.
	 */
	private static boolean dragging;
	/**
	 * Virtual key held on each axis, or 0 for none. Fire (1005) also uses the horizontal slot.
	 */
	private static int holdKeyH;
	private static int holdKeyV;
	/**
	 * Direction pad cell 0 to 8 drawn pressed, or -1 for none.
	 */
	private static int selectedKeyCell = -1;
	/**
	 * Unpressed images of the direction pad and keypad, drawn every frame before any pressed cells
	 * are painted over them.
	 */
	private static Image dpadImage;
	private static Image keypadImage;

	public SnakeGame(Init init, Display display) {
		// Passing false keeps key events going to keyPressed and keyReleased instead of
		// suppressing them in favour of polled key states.
		super(false);
		setFullScreenMode(true);
		instance 	= this;
		utils 		= new GameUtil(this);
		midlet 		= init;
		this.display = display;
		this.display.setCurrent(this);
		// The splash images load here, before the loop thread starts, so the splash can draw from
		// its first frame.
		logoImage = GameUtil.loadImage("/de1.png");
		progressImage = GameUtil.loadImage("/de2.png");
		nameChars = new char[5];
		gameEngine = new GameBoard(this, 0, 0);
		System.gc();
		// The thread starts last, once every field that run reads has been assigned.
		thread   = new Thread(this);
		thread.start();
	}

	/**
	 * Runs on the game thread: it loads everything once, then loops over input, game update and
	 * paint until exitRequested is set.
	 */
	public final void run()
	{
		if (screenGraphics == null) {
			screenGraphics = getGraphics();
		}
		// keyLocked is still true here, so this repaint only shows the canvas buffer and nothing
		// is drawn yet.
		repaint();
		serviceRepaints();
		// The size is read after full-screen mode is on; loadResources then takes panelHeight off
		// height.
		width = getWidth();
		height = getHeight();
		GameBoard.setScreenSize(width, height);
		loadResources();
		// Set after loading, so these use the height that no longer includes the touch panel.
		labelX = width;
		labelY = height;
		while (exitRequested == 0) {
			long startTime = System.currentTimeMillis();
			processInput();
			// The board only advances on an unpaused game screen; menus and other screens only
			// paint.
			if (screenId == 6 && paused == 0) {
				GameBoard.updateBoard();
			}
			// paint is called directly on this thread. Its lock keeps a system repaint from
			// drawing the same frame at the same time.
			paint(screenGraphics);
			long elapsed;
			// Sleeps for the rest of the frame: with frameDelay 80 and 30 ms of work it sleeps 50
			// ms. A frame that takes longer than the delay is followed at once by the next.
			if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception ex) {
				}
			}
		}
		if (soundPlayer != null) {
			soundPlayer.stopAll();
		}
		midlet.destroyApp(false);
	}

	/**
	 * Runs once, guarded by initialized. It picks fonts by screen size, builds the panel, reads
	 * the config, then creates sound, display, key, score and text objects. Progress is reported
	 * between steps.
	 */
	private void loadResources()
	{
		if (initialized == 1) {
			return;
		}
		baseFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		spaceWidth = GameUtil.charWidth(baseFont, ' ');
		baseFontHeight = baseFont.getHeight();
		// Both sides above 230 px get large fonts and both above 120 px get medium ones; anything
		// smaller gets small fonts. nameFont is always one size up or bold.
		if (height > 120 && width > 120) {
			if (height > 230 && width > 230) {
				titleFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				scoreFont = GameUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				nameFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				titleFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				scoreFont = GameUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				nameFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
		} else {
			titleFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			scoreFont = GameUtil.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			nameFont = GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		// Must run after width and height are known and before keyLocked is cleared, because paint
		// draws the panel images it creates.
		layoutPanel();
		// the panel exists now: paints may draw the screens
		keyLocked = false;
		GameBoard.setScreenSize(width, height);
		transitionHistory = new int[4];
		transitionUsed = new byte[8];
		// -1 matches no kind, so the first random transitions are not restricted by history.
		for (int i = 0; i < transitionHistory.length; i++) {
			transitionHistory[i] = -1;
		}
		for (int i = 0; i < transitionUsed.length; i++) {
			if ((random.nextInt() & 1) != 0) {
				transitionUsed[i] = 1;
			}
		}
		setProgress(0);
		// The config is read before the sound player is set up so a saved mute is applied before
		// any sound plays.
		hasConfig = loadConfig();
		setProgress(5);
		soundPlayer = new MusicPlayer(3 + GameBoard.extraSounds);
		if (hasConfig == 1 && soundOff == 1) {
			soundPlayer.setMuted(true);
		}
		setProgress(10);
		// The startup sound plays when there is no config or when the saved config has sound on.
		if (hasConfig == 0 || hasConfig == 1 && soundOff == 0) {
			soundHandle = soundPlayer.load("/de.wav");
			soundPlayer.play(soundHandle, 1);
		}
		setProgress(GameBoard.progressTotal * 15 / 100);
		displayHelper = new DisplayHelper(display);
		DisplayHelper.setBacklight(true);
		setProgress(GameBoard.progressTotal * 20 / 100);
		setProgress(GameBoard.progressTotal * 25 / 100);
		keyInput = new KeyMap(this);
		setProgress(GameBoard.progressTotal * 30 / 100);
		// The two tables are stored under the names "Scores0" and "Scores1".
		scoreTables = new HighScores[2];
		for (int i = 0; i < 2; i++) {
			scoreTables[i] = new HighScores("Scores" + i, 10);
		}
		scoreTable = scoreTables[0];
		setProgress(GameBoard.progressTotal * 40 / 100);
		// initHighScores works on scoreTable, so scoreTable is pointed at each empty table before
		// the call.
		for (int i = 0; i < 2; i++) {
			if (scoreTables[i].count() == 0) {
				setProgress(GameBoard.progressTotal * 50 / 100);
				scoreTable = scoreTables[i];
				GameBoard.initHighScores();
			}
		}
		setProgress(GameBoard.progressTotal * 60 / 100);
		textTable = new TextResources("/t");
		setProgress(GameBoard.progressTotal * 70 / 100);
		// A saved language index is only used when it is still in range of the loaded language
		// list.
		if (hasConfig == 1 && selectedLanguage < TextResources.languageCount()) {
			TextResources.loadLanguage((String) TextResources.languages().elementAt(selectedLanguage));
		}
		setProgress(GameBoard.progressTotal * 80 / 100);
		setProgress(GameBoard.progressTotal * 85 / 100);
		introImage = GameUtil.loadImage("/bi.png");
		setProgress(GameBoard.progressTotal);
		gameEngine.loadResources();
		// Measured with titleFont, because paint sets titleFont before any screen draws its
		// arrows.
		arrowWidth = GameUtil.charWidth(titleFont, '>');
		setCommandListener(this);
		setProgress(100);
		System.gc();
		// Taken after loading ends, so the splash's 1000 ms timer counts from here.
		splashStart = System.currentTimeMillis();
		initialized = 1;
	}

	/**
	 * Reads the "Config" record: a byte flag (nonzero means valid), int language, byte sound-off,
	 * byte option, UTF name, int unlocked pictures. It returns 1 only if every field was read. A
	 * failed read keeps the fields read before the failure. A missing record returns 0.
	 */
	private static byte loadConfig() {
		int loaded = 0;
		byte[] data;
		if ((data = GameUtil.readRecord("Config")) == null) {
			return 0;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(stream);
		try {
			if (input.readByte() != 0) {
				selectedLanguage = input.readInt();
				soundOff = input.readByte();
				configOption = input.readByte();
				playerName = input.readUTF();
				unlockedPictures = input.readInt();
				loaded = 1;
			}
		} catch (Exception ex) {
		}
		try {
			input.close();
		} catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
		return (byte) loaded;
	}

	/**
	 * Writes the same layout loadConfig reads, with flag 1. Write failures are ignored; hasConfig
	 * is set only if writeRecord returned normally.
	 */
	public static void saveConfig() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeByte(1);
			output.writeInt(selectedLanguage);
			output.writeByte(soundOff);
			output.writeByte(configOption);
			output.writeUTF(playerName);
			output.writeInt(unlockedPictures);
			GameUtil.writeRecord("Config", stream.toByteArray());
			hasConfig = 1;
		} catch (Exception ex) {
		}
		try {
			output.close();
		} catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Progress only moves forward: after 50, a call with 40 is ignored, and 120 is stored as 100.
	 * serviceRepaints blocks until the splash frame showing the new value has been painted.
	 */
	public final void setProgress(int progress) {
		if (progress <= loadProgress) {
			return;
		}
		if (progress > 100) {
			loadProgress = 100;
		} else {
			loadProgress = progress;
		}
		repaint();
		serviceRepaints();
	}

	public final void sizeChanged(int newWidth, int newHeight) {
		// layoutPanel takes panelHeight off the new height again, so height stays the play area
		// only.
		width = newWidth;
		height = newHeight;
		needsRedraw = true;
		layoutDirty = 1;
		layoutPanel();
		GameBoard.setScreenSize(width, height);
	}

	/**
	 * Handles the LCDUI commands that updateCommands adds only on devices without soft keys. Menu
	 * or cancel return to the menu, suspending a running game; OK only acts on the name entry
	 * screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == menuCommand || command == cancelCommand) {
			if (screenId == 6) {
				GameBoard.suspend();
			}
			showScreen(3);
		}
		if (command == okCommand && screenId == 7) {
			confirmPressed = 1;
		}
	}

	/**
	 * The submenu index becomes the game mode; for example subMenuItem 5 gives scoreMode 5 / 4 =
	 * 1, the second table.
	 */
	private void startNewGame() {
		gameMode = subMenuItem;
		scoreMode = gameMode / 4;
		scoreTable = scoreTables[scoreMode];
		GameBoard.setupLevel(subMenuItem);
		showScreen(6);
		// Cleared after showScreen so a pause left over from the menu does not freeze the new
		// game.
		paused = 0;
		canContinue = 1;
	}

	/**
	 * With showScores, rankOf returning 0 sends the player straight to the table; any other rank
	 * opens name entry with its cursor, charset and commit flags reset. Without it, the player
	 * returns to the menu.
	 */
	public final void gameEnded(boolean showScores, int score) {
		canContinue = 0;
		if (showScores) {
			if (scoreTable.rankOf(score) == 0) {
				showScreen(8);
				return;
			}
			cursorPos = 0;
			// Clearing charset makes paintNameEntry rebuild its layout and reload the saved name
			// on the next frame.
			charset = null;
			submitPending = 0;
			confirmPressed = 0;
			newScore = score;
			showScreen(7);
			return;
		}
		showScreen(3);
	}

	/**
	 * Command objects are recreated on each entry so their labels use the current language's text;
	 * the game screen shows menu only, name entry shows OK and cancel, and menu, scores and 10
	 * remove them all.
	 */
	private void updateCommands(int screen) {
		if (screen == 6) {
			if (menuCommand != null) {
				removeCommand(menuCommand);
			}
			menuCommand = new Command(menuText, Command.EXIT, 1);
			addCommand(menuCommand);
		}
		if (screen == 7) {
			if (menuCommand != null) {
				removeCommand(menuCommand);
			}
			okCommand = new Command(okText, Command.EXIT, 1);
			cancelCommand = new Command(cancelText, Command.BACK, 1);
			addCommand(okCommand);
			addCommand(cancelCommand);
		}
		if (screen == 3 || screen == 8 || screen == 10) {
			if (menuCommand != null) {
				removeCommand(menuCommand);
			}
			if (okCommand != null) {
				removeCommand(okCommand);
			}
			if (cancelCommand != null) {
				removeCommand(cancelCommand);
			}
		}
	}

	/**
	 * Entering the current screen again does nothing.
	 */
	private void showScreen(int screen)
	{
		if (screenId == screen) {
			return;
		}
		// Game and name entry appear without a transition. Splash to intro uses a stripe (type 1),
		// intro to menu a slide (type 2), and exit a stripe; every other change gets a random
		// kind.
		if (screen != 7 && screen != 6) {
			if (screen == 1 && screenId == 0) {
				beginTransition((byte) 1);
			} else if (screen == 3 && screenId == 1) {
				beginTransition((byte) 2);
			} else if (screen == 9) {
				beginTransition((byte) 1);
			} else {
				startRandomTransition();
			}
		}
		layoutDirty = 1;
		// The game screen's menu label sits at the bottom right, one space in from the edge.
		if (screen == 6) {
			menuText = TextResources.getText("m");
			labelWidth = baseFont.stringWidth(menuText);
			labelX = width - labelWidth - spaceWidth;
			labelY = height - baseFontHeight;
		}
		if (screen == 7) {
			okText = TextResources.getText("mok");
			cancelText = TextResources.getText("mca");
			okWidth = baseFont.stringWidth(okText);
			cancelWidth = baseFont.stringWidth(cancelText);
		}
		if (screen == 8) {
			// The scores screen opens on the table of the last game mode.
			scoreMode = gameMode / 4;
			scoreTable = scoreTables[scoreMode];
		}
		if (!KeyMap.hasSoftKeys()) {
			updateCommands(screen);
		}
		if (screen == 3) {
			menuDirty = 1;
		}
		if (screen == 8) {
			scoreLines = null;
		}
		// screenId changes only after the new screen's texts and commands are ready, because the
		// paint routines read them.
		screenId = screen;
		needsRedraw = true;
		if (screenId == 6) {
			frameDelay = GameBoard.tickDelay;
		} else {
			frameDelay = 80;
		}
		System.gc();
	}

	/**
	 * When the canvas is hidden, a running game is suspended and marked paused, held keys are
	 * cleared so none stay stuck, and all sound stops.
	 */
	public final void hideNotify() {
		needsRedraw = true;
		if (screenId == 6 && paused == 0) {
			if (gameEngine != null) {
				GameBoard.suspend();
			}
			paused = 1;
		}
		if (keyInput != null) {
			KeyMap.keyState = 0;
		}
		if (soundPlayer != null) {
			soundPlayer.stopAll();
		}
	}

	/**
	 * Any transition is cancelled on return. A game screen is paused and sent to the menu, so play
	 * resumes only through the Resume entry.
	 */
	public final void showNotify() {
		needsRedraw = true;
		transitioning = false;
		if (screenId == 6) {
			if (paused == 0) {
				if (gameEngine != null) {
					GameBoard.suspend();
				}
				paused = 1;
			}
			showScreen(3);
		}
		if (keyInput != null) {
			KeyMap.keyState = 0;
		}
	}

	// slides the new screen in from a corner; bit 0 and bit 1 of corner pick the sides
	private static void paintSlideTransition(Graphics g, Image image, int corner) {
		// For a 240 px wide image at step 10, ease 53 gives x = 240 * 53 / 100 - 240 = -113 when
		// bit 0 is clear, coming from the left, or +113 when it is set, coming from the right;
		// step 20 reaches 100 and x = 0.
		int x = 0;
		int y = 0;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Parity flips once per slide. With transitionFlag 1, parity 0 moves only horizontally and
		// parity 1 only vertically.
		if (transitionStep == 0) {
			transitionParity ^= 1;
		}
		if (transitionFlag == 0 || transitionParity == 0) {
			if ((corner & 1) == 0) {
				x = imageWidth * easeTable[transitionStep] / 100 - imageWidth;
			} else {
				x = imageWidth - imageWidth * easeTable[transitionStep] / 100;
			}
		}
		if (transitionFlag == 0 || transitionParity != 0) {
			if ((corner & 2) == 0) {
				y = imageHeight * easeTable[transitionStep] / 100 - imageHeight;
			} else {
				y = imageHeight - imageHeight * easeTable[transitionStep] / 100;
			}
		}
		g.setClip(0, 0, imageWidth, imageHeight);
		g.drawImage(image, x, y, 0);
		// Steps 0 to 20 match the 21 easeTable entries; the transition ends after the image
		// reaches its place.
		if (++transitionStep > 20) {
			transitioning = false;
		}
	}

	// reveals the new screen in growing 15 pixel stripes
	private static void paintStripeTransition(Graphics g, Image image, int direction) {
		// Direction 0 reveals top-down, 1 bottom-up, 2 left-to-right and 3 right-to-left. A stripe
		// at pos starts growing once transitionStep passes pos / 15, so stripes open one after
		// another.
		int merged = 0;
		int extent;
		if (direction < 2) {
			extent = height;
		} else {
			extent = width;
		}
		int stripe;
		// The loop stops at the first stripe that has not started yet. Stripes past 16, wider than
		// their 15 px, are counted in merged and drawn in one clip with the next growing stripe.
		for (int pos = 0; pos < extent && (stripe = transitionStep - pos / 15) > 0; pos += 15) {
			if (stripe > 16) {
				merged++;
			} else if (merged != 0) {
				merged++;
				if (direction == 0) {
					g.setClip(0, 0, width, stripe * merged);
				} else if (direction == 1) {
					g.setClip(0, height - pos - 15, width, height);
				} else if (direction == 2) {
					g.setClip(0, 0, stripe * merged, height);
				} else {
					g.setClip(width - pos - 15, 0, width, height);
				}
				g.drawImage(image, 0, 0, 0);
				merged = 0;
			} else {
				if (direction == 0) {
					g.setClip(0, pos, width, stripe);
				} else if (direction == 1) {
					g.setClip(0, height - pos - 15, width, stripe);
				} else if (direction == 2) {
					g.setClip(pos, 0, stripe, height);
				} else {
					g.setClip(width - pos - 15, 0, stripe, height);
				}
				g.drawImage(image, 0, 0, 0);
			}
		}
		// The last stripe needs 15 more steps after it starts: a 276 px tall area ends after step
		// 15 + 18 = 33.
		if (++transitionStep > 15 + extent / 15) {
			transitioning = false;
		}
	}

	public static void startRandomTransition() {
		beginTransition((byte) 0);
	}

	/**
	 * Type 0 picks a random kind 0 to 7 not in the last four; type 1 picks a stripe (0 to 3) and
	 * type 2 a slide (4 to 7). The history is then shifted and the per-kind flag read and flipped.
	 */
	private static void beginTransition(byte type) {
		transitioning = true;
		transitionStep = 0;
		if (type == 0) {
			// pick a kind that is not among the recent ones
			int i;
			// Four of the eight kinds are at most excluded, so at least four remain and the retry
			// loop always ends.
			do {
				transitionKind = (random.nextInt() & 0xff) % 8;
				for (i = 0; i < transitionHistory.length && transitionKind != transitionHistory[i]; i++) {
				}
			} while (i != transitionHistory.length);
		} else {
			transitionKind = random.nextInt() & 3;
			if (type == 2) {
				transitionKind += 4;
			}
		}
		int i;
		// Shifts out the oldest entry and stores the new kind at the end.
		for (i = 0; i < transitionHistory.length - 1; i++) {
			transitionHistory[i] = transitionHistory[i + 1];
		}
		transitionHistory[i] = transitionKind;
		transitionFlag = transitionUsed[transitionKind];
		if (transitionFlag == 1) {
			transitionUsed[transitionKind] = 0;
			return;
		}
		transitionUsed[transitionKind] = 1;
	}

	public static void stopTransition() {
		transitioning = false;
	}

	public final void paint(Graphics graphics) {
		// the game loop and the system's repaints both call this: only one of them may draw the frame
		boolean claimed;
		// painting is set under the class lock and reset after flushGraphics, so only one caller
		// draws the frame.
		synchronized (SnakeGame.class) {
			claimed = painting != 1 && !keyLocked;
			if (claimed) {
				painting = 1;
			}
		}
		if (claimed) {
			if (screenGraphics == null) {
				screenGraphics = getGraphics();
			}
			Graphics screen = screenGraphics;
			// Created with the size of the play area, which excludes the panel because layoutPanel
			// has already shrunk height.
			if (transitionBuffer == null) {
				transitionBuffer = Image.createImage(width, height);
				transitionGraphics = transitionBuffer.getGraphics();
			}
			if (transitionGraphics != null && transitioning) {
				targetGraphics = transitionGraphics;
			} else {
				targetGraphics = screen;
			}
			if (titleFont != null) {
				GameUtil.setFont(targetGraphics, titleFont);
			}
			targetGraphics.setClip(0, 0, width, height);
			switch (screenId) {
				case 0:
					paintSplash(targetGraphics);
					break;
				case 1:
					paintIntro(targetGraphics);
					break;
				case 2:
					paintLanguageSelect(targetGraphics);
					break;
				case 3:
					paintMenu(targetGraphics);
					break;
				case 4:
					paintHelp(targetGraphics);
					break;
				case 5:
					paintGallery(targetGraphics);
					break;
				case 6:
					// A paused game is not drawn, so the last game frame stays on screen.
					if (paused == 0) {
						paintGame(targetGraphics);
					}
					break;
				case 7:
					paintNameEntry(targetGraphics);
					paintCommands(targetGraphics);
					break;
				case 8:
					paintScores(targetGraphics);
					break;
				case 9:
					// The exit screen fills black, and the loop is told to end only after its
					// transition has finished.
					if (needsRedraw) {
						GameUtil.setColorRgb(targetGraphics, 0, 0, 0);
						targetGraphics.fillRect(0, 0, width, height);
					}
					if (!transitioning) {
						exitRequested = 1;
					}
					break;
				default:
					break;
			}
			// The finished screen in the buffer is copied to the display through the chosen
			// reveal; kinds 4 to 7 pass their corner as kind minus 4.
			if (transitionGraphics != null && transitioning) {
				targetGraphics = screen;
				if (transitionKind < 4) {
					paintStripeTransition(targetGraphics, transitionBuffer, transitionKind);
				} else {
					paintSlideTransition(targetGraphics, transitionBuffer, transitionKind - 4);
				}
			}
			// The clip is widened to include the panel under the play area. Only changed keypad
			// and pad cells are redrawn over the cached images, which also runs the highlight
			// countdown.
			screen.setClip(0, 0, width, height + panelHeight);
			GameUtil.drawImage(screen, keypadImage, 0, height, 0);
			paintKeypad(screen, 0, height, true);
			GameUtil.drawImage(screen, dpadImage, keyPanelWidth, height, 0);
			paintDirectionPad(screen, keyPanelWidth, height, true);
			flushGraphics();
			painting = 0;
		} else {
			// MicroEmulator's flushGraphics repaints the canvas: this shows the offscreen buffer
			super.paint(graphics);
		}
	}

	// on-screen soft key labels
	private static void paintCommands(Graphics graphics) {
		// The game label is a red rounded box with white text at labelX, labelY.
		if (screenId == 6) {
			GameUtil.setFont(graphics, baseFont);
			GameUtil.setColor(graphics, 16711680);
			graphics.fillRoundRect(labelX, labelY, labelWidth + spaceWidth, baseFontHeight, 5, 5);
			GameUtil.setColor(graphics, 16777215);
			GameUtil.drawString(graphics, menuText, width - labelWidth - spaceWidth / 2, height - baseFontHeight, 0);
		}
		if (screenId == 7) {
			// Both name entry boxes use the width of the longer label plus a space: OK at bottom
			// left, cancel at bottom right, each label centred in its box.
			int boxWidth;
			if (cancelWidth > okWidth) {
				boxWidth = cancelWidth + spaceWidth;
			} else {
				boxWidth = okWidth + spaceWidth;
			}
			GameUtil.setFont(graphics, baseFont);
			GameUtil.setColor(graphics, 16711680);
			graphics.fillRoundRect(width - boxWidth, height - baseFontHeight, boxWidth, baseFontHeight, 5, 5);
			GameUtil.setColor(graphics, 16777215);
			GameUtil.drawString(graphics, cancelText, width - boxWidth + (boxWidth - cancelWidth) / 2, height - baseFontHeight, 0);
			GameUtil.setColor(graphics, 16711680);
			graphics.fillRoundRect(0, height - baseFontHeight, boxWidth, baseFontHeight, 5, 5);
			GameUtil.setColor(graphics, 16777215);
			GameUtil.drawString(graphics, okText, (boxWidth - okWidth) / 2, height - baseFontHeight, 0);
		}
	}

	private static void paintGame(Graphics graphics) {
		// The labels are redrawn when the board reports that it repainted or a full redraw was
		// requested.
		if (GameBoard.paintGame(graphics, needsRedraw) || needsRedraw) {
			paintCommands(graphics);
		}
		// GameBoard.paintGame may change the screen; the check leaves needsRedraw set for the new
		// screen in that case.
		if (screenId == 6) {
			needsRedraw = false;
			// Re-read every frame so a change in GameBoard.tickDelay takes effect at once.
			frameDelay = GameBoard.tickDelay;
		}
	}

	/**
	 * Paints a white background with the logo and progress bar centred as a group with a 3 px gap
	 * between them; 1000 ms after loading ends, finishSplash replaces it.
	 */
	private final void paintSplash(Graphics graphics) {
		GameUtil.setFont(graphics, GameUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		GameUtil.setColor(graphics, 16777215);
		int screenWidth = getWidth();
		int areaHeight = getHeight() - panelHeight;
		// splashStart stays 0 until loading ends, so the splash cannot time out during loading.
		if (splashStart != 0L && splashStart + 1000L < System.currentTimeMillis()) {
			finishSplash();
			return;
		}
		graphics.fillRect(0, 0, screenWidth, areaHeight);
		if (logoImage != null) {
			GameUtil.drawImage(graphics, logoImage, 0, (areaHeight - (logoImage.getHeight() + progressImage.getHeight() + 3)) / 2, 1);
		}
		if (progressImage != null && loadProgress != 0) {
			// the bar is uncovered from the middle as loading advances
			int hidden = (progressImage.getWidth() - progressImage.getWidth() * loadProgress / 100) / 2;
			// Shares the centring formula with the logo, which puts the bar 3 px below it.
			int barY = (areaHeight - (logoImage.getHeight() + progressImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3;
			int barX = (screenWidth - progressImage.getWidth()) / 2;
			GameUtil.drawImage(graphics, progressImage, barX, barY, 0);
			// The sides are covered in the background colour: a 200 px bar at 40% gets (200 - 80)
			// / 2 = 60 px covered on each side, leaving the middle 80 px visible.
			if (loadProgress < 100) {
				graphics.fillRect(barX, barY, hidden, progressImage.getHeight());
				graphics.fillRect(barX + progressImage.getWidth() - hidden, barY, hidden, progressImage.getHeight());
			}
		}
	}

	/**
	 * Shows the intro image for 2000 ms, counted from the first paint after the incoming
	 * transition ends, then moves on; without the image it moves on at once.
	 */
	private void paintIntro(Graphics graphics) {
		if (introStart == 0L && !transitioning) {
			introStart = System.currentTimeMillis();
		}
		if (introImage != null && (transitioning || introStart == 0L || introStart + 2000L >= System.currentTimeMillis())) {
			if (needsRedraw) {
				needsRedraw = false;
				GameUtil.setColor(graphics, 16777215);
				graphics.fillRect(0, 0, width, height);
			}
			GameUtil.drawImage(graphics, introImage, 0, 0, 3);
			return;
		}
		finishIntro();
	}

	/**
	 * Has three phases: a frame with the loading message, then a frame that loads the language,
	 * goes to the menu and saves it, and otherwise the list with the selected entry animated.
	 */
	private void paintLanguageSelect(Graphics graphics) {
		Font font;
		int lineHeight = (font = GameUtil.getFont(graphics)).getHeight();
		if (pendingText == 1) {
			pendingText = 0;
			GameUtil.setColor(graphics, 43520);
			graphics.fillRect(0, 0, width, height);
			GameUtil.setColor(graphics, -1);
			String text;
			if ((text = TextResources.loadingText(selectedLanguage)) == null) {
				text = "...";
			}
			GameUtil.drawString(graphics, text, (width - font.stringWidth(text)) / 2, (height - font.getHeight()) / 2, 0);
			return;
		}
		if (languageChangePending == 1) {
			languageChangePending = 0;
			TextResources.loadLanguage((String) TextResources.languages().elementAt(selectedLanguage));
			updateMenuLabel();
			showScreen(3);
			saveConfig();
			return;
		}
		if (needsRedraw || selectedLanguage != lastLanguage) {
			int count = TextResources.languageCount();
			Vector languages = TextResources.languages();
			lastLanguage = selectedLanguage;
			needsRedraw = false;
			// The gap spreads the spare height over count - 1 gaps, clamped to 0 through one line
			// height. With height 276, line height 16 and 4 languages: (276 - 64) / 3 = 70,
			// clamped to 16, and the top is (276 - 64 - 48) / 2 = 82.
			if (languageGap < 0) {
				languageGap = (height - lineHeight * count) / (count - 1);
				if (languageGap > lineHeight) {
					languageGap = lineHeight;
				} else if (languageGap < 0) {
					languageGap = 0;
				}
				languageTop = (height - lineHeight * count - (count - 1) * languageGap) / 2;
				if (languageTop < 0) {
					languageTop = 0;
				}
			}
			GameUtil.setColor(graphics, 43520);
			graphics.fillRect(0, 0, width, height);
			GameUtil.setColor(graphics, -1);
			for (int i = 0; i < count; i++) {
				String name = (String) languages.elementAt(i);
				// The selected name is not drawn here; paintArrows draws it every frame with
				// arrows filling the margins.
				if (i == selectedLanguage) {
					highlightX = (width - font.stringWidth(name)) / 2;
					highlightY = languageTop + i * (lineHeight + languageGap);
					// Enough arrows to cover the whole left margin, plus one.
					arrowCount = highlightX / arrowWidth + 1;
					highlightText = name;
				} else {
					GameUtil.setColor(graphics, -1);
					GameUtil.drawString(graphics, name, 0, languageTop + i * (lineHeight + languageGap), 129);
				}
			}
		}
		paintArrows(graphics, palette, -1, false);
	}

	/**
	 * Sets menuLabel from the text table for the current entry and flags the menu to re-centre it.
	 * Entry 0 without a game to continue moves the selection to 1 and shows the start label.
	 */
	private static void updateMenuLabel() {
		menuRedraw = 1;
		if (menuMode == 0) {
			switch (menuItem) {
				case 0:
					if (canContinue == 1) {
						menuLabel = TextResources.getText("mre");
						return;
					}
					menuItem = 1;
					break;
				case 1:
					break;
				case 2:
					menuLabel = TextResources.getText("mhe");
					return;
				case 3:
					menuLabel = TextResources.getText("mga");
					return;
				case 4:
					menuLabel = TextResources.getText("mso") + " "
							+ (soundOff == 1 ? TextResources.getText("off") : TextResources.getText("on"));
					return;
				case 5:
					menuLabel = TextResources.getText("msc");
					return;
				case 6:
					menuLabel = TextResources.getText("mla");
					return;
				case 7:
					menuLabel = TextResources.getText("mqu");
					return;
				default:
					return;
			}
			menuLabel = TextResources.getText("mst");
		} else if (menuMode == 1) {
			// Submenu entries 0 to 7 use the text keys "mmo0" to "mmo7"; entry 8 is the back
			// label.
			if (subMenuItem < 8) {
				menuLabel = TextResources.getText("mmo" + subMenuItem);
				return;
			}
			menuLabel = TextResources.getText("mba");
		}
	}

	// draws the highlighted text with animated arrows on both sides
	private static void paintArrows(Graphics graphics, int[] colors, int textColor, boolean inward) {
		// The start color shifts one palette step per frame and the arrows move one pixel per
		// frame, wrapping at arrowWidth. Inward, '>' on the left and '<' on the right move toward
		// the text; outward, the sides and the direction swap.
		int colorIndex = arrowColorIndex;
		// With highlightX 100, arrowWidth 8 and 13 arrows, the left run starts at 100 - 8 - 4 -
		// 104 = -16, partly off screen.
		int leftX = highlightX - arrowWidth - arrowWidth / 2 - arrowCount * arrowWidth;
		if (++arrowColorIndex >= colors.length) {
			arrowColorIndex = 0;
		}
		if (inward) {
			if (++arrowOffset >= arrowWidth) {
				arrowOffset = 0;
			}
		} else if (--arrowOffset < 0) {
			arrowOffset = arrowWidth - 1;
		}
		for (int i = 0; i < arrowCount; i++) {
			if (inward) {
				if (--colorIndex < 0) {
					colorIndex = colors.length - 1;
				}
				GameUtil.setColor(graphics, colors[colorIndex]);
				GameUtil.drawChar(graphics, '>', leftX + i * arrowWidth + arrowOffset, highlightY, 0);
			} else {
				colorIndex++;
				if (colorIndex >= colors.length) {
					colorIndex = 0;
				}
				GameUtil.setColor(graphics, colors[colorIndex]);
				GameUtil.drawChar(graphics, '<', leftX + i * arrowWidth + arrowOffset, highlightY, 0);
			}
		}
		// textColor -1 makes the text take the palette color reached after the left arrows, so it
		// joins the color wave.
		if (textColor == -1) {
			GameUtil.setColor(graphics, colors[colorIndex]);
		} else {
			GameUtil.setColor(graphics, textColor);
		}
		GameUtil.drawString(graphics, highlightText, highlightX, highlightY, 128);
		// Mirrors the left run: the right arrows start one and a half arrows past where centred
		// text ends.
		int rightX = width - highlightX + arrowWidth + arrowWidth / 2;
		for (int i = 0; i < arrowCount; i++) {
			if (inward) {
				GameUtil.setColor(graphics, colors[colorIndex]);
				GameUtil.drawChar(graphics, '<', rightX + i * arrowWidth - arrowOffset, highlightY, 0);
				colorIndex++;
				if (colorIndex >= colors.length) {
					colorIndex = 0;
				}
			} else {
				GameUtil.setColor(graphics, colors[colorIndex]);
				GameUtil.drawChar(graphics, '>', rightX + i * arrowWidth - arrowOffset, highlightY, 0);
				if (--colorIndex < 0) {
					colorIndex = colors.length - 1;
				}
			}
		}
	}

	/**
	 * The gallery is drawn entirely by GameBoard; the screen check keeps needsRedraw if that paint
	 * changed the screen.
	 */
	private static void paintGallery(Graphics graphics) {
		GameBoard.paintGallery(graphics, needsRedraw);
		if (screenId == 5) {
			needsRedraw = false;
		}
	}

	public final void showMenu() {
		showScreen(3);
	}

	private static void paintMenu(Graphics graphics) {
		// Menu state is refreshed on screen entry, on a full redraw or while no label exists;
		// forcing needsRedraw makes the background repaint in full.
		if (menuDirty == 1 || needsRedraw || menuLabel == null) {
			if (layoutDirty == 1) {
				layoutDirty = 0;
			}
			updateMenuLabel();
			needsRedraw = true;
			menuDirty = 0;
			if (menuLabelY == 0) {
				menuLabelY = height - GameUtil.getFont(graphics).getHeight();
				if (menuLabelY + GameUtil.getFont(graphics).getHeight() > height) {
					menuLabelY = height - GameUtil.getFont(graphics).getHeight();
				}
			}
		}
		int boardY;
		// After a label change the screen is cleared to black and the highlight is re-centred.
		if (menuRedraw == 1) {
			menuRedraw = 0;
			highlightX = (width - GameUtil.getFont(graphics).stringWidth(menuLabel)) / 2;
			highlightY = menuLabelY;
			arrowCount = highlightX / arrowWidth + 1;
			highlightText = menuLabel;
			GameUtil.setColor(graphics, 0);
			graphics.fillRect(0, 0, width, height);
			boardY = GameBoard.paintBackground(graphics, true);
		} else {
			boardY = GameBoard.paintBackground(graphics, needsRedraw);
		}
		// A nonzero result from paintBackground moves the highlighted label to that row.
		if (boardY != 0) {
			highlightY = boardY;
		}
		graphics.setClip(0, 0, width, height);
		needsRedraw = false;
		paintArrows(graphics, palette, 16777215, true);
	}

	private static void paintHelp(Graphics graphics) {
		// On each entry the help text is rebuilt from the text table plus the fixed about block,
		// then wrapped to the screen.
		if (layoutDirty == 1) {
			lastTextLine = -1;
			layoutDirty = 0;
			textView.clear();
			textView.append(TextResources.getText("h"));
			textView.append("\n\nAbout\n\n%bSnake%b\n\n(c)2011,2017 Northwind Studio\n\nDeveloped by Bluefield Software. All rights reserved.\n\nV2.2.8");
			GameUtil.layoutText(textView, width, height);
		}
		// After that, the page is repainted only when the scroll position changes.
		if (needsRedraw || lastTextLine != textView.scrollPos) {
			lastTextLine = textView.scrollPos;
			needsRedraw = false;
			GameUtil.setColor(graphics, 12355427);
			graphics.fillRect(0, 0, width, height);
			GameUtil.setColor(graphics, 16777215);
			textView.paint(graphics, true, true);
		}
	}

	/**
	 * A linear search that returns 0 for a character not in charset, so an unknown saved character
	 * edits as charset's first entry.
	 */
	private static int charsetIndex(char c) {
		for (int i = 0; i < charset.length(); i++) {
			if (charset.charAt(i) == c) {
				return i;
			}
		}
		return 0;
	}

	private static void clearScreen(Graphics graphics) {
		GameUtil.setColor(graphics, 0);
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Lays out five character cells centred at two thirds of the height, with title and subtitle
	 * above. Entry commits over two frames, and between commits only the name area is repainted.
	 */
	private void paintNameEntry(Graphics graphics) {
		GameUtil.setFont(graphics, nameFont);
		if (charset == null) {
			charset = TextResources.getText("sch");
			scoreTitle = TextResources.getText("sti");
			scoreSubtitle = TextResources.getText("sgr");
			int i;
			// The saved name fills the cells; unused cells are filled with the first charset
			// character.
			for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
				nameChars[i] = playerName.charAt(i);
			}
			for (; i < nameChars.length; i++) {
				nameChars[i] = charset.charAt(0);
			}
			cursorChar = charsetIndex(nameChars[cursorPos]);
			charCellWidth = 0;
			for (int j = 0; j < charset.length(); j++) {
				int charWidth;
				if ((charWidth = GameUtil.charWidth(nameFont, charset.charAt(j))) > charCellWidth) {
					charCellWidth = charWidth;
				}
			}
			// The cell width is the widest charset character, made even so the arrow apex centres
			// on a whole pixel.
			if ((charCellWidth & 1) != 0) {
				charCellWidth++;
			}
			charCellHeight = nameFont.getHeight();
			arrowSize = charCellWidth;
			arrowSize &= ~1;
			// Two cells of margin are reserved and the remaining width is spread over the four
			// gaps, capped at one cell. Width 240 with 14 px cells: (240 - 70 - 28) / 4 = 35,
			// capped to 14, so startX = (240 - 70 - 56) / 2 = 57.
			charGap = width - charCellWidth * nameChars.length - 2 * charCellWidth;
			if (charGap > 0) {
				charGap /= nameChars.length - 1;
				if (charGap > charCellWidth) {
					charGap = charCellWidth;
				}
			} else {
				charGap = 0;
			}
			GameUtil.setFont(graphics, titleFont);
			startX = (width - charCellWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;
			titleX = (width - titleFont.stringWidth(scoreTitle)) / 2;
			subtitleX = (width - titleFont.stringWidth(scoreSubtitle)) / 2;
			GameUtil.setFont(graphics, nameFont);
			nameY = height * 2 / 3;
			titleY = (nameY - 2 * charCellHeight) / 2;
			subtitleY = (nameY - titleY - charCellHeight) / 2 + titleY;
		}
		// The first commit frame only paints the loading text, so the record store writes on the
		// next frame happen behind it.
		if (confirmPressed == 1) {
			confirmPressed = 0;
			submitPending = 1;
			clearScreen(graphics);
			String text;
			if ((text = TextResources.loadingText(selectedLanguage)) == null) {
				text = "...";
			}
			GameUtil.setFont(graphics, titleFont);
			GameUtil.setColor(graphics, 16777215);
			GameUtil.drawString(graphics, text, 0, 0, 131);
			return;
		}
		if (submitPending == 1) {
			submitPending = 0;
			// The rank is taken before add so it names the row the new score will occupy.
			highlightRow = scoreTable.rankOf(newScore) - 1;
			highlightMode = scoreMode;
			playerName = new String(nameChars);
			saveConfig();
			// The name is trimmed before it is stored in the table, but the untrimmed five
			// characters are kept as playerName.
			scoreTable.add(playerName.trim(), newScore);
			scoreTable.save();
			showScreen(8);
			return;
		}
		if (needsRedraw) {
			needsRedraw = false;
			graphics.setClip(0, 0, width, height);
		} else {
			// Without a full redraw, only the name row and the arrows one cell above and below it
			// are cleared.
			graphics.setClip(startX - charCellWidth, nameY - charCellHeight, charCellWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap, 3 * nameFont.getHeight());
		}
		clearScreen(graphics);
		GameUtil.setColor(graphics, 16777215);
		for (int i = 0; i < nameChars.length; i++) {
			int offset = 1 + (charCellWidth - GameUtil.charWidth(nameFont, nameChars[i])) / 2;
			GameUtil.setColor(graphics, 16777215);
			GameUtil.drawChar(graphics, nameChars[i], startX + i * charCellWidth + i * charGap + offset, nameY, 128);
		}
		if (++paletteIndex >= palette.length) {
			paletteIndex = 0;
		}
		GameUtil.setFont(graphics, titleFont);
		GameUtil.setColor(graphics, 16777215);
		GameUtil.drawString(graphics, scoreTitle, titleX, titleY, 128);
		GameUtil.drawString(graphics, scoreSubtitle, subtitleX, subtitleY, 128);
		GameUtil.setFont(graphics, nameFont);
		GameUtil.setColor(graphics, palette[paletteIndex]);
		// Cycles the arrows from 2 px up to arrowSize / 4 + 2 px away from the character, then
		// jumps back.
		if (arrowBlink++ >= arrowSize / 4 + 2) {
			arrowBlink = 2;
		}
		int offset = 1 + (charCellWidth - GameUtil.charWidth(nameFont, nameChars[cursorPos])) / 2;
		int cursorX = startX + cursorPos * charCellWidth + cursorPos * charGap;
		// up and down arrows around the selected character
		for (int dx = -1; dx < 2; dx++) {
			// Each chevron is drawn three times, one pixel apart, for a thicker line: an up arrow
			// above the cursor cell and a down arrow below it.
			graphics.drawLine(cursorX + dx, nameY - arrowBlink, cursorX + arrowSize / 2 + dx, nameY - arrowBlink - arrowSize / 2);
			graphics.drawLine(cursorX + arrowSize / 2 + dx, nameY - arrowBlink - arrowSize / 2, cursorX + arrowSize + dx, nameY - arrowBlink);
			graphics.drawLine(cursorX + dx, nameY + arrowBlink + charCellHeight, cursorX + arrowSize / 2 + dx, nameY + arrowBlink + charCellHeight + arrowSize / 2);
			graphics.drawLine(cursorX + arrowSize / 2 + dx, nameY + arrowBlink + charCellHeight + arrowSize / 2, cursorX + arrowSize + dx, nameY + arrowBlink + charCellHeight);
		}
		GameUtil.setColor(graphics, palette[paletteIndex]);
		GameUtil.drawChar(graphics, nameChars[cursorPos], cursorX + offset, nameY, 128);
	}

	/**
	 * Builds fixed-width rows of name, dots and score once per table, then each frame scrolls them
	 * up and back with palette-cycled colors and redraws the table title with arrows toward the
	 * other table.
	 */
	private static void paintScores(Graphics graphics)
	{
		GameUtil.setFont(graphics, scoreFont);
		if (scoreLines == null) {
			int padding = 0;
			// 0 for a monospaced font; otherwise rows use columns one pixel narrower than 'W' and
			// each character is centred in its column.
			charWidthDiff = GameUtil.charWidth(scoreFont, 'W') - GameUtil.charWidth(scoreFont, '.');
			StringBuffer name = new StringBuffer(16);
			StringBuffer score = new StringBuffer(16);
			scoreLines = new StringBuffer[scoreTable.count()];
			for (int i = 0; i < scoreLines.length; i++) {
				scoreLines[i] = new StringBuffer(20);
			}
			for (int rank = 1; rank <= scoreTable.count(); rank++) {
				name.setLength(0);
				name.append(scoreTable.nameAt(rank));
				// Names are padded with dots or cut to exactly five characters.
				for (int length = name.length(); length < 5; length++) {
					name.append('.');
				}
				name.setLength(5);
				score.setLength(0);
				score.append(scoreTable.scoreAt(rank));
				// Rank 1 sets the padding so a row fills the screen's columns less one. With 240
				// px and a 12 px 'W': 240 / 12 - 4 digits - 5 = 11, less 1 = 10 dots, giving
				// 19-character rows.
				if (rank == 1) {
					scoreDigits = score.length();
					if (charWidthDiff == 0) {
						padding = width / GameUtil.charWidth(scoreFont, 'W') - scoreDigits - 5;
					} else {
						padding = width / (GameUtil.charWidth(scoreFont, 'W') - 1) - scoreDigits - 5;
					}
					if (--padding < 0) {
						padding = 0;
					}
				} else {
					// Lower scores are padded on the left with dots to the rank 1 digit count so
					// the scores line up at the right.
					for (int length = score.length(); length < scoreDigits; length++) {
						score.insert(0, '.');
					}
				}
				scoreLines[rank - 1].append((Object) name);
				for (int i = 0; i < padding; i++) {
					scoreLines[rank - 1].append('.');
				}
				scoreLines[rank - 1].append((Object) score);
			}
			scoreModeLabel = TextResources.getText("score_mode_" + scoreMode);
			scoreLabelX = (width - scoreFont.stringWidth(scoreModeLabel)) / 2;
			scoreLabelEnd = scoreLabelX + scoreFont.stringWidth(scoreModeLabel);
			rowHeight = scoreFont.getHeight();
			if (charWidthDiff == 0) {
				columnWidth = GameUtil.charWidth(scoreFont, 'W');
			} else {
				columnWidth = GameUtil.charWidth(scoreFont, 'W') - 1;
			}
			scoreTotalHeight = scoreLines.length * rowHeight;
			scoreTotalWidth = columnWidth * scoreLines[0].length();
			tableLeft = (width - scoreTotalWidth) / 2;
			columnCount = scoreLines[0].length();
			// The table starts three text lines down and ends one line above the bottom. Rows are
			// 1.5 lines tall and are stretched when the table would not fill the area. With 16 px
			// lines: top 48, area 276 - 48 - 16 = 212, rows 24, and 10 rows = 240 px, which is not
			// stretched.
			tableTop = 3 * rowHeight;
			tableHeight = height - tableTop - rowHeight;
			rowHeight += rowHeight / 2;
			scoreTotalHeight = scoreLines.length * rowHeight;
			if (scoreTotalHeight < tableHeight) {
				rowHeight += (tableHeight - scoreTotalHeight - 1) / scoreLines.length;
				scoreTotalHeight = scoreLines.length * rowHeight;
			}
			scrollOffset = tableHeight;
			scoreLabelY = (tableTop - rowHeight) / 2;
			if (scoreLabelY <= 0) {
				scoreLabelY = 1;
			}
		}
		if (needsRedraw) {
			needsRedraw = false;
			graphics.setClip(0, 0, width, height);
			clearScreen(graphics);
			graphics.setClip(0, tableTop - 1, width, tableHeight + 1);
		} else {
			graphics.setClip(0, tableTop - 1, width, tableHeight + 1);
			clearScreen(graphics);
		}
		if (++paletteIndex >= palette.length) {
			paletteIndex = 0;
		}
		// scroll the table up and back down
		if (scrollDir == 0) {
			// A table that fits scrolls in from the bottom and stops at offset 0. A taller one
			// scrolls until its bottom row is visible, then back to 0, then down again: with 212 -
			// 240 = -28, the offset runs from 212 down to -29 and back to 0.
			if (tableHeight - scoreTotalHeight > 0) {
				if (--scrollOffset <= 0) {
					scrollDir ^= 1;
				}
			} else if (--scrollOffset < tableHeight - scoreTotalHeight) {
				scrollDir ^= 1;
			}
		} else if (tableHeight - scoreTotalHeight < 0 && ++scrollOffset >= 0) {
			scrollDir ^= 1;
		}
		int charOffset = 0;
		for (int row = 0; row < scoreLines.length; row++) {
			int rowY = scrollOffset + tableTop + row * rowHeight;
			if (tableTop <= rowY + rowHeight && tableTop + tableHeight >= rowY) {
				// With a monospaced font the whole row is first drawn dark, one pixel up and left,
				// as a shadow.
				if (charWidthDiff == 0) {
					GameUtil.setColor(graphics, 2105376);
					GameUtil.drawString(graphics, scoreLines[row].toString(), tableLeft - 1, rowY - 1, 0);
				}
				// Even rows step forward through the palette from the frame's index; odd rows
				// start half the palette away and step backward, so neighbouring rows shimmer in
				// opposite directions.
				if ((row & 1) == 0) {
					int colorIndex = paletteIndex;
					for (int col = 0; col < columnCount; col++) {
						char ch = scoreLines[row].charAt(col);
						if (charWidthDiff != 0) {
							charOffset = (columnWidth - GameUtil.charWidth(scoreFont, ch)) / 2;
						}
						if (row == highlightRow && highlightMode == scoreMode) {
							// Setting the low byte to 0xf0 adds a strong blue component to the
							// highlighted row.
							GameUtil.setColor(graphics, palette[colorIndex] | 0xf0);
						} else {
							GameUtil.setColor(graphics, palette[colorIndex]);
						}
						GameUtil.drawChar(graphics, ch, tableLeft + col * columnWidth + charOffset, rowY, 0);
						colorIndex++;
						if (colorIndex >= palette.length) {
							colorIndex = 0;
						}
					}
				} else {
					int colorIndex = (paletteIndex + palette.length / 2) % palette.length;
					for (int col = 0; col < columnCount; col++) {
						char ch = scoreLines[row].charAt(col);
						if (charWidthDiff != 0) {
							charOffset = (columnWidth - GameUtil.charWidth(scoreFont, ch)) / 2;
						}
						if (row == highlightRow && highlightMode == scoreMode) {
							GameUtil.setColor(graphics, palette[colorIndex] | 0xf0);
						} else {
							GameUtil.setColor(graphics, palette[colorIndex]);
						}
						GameUtil.drawChar(graphics, ch, tableLeft + col * columnWidth + charOffset, scrollOffset + tableTop + row * rowHeight, 0);
						if (--colorIndex < 0) {
							colorIndex = palette.length - 1;
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, width, height);
		int labelRow;
		if (height < 100) {
			labelRow = 0;
		} else {
			labelRow = 1;
		}
		// The title arrows bounce outward by up to one '>' width.
		if (arrowBlink++ >= GameUtil.charWidth(scoreFont, '>')) {
			arrowBlink = 0;
		}
		graphics.setClip(0, labelRow * rowHeight, width, rowHeight);
		clearScreen(graphics);
		graphics.setClip(0, 0, width, height);
		GameUtil.setColor(graphics, palette[paletteIndex]);
		GameUtil.drawString(graphics, scoreModeLabel, scoreLabelX, scoreLabelY, 128);
		// '<' shows only when a lower table exists and '>' only when a higher one does, matching
		// the two tables scoresKey can reach.
		if (scoreMode > 0) {
			GameUtil.drawChar(graphics, '<', scoreLabelX - GameUtil.charWidth(scoreFont, '<') - 3 - arrowBlink, scoreLabelY, 128);
		}
		if (scoreMode < 1) {
			GameUtil.drawChar(graphics, '>', scoreLabelEnd + 3 + arrowBlink, scoreLabelY, 128);
		}
	}

	/**
	 * Hardware keys and the panel's virtual keys both arrive here: KeyMap gets the press at once,
	 * and lastKey queues it for the loop.
	 */
	public final void keyPressed(int keyCode) {
		if (keyInput != null) {
			KeyMap.keyPressed(keyCode);
		}
		if (keyCode != 0) {
			lastKey = keyCode;
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyInput != null) {
			KeyMap.keyReleased(keyCode);
		}
	}

	private void processInput()
	{
		// A key is taken only after loading, outside a paint, and while no other handler holds
		// keyLocked; setting keyLocked stops paint from drawing halfway through the handler's
		// changes.
		if (lastKey != 0 && initialized != 0 && painting != 1 && !keyLocked) {
			int keyCode = lastKey;
			lastKey = 0;
			keyLocked = true;
			switch (screenId) {
				case 0:
					splashKey();
					break;
				case 1:
					introKey();
					break;
				case 2:
					languageKey(keyCode);
					break;
				case 3:
					menuKey(keyCode);
					break;
				case 4:
					helpKey(keyCode);
					break;
				case 5:
					galleryKey(keyCode);
					break;
				case 6:
					gameKey(keyCode);
					break;
				case 7:
					nameEntryKey(keyCode);
					break;
				case 8:
					scoresKey(keyCode);
					break;
				case 9:
					// On the exit screen any key ends the loop without waiting for the transition.
					exitRequested = 1;
					break;
				default:
					break;
			}
			keyLocked = false;
		}
	}

	/**
	 * The next screen is the intro when its image loaded; otherwise the language choice when
	 * several languages exist and no valid one is saved; otherwise the menu. Either way the splash
	 * images are released and the startup sound stops.
	 */
	private void finishSplash() {
		if (introImage != null) {
			introStart = 0L;
			showScreen(1);
		} else if (TextResources.languageCount() > 1 && (hasConfig != 1 || selectedLanguage >= TextResources.languageCount())) {
			selectedLanguage = TextResources.defaultLanguage;
			showScreen(2);
		} else {
			showScreen(3);
		}
		logoImage = null;
		progressImage = null;
		if (soundHandle >= 0) {
			soundPlayer.stop(soundHandle);
		}
		System.gc();
	}

	private void splashKey() {
		// Before loading ends a key does nothing, because the next screen needs loaded text.
		if (initialized == 1) {
			finishSplash();
		}
	}

	private void finishIntro() {
		// Same choice as after the splash, minus the intro; the intro image is released
		// afterwards.
		if (TextResources.languageCount() > 1 && (hasConfig != 1 || selectedLanguage >= TextResources.languageCount())) {
			selectedLanguage = TextResources.defaultLanguage;
			showScreen(2);
		} else {
			showScreen(3);
		}
		introImage = null;
		System.gc();
	}

	private void introKey() {
		finishIntro();
	}

	private void languageKey(int keyCode) {
		// Up and down move the selection, stopping at the first and last language without
		// wrapping.
		if (KeyMap.isUp(keyCode)) {
			if (selectedLanguage > 0) {
				selectedLanguage--;
			}
		} else if (KeyMap.isDown(keyCode)) {
			if (++selectedLanguage >= TextResources.languageCount()) {
				selectedLanguage = TextResources.languageCount() - 1;
			}
		} else if (KeyMap.isLeftSoft(keyCode) || KeyMap.isFire(keyCode)) {
			// A new language, no saved config or no loaded language starts the two-frame change.
			// The loading text is painted and flushed here directly, because keyLocked keeps paint
			// from drawing while this handler runs.
			if (hasConfig == 0 || TextResources.currentLanguage() == null
					|| TextResources.currentLanguage().compareTo((String) TextResources.languages().elementAt(selectedLanguage)) != 0) {
				languageChangePending = 1;
				pendingText = 1;
				paintLanguageSelect(getGraphics());
				flushGraphics();
				return;
			}
			// Confirming the language already loaded just returns to the menu.
			showScreen(3);
		}
	}

	/**
	 * Down and right select the next entry, up and left the previous one, and left soft or fire
	 * activate the current entry in the main menu or the mode submenu.
	 */
	private void menuKey(int keyCode) {
		if (!KeyMap.isDown(keyCode) && !KeyMap.isRight(keyCode)) {
			if (!KeyMap.isUp(keyCode) && !KeyMap.isLeft(keyCode)) {
				if (KeyMap.isLeftSoft(keyCode) || KeyMap.isFire(keyCode)) {
					if (menuMode == 0) {
						switch (menuItem) {
							case 0:
								// Resume re-selects the score table of the running mode.
								// showScreen gives the game screen no transition, so one is
								// started here.
								scoreTable = scoreTables[gameMode / 4];
								showScreen(6);
								GameBoard.resume();
								startRandomTransition();
								paused = 0;
								return;
							case 1:
								menuMode = 1;
								subMenuItem = 0;
								updateMenuLabel();
								return;
							case 2:
								showScreen(4);
								return;
							case 3:
								showScreen(5);
								return;
							case 4:
								// Toggles sound, mutes the player to match, saves the choice and
								// refreshes the label text.
								if (soundOff == 1) {
									soundOff = 0;
									soundPlayer.setMuted(false);
								} else {
									soundOff = 1;
									soundPlayer.setMuted(true);
								}
								saveConfig();
								updateMenuLabel();
								return;
							case 5:
								showScreen(8);
								return;
							case 6:
								showScreen(2);
								return;
							case 7:
								soundPlayer.stopAll();
								// Without a transition buffer the loop ends at once; otherwise the
								// exit screen plays its transition first.
								if (transitionBuffer == null) {
									exitRequested = 1;
									return;
								}
								showScreen(9);
								break;
							default:
								break;
						}
						return;
					}
					if (menuMode == 1) {
						// Leaving the submenu resets the main menu to Resume, so it comes back on
						// that entry after a game starts.
						menuItem = 0;
						menuMode = 0;
						if (subMenuItem < 8) {
							startNewGame();
							return;
						}
						updateMenuLabel();
					}
				}
				return;
			}
			// previous item, skipping entries that are not available
			if (menuMode == 0) {
				// Resume is skipped when no game can continue and language when only one exists.
				// From entry 1 with no game, up goes to 0, is skipped, and wraps to 7.
				if (--menuItem < 0) {
					menuItem = 7;
				}
				if ((menuItem == 0 && canContinue == 0 || menuItem == 6 && TextResources.languageCount() <= 1) && --menuItem < 0) {
					menuItem = 7;
				}
			} else if (menuMode == 1 && --subMenuItem < 0) {
				subMenuItem = 8;
			}
			updateMenuLabel();
			return;
		}
		// next item, skipping entries that are not available
		if (menuMode == 0) {
			// The same skip rules going forward: from entry 5 with one language, down goes to 6,
			// which is skipped, landing on 7.
			if (++menuItem >= 8) {
				menuItem = 0;
			}
			if ((menuItem == 0 && canContinue == 0 || menuItem == 6 && TextResources.languageCount() <= 1) && ++menuItem >= 8) {
				menuItem = 0;
			}
		} else if (menuMode == 1 && ++subMenuItem > 8) {
			subMenuItem = 0;
		}
		updateMenuLabel();
	}

	/**
	 * Up and down scroll one line, left and right one page, and any other key clears the text and
	 * leaves.
	 */
	private void helpKey(int keyCode) {
		if (KeyMap.isUp(keyCode)) {
			textView.scroll(-1);
			return;
		}
		if (KeyMap.isDown(keyCode)) {
			textView.scroll(1);
			return;
		}
		if (KeyMap.isLeft(keyCode)) {
			textView.pageUp();
			return;
		}
		if (KeyMap.isRight(keyCode)) {
			textView.pageDown();
			return;
		}
		textView.clear();
		showScreen(3);
	}

	private void gameKey(int keyCode) {
		// Right soft suspends the board before leaving, so Resume can continue it later.
		if (KeyMap.isRightSoft(keyCode)) {
			GameBoard.suspend();
			showScreen(3);
			return;
		}
		// When KeyMap reports left soft as fire, the key is swapped for the fire key code before
		// it reaches the board.
		if (KeyMap.isLeftSoft(keyCode) && KeyMap.leftSoftIsFire()) {
			keyCode = KeyMap.fireKey();
		}
		GameBoard.handleKey(keyCode);
	}

	private static void galleryKey(int keyCode) {
		GameBoard.handleGalleryKey(keyCode);
	}

	private void nameEntryKey(int keyCode) {
		// Right soft cancels name entry without adding the score.
		if (KeyMap.isRightSoft(keyCode)) {
			showScreen(3);
			return;
		}
		// Left and right move the cursor within 0 to 4 and reload cursorChar from the character
		// now under it.
		if (KeyMap.isLeft(keyCode)) {
			if (cursorPos > 0) {
				cursorPos--;
			}
			cursorChar = charsetIndex(nameChars[cursorPos]);
			return;
		}
		if (KeyMap.isRight(keyCode)) {
			if (++cursorPos >= 5) {
				cursorPos = 4;
			}
			cursorChar = charsetIndex(nameChars[cursorPos]);
			return;
		}
		// Down steps to the previous charset character and up to the next, wrapping at both ends,
		// and writes it into the name at once.
		if (KeyMap.isDown(keyCode)) {
			if (cursorChar > 0) {
				cursorChar--;
			} else {
				cursorChar = charset.length() - 1;
			}
			nameChars[cursorPos] = charset.charAt(cursorChar);
			return;
		}
		if (KeyMap.isUp(keyCode)) {
			if (++cursorChar >= charset.length()) {
				cursorChar = 0;
			}
			nameChars[cursorPos] = charset.charAt(cursorChar);
			return;
		}
		// Only sets the flag; the commit itself happens over the next paint frames.
		if (KeyMap.isLeftSoft(keyCode) || KeyMap.isFire(keyCode)) {
			confirmPressed = 1;
		}
	}

	private void scoresKey(int keyCode) {
		// Left and right switch between tables 0 and 1 and rebuild the rows; left soft, right soft
		// or fire return to the menu and free the rows.
		if (!KeyMap.isLeftSoft(keyCode) && !KeyMap.isRightSoft(keyCode) && !KeyMap.isFire(keyCode)) {
			if (KeyMap.isLeft(keyCode)) {
				if (scoreMode > 0) {
					needsRedraw = true;
					scoreTable = scoreTables[--scoreMode];
					scoreLines = null;
				}
			} else if (KeyMap.isRight(keyCode) && scoreMode + 1 < 2) {
				needsRedraw = true;
				scoreTable = scoreTables[++scoreMode];
				scoreLines = null;
			}
			return;
		}
		showScreen(3);
		scoreLines = null;
		System.gc();
	}

	// lays out the touch panel below the play area: digit keys left, direction pad right
	private static void layoutPanel() {
		// Nine keys make three 44 px rows, so panelHeight is 132. The pad is a 132 px square, and
		// the keypad takes the rest of the width. With width 240: padColWidth = 132 * 256 / 3 =
		// 11264 (44 px), keyColWidth = 20480 - 11264 = 9216 (36 px), keyPanelWidth = 108.
		keyRowHeight = 44;
		panelHeight = digitLabels.length / 3 * keyRowHeight;
		padColWidth = (panelHeight << 8) / 3;
		padRowHeight = panelHeight / 3;
		keyColWidth = (width << 8) / 3;
		keyColWidth -= (panelHeight << 8) / 3;
		keyPanelWidth = 3 * keyColWidth >> 8;
		// height becomes the play area only, and every layout and paint below uses that.
		height -= panelHeight;
		// The keypad image is rebuilt for the new width, but the pad image depends only on
		// panelHeight and is made once.
		keypadImage = Image.createImage(keyPanelWidth, panelHeight);
		paintKeypad(keypadImage.getGraphics(), 0, 0, false);
		if (dpadImage == null) {
			dpadImage = Image.createImage(panelHeight, panelHeight);
			paintDirectionPad(dpadImage.getGraphics(), 0, 0, false);
		}
		// Uses instance, so it needs the canvas constructor to have run.
		pointerMotion = instance.hasPointerMotionEvents();
	}

	/**
	 * A light line offset by one pixel is drawn first, then the black chevron over it, giving a
	 * shadowed arrow.
	 */
	private static void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		GameUtil.setColor(graphics, 13421772);
		GameUtil.drawLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
		GameUtil.drawLine(graphics, x2 + 1, y2 + 1, x3 + 1, y3 + 1);
		GameUtil.setColor(graphics, 0);
		GameUtil.drawLine(graphics, x1, y1, x2, y2);
		GameUtil.drawLine(graphics, x2, y2, x3, y3);
	}

	/**
	 * Draws the 3 by 3 pad as bevelled cells whose bevel colors swap when selected, so the pressed
	 * cell looks sunken. Cells 1, 3, 5 and 7 hold up, left, right and down chevrons, 4 holds a
	 * square, and the corners are blank. onlySelected repaints just the selected cell over the
	 * cached image.
	 */
	private static void paintDirectionPad(Graphics graphics, int originX, int originY, boolean onlySelected) {
		for (int cell = 0; cell < 9; cell++) {
			if (!onlySelected || cell == selectedKeyCell) {
				// Column positions come from the 8.8 fixed-point width, so three 44 px columns
				// start at 0, 44 and 88.
				int x = (cell % 3 * padColWidth >> 8) + originX;
				int y = cell / 3 * padRowHeight + originY;
				if (cell == selectedKeyCell) {
					GameUtil.setColor(graphics, 0);
				} else {
					GameUtil.setColor(graphics, 8947848);
				}
				GameUtil.fillRect(graphics, x, y, (padColWidth >> 8) + 1, padRowHeight + 1);
				if (cell == selectedKeyCell) {
					GameUtil.setColor(graphics, 4473924);
				} else {
					GameUtil.setColor(graphics, 13421772);
				}
				int bottom = y + padRowHeight - 1;
				int right = x + (padColWidth >> 8) - 1;
				GameUtil.drawLine(graphics, x, bottom, right, bottom);
				GameUtil.drawLine(graphics, right, y, right, bottom);
				if (cell == selectedKeyCell) {
					GameUtil.setColor(graphics, 13421772);
				} else {
					GameUtil.setColor(graphics, 4473924);
				}
				GameUtil.drawLine(graphics, x, y + 1, right, y + 1);
				GameUtil.drawLine(graphics, x + 1, y, x + 1, bottom);
				GameUtil.setColor(graphics, 0);
				GameUtil.drawRect(graphics, x, y, (padColWidth >> 8) + 1, padRowHeight + 1);
				if (cell == 1) {
					drawArrow(graphics, x + 2, bottom - 2, (right + x) / 2, y + 2, right - 2, bottom - 2);
				}
				if (cell == 3) {
					drawArrow(graphics, right - 2, y + 2, x + 2, (bottom + y) / 2, right - 2, bottom - 2);
				}
				if (cell == 4) {
					GameUtil.setColor(graphics, 13421772);
					GameUtil.drawRect(graphics, x + 5, y + 5, right - x - 8, bottom - y - 8);
					GameUtil.setColor(graphics, 0);
					GameUtil.drawRect(graphics, x + 4, y + 4, right - x - 8, bottom - y - 8);
				}
				if (cell == 5) {
					drawArrow(graphics, x + 2, y + 2, right - 2, (bottom + y) / 2, x + 2, bottom - 2);
				}
				if (cell == 7) {
					drawArrow(graphics, x + 2, y + 2, (right + x) / 2, bottom - 2, right - 2, y + 2);
				}
			}
		}
	}

	private static void paintKeypad(Graphics graphics, int originX, int originY, boolean onlyChanged) {
		// Same bevel scheme as the pad; onlyChanged limits drawing to the highlighted or held key.
		for (int key = digitLabels.length - 1; key >= 0; key--) {
			if (!onlyChanged || highlightKey == key || pressedKey == key) {
				int x = (key % 3 * keyColWidth >> 8) + originX;
				int y = key / 3 * keyRowHeight + originY;
				if (highlightKey != key && pressedKey != key) {
					GameUtil.setColor(graphics, 8947848);
				} else {
					GameUtil.setColor(graphics, 0);
				}
				GameUtil.fillRect(graphics, x, y, (keyColWidth >> 8) + 1, keyRowHeight + 1);
				if (highlightKey != key && pressedKey != key) {
					GameUtil.setColor(graphics, 13421772);
				} else {
					GameUtil.setColor(graphics, 4473924);
				}
				int bottom = y + keyRowHeight - 1;
				int right = x + (keyColWidth >> 8) - 1;
				// keyColWidth >> 10 is a quarter of the column in pixels, so a divider a quarter
				// of the way in separates the big digit from its caption.
				int split = x + (keyColWidth >> 10) + 1;
				GameUtil.drawLine(graphics, x, bottom, right, bottom);
				GameUtil.drawLine(graphics, right, y, right, bottom);
				int splitShadow = split - 1;
				GameUtil.drawLine(graphics, split, y, split, bottom - 1);
				if (highlightKey != key && pressedKey != key) {
					GameUtil.setColor(graphics, 4473924);
				} else {
					GameUtil.setColor(graphics, 13421772);
				}
				GameUtil.drawLine(graphics, x, y + 1, right, y + 1);
				GameUtil.drawLine(graphics, x + 1, y, x + 1, bottom);
				GameUtil.drawLine(graphics, splitShadow, y, splitShadow, bottom - 1);
				GameUtil.setColor(graphics, 0);
				GameUtil.drawRect(graphics, x, y, (keyColWidth >> 8) + 1, keyRowHeight + 1);
				String digit = digitLabels[key].substring(0, 1);
				String caption = digitLabels[key].substring(1);
				int digitWidth = GameUtil.stringWidth(titleFont, digit);
				int captionWidth = GameUtil.stringWidth(baseFont, caption);
				int digitX = x + ((keyColWidth >> 10) - digitWidth) / 2 + 2;
				if (highlightKey != key && pressedKey != key) {
					GameUtil.setColor(graphics, 0);
				} else {
					GameUtil.setColor(graphics, 8947848);
				}
				GameUtil.setFont(graphics, titleFont);
				GameUtil.drawString(graphics, digit, digitX, y + 2, 0);
				int captionX = splitShadow + (right - splitShadow - captionWidth) / 2;
				GameUtil.setFont(graphics, baseFont);
				GameUtil.drawString(graphics, caption, captionX, y + 2, 0);
			}
		}
		// The highlight countdown runs once per call: after highlightTicks reaches 0 the highlight
		// clears, and so does the pad selection when no direction or fire key is held.
		if (highlightTicks == 0) {
			highlightKey = -1;
			if (holdKeyH == 0 && holdKeyV == 0) {
				selectedKeyCell = -1;
			}
		} else {
			highlightTicks--;
		}
	}

	/**
	 * Dragging over the pad presses the cell under the pointer. In the play area a movement past
	 * 16 px becomes direction keys and moves the anchor, so the next swipe measures from there.
	 * Leaving the play area ends the drag as a release.
	 */
	public final void pointerDragged(int x, int y) {
		if (pointerMotion) {
			if (y > height && x > keyPanelWidth) {
				pressDirectionPad(x - keyPanelWidth, y - height);
			}
			if (y < height - 40 && pointerY >= 0) {
				if (handleSwipe(x - pointerX, y - pointerY, 16, false)) {
					pointerX = x;
					pointerY = y;
					// Once a swipe has registered, lifting the pointer no longer counts as a tap.
					dragging = false;
				}
			} else if (pointerY >= 0) {
				pointerReleased(x, y);
				pointerY = -1;
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		// Keypad cells come from fixed-point division: x 80 with keyColWidth 9216 gives 20480 /
		// 9216 = col 2, and the press highlights for two frames.
		if (y > height && x < keyPanelWidth) {
			int row = (y - height) / keyRowHeight;
			int col = (x << 8) / keyColWidth;
			pressedKey = row * 3 + col;
			highlightKey = pressedKey;
			int keyCode = digitKeyCodes[pressedKey];
			highlightTicks = 2;
			keyPressed(keyCode);
			return;
		}
		// the strip just above the panel acts as the two soft keys
		if (y < height && y > height - 40) {
			if (x < width / 2) {
				softKeyCode = 1006;
			} else {
				softKeyCode = 1007;
			}
			keyPressed(softKeyCode);
			return;
		}
		// A press in the play area only records the anchor; what it means is decided by the drag
		// or the release.
		if (y < height - 40 && pointerMotion) {
			pointerX = x;
			pointerY = y;
			dragging = true;
			return;
		}
		if (y > height && x > keyPanelWidth) {
			pressDirectionPad(x - keyPanelWidth, y - height);
		}
	}

	public final void pointerReleased(int x, int y) {
		// Ends whatever the press started: the keypad key, the soft key, or a held direction or
		// fire key.
		if (pressedKey >= 0) {
			keyReleased(digitKeyCodes[pressedKey]);
			pressedKey = -1;
		}
		if (softKeyCode != 0) {
			keyReleased(softKeyCode);
			softKeyCode = 0;
		}
		// a tap without movement counts as fire
		if (y < height - 40 && dragging && pointerMotion) {
			// A tap fires by pressing 1005 and storing it as held; the releaseHorizontal(0) call
			// below then releases it at once.
			if (releaseHorizontal(1005) || releaseVertical(1005)) {
				keyPressed(1005);
			}
			holdKeyH = 1005;
		}
		dragging = false;
		pointerY = -1;
		releaseHorizontal(0);
		releaseVertical(0);
	}

	// releases the held horizontal key unless it is the given one; true when nothing is held anymore
	private boolean releaseHorizontal(int keyCode) {
		// Callers press a key only when this returns true, so a key that is already held is not
		// pressed again. Passing 0 releases whatever is held.
		if (holdKeyH == 0) {
			return true;
		}
		if (holdKeyH != 0 && holdKeyH != keyCode) {
			keyReleased(holdKeyH);
			holdKeyH = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same as releaseHorizontal for the vertical slot: true when nothing is held or a different
	 * key was just released.
	 */
	private boolean releaseVertical(int keyCode) {
		if (holdKeyV == 0) {
			return true;
		}
		if (holdKeyV != 0 && holdKeyV != keyCode) {
			keyReleased(holdKeyV);
			holdKeyV = 0;
			return true;
		}
		return false;
	}

	// virtual keys: 1001 up, 1002 down, 1003 left, 1004 right, 1005 fire
	private void pressDirectionPad(int x, int y) {
		// Corner cells press both axes: cell 0 gives left and up. A middle row or column leaves
		// that axis's held key as it was, and the centre cell fires using the horizontal slot.
		int col = (x << 8) / padColWidth;
		int row;
		selectedKeyCell = (row = y / padRowHeight) * 3 + col;
		if (col == 0) {
			if (releaseHorizontal(1003)) {
				keyPressed(1003);
			}
			holdKeyH = 1003;
			highlightTicks = 2;
		} else if (col == 2) {
			if (releaseHorizontal(1004)) {
				keyPressed(1004);
			}
			holdKeyH = 1004;
			highlightTicks = 2;
		}
		if (row == 0) {
			if (releaseVertical(1001)) {
				keyPressed(1001);
			}
			holdKeyV = 1001;
			highlightTicks = 2;
		} else if (row == 2) {
			if (releaseVertical(1002)) {
				keyPressed(1002);
			}
			holdKeyV = 1002;
			highlightTicks = 2;
		}
		if (col == 1 && row == 1) {
			if (releaseHorizontal(1005) || releaseVertical(1005)) {
				keyPressed(1005);
			}
			holdKeyH = 1005;
			highlightTicks = 2;
		}
	}

	// turns a drag beyond the threshold into direction keys, diagonals included
	private boolean handleSwipe(int dx, int dy, int threshold, boolean tapFires) {
		// The larger axis gives the main direction, and the other axis is added when it exceeds
		// half the main one. dx 30, dy 20 presses right and down because 20 > 15; dx 30, dy 10
		// presses right only and releases vertical. It returns true when the threshold was
		// crossed.
		if (Math.max(Math.abs(dx), Math.abs(dy)) > threshold) {
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx > 0) {
					if (releaseHorizontal(1004)) {
						keyPressed(1004);
					}
					holdKeyH = 1004;
				} else {
					if (releaseHorizontal(1003)) {
						keyPressed(1003);
					}
					holdKeyH = 1003;
				}
				if (Math.abs(dy) > Math.abs(dx) / 2) {
					if (dy > 0) {
						if (releaseVertical(1002)) {
							keyPressed(1002);
						}
						holdKeyV = 1002;
					} else {
						if (releaseVertical(1001)) {
							keyPressed(1001);
						}
						holdKeyV = 1001;
					}
				} else {
					releaseVertical(0);
				}
			} else {
				if (dy > 0) {
					if (releaseVertical(1002)) {
						keyPressed(1002);
					}
					holdKeyV = 1002;
				} else {
					if (releaseVertical(1001)) {
						keyPressed(1001);
					}
					holdKeyV = 1001;
				}
				if (Math.abs(dx) > Math.abs(dy) / 2) {
					if (dx > 0) {
						if (releaseHorizontal(1004)) {
							keyPressed(1004);
						}
						holdKeyH = 1004;
					} else {
						if (releaseHorizontal(1003)) {
							keyPressed(1003);
						}
						holdKeyH = 1003;
					}
				} else {
					releaseHorizontal(0);
				}
			}
			return true;
		}
		// With tapFires, a movement under the threshold fires with 1005, held in the horizontal
		// slot like a tap.
		if (tapFires) {
			if (releaseHorizontal(1005) || releaseVertical(1005)) {
				keyPressed(1005);
			}
			holdKeyH = 1005;
		}
		return false;
	}

}
