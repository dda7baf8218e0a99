import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 7: a score that makes the table asks for a name; OK saves it and marks its row, Cancel goes to the menu
public class NameEntryTest {
	@Test
	public void highScoreAsksForTheNameThatTheTableKeeps() throws Exception {
		Phone.start();
		Phone.toMenu();
		// the first game's score makes the table; the right soft key cancels the name entry
		endGameWithPoints();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);
		// cancel saved nothing: the last row is still the default 25
		assertEquals(25, SnakeGame.scoreTables[1].scoreAt(10));

		endGameWithPoints();
		int points = Phone.number(GameBoard.class, "points");
		int rank = SnakeGame.scoreTables[1].rankOf(points);
		// up and down change the letter under the cursor, left and right move it
		Phone.press(Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP, Phone.FIRE);
		Phone.show(8);
		assertEquals("UMAKE", SnakeGame.scoreTables[1].nameAt(rank));
		// read again from the record store, so the score was saved and not only kept in memory
		assertEquals(points, new HighScores("Scores1", 10).scoreAt(rank));
		// highlightRow counts from 0, ranks from 1
		assertEquals(rank - 1, Phone.number(SnakeGame.class, "highlightRow"));
	}

	// a fast endless game, 4 points a food, ended on its border with more than the table's last 25
	private static void endGameWithPoints() throws Exception {
		Phone.newGame(6);
		// 26 points, just over the table's last 25
		Phone.eatUntil(26);
		Phone.await(() -> Phone.number(GameBoard.class, "gameOver") == 1);
		Phone.press(Phone.FIRE);
		Phone.show(7);
	}
}
