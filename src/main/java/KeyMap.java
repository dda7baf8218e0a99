import javax.microedition.lcdui.Canvas;

// the game's keys: the canvas's game actions, the keypad's digits, the touch panel's virtual keys
// (1001 up, 1002 down, 1003 left, 1004 right, 1005 fire) and the soft keys (-6, -7, or 1006, 1007 from the touch strip)
public final class KeyMap
{
	private static Canvas canvas;
	// the keys held now: bit 0 up, 1 down, 2 left, 3 right, 4 fire
	public static int keyState;

	public KeyMap(Canvas canvas) {
		KeyMap.canvas = canvas;
	}

	public static void keyPressed(int keyCode) {
		keyState |= keyBits(keyCode);
	}

	public static void keyReleased(int keyCode) {
		keyState &= ~keyBits(keyCode);
	}

	private static int keyBits(int keyCode) {
		return (isUp(keyCode) ? 1 : 0) | (isDown(keyCode) ? 2 : 0) | (isLeft(keyCode) ? 4 : 0)
				| (isRight(keyCode) ? 8 : 0) | (isFire(keyCode) ? 16 : 0);
	}

	private static boolean isAction(int keyCode, int digit, int virtualKey, int action) {
		if (keyCode == digit || keyCode == virtualKey) {
			return true;
		}
		try {
			return canvas.getGameAction(keyCode) == action;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public static boolean isUp(int keyCode) {
		return isAction(keyCode, Canvas.KEY_NUM2, 1001, Canvas.UP);
	}

	public static boolean isDown(int keyCode) {
		return isAction(keyCode, Canvas.KEY_NUM8, 1002, Canvas.DOWN);
	}

	public static boolean isLeft(int keyCode) {
		return isAction(keyCode, Canvas.KEY_NUM4, 1003, Canvas.LEFT);
	}

	public static boolean isRight(int keyCode) {
		return isAction(keyCode, Canvas.KEY_NUM6, 1004, Canvas.RIGHT);
	}

	public static boolean isFire(int keyCode) {
		return isAction(keyCode, Canvas.KEY_NUM5, 1005, Canvas.FIRE);
	}

	public static boolean isLeftSoft(int keyCode) {
		return keyCode == -6 || keyCode == 1006;
	}

	public static boolean isRightSoft(int keyCode) {
		return keyCode == -7 || keyCode == 1007;
	}

	public static boolean isExit(int keyCode) {
		return isLeftSoft(keyCode) || isRightSoft(keyCode);
	}

	// whether the device names its soft keys, and so delivers them as key codes
	public static boolean hasSoftKeys() {
		try {
			return canvas.getKeyName(-6) != null && canvas.getKeyName(-7) != null;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	// in a game the left soft key acts as fire
	public static boolean leftSoftIsFire() {
		return true;
	}

	public static int fireKey() {
		return 1005;
	}
}
