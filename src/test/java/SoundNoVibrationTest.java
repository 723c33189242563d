import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound answer "No" at start, and a JAD with MVIBRATE false (its own JVM, so its own start). The
 * tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundNoVibrationTest
{
	@BeforeClass
	public static void startWithoutVibrationAtTheSoundQuestion() throws Exception
	{
		SoundTest.start(new File(SoundNoVibrationTest.class.getResource("/novibrate.jad").toURI()).getPath());
	}

	@Test
	public void a_noAtStartKeepsMusicAndEffectsOffUntilTheSoundEntrySwitchesThemOn()
	{
		Host.key(-1);
		assertEquals(11, Host.entry()); // "No"
		Host.key(-5);
		assertFalse(GameEngine.soundOn);
		Host.waitFor(() -> GameCanvas.gameState == 6, 5000);
		Host.frames(5);
		Host.key(-5);
		Host.waitFor(() -> GameCanvas.gameState == 7, 5000);
		SoundTest.select(2); // Options
		assertEquals(18, GameCanvas.gameState);
		assertArrayEquals(new int[] { -1, -1 }, SoundManager.started);

		SoundTest.select(16); // "Sound Off" becomes "Sound On", with the effect
		assertTrue(GameEngine.soundOn);
		assertEquals(0, GameEngine.musicToggle);
		assertEquals(3, SoundManager.started[1]);
	}

	@Test
	public void b_withoutMvibrateTheEntryIsHiddenAndNothingVibrates()
	{
		assertEquals(18, GameCanvas.gameState);
		assertEquals("", GameEngine.itemLabels[1]);
		assertEquals(1, GameEngine.vibrationToggle);
		Host.key(-2);
		assertEquals(9, Host.entry()); // the cursor steps over the hidden entry
		Host.touch(5, 5);
		assertTrue(SoundTest.vibrations.isEmpty());
	}
}
