import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// job 4: steering, food and the level's bar, walls, the wrapping board, power-ups, the endless game's border and crash
public class PlayTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	@Test
	public void snakeEatsFoodAndCrossesTheEdgesOfALevelGame() throws Exception {
		Phone.newGame(1);
		// level 1's wall at cell 92 (column 7, row 5) and the food
		assertEquals(0x808080, Phone.cellPixel(92));
		int food = Phone.number(GameBoard.class, "itemCell");
		assertEquals(0xff0000, Phone.cellPixel(food));

		Phone.eatUntil(2);
		// here 2 points are a progress of 1
		assertEquals(1, Phone.number(GameBoard.class, "progress"));
		// the level's bar over the board's frame starts to fill
		Phone.await(() -> Phone.boardPixel(140, 3) == 0x4ba732);

		// across each edge (left, right, up, down): from the second cell before it to the second beyond, the shorter way
		for (int way = 0; way < 4; way++) {
			boolean sideways = way < 2;
			// column or row 2 for left and up, 14 for right and down; the target is the mirror 16
			// - near
			int near = way % 2 == 0 ? 2 : 14;
			int from = sideways ? Phone.head() / 17 * 17 + near : near * 17 + Phone.head() % 17;
			// from column 2 to 14, going left: 2, 1, 0, 16, 15, 14, four moves against twelve the
			// other way, so the shortest way crosses the edge
			int to = sideways ? from - near + 16 - near : (16 - near) * 17 + from % 17;
			Phone.steer(() -> from, () -> Phone.head() == from);
			// the move from the edge's column or row to the other side's, along the same row or column
			int edge = way % 2 == 0 ? 0 : 16;
			// last[0] the head before this move, last[1] set once it jumped from the edge to the
			// other side in the same row or column
			int[] last = {from, 0};
			Phone.steer(() -> to, () -> {
				int head = Phone.head();
				if (sideways ? last[0] % 17 == edge && head % 17 == 16 - edge && head / 17 == last[0] / 17
						: last[0] / 17 == edge && head / 17 == 16 - edge && head % 17 == last[0] % 17) {
					last[1] = 1;
				}
				last[0] = head;
				return head == to;
			});
			assertEquals("across edge " + way, 1, last[1]);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);
	}

	@Test
	public void eatenPowerUpTakesEffect() throws Exception {
		Phone.newGame(1);
		int kind;
		int progress;
		int tickDelay;
		do {
			// to the food until a power-up shows, noting the values it should change
			Phone.steer(() -> Phone.number(GameBoard.class, "itemCell"), () -> Phone.number(GameBoard.class, "powerupActive") == 1);
			kind = Phone.number(GameBoard.class, "powerupKind");
			progress = Phone.number(GameBoard.class, "progress");
			tickDelay = GameBoard.tickDelay;
			Phone.steer(() -> Phone.number(GameBoard.class, "powerupCell"), () -> Phone.number(GameBoard.class, "powerupActive") == 0);
			// one that ran out before the snake got there is gone: powerupKind -1
		} while (Phone.number(GameBoard.class, "powerupKind") != kind);
		switch (kind) {
			case 0:
				// extra length adds 3 to the progress, but not past the goal
				assertTrue("extra length", Phone.number(GameBoard.class, "progress") >= Math.min(progress + 3, Phone.number(GameBoard.class, "goal")));
				break;
			case 1:
				assertTrue("shrink", Phone.number(GameBoard.class, "progress") <= progress);
				break;
			case 2:
				assertEquals("bonus round", 1, Phone.number(GameBoard.class, "bonusRound"));
				break;
			case 3:
				assertEquals("reversed keys", 1, Phone.number(GameBoard.class, "controlsReversed"));
				break;
			case 4:
				assertTrue("fast", GameBoard.tickDelay < tickDelay);
				break;
			default:
				assertTrue("slow", GameBoard.tickDelay > tickDelay);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.show(3);
	}

	@Test
	public void endlessGameEndsWhenTheSnakeHitsItsBorder() throws Exception {
		Phone.newGame(6);
		// cell 136 is column 0 of row 8, on the border
		assertEquals(0x808080, Phone.cellPixel(8 * 17));
		Phone.press(Phone.LEFT);
		Phone.await(() -> Phone.number(GameBoard.class, "gameOver") == 1);
		Phone.press(Phone.FIRE);
		// no points: straight to the score table
		Phone.show(8);
		Phone.press(Phone.FIRE);
		Phone.show(3);
	}
}
