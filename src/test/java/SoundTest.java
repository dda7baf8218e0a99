import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 11: the Sound item toggles, its label follows, the sounds are muted and the choice is kept in Config
public class SoundTest {
	@Test
	public void soundItemMutesAndKeepsTheChoice() throws Exception {
		Phone.start();
		Phone.toMenu();
		Phone.menuTo("Sound on");
		Phone.press(Phone.FIRE);
		assertEquals("Sound off", Phone.menuLabel());
		assertEquals(1, SnakeGame.soundOff);
		assertEquals(true, Phone.get(MusicPlayer.class, SnakeGame.soundPlayer, "muted"));
		assertEquals(1, keptSoundOff());
		// A second press must undo all three effects: the label, the player's mute and the stored
		// byte.
		Phone.press(Phone.FIRE);
		assertEquals("Sound on", Phone.menuLabel());
		assertEquals(false, Phone.get(MusicPlayer.class, SnakeGame.soundPlayer, "muted"));
		assertEquals(0, keptSoundOff());
	}

	/**
	 * The sound flag is the third field of the Config record, after one byte and one int, so these
	 * reads must follow that layout.
	 */
	private static int keptSoundOff() throws Exception {
		DataInputStream config = Phone.config();
		config.readByte();
		config.readInt();
		return config.readByte();
	}
}
