import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 5: the touch panel's keypad and direction pad, the soft key strip, drags and taps on the play area
public class TouchTest {
	// the panel below the 268 px play area: keypad 108 px wide in 36 px columns, direction pad in 44 px cells
	private static final int PAD = 108 + 22, KEY_ROW = 268 + 22;

	@Test
	public void panelStripAndPlayAreaActAsKeys() throws Exception {
		Phone.start();
		Phone.toMenu();
		// keypad 8 walks down, 5 fires
		Phone.tap(54, KEY_ROW + 88);
		assertEquals("Help", Phone.menuLabel());
		Phone.tap(54, KEY_ROW + 44);
		Phone.show(4);
		// the direction pad's down cell scrolls, its middle fires and leaves the help
		Phone.tap(PAD + 44, KEY_ROW + 88);
		assertEquals(1, SnakeGame.textView.scrollPos);
		Phone.tap(PAD + 44, KEY_ROW + 44);
		Phone.show(3);
		// a tap on the play area fires
		Phone.press(Phone.UP);
		Phone.tap(120, 100);
		assertEquals("Levels: slow", Phone.menuLabel());

		Phone.press(Phone.FIRE);
		Phone.show(6);
		// A 100 px drag downward sets direction 3, and one leftward sets 0.
		Phone.drag(120, 40, 120, 140);
		Phone.await(() -> Phone.number(GameBoard.class, "direction") == 3);
		Phone.drag(120, 140, 40, 140);
		Phone.await(() -> Phone.number(GameBoard.class, "direction") == 0);
		// the direction pad's up cell
		Phone.tap(PAD + 44, KEY_ROW);
		Phone.await(() -> Phone.number(GameBoard.class, "direction") == 2);
		// the strip above the panel: its right half is the right soft key, its left half the left one
		Phone.tap(200, 250);
		Phone.show(3);
		assertEquals("Resume", Phone.menuLabel());
		Phone.tap(40, 250);
		Phone.show(6);
	}
}
