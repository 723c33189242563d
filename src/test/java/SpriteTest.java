import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rule tests run before the game loop starts (the last test starts it): fonts share static state.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest
{
	@BeforeClass
	public static void device()
	{
		Host.start("en-US");
	}

	// A sheet in the layout Sprite.load reads: frames {w, h, ox, oy}, anims of {frame, duration} steps.
	private static Sprite sheet(int[][] frames, int[][][] anims, int... palettes) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(buf);
		o.writeByte(0);
		o.writeShort(frames.length);
		for (int[] f : frames)
			for (int v : f)
				o.writeShort(v);
		o.writeShort(anims.length);
		for (int[][] a : anims)
		{
			o.writeShort(a.length);
			for (int[] step : a)
			{
				o.writeShort(step[0]);
				o.writeShort(step[1]);
				o.writeShort(0);
				o.writeShort(0);
			}
		}
		o.writeShort(palettes.length);
		for (int p : palettes)
			o.writeInt(p);
		Sprite s = new Sprite();
		s.load(buf.toByteArray(), 0);
		return s;
	}

	@Test
	public void a_animationLookupClampsAndTellsCountFromDuration() throws IOException
	{
		Sprite s = sheet(new int[][] { { 10, 4, 0, 0 }, { 6, 8, -3, -8 }, { 20, 2, 1, 1 } },
				new int[][][] { { { 2, 5 }, { 1, 7 } }, { { 0, 1 } } }, 0xFF112233);
		assertEquals(2, s.getFrameCount(0));
		assertEquals(7, s.getFrameDuration(0, 1));
		assertEquals(1, s.getFrameOfAnim(0, 1));
		// steps and anims past the last one are asked for
		assertEquals(1, s.getFrameOfAnim(0, 2));
		assertEquals(0, s.getFrameOfAnim(9, 0));
		assertEquals(20, s.getFrameWidth(99));
		// bounds (l, t, r, b) of step 0 of anim 0 drawn at (100, 50), flipped in x: mirrored about x 100
		int[] b = new int[4];
		s.getFrameBounds(b, 0, 0, 100, 50, 1);
		assertArrayEquals(new int[] { 79, 51, 99, 53 }, b);
	}

	@Test
	public void b_paletteChoiceFollowsCacheAndData() throws IOException
	{
		Sprite s = sheet(new int[][] { { 2, 1, 0, 0 } }, new int[][][] { { { 0, 1 } } }, 0xFF0000FF, 0xFF00FF00);
		s.setPalette(1);
		assertEquals(0xFF00FF00, s.getFrameData(0)[0]);
		s.setPalette(5);
		assertEquals("a palette past the last is the last", 0xFF00FF00, s.getFrameData(0)[0]);
		s.setPalette(0);
		s.buildCache(0, 0, -1, -1);
		// new pixel data outdates the cache while the data is kept
		s.setPixels(0, new byte[] { (byte) 0xFF, 0x12, 0x34, 0x56 });
		assertEquals(0xFF123456, s.getFrameData(0)[0]);
		s.buildCache(0, 0, -1, -1);
		s.freeData();
		// without data the cache answers, and alpha still changes it
		s.applyAlpha(0, 0);
		assertEquals(0, s.getFrameData(0)[0] >>> 24);
	}

	@Test
	public void c_charRangesMeasureAsWrapTextUsesThem()
	{
		GameCanvas.openPack("/3");
		short[] map = (short[]) GameCanvas.readPackObject(0);
		Sprite font = new Sprite();
		font.load(GameCanvas.readPackEntry(1), 0);
		GameCanvas.closePack();
		font.setCharMap(map);
		String text = "Story page 1^Collect the cards";
		font.measureText("page");
		int page = Sprite.getTextWidth();
		assertTrue(page > 0);
		// wrapText measures a word as a range of the whole text
		Sprite.setCharRange(6, 10);
		font.measureText(text);
		assertEquals(page, Sprite.getTextWidth());
		// a range is used by one measure only; -1 ends it at the text's end
		font.measureText("page");
		assertEquals(page, Sprite.getTextWidth());
		Sprite.setCharRange(13, -1);
		font.measureText(text);
		int tail = Sprite.getTextWidth();
		font.measureText("Collect the cards");
		assertEquals(Sprite.getTextWidth(), tail);
		// the line-break marks stay in wrapped lines but have no glyph
		assertEquals(0, font.charWidth('^'));
		assertEquals(0, font.charWidth('\n'));
		font.measureText("page^\n");
		assertEquals(page, Sprite.getTextWidth());
		// drawWrappedText advances by charWidth, so the characters add up to the measured width
		int sum = 0;
		for (char c : "page".toCharArray())
			sum += font.charWidth(c);
		assertEquals(page, sum);
	}

	@Test
	public void d_soundMenuDrawsItsEntriesAndBlinksTheArrows() throws Exception
	{
		Host.pressFrontScreen();
		Host.waitFor(() -> GameCanvas.gameState == 5, 20000);
		Host.frames(5);
		// "No" (font palette 0, white) and the chosen "Yes" (palette 1, yellow) lie in the rows at
		// y 188 and 219, centred on x 120; the glyphs are antialiased, so their cores have the colour
		int[] px = screen();
		assertTrue(count(px, 80, 183, 80, 22, 0xFFFFFF) > 5);
		assertEquals(0, count(px, 80, 183, 80, 22, 0xFFE060));
		assertTrue(count(px, 80, 214, 80, 22, 0xFFE060) > 5);
		int arrow = GameEngine.cursorSprite.getFrameData(20)[0] & 0xFFFFFF;
		boolean shown = false, hidden = false;
		for (int i = 0; i < 12; i++)
		{
			boolean on = count(screen(), 60, 214, 50, 22, arrow) > 0;
			shown |= on;
			hidden |= !on;
			Host.frames(1);
		}
		assertTrue(shown && hidden);
	}

	private static int[] screen() throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField("screen");
		f.setAccessible(true);
		int[] px = new int[240 * 320];
		((Image) f.get(null)).getRGB(px, 0, 240, 0, 0, 240, 320);
		return px;
	}

	private static int count(int[] px, int x, int y, int w, int h, int rgb)
	{
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if ((px[j * 240 + i] & 0xFFFFFF) == rgb)
					n++;
		return n;
	}
}
