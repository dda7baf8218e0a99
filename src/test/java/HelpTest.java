import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// job 9: the help and About text wrapped to the screen; up and down scroll a line, left and right a page, other keys go back
public class HelpTest {
	@Test
	public void helpScrollsByLinesAndPagesAndAnyOtherKeyGoesBack() throws Exception {
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.show(4);
		TextView help = SnakeGame.textView;
		// the %b markers stay in the stored lines
		assertEquals("%bHow to play%b", help.lines.firstElement());
		assertEquals("V2.2.8", help.lines.lastElement());
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(2, help.scrollPos);
		Phone.press(Phone.UP);
		assertEquals(1, help.scrollPos);
		// the last line a page can start at; paging never goes past it
		int lastPage = help.lines.size() - help.pageLines;
		Phone.press(Phone.RIGHT);
		// one line down, then a page, stopping at the last page
		assertEquals(Math.min(1 + help.pageLines, lastPage), help.scrollPos);
		Phone.press(Phone.LEFT);
		// a page back, never above the first line
		assertEquals(Math.max(0, Math.min(1 + help.pageLines, lastPage) - help.pageLines), help.scrollPos);
		// the page shown is the help's white text on its background
		assertTrue(Phone.pixel(0, 0) != 0xffffff);
		// fire is one of the other keys that leave the help
		Phone.press(Phone.FIRE);
		Phone.show(3);
	}
}
