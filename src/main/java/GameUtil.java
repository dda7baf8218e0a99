/*
 * Static helpers for the game's drawing and storage code. They load images with an extension
 * fallback and wrap Font and Graphics calls. They draw strings and images aligned by flag bits
 * against SnakeGame.width and SnakeGame.height, and read and write a single-record store. They
 * also wrap a TextView's text into lines. The constructor sets the shared static canvas, and the
 * other methods take everything they need as arguments.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// drawing, image, font and record store helpers
public final class GameUtil
{
	private static Canvas canvas;

	public GameUtil(Canvas canvas) {
		GameUtil.canvas = canvas;
	}

	// a path without an extension is looked up as .png, then as .jpg; null where there is no such image
	public static Image loadImage(String path) {
		// A name without a dot has no extension, so "logo" tries "logo.png" and then "logo.jpg". A
		// missing resource turns into null in the catch below, which is what lets the fallback
		// work.
		if (path.indexOf('.') < 0) {
			Image image = loadImage(path + ".png");
			return image != null ? image : loadImage(path + ".jpg");
		}
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	public static Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	public static int charWidth(Font font, char c) {
		return font.charWidth(c);
	}

	public static int stringWidth(Font font, String text) {
		return font.stringWidth(text);
	}

	public static void setFont(Graphics graphics, Font font) {
		graphics.setFont(font);
	}

	public static Font getFont(Graphics graphics) {
		return graphics.getFont();
	}

	public static void setColor(Graphics graphics, int rgb) {
		graphics.setColor(rgb);
	}

	public static void setColorRgb(Graphics graphics, int red, int green, int blue) {
		graphics.setColor(red, green, blue);
	}

	public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void drawRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public static void fillRect(Graphics graphics, int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	// flags: 1 centres horizontally on the screen, 2 vertically, 128 draws a dark shadow first
	public static void drawString(Graphics graphics, String text, int x, int y, int flags) {
		Font font = graphics.getFont();
		// Alignment uses the whole text width, so flag 1 with a 40-pixel string on a 176-pixel
		// screen gives x + (176 - 40) / 2 = x + 68; x acts as an offset from the centred spot.
		x = alignX(x, font.stringWidth(text), flags);
		y = alignY(y, font.getHeight(), flags);
		if ((flags & 128) != 0) {
			// The caller's colour is saved and restored, so drawing the shadow one pixel up and
			// left does not change the text colour.
			int color = graphics.getColor();
			graphics.setColor(0x202020);
			graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(color);
		}
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawChar(Graphics graphics, char c, int x, int y, int flags) {
		drawString(graphics, String.valueOf(c), x, y, flags);
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y, int flags) {
		graphics.drawImage(image, alignX(x, image.getWidth(), flags), alignY(y, image.getHeight(), flags), Graphics.TOP | Graphics.LEFT);
	}

	private static int alignX(int x, int w, int flags) {
		return (flags & 1) != 0 ? x + (SnakeGame.width - w) / 2 : x;
	}

	private static int alignY(int y, int h, int flags) {
		return (flags & 2) != 0 ? y + (SnakeGame.height - h) / 2 : y;
	}

	// the one record of the record store of that name; null where there is none
	public static byte[] readRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Only record id 1 is used. A store that is empty and a store that does not exist both
			// give null, because opening without create throws for a missing store.
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} catch (Exception ex) {
			return null;
		} finally {
			close(store);
		}
	}

	public static void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// The first write adds the record, which gets id 1 in a new store; later writes
			// overwrite that id.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	// breaks the text into lines that fit the width, at line breaks and between words; a page is the lines that fit the height
	public static void layoutText(TextView view, int width, int height) {
		String text = view.text.toString();
		view.lines.removeAllElements();
		StringBuffer line = new StringBuffer();
		boolean empty = true;
		boolean bold = false;
		int lineWidth = 0;
		// Each pass takes one word, running up to the next space or line break. pos may equal the
		// length, so an empty text or one ending in a line break still yields a final empty line.
		for (int pos = 0; pos <= text.length(); ) {
			int end = pos;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			boolean wordBold = bold;
			int wordWidth = 0;
			for (int i = pos; i < end; i++) {
				// A "%b" marker toggles bold for the characters after it and adds no width; i++
				// skips its second character.
				if (text.startsWith("%b", i)) {
					wordBold = !wordBold;
					i++;
				} else {
					wordWidth += TextView.font(wordBold).charWidth(text.charAt(i));
				}
			}
			int space = TextView.font(bold).charWidth(' ');
			// An overflowing word starts a new line, but never when the line is empty, so a word
			// wider than the width still gets a line of its own.
			if (!empty && lineWidth + space + wordWidth > width) {
				line = breakLine(view, line, bold);
				empty = true;
			}
			if (empty) {
				lineWidth = wordWidth;
			} else {
				line.append(' ');
				lineWidth += space + wordWidth;
			}
			line.append(text.substring(pos, end));
			empty = false;
			bold = wordBold;
			if (end >= text.length() || text.charAt(end) == '\n') {
				line = breakLine(view, line, bold);
				empty = true;
			}
			pos = end + 1;
		}
		// A height of 100 with lineHeight 14 gives 7 lines per page, and there is at least 1 even
		// when the height is smaller than a line.
		view.pageLines = Math.max(1, height / TextView.lineHeight);
	}

	// ends the line, closing its bold part, and opens the next one in the same style
	private static StringBuffer breakLine(TextView view, StringBuffer line, boolean bold) {
		view.lines.addElement(bold ? line.append("%b").toString() : line.toString());
		// The next line reopens bold, because the painter starts every stored line plain.
		return new StringBuffer(bold ? "%b" : "");
	}
}
