import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full game's promotion page (full mode set by test code, an SMS centre set). The helpers start the MIDlet
 * walk the main menu; DemoTest uses them too.
 */
public class PlatformTest
{
	@BeforeClass
	public static void startTheFullGame()
	{
		com.mbizglobal.MoMIDlet.testGameMode = 1;
		System.setProperty("wireless.messaging.sms.smsc", "+4917200000");
		Host.play("en-US");
		Host.toMainMenu();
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

	/** The state of the menu entry under the cursor. */
	static int selectedEntryState()
	{
		return GameEngine.itemTable[Host.entry()][0];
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
