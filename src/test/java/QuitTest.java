import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// job 12: Quit closes with a transition and ends the MIDlet
public class QuitTest {
	@Test
	public void quitEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.toMenu();
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.UP);
		assertEquals("Quit", Phone.menuLabel());
		Phone.press(Phone.FIRE);
		// the exit screen comes at once
		assertEquals(9, Phone.screen());
		// the screen goes black, then the emulator's launcher takes it
		Phone.await(() -> Phone.pixel(120, 134) == 0);
		// waits up to 20 s for the game's thread; the context is gone once the MIDlet has ended
		SnakeGame.thread.join(20000);
		assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(game));
	}
}
