import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Press;

/** Test helper: starts GloftCAOF in MicroEmulator's Headless, as the host does, and drives it. */
final class Host
{
	static void start(String locale)
	{
		start(locale, "GloftCAOF.jad");
	}

	static void start(String locale, String jad)
	{
		System.setProperty("microedition.locale", locale);
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad, "GloftCAOF" })).start();
		waitFor(() -> current() instanceof Form, 20000);
	}

	/** Starts the MIDlet and presses the front screen's command, which hands the display to the game. */
	static GameEngine play(String locale)
	{
		start(locale);
		return pressFrontScreen();
	}

	static GameEngine pressFrontScreen()
	{
		Press.command(current(), 0);
		waitFor(() -> current() instanceof GameEngine && GameCanvas.frameCounter > 2, 20000);
		return GloftCAOF.game;
	}

	/** Answers the start screens (language, sound, copyright) with fire until the main menu shows. */
	static void toMainMenu()
	{
		for (int i = 0; i < 10 && GameCanvas.gameState != 7; i++)
		{
			int state = GameCanvas.gameState;
			key(-5);
			waitFor(() -> GameCanvas.gameState != state, 5000);
		}
		if (GameCanvas.gameState != 7)
			throw new AssertionError("no main menu");
	}

	/** The itemTable row of the menu entry under the cursor. */
	static int entry()
	{
		return GameEngine.itemTable[GameEngine.stateStack[GameEngine.stackTop]][5 + GameEngine.menuCursor[GameEngine.stackTop]];
	}

	/** Moves the menu cursor to the entry labelled with text id label (down, then up from the last entry) and selects it. */
	static void choose(int label)
	{
		int code = -2;
		for (int n = 0; n < 25 && GameEngine.itemTable[entry()][1] != label; n++)
		{
			int cursor = GameEngine.menuCursor[GameEngine.stackTop];
			key(code);
			if (GameEngine.menuCursor[GameEngine.stackTop] == cursor)
				code = -1;
		}
		key(-5);
	}

	static Displayable current()
	{
		try
		{
			// Asking before the MIDlet made its own Display would make a second one that nobody shows.
			if (org.microemu.MIDletBridge.getMIDletAccess(GloftCAOF.instance).getDisplayAccess() == null)
				return null;
			return Display.getDisplay(GloftCAOF.instance).getCurrent();
		}
		catch (RuntimeException notYetRegistered)
		{
			return null;
		}
	}

	/** Presses and releases a key, holding it over two frames so the game sees it once. */
	static void key(int code)
	{
		frames(1);
		GloftCAOF.game.keyPressed(code);
		frames(2);
		GloftCAOF.game.keyReleased(code);
		frames(1);
	}

	/** Holds a key down until the condition holds or maxFrames frames pass, then releases it. */
	static void hold(int code, int maxFrames, BooleanSupplier done)
	{
		int end = GameCanvas.frameCounter + maxFrames;
		GloftCAOF.game.keyPressed(code);
		waitFor(() -> done.getAsBoolean() || GameCanvas.frameCounter >= end, 30000);
		GloftCAOF.game.keyReleased(code);
		frames(2);
	}

	/** Touches the screen at (x, y) and lifts the finger on a later frame. */
	static void touch(int x, int y)
	{
		frames(1);
		GloftCAOF.game.pointerPressed(x, y);
		frames(2);
		GloftCAOF.game.pointerReleased(x, y);
		frames(1);
	}

	static void frames(int n)
	{
		int end = GameCanvas.frameCounter + n;
		waitFor(() -> GameCanvas.frameCounter >= end, 30000);
	}

	static void waitFor(BooleanSupplier done, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
