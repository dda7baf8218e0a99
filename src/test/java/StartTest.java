import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// job 1: splash with logo and a filling loading bar, the intro, and on the first start the language screen
public class StartTest {
	@Test
	public void firstStartShowsSplashIntroAndLanguageScreenThenMenu() throws Exception {
		Phone.start();
		// the logo (orange) over the loading bar (green), its ends uncovered once loading is done
		Phone.await(() -> Phone.pixel(120, 2) == 0xffffff && Phone.pixel(41, 164) == 0x20a020);
		assertEquals(0xf08020, Phone.pixel(120, 120));
		Phone.show(1);
		assertEquals(0x2050a0, Phone.pixel(120, 130));
		Phone.show(2);
		// Config is still absent on the language screen, which makes this run a first start.
		assertNull(GameUtil.readRecord("Config"));
		Phone.press(Phone.FIRE);
		Phone.show(3);
		assertEquals("Start", Phone.menuLabel());
		// The game thread is still running after the menu is reached.
		assertTrue(SnakeGame.thread.isAlive());
	}
}
