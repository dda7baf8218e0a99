import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

// the phone for the tests: starts the MIDlet Init in MicroEmulator's headless mode and plays it as a player would
final class Phone {
	/**
	 * the digit keys' MIDP codes: 2 up, 8 down, 4 left, 6 right, 5 fire; -6 and -7 the left and
	 * right soft keys
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// the colours of the pictures /g0 to /g3
	static final int[] PICTURES = {0xd04040, 0x40a0d0, 0xd0b040, 0x9050c0};
	// whether SnakeGame is set up, so that the tests may read it
	private static boolean ready;

	// a phone that has not run the game before
	static void start() throws Exception {
		// with --rms file the record stores are files under this folder; clearing it brings back
		// the language screen
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		restart();
	}

	// a first start in a JVM of its own: the keys are pressed on the language screen and on, each after the last has had its effect
	public static void main(String[] keys) throws Exception {
		start();
		show(2);
		for (String key : keys) {
			show(screen());
			press(Integer.parseInt(key));
			Thread.sleep(300);
		}
		show(3);
		// status 0 is what RestartTest waits for
		System.exit(0);
	}

	// starts the game again, with the record stores of the earlier starts
	static void restart() throws Exception {
		// Headless.main blocks, so it runs on a thread of its own; the pixel positions in the
		// tests assume this 240 by 400 screen
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400", "--rms", "file", "Init"})).start();
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof Init);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// ties this thread to the MIDlet's context, so the tests' calls act for it
		MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
		// SnakeGame is set up once it is on the display: touching the class sooner could deadlock its initialisation
		await(() -> Display.getDisplay(midlet).getCurrent() != null);
		ready = true;
		// keyInput set means the canvas takes keys
		await(() -> SnakeGame.keyInput != null);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file or a missing one, which ends the recursion
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// polls every 20 ms and fails after 20 s
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				// ready keeps the message from touching SnakeGame before it is set up
				fail("the game did not get there; it shows screen " + (ready ? screen() + board() : "none yet"));
			}
		}
	}

	static Object get(Class<?> owner, String name) throws Exception {
		return get(owner, null, name);
	}

	static Object get(Class<?> owner, Object instance, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		// the fields are private; a static one is read with a null instance
		field.setAccessible(true);
		return field.get(instance);
	}

	static int number(Class<?> owner, String name) throws Exception {
		// the field must be numeric, or the cast throws
		return ((Number) get(owner, name)).intValue();
	}

	// 0 splash, 1 intro, 2 language, 3 menu, 4 help, 5 gallery, 6 game, 7 name entry, 8 scores, 9 exit
	static int screen() throws Exception {
		return number(SnakeGame.class, "screenId");
	}

	// waits for the screen, its transition over
	static void show(int screen) throws Exception {
		// painting 0 means no frame is being drawn; the 100 ms let the last one reach the display
		await(() -> screen() == screen && !SnakeGame.transitioning && number(SnakeGame.class, "painting") == 0);
		Thread.sleep(100);
	}

	// the board's state, for a test's failure message
	private static String board() throws Exception {
		return screen() != 6 ? "" : "; the snake at " + head() + " going " + number(GameBoard.class, "direction")
				+ ", game over " + number(GameBoard.class, "gameOver") + ", paused " + number(SnakeGame.class, "paused")
				+ ", waiting " + number(GameBoard.class, "levelIntro") + ", input ready " + number(GameBoard.class, "inputReady")
				+ ", finished " + number(GameBoard.class, "finished") + ", bonus round " + number(GameBoard.class, "bonusRound");
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			SnakeGame.instance.keyPressed(key);
			// the release only follows once the game has taken the press, so no press is lost
			handled();
			SnakeGame.instance.keyReleased(key);
		}
	}

	// waits until the game has taken the last key
	private static void handled() throws Exception {
		await(() -> number(SnakeGame.class, "lastKey") == 0 && !SnakeGame.keyLocked);
	}

	static void tap(int x, int y) throws Exception {
		SnakeGame.instance.pointerPressed(x, y);
		handled();
		SnakeGame.instance.pointerReleased(x, y);
		handled();
	}

	static void drag(int x, int y, int toX, int toY) throws Exception {
		SnakeGame.instance.pointerPressed(x, y);
		for (int step = 1; step <= 4; step++) {
			// four steps, a quarter of the way each: from 0 to 100 gives 25, 50, 75, 100
			SnakeGame.instance.pointerDragged(x + (toX - x) * step / 4, y + (toY - y) * step / 4);
		}
		handled();
		SnakeGame.instance.pointerReleased(toX, toY);
		handled();
	}

	// the colour that the screen shows there
	static int pixel(int x, int y) {
		Image screen = ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// the alpha byte is dropped so colours compare as 0xRRGGBB
		return rgb[0] & 0xffffff;
	}

	// the colour that the board shows there, from its top left corner below the header
	static int boardPixel(int x, int y) throws Exception {
		// 3 pixels of frame, and the header above the board
		return pixel(number(GameBoard.class, "boardX") + 3 + x, number(GameBoard.class, "boardY") + 3 + number(GameBoard.class, "headerHeight") + y);
	}

	// the colour in the middle of the board's cell
	static int cellPixel(int cell) throws Exception {
		// 17 columns of 8-pixel cells: cell 92 is column 7, row 5, its middle at 60, 44
		return boardPixel(cell % 17 * 8 + 4, cell / 17 * 8 + 4);
	}

	// the record store Config: a byte 1, the language, sound off, an option, the player's name, the unlocked pictures
	static DataInputStream config() {
		return new DataInputStream(new ByteArrayInputStream(GameUtil.readRecord("Config")));
	}

	// from the start, past the splash and the intro (a key there could reach the next screen), to the menu,
	// taking the language offered on a first start
	static void toMenu() throws Exception {
		// waits without keys, then takes the language offered
		await(() -> screen() >= 2 && !SnakeGame.transitioning);
		if (screen() == 2) {
			press(FIRE);
		}
		show(3);
	}

	// walks down the menu to the item
	static void menuTo(String label) throws Exception {
		// at most ten steps, then the assertion fails
		for (int i = 0; i < 10 && !label.equals(menuLabel()); i++) {
			press(DOWN);
		}
		assertEquals(label, menuLabel());
	}

	static String menuLabel() throws Exception {
		return (String) get(SnakeGame.class, "menuLabel");
	}

	// Start, then the mode (0-3 level games, 4-7 endless games); waits for the game's first frame
	static void newGame(int mode) throws Exception {
		// from a game, the name entry or the score table that an earlier test left
		if (screen() == 6 || screen() == 7 || screen() == 8) {
			// the score table leaves on fire, the game and the name entry on the right soft key
			press(screen() == 8 ? FIRE : RIGHT_SOFT);
		}
		show(3);
		menuTo("Start");
		press(FIRE);
		// subMenuItem counts the modes from 0; nine steps cover all nine items
		for (int i = 0; i < 9 && number(SnakeGame.class, "subMenuItem") != mode; i++) {
			press(DOWN);
		}
		press(FIRE);
		show(6);
	}

	static int head() throws Exception {
		// the head's cell is the snakePath entry at pathHead
		return ((short[]) get(GameBoard.class, "snakePath"))[number(GameBoard.class, "pathHead")];
	}

	// steers the snake towards the cell until done, each move the first step of a shortest free way there
	static void steer(Callable<Integer> target, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end || number(GameBoard.class, "gameOver") == 1) {
				fail("the snake did not get to " + target.call() + board());
			}
			int[] distance = distances(target.call());
			// direction: 0 left, 1 right, 2 up, 3 down; the snake can't turn back on itself
			int direction = number(GameBoard.class, "direction");
			int head = head();
			int best = -1;
			for (int way = 0; way < 4; way++) {
				int next = next(head, way);
				// direction ^ 1 is the reverse (0 and 1, 2 and 3); the nearest reachable neighbour
				// wins, and on a tie the earlier way
				if (way != (direction ^ 1) && distance[next] >= 0 && (best < 0 || distance[next] < distance[next(head, best)])) {
					best = way;
				}
			}
			// a new level waits for its first key
			boolean waiting = number(GameBoard.class, "levelIntro") == 1;
			// a key only when it changes the direction or the level waits, and only while the game
			// takes input
			if (best >= 0 && (best != direction || waiting) && number(GameBoard.class, "inputReady") == 1) {
				turn(best);
			}
		}
	}

	// the moves from each cell to the target over the free cells (walls 29 and the snake below; power-ups 31-39 avoided), -1 where it can't get
	private static int[] distances(int target) throws Exception {
		short[] cells = (short[]) get(GameBoard.class, "cellState");
		// 17 by 17 cells; each enters the queue once, so 289 places are enough
		int[] distance = new int[289];
		Arrays.fill(distance, -1);
		int[] queue = new int[289];
		int count = 0;
		distance[target] = 0;
		queue[count++] = target;
		for (int i = 0; i < count; i++) {
			for (int way = 0; way < 4; way++) {
				int next = next(queue[i], way);
				// above 29 is free, except the power-ups 31 to 39
				if (distance[next] < 0 && cells[next] > 29 && (cells[next] < 31 || cells[next] > 39)) {
					distance[next] = distance[queue[i]] + 1;
					queue[count++] = next;
				}
			}
		}
		return distance;
	}

	// the key that turns the snake that way: 0 left, 1 right, 2 up, 3 down; the reversed keys power-up turns them round
	static void turn(int way) throws Exception {
		int[] keys = {LEFT, RIGHT, UP, DOWN};
		// with reversed keys the opposite key is pressed
		press(keys[number(GameBoard.class, "controlsReversed") == 1 ? way ^ 1 : way]);
	}

	static int cell(int cell) throws Exception {
		return ((short[]) get(GameBoard.class, "cellState"))[cell];
	}

	// the cell next to this one that way, across the board's edge
	static int next(int cell, int way) {
		// adding 16 modulo 17 steps back one without going negative: left of column 0 is 16
		int column = (cell % 17 + (way == 0 ? 16 : way == 1 ? 1 : 0)) % 17;
		int row = (cell / 17 + (way == 2 ? 16 : way == 3 ? 1 : 0)) % 17;
		return row * 17 + column;
	}

	// whether the snake's head has no wall before it, all the way round the board that way
	static boolean freeLine(int way) throws Exception {
		int cell = next(head(), way);
		// 16 more steps reach every cell round the line, back to the head
		for (int i = 0; i < 16 && cell(cell) != 29; i++) {
			cell = next(cell, way);
		}
		return cell(cell) != 29;
	}

	// a new level game finished with the cheat code 7 8 3 3 3, the snake going up without meeting a wall (8, down, can't turn it)
	static void finishLevelByCheat() throws Exception {
		newGame(0);
		// up to 20 new games until one has a free way up
		for (int i = 0; i < 20 && !freeLine(2); i++) {
			newGame(0);
		}
		// up starts the waiting level; 55 56 51 51 51 are the digits 7 8 3 3 3
		press(UP, 55, 56, 51, 51, 51);
	}

	// eats the food until the game has that many points
	static void eatUntil(int points) throws Exception {
		// the food is read again each step, since it moves once eaten
		steer(() -> number(GameBoard.class, "itemCell"), () -> number(GameBoard.class, "points") >= points);
	}
}
