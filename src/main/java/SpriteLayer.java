/*
 * Draws a tile map held as a short array of tile numbers, row-major with columns cells per row, at
 * the position set by setBounds. Each image slot covers a range of tile numbers starting at its
 * first tile. paint finds the slot whose range holds a cell's tile, clips to that cell and draws
 * the image shifted so the tile lands in it. painted remembers what each cell last showed, so
 * setGrid must be called before paint, and invalidate forces a full redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a grid of tiles cut from up to a few images; paint draws only the cells whose tile changed since the last paint
public final class SpriteLayer
{
	private final int tileWidth;
	private final int tileHeight;
	private final int emptyTile;
	private final Image[] images;
	private final int[] firstTiles;
	private final int[] tileColumns;
	private final int[] tileCounts;
	private short[] cells;
	private short[] painted;
	private int columns;
	private int x;
	private int y;

	public SpriteLayer(int tileWidth, int tileHeight, int imageCount, int lastTile, int emptyTile) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.emptyTile = emptyTile;
		images = new Image[imageCount];
		firstTiles = new int[imageCount];
		tileColumns = new int[imageCount];
		tileCounts = new int[imageCount];
	}

	// the image's tiles, row by row, get the numbers from first on; it takes the place of an image that starts there
	public void setImage(int first, Image image) {
		removeImage(imageAt(first));
		int slot = 0;
		// Takes the first free slot; the removal above frees the slot of any image with the same
		// first tile.
		while (images[slot] != null) {
			slot++;
		}
		images[slot] = image;
		firstTiles[slot] = first;
		tileColumns[slot] = image.getWidth() / tileWidth;
		tileCounts[slot] = tileColumns[slot] * (image.getHeight() / tileHeight);
	}

	public void removeImage(Image image) {
		for (int slot = 0; slot < images.length; slot++) {
			if (images[slot] == image) {
				images[slot] = null;
			}
		}
	}

	private Image imageAt(int first) {
		for (int slot = 0; slot < images.length; slot++) {
			if (images[slot] != null && firstTiles[slot] == first) {
				return images[slot];
			}
		}
		return null;
	}

	public void setGrid(short[] cells, int columns, int rows) {
		this.cells = cells;
		this.columns = columns;
		painted = new short[columns * rows];
		invalidate();
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
	}

	// the next paint draws every cell
	public void invalidate() {
		for (int i = 0; i < painted.length; i++) {
			painted[i] = -1;
		}
	}

	public void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int cell = 0; cell < painted.length; cell++) {
			int tile = cells[cell];
			// Unchanged cells are skipped. A cell holding emptyTile is recorded as painted, but
			// nothing is drawn for it.
			if (tile == painted[cell]) {
				continue;
			}
			painted[cell] = (short) tile;
			for (int slot = 0; tile != emptyTile && slot < images.length; slot++) {
				// Tile 7 in a slot starting at 4 with 2 tile columns is index 3, which is column 1
				// and row 1, so the image is drawn one tile width left and one tile height up from
				// the cell.
				int index = tile - firstTiles[slot];
				if (images[slot] != null && index >= 0 && index < tileCounts[slot]) {
					int cellX = x + cell % columns * tileWidth;
					int cellY = y + cell / columns * tileHeight;
					g.setClip(cellX, cellY, tileWidth, tileHeight);
					g.drawImage(images[slot], cellX - index % tileColumns[slot] * tileWidth, cellY - index / tileColumns[slot] * tileHeight, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
		// Puts back the caller's clip, which the per-cell clips above replaced.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
