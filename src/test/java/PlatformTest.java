import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full game's promotion page (full mode set by test code, an SMS centre set). The helpers start the MIDlet
 * with a given JAD and walk the main menu; DemoTest uses them too.
 */
public class PlatformTest
{
	@BeforeClass
	public static void startTheFullGame()
	{
		com.mbizglobal.MoMIDlet.testGameMode = 1;
		System.setProperty("wireless.messaging.sms.smsc", "+4917200000");
		start("GloftCAOF.jad");
		Host.pressFrontScreen();
		toMainMenu();
	}

	@Test
	public void noticeEntryOpensThePromotionPageAndBackReturnsToTheMenu()
	{
		assertTrue(GameEngine.hasNotice);
		select(20);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 40, 5000);
		Host.key(-7);
		Host.waitFor(() -> GameCanvas.gameState == 7, 5000);
		assertEquals(20, selectedEntryState());
	}

	/** Starts the MIDlet in Headless with the given JAD and waits for the front screen. */
	static void start(String jad)
	{
		System.setProperty("microedition.locale", "en-US");
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad, "GloftCAOF" })).start();
		// Display.getDisplay is not thread-safe in MicroEmulator: asking for it before the MIDlet has made its
		// own can leave the MIDlet with a second Display that nothing shows.
		Host.waitFor(() ->
		{
			try
			{
				return org.microemu.MIDletBridge.getMIDletAccess(GloftCAOF.instance).getDisplayAccess() != null;
			}
			catch (RuntimeException notYetRegistered)
			{
				return false;
			}
		}, 20000);
		Host.waitFor(() -> Host.current() instanceof Form, 20000);
	}

	/** Answers the start screens (language, sound, copyright) with fire until the main menu shows. */
	static void toMainMenu()
	{
		for (int i = 0; i < 10 && GameCanvas.gameState != 7; i++)
		{
			int state = GameCanvas.gameState;
			Host.key(-5);
			Host.waitFor(() -> GameCanvas.gameState != state, 5000);
		}
		assertEquals(7, GameCanvas.gameState);
	}

	/** The state of the menu entry under the cursor. */
	static int selectedEntryState()
	{
		short[][] rows = GameEngine.itemTable;
		int top = GameEngine.stackTop;
		return rows[rows[GameEngine.stateStack[top]][5 + GameEngine.menuCursor[top]]][0];
	}

	/** Moves the menu cursor to the entry that leads to the given state: down, and up from the last entry. */
	static void select(int state)
	{
		int key = -2;
		for (int i = 0; i < 25 && selectedEntryState() != state; i++)
		{
			int cursor = GameEngine.menuCursor[GameEngine.stackTop];
			Host.key(key);
			if (GameEngine.menuCursor[GameEngine.stackTop] == cursor)
				key = -1;
		}
		assertEquals(state, selectedEntryState());
	}

	/** Presses a key that leaves the game for a platform page; the frame loop stops while the page shows. */
	static Form keyToPage(int code)
	{
		Host.frames(1);
		GloftCAOF.game.keyPressed(code);
		Host.waitFor(() -> Host.current() instanceof Form, 20000);
		GloftCAOF.game.keyReleased(code);
		return (Form) Host.current();
	}
}
