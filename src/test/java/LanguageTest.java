import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 2: the language screen on the first start and from the menu; the texts change; the choice is kept in Config
public class LanguageTest {
	@Test
	public void choosingALanguageChangesTheTextsAndIsKept() throws Exception {
		Phone.start();
		Phone.show(2);
		// a first start opens on the language screen; one step down is Deutsch
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.show(3);
		assertEquals("Deutsch", TextResources.currentLanguage());
		Phone.press(Phone.DOWN);
		assertEquals("Hilfe", Phone.menuLabel());
		// 1 for Deutsch, 0 for English, as Config keeps it
		assertEquals(1, keptLanguage());

		Phone.menuTo("Sprache");
		Phone.press(Phone.FIRE);
		Phone.show(2);
		// two steps up from Deutsch reach English here
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.show(3);
		assertEquals("English", TextResources.currentLanguage());
		assertEquals("Language", Phone.menuLabel());
		assertEquals(0, keptLanguage());
	}

	private static int keptLanguage() throws Exception {
		DataInputStream config = Phone.config();
		// the leading byte 1, before the language
		config.readByte();
		return config.readInt();
	}
}
