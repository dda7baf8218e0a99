import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

// after a restart the record stores give back the language, the sound choice and the score tables; no language screen
public class RestartTest {
	@Test
	public void choicesAndScoresComeBackAfterARestart() throws Exception {
		// the first start, in its own JVM: Deutsch, then Sound off (the menu's fourth item down from Start)
		Process first = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
				"-Djava.awt.headless=true", "Phone", "56", "53", "56", "56", "56", "53").inheritIO().start();
		assertEquals(0, first.waitFor());

		Phone.restart();
		Phone.await(() -> {
			// the language screen must not come back at any point
			assertNotEquals("the language screen again", 2, Phone.screen());
			return Phone.screen() == 3;
		});
		assertEquals("Deutsch", TextResources.currentLanguage());
		assertEquals(1, SnakeGame.selectedLanguage);
		assertEquals(1, SnakeGame.soundOff);
		// the default tables came back from the stores
		assertEquals("Mona", SnakeGame.scoreTables[1].nameAt(1));
		assertEquals(10, SnakeGame.scoreTables[0].count());
	}
}
