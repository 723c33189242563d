import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames, animations and palettes, loaded from the sheet layout that load()
 * reads. Every frame is a rectangle filled with the colour of the current palette. A font
 * sheet draws its glyphs with the device font in that colour, and its widths come from that font.
 */
class Sprite
{
	// Shared pools: 0 holds the images of translucent frames, 1 the glyph coverage of translucent
	// text. A full pool is emptied before it takes a new entry.
	private static Hashtable<Object, Object>[]	caches;
	private static int[]						cacheSizes;

	// Character range [rangeStart, rangeEnd) for the next draw or measure; -1 means from the start
	// or to the end.
	private static int							rangeStart	= -1;
	private static int							rangeEnd	= -1;
	private static int							textWidth;
	// The font sheet last loaded or used, whose height lineHeight() answers.
	private static Sprite						current;

	int											frameCount;
	int											paletteCount;
	// Raw palette data: framePixels[p][0] is the ARGB colour of palette p; null after freeData().
	int[][]										framePixels;
	// Counts changes to framePixels, so a cache built from older data is not used.
	int											version;
	// Cached colours keep a partial alpha only when set (MIDP caches are opaque otherwise).
	boolean										translucent;
	int											lineHeight;
	int											lineGap;

	// w, h, ox, oy per frame
	private int[]								frames;
	// per animation: frame id, duration, dx, dy per step
	private int[][]								anims;
	private int[]								colors;
	private int[]								cachedAt;
	private int									palette;
	private int									loadMode;
	private Font								font;
	private short[]								charMap;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void allocateCaches(int count)
	{
		caches = new Hashtable[count];
		cacheSizes = new int[count];
	}

	static void setCacheSize(int cache, int size)
	{
		caches[cache] = new Hashtable<Object, Object>();
		cacheSizes[cache] = size;
	}

	private static Object fromCache(int cache, Object key)
	{
		return caches != null && caches[cache] != null ? caches[cache].get(key) : null;
	}

	private static void toCache(int cache, Object key, Object value)
	{
		if (caches == null || caches[cache] == null || cacheSizes[cache] <= 0)
			return;
		if (caches[cache].size() >= cacheSizes[cache])
			caches[cache].clear();
		caches[cache].put(key, value);
	}

	static void setCharRange(int start, int end)
	{
		rangeStart = start;
		rangeEnd = end;
	}

	static int getTextWidth()
	{
		return textWidth;
	}

	static int lineHeight()
	{
		return current != null ? current.lineHeight : 0;
	}

	private static int s16(byte[] d, int i)
	{
		return (short) ((d[i] << 8) | (d[i + 1] & 0xFF));
	}

	private static int u16(byte[] d, int i)
	{
		return ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
	}

	void load(byte[] data, int offset)
	{
		int p = offset;
		boolean isFont = (data[p++] & 1) != 0;
		frameCount = u16(data, p);
		p += 2;
		frames = new int[frameCount * 4];
		for (int i = 0; i < frames.length; i++, p += 2)
			frames[i] = s16(data, p);
		anims = new int[u16(data, p)][];
		p += 2;
		for (int a = 0; a < anims.length; a++)
		{
			anims[a] = new int[u16(data, p) * 4];
			p += 2;
			for (int i = 0; i < anims[a].length; i++, p += 2)
				anims[a][i] = s16(data, p);
		}
		paletteCount = u16(data, p);
		p += 2;
		framePixels = new int[paletteCount][];
		colors = new int[paletteCount];
		cachedAt = new int[paletteCount];
		for (int k = 0; k < paletteCount; k++, p += 4)
		{
			framePixels[k] = new int[] { (s16(data, p) << 16) | u16(data, p + 2) };
			cachedAt[k] = -1;
		}
		if (isFont)
		{
			lineHeight = s16(data, p);
			lineGap = s16(data, p + 2);
			// the device font size whose height is nearest the sheet's character height
			int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
			for (int i = 0; i < sizes.length; i++)
			{
				Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[i]);
				if (font == null || Math.abs(f.getHeight() - lineHeight) < Math.abs(font.getHeight() - lineHeight))
					font = f;
			}
			current = this;
		}
	}

	void setLoadMode(int mode)
	{
		loadMode = mode;
	}

	// Index i kept within 0..n-1: callers index past the ends.
	private static int clamp(int i, int n)
	{
		return i < 0 ? 0 : i >= n ? n - 1 : i;
	}

	private int cacheColor(int argb)
	{
		return translucent || (argb >>> 24) == 0 ? argb : argb | 0xFF000000;
	}

	/**
	 * Caches the colour of palette pal; in load mode 1 the images of its translucent frames
	 * first..last (-1: the last frame) are made too. copy is always -1 (no copy) in
	 * the callers. Without data (freed) or for a palette the sheet lacks, nothing changes.
	 */
	void buildCache(int pal, int first, int last, int copy)
	{
		if (framePixels == null || pal < 0 || pal >= paletteCount)
			return;
		colors[pal] = cacheColor(framePixels[pal][0]);
		cachedAt[pal] = version;
		int a = colors[pal] >>> 24;
		if (loadMode == 1 && a != 0 && a != 255)
			for (int f = first; f <= (last < 0 ? frameCount - 1 : last); f++)
				translucentImage(frames[f * 4], frames[f * 4 + 1], colors[pal]);
	}

	void freeData()
	{
		framePixels = null;
	}

	void setPalette(int pal)
	{
		palette = pal;
	}

	void applyAlpha(int pal, int alpha)
	{
		if (pal < 0 || pal >= paletteCount)
			return;
		alpha = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
		if (framePixels != null)
		{
			framePixels[pal][0] = (alpha << 24) | (framePixels[pal][0] & 0xFFFFFF);
			version++;
		}
		else if (cachedAt[pal] >= 0)
			colors[pal] = cacheColor((alpha << 24) | (colors[pal] & 0xFFFFFF));
	}

	// b holds one s32 ARGB, the new colour of palette pal.
	void setPixels(int pal, byte[] b)
	{
		if (framePixels == null || pal < 0 || pal >= paletteCount || b == null || b.length < 4)
			return;
		framePixels[pal][0] = (s16(b, 0) << 16) | u16(b, 2);
		version++;
	}

	// The colour the current palette draws in: its cache while that is up to date, else its data.
	private int color()
	{
		if (paletteCount == 0)
			return 0;
		int p = clamp(palette, paletteCount);
		if (cachedAt[p] >= 0 && (framePixels == null || cachedAt[p] == version))
			return colors[p];
		return framePixels != null ? framePixels[p][0] : 0;
	}

	// A w x h image of one ARGB colour (MicroEmulator's drawRGB neither blends nor clips).
	private static Image translucentImage(int w, int h, int argb)
	{
		Long key = new Long(((long) w << 48) | ((long) h << 32) | (argb & 0xFFFFFFFFL));
		Image img = (Image) fromCache(0, key);
		if (img == null)
		{
			int[] buf = new int[w * h];
			for (int i = 0; i < buf.length; i++)
				buf[i] = argb;
			img = Image.createRGBImage(buf, w, h, true);
			toCache(0, key, img);
		}
		return img;
	}

	int getFrameCount(int anim)
	{
		return anims.length == 0 ? 0 : anims[clamp(anim, anims.length)].length / 4;
	}

	int getFrameDuration(int anim, int frame)
	{
		int[] s = anims[clamp(anim, anims.length)];
		return s[clamp(frame, s.length / 4) * 4 + 1];
	}

	int getFrameOfAnim(int anim, int index)
	{
		int[] s = anims[clamp(anim, anims.length)];
		return s[clamp(index, s.length / 4) * 4];
	}

	int getFrameWidth(int frame)
	{
		return frames[clamp(frame, frameCount) * 4];
	}

	int getFrameHeight(int frame)
	{
		return frames[clamp(frame, frameCount) * 4 + 1];
	}

	// Left edge of the frame relative to its origin; flags bit 0 flips x.
	int getFrameOffsetX(int frame, int flags)
	{
		int f = clamp(frame, frameCount) * 4;
		return (flags & 1) != 0 ? -frames[f + 2] - frames[f] : frames[f + 2];
	}

	private int getFrameOffsetY(int frame, int flags)
	{
		int f = clamp(frame, frameCount) * 4;
		return (flags & 2) != 0 ? -frames[f + 3] - frames[f + 1] : frames[f + 3];
	}

	// The pixels of a frame in the current palette, row by row.
	int[] getFrameData(int frame)
	{
		int[] d = new int[getFrameWidth(frame) * getFrameHeight(frame)];
		int c = color();
		for (int i = 0; i < d.length; i++)
			d[i] = c;
		return d;
	}

	// out = x, y, w, h of the rectangle of step frame of anim, relative to the origin. Frames are
	// one rectangle, so module is 0 in the callers.
	void getFrameRect(int anim, int frame, int module, int[] out, int flags)
	{
		int[] s = anims[clamp(anim, anims.length)];
		int i = clamp(frame, s.length / 4) * 4;
		out[0] = getFrameOffsetX(s[i], flags) + ((flags & 1) != 0 ? -s[i + 2] : s[i + 2]);
		out[1] = getFrameOffsetY(s[i], flags) + ((flags & 2) != 0 ? -s[i + 3] : s[i + 3]);
		out[2] = getFrameWidth(s[i]);
		out[3] = getFrameHeight(s[i]);
	}

	// out = left, top, right, bottom of step frame of anim drawn at (x, y).
	void getFrameBounds(int[] out, int anim, int frame, int x, int y, int flags)
	{
		getFrameRect(anim, frame, 0, out, flags);
		out[0] += x;
		out[1] += y;
		out[2] += out[0];
		out[3] += out[1];
	}

	// flags: bit 0 flips x, bit 1 flips y.
	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		if (frameCount == 0)
			return;
		int w = getFrameWidth(frame);
		int h = getFrameHeight(frame);
		int c = color();
		int a = c >>> 24;
		if (a == 0 || w <= 0 || h <= 0)
			return;
		x += getFrameOffsetX(frame, flags);
		y += getFrameOffsetY(frame, flags);
		if (a == 255)
		{
			g.setColor(c & 0xFFFFFF);
			g.fillRect(x, y, w, h);
		}
		else
			g.drawImage(translucentImage(w, h, c), x, y, Graphics.TOP | Graphics.LEFT);
	}

	void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags)
	{
		if (anims.length == 0)
			return;
		int[] s = anims[clamp(anim, anims.length)];
		if (s.length == 0)
			return;
		int i = clamp(frame, s.length / 4) * 4;
		drawFrame(g, s[i], x + ((flags & 1) != 0 ? -s[i + 2] : s[i + 2]), y + ((flags & 2) != 0 ? -s[i + 3] : s[i + 3]), flags);
	}

	// ---- font sheets ----

	void setCharMap(short[] map)
	{
		charMap = map;
	}

	// The character drawn for c: charMap[c] where the map has a positive entry, 0 (no glyph: not
	// drawn, no width) where it is negative, else c itself. The line-break marks '^' and '\n' have
	// no glyph, since wrapped lines keep them.
	private char mapped(char c)
	{
		if (charMap == null || c >= charMap.length || charMap[c] == 0)
			return c;
		return charMap[c] > 0 ? (char) charMap[c] : 0;
	}

	// The current character range of text, mapped, without the characters that have no glyph;
	// the range is used up.
	private String range(String text)
	{
		int len = text.length();
		int s = rangeStart < 0 ? 0 : Math.min(rangeStart, len);
		int e = rangeEnd < 0 ? len : Math.max(s, Math.min(rangeEnd, len));
		rangeStart = rangeEnd = -1;
		current = this;
		StringBuffer b = new StringBuffer(e - s);
		for (int i = s; i < e; i++)
		{
			char c = mapped(text.charAt(i));
			if (c != 0)
				b.append(c);
		}
		return b.toString();
	}

	int charWidth(char c)
	{
		current = this;
		c = mapped(c);
		return c == 0 ? 0 : font.charWidth(c);
	}

	// Measures the current range of text; getTextWidth() answers the width.
	void measureText(String text)
	{
		textWidth = font.stringWidth(range(text));
	}

	void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		drawText(g, range(text), x, y, anchor);
	}

	// Draws the current range of text (or of chars when text is null) with x as the range's own
	// position; fromX is true in every caller.
	void drawChars(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean fromX)
	{
		drawText(g, range(text != null ? text : new String(chars)), x, y, anchor);
	}

	// anchor: MIDP Graphics anchor bits (0 = top left).
	private void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		int c = color();
		int a = c >>> 24;
		int w = font.stringWidth(s);
		int h = font.getHeight();
		if (a == 0 || w == 0)
			return;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= font.getBaselinePosition();
		if (a == 255)
		{
			// a black shadow one pixel down and right keeps light glyphs readable on light screens
			g.setFont(font);
			g.setColor(0);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(c & 0xFFFFFF);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Translucent text: the glyph coverage (white on black), then the colour at alpha a.
		String key = font.getSize() + "|" + s;
		int[] mask = (int[]) fromCache(1, key);
		if (mask == null)
		{
			Image img = Image.createImage(w, h);
			Graphics ig = img.getGraphics();
			ig.setColor(0);
			ig.fillRect(0, 0, w, h);
			ig.setColor(0xFFFFFF);
			ig.setFont(font);
			ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
			mask = new int[w * h];
			img.getRGB(mask, 0, w, 0, 0, w, h);
			for (int i = 0; i < mask.length; i++)
				mask[i] &= 0xFF;
			toCache(1, key, mask);
		}
		int[] px = new int[mask.length];
		for (int i = 0; i < px.length; i++)
			px[i] = ((mask[i] * a / 255) << 24) | (c & 0xFFFFFF);
		g.drawImage(Image.createRGBImage(px, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
