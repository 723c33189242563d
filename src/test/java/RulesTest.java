/*
 * Starts a game without setting mode 1, checks that it opens on level 0, and then tries each pause
 * menu entry, waiting after each choice for the state it should lead to and going back to pause
 * (32) or play (14) between checks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The demo's level 0, where the pause menu offers every entry. */
public class RulesTest
{
	static final int RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start()
	{
		Host.play("en-US");
		Host.toMainMenu();
		Host.choose(28);
		Host.waitFor(() -> GameCanvas.gameState == 14, 20000);
		assertEquals(0, GameEngine.currentLevel);
	}

	static void pause()
	{
		Host.key(LEFT_SOFT);
		Host.waitFor(() -> GameCanvas.gameState == 32, 5000);
	}

	@Test
	public void thePauseMenuEntriesDoWhatTheySay()
	{
		pause();
		Host.choose(80);
		Host.waitFor(() -> GameCanvas.gameState == 14, 5000);

		pause();
		// Sound and vibration switch without leaving the menu, so each is compared with its value
		// read before.
		int sound = GameEngine.musicToggle, vibration = GameEngine.vibrationToggle;
		Host.choose(31);
		assertNotEquals(sound, GameEngine.musicToggle);
		Host.choose(248);
		assertNotEquals(vibration, GameEngine.vibrationToggle);
		Host.choose(32);
		Host.waitFor(() -> GameCanvas.gameState == 22, 5000);
		Host.key(RIGHT_SOFT);
		Host.waitFor(() -> GameCanvas.gameState == 32, 5000);
		Host.choose(36);
		Host.waitFor(() -> GameCanvas.gameState == 24, 5000);
		// Choice 7 answers no to the exit question and leads back to pause.
		Host.choose(7);
		Host.waitFor(() -> GameCanvas.gameState == 32, 5000);
		Host.choose(80);
		Host.waitFor(() -> GameCanvas.gameState == 14, 5000);

		// restart the level: the player is back at its start
		int x = PlayTest.x();
		PlayTest.holdUntil(RIGHT, () -> PlayTest.x() > x + 20);
		PlayTest.closeDialog();
		pause();
		Host.choose(81);
		// Restarting first asks (state 28); 6 confirms.
		Host.waitFor(() -> GameCanvas.gameState == 28, 5000);
		Host.choose(6);
		Host.waitFor(() -> GameCanvas.gameState == 14, 20000);
		assertEquals(x, PlayTest.x());

		pause();
		Host.choose(82);
		Host.waitFor(() -> GameCanvas.gameState == 27, 5000);
		Host.choose(6);
		Host.waitFor(() -> GameCanvas.gameState == 10, 20000);

		// Pages off any dialog on the map before pausing, since a key would go to the dialog.
		PlayTest.closeDialog();
		pause();
		Host.choose(27);
		Host.waitFor(() -> GameCanvas.gameState == 34, 5000);
		Host.choose(6);
		Host.waitFor(() -> GameCanvas.gameState == 7, 20000);
	}
}
