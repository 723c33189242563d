import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base canvas of the game: the frame loop, the game state, keys, resource packs, text tables,
 * the record store, 8.8 fixed-point maths and drawing into the 240x320 off-screen buffer.
 */
abstract class GameCanvas extends Canvas implements Runnable
{
	private static final int	W				= 240;
	private static final int	H				= 320;

	static volatile int			gameState		= 0;
	static int					frameDelay		= 40;
	static int					frameCounter;
	static int					currentTime;
	// True during the one updateGame call after a change of gameState, and on the first frame.
	static boolean				forceRedraw;
	// Set by hideNotify; cleared after the next frame that ran with it set.
	static volatile boolean		interrupted;
	static boolean				muted;
	static int					hitX;
	static int					hitY;
	static Object				midlet;
	static Graphics				graphics;

	// Key index -> MIDP key code: none, up, down, left, right, fire, '0'..'9', '*', '#', left soft, right soft.
	static int[]				defaultKeyCodes	= {0, -1, -2, -3, -4, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7};
	static int[]				keyCodes		= defaultKeyCodes.clone();
	// Last pressed key index still held, or -1.
	static int					currentKey		= -1;

	// Key state as bit masks over the key indices; pendDown/pendUp collect events until the next frame.
	private static int			held, blocked, down, up, pendDown, pendUp;
	private static int			menuKey			= -1, pendLast = -1;

	private static volatile boolean	running;
	private static volatile boolean	suspended;
	private static long			frameStart;
	private static Image		screen;
	private Thread				loop;

	private static byte[][]		pack;
	private static String[]		texts			= new String[0];
	private static String		encoding		= "UTF-8";
	private static Hashtable<String, String[]>	languages	= new Hashtable<>();
	private static String[]		names			= {"lang_en", "lang_de", "lang_fr", "lang_it", "lang_es", null, "lang_pt", null, null, null, null, "lang_tr"};

	private static final int[]	SIN				= new int[360];

	static
	{
		for (int a = 0; a < 360; a++)
			SIN[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 256 + 0.5);
	}

	GameCanvas(Object midlet, Object display)
	{
		GameCanvas.midlet = midlet;
		screen = Image.createImage(W, H);
		graphics = screen.getGraphics();
	}

	abstract void updateGame() throws Exception;

	/** Starts the frame loop (once). */
	void start()
	{
		if (loop == null)
		{
			running = true;
			loop = new Thread(this);
			loop.start();
		}
	}

	/** Ends the frame loop; never waits for it. */
	static void quit()
	{
		running = false;
	}

	/** Pause hook: the loop stops calling updateGame from the next frame on. */
	protected void onPause()
	{
		suspended = true;
		muted = true;
	}

	/** Resume hook. */
	protected void onResume()
	{
		suspended = false;
		muted = false;
		start();
	}

	protected void onFrame()
	{
		try
		{
			updateGame();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void run()
	{
		int lastState = Integer.MIN_VALUE;
		while (running)
		{
			if (suspended)
			{
				pause(50);
				continue;
			}
			frameStart = System.currentTimeMillis();
			latchKeys();
			boolean wasInterrupted = interrupted;
			int state = gameState;
			forceRedraw = state != lastState;
			lastState = state;
			graphics.setClip(0, 0, W, H);
			onFrame();
			if (wasInterrupted)
				interrupted = false;
			frameCounter++;
			currentTime++;
			repaint();
			serviceRepaints();
			if (gameState == -1)
			{
				running = false;
				if (midlet instanceof MIDlet)
					((MIDlet) midlet).notifyDestroyed();
				return;
			}
			pause(Math.max(1, frameDelay - (System.currentTimeMillis() - frameStart)));
		}
	}

	private static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Restarts the frame clock and drops the keys read so far (after a state switch). */
	static void resetFrame()
	{
		frameStart = System.currentTimeMillis();
		clearKeys();
	}

	static long currentTimeMs()
	{
		return System.currentTimeMillis();
	}

	protected void paint(Graphics g)
	{
		if (getWidth() > W || getHeight() > H)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify()
	{
		interrupted = true;
	}

	// ---- keys ----

	private static int keyIndex(int code)
	{
		for (int k = 1; k < keyCodes.length; k++)
			if (keyCodes[k] == code)
				return k;
		return -1;
	}

	protected void keyPressed(int code)
	{
		int k = keyIndex(code);
		if (k > 0)
			synchronized (GameCanvas.class)
			{
				held |= 1 << k;
				blocked &= ~(1 << k);
				pendDown |= 1 << k;
				pendLast = k;
				currentKey = k;
			}
	}

	protected void keyReleased(int code)
	{
		int k = keyIndex(code);
		if (k > 0)
			synchronized (GameCanvas.class)
			{
				if ((held & 1 << k) != 0)
				{
					held &= ~(1 << k);
					pendUp |= 1 << k;
				}
				if (currentKey == k)
					currentKey = -1;
			}
	}

	/** Releases every held key, as pointer-up ends all touch presses. */
	static synchronized void handlePointerUp()
	{
		pendUp |= held;
		held = 0;
		currentKey = -1;
	}

	// Events that arrived before this frame become visible for exactly this frame.
	private static synchronized void latchKeys()
	{
		down = pendDown;
		up = pendUp;
		pendDown = pendUp = 0;
		menuKey = pendLast;
		pendLast = -1;
	}

	/** The key index pressed this frame, or -1. */
	static synchronized int pollKey()
	{
		return menuKey;
	}

	static synchronized boolean isKeyDown(int k)
	{
		return ((held | down) & ~blocked & 1 << k) != 0;
	}

	static synchronized boolean isKeyPressed(int k)
	{
		return (down & 1 << k) != 0;
	}

	static synchronized boolean isKeyTapped(int k)
	{
		return (up & 1 << k) != 0;
	}

	/** Forgets this frame's events of key k; if it is still held it stays invisible until pressed again. */
	static synchronized void clearKey(int k)
	{
		down &= ~(1 << k);
		up &= ~(1 << k);
		blocked = blocked & ~(1 << k) | held & 1 << k;
		if (menuKey == k)
			menuKey = -1;
	}

	/** clearKey for every key; events not yet latched are kept. */
	static synchronized void clearKeys()
	{
		down = up = 0;
		blocked = held;
		menuKey = -1;
	}

	// ---- packs and text ----

	private static byte[][] readPack(String path)
	{
		InputStream in = GameCanvas.class.getResourceAsStream(path);
		if (in == null)
			throw new RuntimeException("missing resource " + path);
		try
		{
			DataInputStream d = new DataInputStream(in);
			try
			{
				byte[][] p = new byte[d.readUnsignedShort()][];
				for (int i = 0; i < p.length; i++)
				{
					p[i] = new byte[d.readInt()];
					d.readFully(p[i]);
				}
				return p;
			}
			finally
			{
				d.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(path + ": " + e);
		}
	}

	/** Makes resource path the current pack, replacing any open one. */
	static void openPack(String path)
	{
		pack = null;
		pack = readPack(path);
	}

	static byte[] readPackEntry(int i)
	{
		return pack[i];
	}

	static void closePack()
	{
		pack = null;
	}

	static Object readPackObject(int i)
	{
		return readArray(new ByteArrayInputStream(readPackEntry(i)));
	}

	/** Reads one typed array (null, short[], int[] or int[][]); a null stream gives null. */
	static Object readArray(InputStream in)
	{
		if (in == null)
			return null;
		try
		{
			DataInputStream d = new DataInputStream(in);
			try
			{
				switch (d.readUnsignedByte())
				{
					case 1:
						short[] s = new short[d.readInt()];
						for (int i = 0; i < s.length; i++)
							s[i] = d.readShort();
						return s;
					case 2:
						return readInts(d);
					case 3:
						int[][] a = new int[d.readInt()][];
						for (int i = 0; i < a.length; i++)
							a[i] = readInts(d);
						return a;
					default:
						return null;
				}
			}
			finally
			{
				d.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("readArray: " + e);
		}
	}

	private static int[] readInts(DataInputStream d) throws IOException
	{
		int[] a = new int[d.readInt()];
		for (int i = 0; i < a.length; i++)
			a[i] = d.readInt();
		return a;
	}

	// Strings of entries first..last of a pack, each entry a count and writeUTF-style strings.
	private static String[] readTexts(byte[][] p, int first, int last)
	{
		Vector<String> v = new Vector<>();
		try
		{
			for (int e = first; e <= last && e < p.length; e++)
			{
				byte[] b = p[e];
				int n = b.length < 2 ? 0 : readShort(b, 0) & 0xFFFF;
				for (int i = 0, off = 2; i < n; i++)
				{
					int len = readShort(b, off) & 0xFFFF;
					v.addElement(new String(b, off + 2, len, encoding));
					off += 2 + len;
				}
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("text: " + e);
		}
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}

	/** Resets packs and text caches; entry 0 of pack path, if any, replaces the language file names. */
	static void initPackage(String path)
	{
		closePack();
		languages.clear();
		try
		{
			byte[][] p = readPack(path);
			if (p.length > 0)
				names = readTexts(p, 0, 0);
		}
		catch (RuntimeException e)
		{
		}
	}

	/** Loads the current string table from entries first..last of pack path. */
	static void loadTextPack(String path, int first, int last)
	{
		texts = readTexts(readPack(path), first, last);
	}

	static void setEncoding(String name)
	{
		encoding = name;
	}

	/** Makes language file path the current string table; mode 0 uses the cached copy, others reload it. */
	static void loadLanguage(String path, int mode)
	{
		String[] t = languages.get(path);
		if (t == null || mode != 0)
		{
			t = readTexts(readPack(path), 0, 1);
			languages.put(path, t);
		}
		texts = t;
	}

	/** Name of the language file for language index n. */
	static String resourceName(int n)
	{
		return n >= 0 && n < names.length && names[n] != null ? names[n] : "lang_" + n;
	}

	static String getString(int id)
	{
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	// ---- bytes and records ----

	static short readShort(byte[] b, int off)
	{
		return (short) (b[off] << 8 | b[off + 1] & 0xFF);
	}

	static int readInt(byte[] b, int off)
	{
		return b[off] << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	static void writeShort(byte[] b, int off, int v)
	{
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	static void writeInt(byte[] b, int off, int v)
	{
		writeShort(b, off, v >> 16);
		writeShort(b, off + 2, v);
	}

	/** Stores data as the single record of store name. */
	static void saveRecord(String name, byte[] data) throws RecordStoreException
	{
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try
		{
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** The single record of store name, or null when there is none. */
	static byte[] loadRecord(String name) throws RecordStoreException
	{
		RecordStore rs;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
		}
		catch (RecordStoreNotFoundException e)
		{
			return null;
		}
		try
		{
			return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	// ---- 8.8 fixed point; angles in degrees ----

	static int toFixed(int x)
	{
		return x << 8;
	}

	static int fromFixed(int x)
	{
		return x >> 8;
	}

	static int fixedMul(int a, int b)
	{
		return (int) ((long) a * b >> 8);
	}

	static int sin(int a)
	{
		a %= 360;
		return SIN[a < 0 ? a + 360 : a];
	}

	static int cos(int a)
	{
		return sin(a + 90);
	}

	/** Direction of (dx, dy) in degrees 0..359, y pointing down; 0 for (0, 0). */
	static int angleOf(int dx, int dy)
	{
		long x = Math.abs((long) dx), y = Math.abs((long) dy);
		int a = 0;
		// The first angle of the quadrant whose tangent reaches y/x.
		while (a < 90 && y * SIN[90 - a] > x * SIN[a])
			a++;
		if (dx < 0)
			a = 180 - a;
		if (dy < 0)
			a = 360 - a;
		return a % 360;
	}

	/** Triangle wave step used by the wavy text: |x|. */
	static int sine(int x)
	{
		return Math.abs(x);
	}

	// ---- drawing into the buffer ----

	/** Fills the rectangle in the current colour, inside the current clip. */
	static void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	static void setColor(int rgb)
	{
		graphics.setColor(rgb);
	}

	static void fillScreen(int rgb)
	{
		graphics.setClip(0, 0, W, H);
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, W, H);
	}

	static void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	static void drawImage(Image img, int x, int y, int anchor)
	{
		graphics.drawImage(img, x, y, anchor);
	}

	/** drawString with the anchor made legal: VCENTER becomes TOP moved up half a line, missing parts LEFT/TOP. */
	static void drawText(String s, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= graphics.getFont().getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		graphics.drawString(s, x, y, anchor);
	}

	static int getScreenWidth()
	{
		return W;
	}

	static int getScreenHeight()
	{
		return H;
	}
}
