import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Press;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The timed demo (the stand-in's mode), started with shortdemo.jad (DEMOTIME 3000). The tests share one game
 * and run in name order, each from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest
{
	private static final int	DEMOTIME	= 3000;

	@BeforeClass
	public static void startTheDemo()
	{
		// An SMS centre alone does not open the full game's notice entry.
		System.setProperty("wireless.messaging.sms.smsc", "+4917200000");
		Host.start("en-US", "src/test/resources/shortdemo.jad");
		Host.pressFrontScreen();
		Host.toMainMenu();
	}

	@Test
	public void a_entries245To247OpenTheirPagesAndComeBack()
	{
		assertFalse(GameEngine.promoAvailable);
		int[] states = { 50, 51, 52 };
		String[] pages = { "Page 7", "Front screen", "Page 2" };
		for (int i = 0; i < 3; i++)
		{
			PlatformTest.select(states[i]);
			Form page = PlatformTest.keyToPage(-5);
			assertEquals(pages[i], page.getTitle());
			Press.command(page, 0);
			Host.waitFor(() -> Host.current() instanceof GameEngine, 5000);
			Host.frames(3);
			assertEquals(7, GameCanvas.gameState);
			assertEquals(states[i], PlatformTest.selectedEntryState());
		}
	}

	@Test
	public void b_newGamePlaysForDemoTimeThenTheFrontScreenLeadsToTheMainMenu()
	{
		PlatformTest.select(8);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 14, 20000);
		long start = System.currentTimeMillis();
		Host.waitFor(() -> Host.current() instanceof Form, 20000);
		long played = System.currentTimeMillis() - start;
		assertTrue("played " + played + " ms", played >= DEMOTIME && played < 4 * DEMOTIME);
		Form front = (Form) Host.current();
		assertEquals("Front screen", front.getTitle());
		Press.command(front, 0);
		Host.waitFor(() -> Host.current() instanceof GameEngine && GameCanvas.gameState == 7, 20000);
		assertEquals(0, GameEngine.stackTop);
	}

	@Test
	public void c_pauseMenuMarksTheKeptBackEntriesWithTheLock() throws Exception
	{
		PlatformTest.select(8);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 14, 20000);
		Host.key(-6);
		Host.waitFor(() -> GameCanvas.gameState == 32, 5000);
		Image lock = Image.createImage("/lock.png");
		// "Restart level" and "Back to the map"
		Host.waitFor(() -> locksOnScreen(lock) == 2, 5000);
	}

	/** How many times the lock image stands on the screen; the shot may catch a frame half drawn. */
	private static int locksOnScreen(Image lock)
	{
		int w = lock.getWidth(), h = lock.getHeight();
		int[] mark = new int[w * h];
		lock.getRGB(mark, 0, w, 0, 0, w, h);
		Image shot = Image.createImage(240, 320);
		GloftCAOF.game.paint(shot.getGraphics());
		int[] px = new int[240 * 320];
		shot.getRGB(px, 0, 240, 0, 0, 240, 320);
		int found = 0;
		for (int y = 0; y + h <= 320; y++)
			for (int x = 0; x + w <= 240; x++)
			{
				int i = 0;
				while (i < mark.length && px[(y + i / w) * 240 + x + i % w] == mark[i])
					i++;
				if (i == mark.length)
					found++;
			}
		return found;
	}
}
