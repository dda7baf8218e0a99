import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a scrolling text with bold parts, "%b" switching bold on and off; GameUtil.layoutText breaks it into lines
public final class TextView
{
	private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final int lineHeight = Math.max(plainFont.getHeight(), boldFont.getHeight());

	final StringBuffer text = new StringBuffer();
	// each line starts plain: one that goes on in bold opens with "%b"
	final Vector lines = new Vector();
	int pageLines = 1;
	public int scrollPos;

	static Font font(boolean bold) {
		return bold ? boldFont : plainFont;
	}

	public void clear() {
		text.setLength(0);
		lines.removeAllElements();
		scrollPos = 0;
	}

	public void append(String part) {
		text.append(part);
	}

	// never before the first line or past the last page
	public void scroll(int count) {
		scrollPos = Math.max(0, Math.min(scrollPos + count, lines.size() - pageLines));
	}

	public void pageUp() {
		scroll(-pageLines);
	}

	public void pageDown() {
		scroll(pageLines);
	}

	// draws the lines shown in the current colour; the caller's two flags change nothing in this view
	public void paint(Graphics graphics, boolean first, boolean second) {
		for (int i = scrollPos; i < lines.size() && i < scrollPos + pageLines; i++) {
			String line = (String) lines.elementAt(i);
			int x = 0;
			boolean bold = false;
			for (int start = 0; start <= line.length(); start += 2) {
				int mark = line.indexOf("%b", start);
				if (mark < 0) {
					mark = line.length();
				}
				GameUtil.setFont(graphics, font(bold));
				GameUtil.drawString(graphics, line.substring(start, mark), x, (i - scrollPos) * lineHeight, 0);
				x += font(bold).stringWidth(line.substring(start, mark));
				bold = !bold;
				start = mark;
			}
		}
	}
}
