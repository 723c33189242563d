import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A first start whose locale matches none of the seven languages (ja-JP): the language list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
	static final String[]	OWN_NAMES	= { "English", "Deutsch", "Français", "Italiano", "Español", "Português", "Türkçe" };

	@BeforeClass
	public static void start()
	{
		Host.play("ja-JP");
		Host.waitFor(() -> GameCanvas.gameState == 2, 20000);
	}

	@Test
	public void a_listShowsTheSevenLanguagesEachInItsOwnLanguage() throws Exception
	{
		assertTrue(GameEngine.firstRun);
		// Until a choice is made the save keeps -1, so a start that ends here asks again.
		assertEquals(-1, GameCanvas.loadRecord("SCOMSAV")[0]);
		// The list draws text 11 of each row's language file; read them while the device has the game paused.
		MIDletBridge.getMIDletAccess(GloftCAOF.instance).pauseApp();
		Thread.sleep(200);
		for (int row = 0; row < 7; row++)
		{
			GameCanvas.loadLanguage("/" + GameCanvas.resourceName(GameEngine.languageIds[row]), 0);
			assertEquals(OWN_NAMES[row], GameCanvas.getString(11));
		}
		MIDletBridge.getMIDletAccess(GloftCAOF.instance).startApp();
		Host.frames(2);
		assertEquals(2, GameCanvas.gameState);
	}

	@Test
	public void b_upDownAndTouchMoveTheChoiceAndItIsKept() throws Exception
	{
		GameEngine game = GloftCAOF.game;
		assertEquals(0, game.menuSelection);
		Host.key(-1);
		assertEquals(6, game.menuSelection);
		Host.key(-2);
		Host.key(-2);
		assertEquals(1, game.menuSelection);
		// Touching the row of Italiano (row 3, y 73 + 3 * 25) selects it, blinks and confirms it.
		Host.touch(120, 148);
		assertEquals(3, game.menuSelection);
		Host.waitFor(() -> GameCanvas.gameState == 5, 5000);
		assertEquals("Attivare il suono?", GameCanvas.getString(12));
		byte[] save = GameCanvas.loadRecord("SCOMSAV");
		assertEquals(581, save.length);
		assertEquals(3, save[0]);

		// The next start reads the language from the save and does not show the list: run the start-up
		// from state 0 with the values a new JVM has.
		GameEngine.languageIndex = 0;
		GameEngine.firstRun = false;
		GameEngine.goBack = true;
		GameCanvas.gameState = 0;
		Host.waitFor(() -> GameCanvas.gameState == 3, 5000);
		Host.waitFor(() -> GameCanvas.gameState == 2 || GameCanvas.gameState > 3, 20000);
		assertEquals(5, GameCanvas.gameState);
		Host.frames(2);
		assertEquals(3, GameEngine.languageIndex);
		assertEquals("Italiano", GameCanvas.getString(11));
	}

	@Test
	public void c_aFirstStartOnADeviceWithoutALocaleShowsTheList()
	{
		System.clearProperty("microedition.locale");
		GameEngine.firstRun = true;
		GameCanvas.gameState = 1;
		Host.waitFor(() -> GameCanvas.gameState == 2, 5000);
		assertEquals(0, GloftCAOF.game.menuSelection);
	}
}
