import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 3: the menu's items, the eight modes and Back, a new game at the mode's speed
public class MenuTest {
	@Test
	public void menuWalksItsItemsAndStartsTheChosenMode() throws Exception {
		Phone.start();
		Phone.toMenu();
		assertEquals("Start", Phone.menuLabel());
		// Resume is skipped while there is no game
		Phone.press(Phone.UP);
		assertEquals("Quit", Phone.menuLabel());
		// right and left step like down and up: Quit, Start, Help, then back to Start
		Phone.press(Phone.RIGHT, Phone.DOWN);
		assertEquals("Help", Phone.menuLabel());
		Phone.press(Phone.LEFT, Phone.FIRE);
		StringBuilder modes = new StringBuilder(Phone.menuLabel());
		// the eight modes and Back, nine labels in all
		for (int i = 0; i < 8; i++) {
			Phone.press(Phone.DOWN);
			modes.append(", ").append(Phone.menuLabel());
		}
		assertEquals("Levels: slow, Levels: medium, Levels: fast, Levels: fastest, Endless: slow, Endless: medium, "
				+ "Endless: fast, Endless: fastest, Back", modes.toString());
		Phone.press(Phone.FIRE);
		assertEquals("Start", Phone.menuLabel());

		// mode 5, the endless game at medium speed
		Phone.newGame(5);
		// the new game waits for a key before the snake moves
		Phone.press(Phone.UP);
		// the endless game at medium speed: a move every 280 ms
		Phone.await(() -> GameBoard.tickDelay == 280);
		assertEquals(1, Phone.number(GameBoard.class, "endlessMode"));
	}
}
