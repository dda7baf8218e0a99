import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 6: the Menu soft key or the game being hidden goes to the menu, where Resume goes on with the same game
public class PauseTest {
	@Test
	public void menuKeyAndHidingPauseTheGameAndResumeGoesOn() throws Exception {
		Phone.start();
		Phone.toMenu();
		Phone.newGame(1);
		Phone.eatUntil(2);
		int progress = Phone.number(GameBoard.class, "progress");
		// the Menu soft key pauses; Resume then heads the menu
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);
		assertEquals("Resume", Phone.menuLabel());
		Phone.press(Phone.FIRE);
		Phone.show(6);
		// nothing of the game was lost while it was paused
		assertEquals(progress, Phone.number(GameBoard.class, "progress"));
		// the snake waits for a key
		int head = Phone.head();
		// 600 ms without a key and the resumed snake has not moved
		Thread.sleep(600);
		assertEquals(head, Phone.head());

		// hiding and showing the canvas, as the platform does, also pauses to the menu
		SnakeGame.instance.hideNotify();
		SnakeGame.instance.showNotify();
		Phone.show(3);
		assertEquals("Resume", Phone.menuLabel());
		Phone.press(Phone.FIRE);
		Phone.show(6);
		Phone.eatUntil(4);
	}
}
