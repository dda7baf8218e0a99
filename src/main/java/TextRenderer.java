import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// the numbers in the header over the board
public final class TextRenderer
{
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int height = font.getHeight();
	public int spaceWidth = font.charWidth(' ');

	public int width(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += advance(text.charAt(i));
		}
		return width;
	}

	private int advance(char c) {
		// width and draw both go by this, so a changed spaceWidth keeps them in step
		return c == ' ' ? spaceWidth : font.charWidth(c);
	}

	// align 1 draws from x, 4 ends the text at right
	public void draw(Graphics g, int x, int y, int right, int align, String text) {
		// right is only read for align 4; any other align draws from x
		if (align == 4) {
			x = right - width(text);
		}
		g.setFont(font);
		for (int i = 0; i < text.length(); i++) {
			// drawn a character at a time so the advances match width() exactly
			g.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			x += advance(text.charAt(i));
		}
	}
}
