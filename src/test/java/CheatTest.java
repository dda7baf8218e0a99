import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// job 13: in level games 7 8 3 3 3 finishes the level, 6 2 3 3 5 7 unlocks every picture
public class CheatTest {
	@Test
	public void cheatCodesFinishTheLevelAndUnlockThePictures() throws Exception {
		Phone.start();
		Phone.toMenu();
		Phone.finishLevelByCheat();
		// the cheat fills the level's progress up to its goal
		assertEquals(Phone.number(GameBoard.class, "goal"), Phone.number(GameBoard.class, "progress"));
		// the walls are swept away and the whole picture is shown
		Phone.await(() -> Phone.number(GameBoard.class, "endPhase") == 1);
		int picture = Phone.number(GameBoard.class, "bgIndex");
		Phone.await(() -> Phone.cellPixel(92) == Phone.PICTURES[picture]);
		// while the finished level waits, 6 2 3 3; then 5 (fire) unlocks its picture and starts the next level, and 7 unlocks all
		Phone.press(54, 50, 51, 51, 53);
		// bit n stands for picture n; fire sets only the finished level's bit
		assertEquals(1 << picture, SnakeGame.unlockedPictures);
		assertEquals(2, Phone.number(GameBoard.class, "level"));
		Phone.press(55);
		// 31 has bits 0 to 4 set
		assertEquals(31, SnakeGame.unlockedPictures);
		DataInputStream config = Phone.config();
		// skips Config's fields before the pictures: the byte 1, the language, sound off, the
		// option and the name
		config.readByte();
		config.readInt();
		config.readByte();
		config.readByte();
		config.readUTF();
		assertEquals(31, config.readInt());
	}
}
