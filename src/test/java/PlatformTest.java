import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The full game's promotion page (full mode set by test code, an SMS centre set). The helpers start the MIDlet
 * walk the main menu; DemoTest uses them too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
	public void a_noticeEntryOpensThePromotionPageAndBackReturnsToTheMenu()
	{
		assertTrue(GameEngine.promoAvailable);
		select(20);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 40, 5000);
		Host.key(-7);
		Host.waitFor(() -> GameCanvas.gameState == 7, 5000);
		assertEquals(20, selectedEntryState());
	}

	@Test
	public void b_afterTheEndingTheNoticeOpensThePromotionPage()
	{
		Host.choose(28);
		PlayTest.newGame();
		GameEngine.currentLevel = 19; // the level being played counts as the last one
		for (int i = 0; i < 100 && GameCanvas.gameState != 45; i++)
		{
			if (GameCanvas.gameState == 14 && GameEngine.dialogState == 0)
				PlayTest.holdUntil(-4, () -> false);
			else
				Host.key(-5);
		}
		assertEquals("the ending's notice", 45, GameCanvas.gameState);
		Host.key(-6);
		Host.waitFor(() -> GameCanvas.gameState == 40, 5000);
		Host.key(-7);
		Host.waitFor(() -> GameCanvas.gameState == 7, 10000);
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
