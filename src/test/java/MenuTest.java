import static org.junit.Assert.*;

import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A first start with locale de-DE, then the main menu and its screens; one MIDlet run, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void start()
	{
		// The full game, so that pausing can be tried on the world map too.
		MoMIDlet.testGameMode = 1;
		Host.play("de-DE");
	}

	static int cursor()
	{
		return GameEngine.menuCursor[GameEngine.stackTop];
	}

	static int row()
	{
		return GameEngine.stateStack[GameEngine.stackTop];
	}

	/** Moves the menu cursor to entry by up/down, then selects it. */
	static void select(int entry)
	{
		moveTo(entry);
		Host.key(-5);
	}

	static void moveTo(int entry)
	{
		for (int i = 0; i < 12 && cursor() != entry; i++)
			Host.key(cursor() < entry ? -2 : -1);
		assertEquals(entry, cursor());
	}

	static void state(int s)
	{
		Host.waitFor(() -> GameCanvas.gameState == s, 10000);
	}

	@Test
	public void a_firstStartComesUpInGermanAndAsksAboutSound() throws Exception
	{
		state(5);
		assertEquals(8, row());
		assertEquals(1, cursor());
		assertEquals("Ton einschalten?", GameCanvas.getString(12));
		assertEquals("Ja", GameCanvas.getString(6));
		// German is saved at once and the list is never shown.
		assertEquals(1, GameCanvas.loadRecord("SCOMSAV")[0]);
		Host.key(-5);
		assertEquals(6, GameCanvas.gameState);
		Host.key(-5);
		state(7);
		// Continue is hidden before any game, so the menu opens on New game.
		Host.frames(2);
		assertEquals(1, cursor());
	}

	@Test
	public void b_mainMenuReachesOptionsHelpAndAboutByKeys()
	{
		select(2);
		state(18);
		Host.key(-7);
		state(7);

		select(5);
		state(22);
		for (int page : new int[] { 1, 2, 0 })
		{
			Host.key(-6);
			assertEquals(page, GameEngine.helpPage);
		}
		Host.key(-7);
		state(7);

		select(6);
		state(23);
		Host.frames(5);
		assertTrue(GameEngine.aboutText, GameEngine.aboutText.startsWith("Version 1.0.0^"));
		int scroll = GameEngine.aboutScrollY;
		Host.frames(5);
		assertTrue(GameEngine.aboutScrollY > scroll);
		Host.key(-7);
		state(7);
	}

	@Test
	public void c_mainMenuReachesOptionsHelpAndAboutByTouch()
	{
		// Rows of the main menu are 25 px apart from y 162; the right soft key is the bottom-right corner.
		Host.touch(120, 188);
		state(18);
		Host.touch(210, 308);
		state(7);

		Host.touch(120, 213);
		state(22);
		Host.touch(30, 308);
		Host.waitFor(() -> GameEngine.helpPage == 1, 5000);
		Host.touch(210, 308);
		state(7);

		Host.touch(120, 238);
		state(23);
		Host.touch(210, 308);
		state(7);
	}

	@Test
	public void d_hiddenEntriesAreSkipped()
	{
		// News (no notice) and entry 21 are hidden; so are the platform pages in the full game.
		moveTo(2);
		Host.key(-2);
		assertEquals(5, cursor());
		Host.key(-2);
		Host.key(-2);
		assertEquals(10, cursor());
		// In the options the language entry shows on this platform.
		select(2);
		state(18);
		Host.key(-2);
		Host.key(-2);
		assertEquals(2, cursor());
		Host.key(-7);
		state(7);

		// The first game starts in level 18, where restart and back-to-map are hidden in the pause menu.
		select(1);
		startPlay();
		assertEquals(18, GameEngine.currentLevel);
		Host.key(-6);
		state(32);
		assertEquals(0, cursor());
		Host.key(-2);
		assertEquals(3, cursor());
		// Now that a game was played, the menu opens on Continue (before, on New game: see a_).
		toMainMenu();
		Host.frames(2);
		assertEquals(0, cursor());
	}

	static void startPlay()
	{
		for (int i = 0; i < 20 && GameCanvas.gameState != 14; i++)
			Host.key(-5);
		state(14);
	}

	/** From the pause menu: "main menu", then yes. */
	static void toMainMenu()
	{
		select(6);
		state(34);
		select(1);
		state(7);
	}

	@Test
	public void e_pauseAndHideSendPlayAndMapToThePauseMenu() throws Exception
	{
		MIDletAccess device = MIDletBridge.getMIDletAccess(GloftCAOF.instance);
		Display display = Display.getDisplay(GloftCAOF.instance);
		// New game again: confirm that the progress goes, then play.
		select(1);
		state(25);
		select(1);
		startPlay();

		device.pauseApp();
		assertEquals(32, GameCanvas.gameState);
		Thread.sleep(200);
		int frame = GameCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(frame, GameCanvas.frameCounter);
		device.startApp();
		Host.frames(3);
		assertEquals(32, GameCanvas.gameState);
		Host.key(-7);
		state(14);

		display.setCurrent(new Form("call"));
		state(32);
		display.setCurrent(GloftCAOF.game);
		Host.frames(3);
		assertEquals(32, GameCanvas.gameState);
		select(0);
		state(14);

		// The world map: through Continue.
		Host.key(-6);
		state(32);
		toMainMenu();
		select(0);
		state(10);
		display.setCurrent(new Form("call"));
		state(32);
		display.setCurrent(GloftCAOF.game);
		Host.key(-7);
		state(10);
		Host.key(-6);
		state(32);
		toMainMenu();
	}

	@Test
	public void z_exitAsksAndYesEndsTheMidlet() throws Exception
	{
		select(10);
		state(24);
		assertEquals("Bist du sicher?", GameCanvas.getString(25));
		// "Nein" returns to the menu.
		select(0);
		state(7);
		// By touch: Exit is the bottom row, "Ja" the second answer.
		Host.touch(120, 263);
		state(24);
		Host.frames(1);
		GloftCAOF.game.pointerPressed(120, 224);
		Host.frames(2);
		GloftCAOF.game.pointerReleased(120, 224);
		// notifyDestroyed drops the MIDlet's context, and the frame loop has stopped.
		Host.waitFor(() -> MIDletBridge.getMIDletContext(GloftCAOF.instance) == null, 10000);
		assertEquals(-1, GameCanvas.gameState);
		int frame = GameCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(frame, GameCanvas.frameCounter);
	}
}
