import javax.microedition.lcdui.Graphics;

/**
 * The tile-layer engine: up to five layers of tiles, each drawn from its tileset Sprite (tile n is
 * frame n-1, 0 is empty) at its own scroll position, seen through a viewport. Layer data is the
 * layout loadLayer reads; the byte arrays are kept, not copied, so changes to them show.
 */
final class Camera
{
	private static final int		LAYERS		= 5;

	private static int				viewWidth	= 240;
	private static int				viewHeight	= 320;

	private static final byte[][]	tiles		= new byte[LAYERS][];
	private static final byte[][]	flags		= new byte[LAYERS][];
	private static final Sprite[]	tilesets	= new Sprite[LAYERS];
	private static final boolean[]	primary		= new boolean[LAYERS];
	private static final int[]		columns		= new int[LAYERS];
	private static final int[]		rows		= new int[LAYERS];
	private static final int[]		tileSizes	= new int[LAYERS];
	private static final boolean[]	wrapX		= new boolean[LAYERS];
	private static final boolean[]	wrapY		= new boolean[LAYERS];
	private static final int[]		posX		= new int[LAYERS];
	private static final int[]		posY		= new int[LAYERS];

	/** The viewport is w x h pixels. tw x th is the callers' tile size; each layer states its own. */
	static void init(int w, int h, int tw, int th)
	{
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Loads a layer: header (s16 width, s16 height in tiles), tile indices, tile flip flags. A
	 * primary layer is the opaque base: its view is cleared to black before its tiles are drawn.
	 * Wrap flags repeat the layer horizontally and vertically.
	 */
	static void loadLayer(int layer, byte[] header, byte[] tileData, byte[] flagData, Sprite tileset, boolean isPrimary, int tileSize, int wrapHorizontal, int wrapVertical)
	{
		columns[layer] = ((header[0] << 8) | (header[1] & 0xFF));
		rows[layer] = ((header[2] << 8) | (header[3] & 0xFF));
		tiles[layer] = tileData;
		flags[layer] = flagData;
		tilesets[layer] = tileset;
		primary[layer] = isPrimary;
		tileSizes[layer] = tileSize;
		wrapX[layer] = wrapHorizontal != 0;
		wrapY[layer] = wrapVertical != 0;
	}

	/** Scrolls a layer: pixel (x, y) of the layer is at the viewport's top-left. */
	static void setPosition(int layer, int x, int y)
	{
		posX[layer] = x;
		posY[layer] = y;
	}

	static void freeLayer(int layer)
	{
		tiles[layer] = null;
		flags[layer] = null;
		tilesets[layer] = null;
	}

	/** Draws a layer into the viewport placed at screen (x, y). Unloaded layers draw nothing. */
	static void drawBackdrop(Graphics g, int x, int y, int layer)
	{
		byte[] t = tiles[layer];
		Sprite set = tilesets[layer];
		if (t == null)
			return;
		if (primary[layer])
		{
			g.setColor(0);
			g.fillRect(x, y, viewWidth, viewHeight);
		}
		if (set == null)
			return;
		byte[] f = flags[layer];
		int size = tileSizes[layer];
		int w = columns[layer];
		int h = rows[layer];
		int firstCol = floorDiv(posX[layer], size);
		int firstRow = floorDiv(posY[layer], size);
		int lastCol = floorDiv(posX[layer] + viewWidth - 1, size);
		int lastRow = floorDiv(posY[layer] + viewHeight - 1, size);
		for (int r = firstRow; r <= lastRow; r++)
		{
			int tr = wrapY[layer] ? floorMod(r, h) : r;
			if (tr < 0 || tr >= h)
				continue;
			int sy = y + r * size - posY[layer];
			for (int c = firstCol; c <= lastCol; c++)
			{
				int tc = wrapX[layer] ? floorMod(c, w) : c;
				if (tc < 0 || tc >= w)
					continue;
				int i = tr * w + tc;
				int tile = t[i] & 0xFF;
				if (tile == 0)
					continue;
				int fl = f == null ? 0 : f[i] & 3;
				// A flipped frame mirrors around its anchor, so the anchor moves to the far edge
				// to keep the tile in its cell.
				int sx = x + c * size - posX[layer];
				set.drawFrame(g, tile - 1, (fl & 1) != 0 ? sx + size : sx, (fl & 2) != 0 ? sy + size : sy, fl);
			}
		}
	}

	private static int floorDiv(int a, int b)
	{
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	private static int floorMod(int a, int b)
	{
		return a - floorDiv(a, b) * b;
	}
}
