/*
 * Tests four building blocks on their own, against a phone started once for the whole class: the
 * score table's ranking, size limit and record-store persistence; the key map's answers for canvas
 * key codes, digit keys, panel codes and soft keys; text layout into lines that fit a width, with
 * clamped scrolling; and the sprite layer repainting only changed cells until invalidated. Each
 * test builds its own object, and only the key test reads from the running game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// the rules that the jobs rest on: score tables, keys, the help text's lines and scrolling, the board's painting
public class RulesTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	@Test
	public void scoreTableRanksKeepsOrderAndSizeAndIsKept() {
		HighScores table = new HighScores("Rules", 3);
		// An empty table ranks any score first.
		assertEquals(1, table.rankOf(0));
		table.add("A", 10);
		table.add("B", 30);
		table.add("C", 20);
		// an equal score goes below the ones there
		assertEquals(3, table.rankOf(20));
		// With B 30, C 20 and A 10 filling all three rows, a score of 10 would go below A, so 0
		// means it gets no place.
		assertEquals(0, table.rankOf(10));
		// D 25 pushes A out and E 1 gets no row, so the table stays at three.
		table.add("D", 25);
		table.add("E", 1);
		assertEquals(3, table.count());
		table.save();
		// A new table under the same name reads back the rows that were saved.
		HighScores kept = new HighScores("Rules", 3);
		assertEquals("B D C", kept.nameAt(1) + " " + kept.nameAt(2) + " " + kept.nameAt(3));
		assertEquals(20, kept.scoreAt(3));
	}

	@Test
	public void keyMapTakesGameActionsDigitsPanelAndSoftKeys() {
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
		int[] digits = {50, 56, 52, 54, 53};
		for (int i = 0; i < 5; i++) {
			// Each direction is tried as the canvas's game-action code, its ASCII digit key and
			// the panel code 1001 + i.
			int[] keys = {SnakeGame.instance.getKeyCode(actions[i]), digits[i], 1001 + i};
			for (int key : keys) {
				boolean[] answers = {KeyMap.isUp(key), KeyMap.isDown(key), KeyMap.isLeft(key), KeyMap.isRight(key), KeyMap.isFire(key)};
				for (int j = 0; j < 5; j++) {
					assertEquals("key " + key + ", question " + j, i == j, answers[j]);
				}
				assertTrue(!KeyMap.isLeftSoft(key) && !KeyMap.isRightSoft(key) && !KeyMap.isExit(key));
			}
		}
		assertTrue(KeyMap.isLeftSoft(-6) && KeyMap.isLeftSoft(1006) && KeyMap.isRightSoft(-7) && KeyMap.isRightSoft(1007));
		assertTrue(!KeyMap.isRightSoft(-6) && !KeyMap.isLeftSoft(1007) && KeyMap.isExit(-6) && KeyMap.isExit(1007));
		assertTrue(!KeyMap.isFire(-6) && !KeyMap.isUp(49) && !KeyMap.isDown(57));
		assertTrue(KeyMap.isFire(KeyMap.fireKey()) && KeyMap.hasSoftKeys());
	}

	@Test
	public void textBreaksIntoLinesThatFitAndScrollsWithinItsPages() {
		TextView view = new TextView();
		view.append("one two three %bfour five six%b seven\n\neight");
		int width = TextView.font(false).stringWidth("one two th");
		GameUtil.layoutText(view, width, 2 * TextView.lineHeight);
		// A bold span cut by a line break is closed and reopened on each line, and the blank line
		// between the two newlines is kept.
		assertEquals("one two|three %bfour%b|%bfive six%b|seven||eight", String.join("|", view.lines));
		assertEquals(2, view.pageLines);
		view.scroll(-1);
		assertEquals(0, view.scrollPos);
		view.pageDown();
		view.pageDown();
		view.pageDown();
		// Six lines with two to a page stop at 4 (6 − 2).
		assertEquals(4, view.scrollPos);
		view.scroll(-3);
		// Scrolling up by 3 leaves 1, and the page up then stops at 0.
		view.pageUp();
		assertEquals(0, view.scrollPos);
	}

	@Test
	public void spriteLayerPaintsWhatChangedAndEverythingAfterInvalidate() {
		Image tiles = Image.createImage(16, 8);
		Graphics g = tiles.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 8, 8);
		g.setColor(0x0000ff);
		g.fillRect(8, 0, 8, 8);
		SpriteLayer layer = new SpriteLayer(8, 8, 3, 618, 0);
		layer.setImage(5, tiles);
		short[] cells = {5, 5, 6, 0};
		layer.setGrid(cells, 2, 2);
		layer.setBounds(0, 0, 16, 16);
		assertEquals("ff0000 ff0000 0000ff ffffff", paint(layer));
		cells[0] = 6;
		// Only the changed cell is repainted, so the other cells stay white.
		assertEquals("0000ff ffffff ffffff ffffff", paint(layer));
		layer.invalidate();
		assertEquals("0000ff ff0000 0000ff ffffff", paint(layer));
	}

	// paints the layer on a white image; the colours of its four cells
	private static String paint(SpriteLayer layer) {
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setClip(1, 1, 14, 14);
		layer.paint(g);
		assertEquals(14, g.getClipWidth());
		int[] rgb = new int[256];
		image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		StringBuilder colours = new StringBuilder();
		for (int cell = 0; cell < 4; cell++) {
			// Samples each cell's centre; for cell 3 that is (8 + 4) * 16 + 8 + 4 = 204.
			colours.append(cell == 0 ? "" : " ").append(String.format("%06x", rgb[(cell / 2 * 8 + 4) * 16 + cell % 2 * 8 + 4] & 0xffffff));
		}
		return colours.toString();
	}
}
