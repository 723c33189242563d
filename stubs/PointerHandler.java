// Stand-in for the in-game promotion module, which cannot be had.
// It shows one plain page with its title and a back label; back (key or touch) returns to the game's menu.

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PointerHandler
{
	// The code GameEngine's promoKeyCodes gives key index 19, the right soft key.
	private static final int	BACK_CODE	= 26;
	// The back area is the right soft-key area, as wide and high as the game's own.
	private static final int	BACK_W		= 60;
	private static final int	BACK_H		= 23;

	private static int			width		= 240;
	private static int			height		= 320;
	private static final String	TITLE		= "Promotion";
	// open gates the touch; onRelease runs on the event thread in every state.
	private static volatile boolean	open;
	private static volatile boolean	backTouched;

	static boolean isEnabled()
	{
		return true;
	}

	static void init(Object midlet, Object canvas, int w, int h)
	{
		width = w;
		height = h;
	}

	/** Opens the page. The stand-in has nothing to load, so it never shows the loading text, and it has one language. */
	static void init(String loadingText, int language)
	{
		open = true;
		backTouched = false;
	}

	static void paint(Graphics g)
	{
		Font font = Font.getDefaultFont();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.setFont(font);
		g.drawString(TITLE, width / 2, 10, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Back", width - 5, height - (BACK_H - font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** True when the key code or a touch on the back area closes the page. */
	static boolean processKey(int code)
	{
		if (code != BACK_CODE && !backTouched)
			return false;
		open = false;
		backTouched = false;
		return true;
	}

	static void onPress(int x, int y)
	{
	}

	static void onDrag(int x, int y)
	{
	}

	static void onRelease(int x, int y)
	{
		if (open && x >= width - BACK_W && y >= height - BACK_H)
			backTouched = true;
	}
}
