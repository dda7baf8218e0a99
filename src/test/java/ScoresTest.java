import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

// job 8: the two score tables with ten default rows, kept in Scores0 and Scores1; left and right switch, the list scrolls
public class ScoresTest {
	@Test
	public void defaultTablesAreKeptAndShown() throws Exception {
		Phone.start();
		Phone.toMenu();
		for (int table = 0; table < 2; table++) {
			HighScores kept = new HighScores("Scores" + table, 10);
			// ten default rows, best first, from Mona's 250 to Nicky's 25
			assertEquals(10, kept.count());
			assertEquals("Mona", kept.nameAt(1));
			assertEquals(250, kept.scoreAt(1));
			assertEquals("Nicky", kept.nameAt(10));
			assertEquals(25, kept.scoreAt(10));
		}
		Phone.menuTo("High scores");
		Phone.press(Phone.FIRE);
		Phone.show(8);
		assertSame(SnakeGame.scoreTables[0], SnakeGame.scoreTable);
		int offset = Phone.number(SnakeGame.class, "scrollOffset");
		// the list scrolls by itself
		Phone.await(() -> Phone.number(SnakeGame.class, "scrollOffset") != offset);
		// the second right stays on the last table instead of wrapping round
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertSame(SnakeGame.scoreTables[1], SnakeGame.scoreTable);
		Phone.press(Phone.LEFT);
		assertSame(SnakeGame.scoreTables[0], SnakeGame.scoreTable);
		// the table's title over the rows
		int title = 0;
		for (int x = 0; x < 240; x++) {
			// any colour in the title row shows something was drawn there
			title |= Phone.pixel(x, 24);
		}
		assertNotEquals(0, title);
		// fire leaves for the menu
		Phone.press(Phone.FIRE);
		Phone.show(3);
	}
}
