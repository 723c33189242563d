/*
 * Plays one running game through Host key presses and checks the engine's static fields after each
 * step, so each test starts where the last one stopped and the name order (a, b, c, d, e, ea, f,
 * g, h) is the order of play. Movement is a key held until a condition holds, with gameState 14 as
 * a second stop, and dialogs are paged off with fire before walking on. The helpers for a new
 * game, held keys, dialogs and the player's x are also called from PlatformTest and RulesTest.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the full game's first level (18) as a new user would; the tests run in name order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * Key codes as Host.key and Host.hold take them; RulesTest uses the same values.
	 */
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

	@BeforeClass
	public static void start()
	{
		// Set before Host.play so the game starts in mode 1, where a new game opens on level 18,
		// as a_ checks.
		com.mbizglobal.MoMIDlet.testGameMode = 1;
		Host.play("en-US");
		Host.toMainMenu();
	}

	/** Holds a key until the condition holds, play stops or 400 frames pass, then releases it. */
	static void holdUntil(int code, BooleanSupplier done)
	{
		// Stopping also when gameState leaves 14 releases the key at a death, pause or level end
		// instead of holding it for all 400 frames.
		Host.hold(code, 400, () -> done.getAsBoolean() || GameCanvas.gameState != 14);
	}

	/** Pages a dialog to its end with the fire key. */
	static void closeDialog()
	{
		// At most 20 pages; with dialogState already 0 the loop does nothing.
		for (int n = 0; n < 20 && GameEngine.dialogState != 0; n++)
		{
			// Five frames run before each press, so the dialog has drawn its page when fire
			// arrives.
			Host.frames(5);
			Host.key(FIRE);
		}
	}

	static int x()
	{
		// posX keeps 8 fractional bits, so the shift gives whole pixels: 10240 >> 8 is 40, the
		// start x that e_ checks.
		return Actor.player.posX >> 8;
	}

	/** New game from the main menu: the story page waits for a key, and play starts on 5. */
	static void newGame()
	{
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 13, 5000);
		// Forty idle frames with no key must leave the story page (13) in place; only the second
		// fire starts play (14).
		Host.frames(40);
		assertEquals("the story page waits for a key", 13, GameCanvas.gameState);
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 14, 10000);
		Host.frames(5);
	}

	static void dieOnTheDanger()
	{
		// Action 49 is what the player shows on the danger; state 15 then follows once the energy
		// is gone.
		holdUntil(LEFT, () -> Actor.player.action == 49);
		Host.waitFor(() -> GameCanvas.gameState == 15, 5000);
	}

	@Test
	public void a_newGameShowsTheStoryPageAnd5StartsPlay()
	{
		newGame();
		assertEquals(14, GameCanvas.gameState);
		assertEquals(18, GameEngine.currentLevel);
		assertNotNull(Actor.player);
		assertEquals(3, Actor.counters[1]);
		// sheet 1's faded copies keep its colour under their alpha
		int[][] pals = GameEngine.layers[1].framePixels;
		// Palette 6 must be palette 0 with alpha 170 (0xAA) in the top byte, e.g. RGB 0x112233
		// becomes 0xAA112233.
		assertEquals(170 << 24 | pals[0][0] & 0xFFFFFF, pals[6][0]);
	}

	@Test
	public void b_theArrowKeysMoveThePlayerOverTheGround()
	{
		int x = x(), y = Actor.player.posY;
		// At least 12 px right while posY stays equal shows walking on the ground; one UP press
		// must lift the player at once, and 30 frames bring it down to the same y.
		holdUntil(RIGHT, () -> x() >= x + 12);
		assertTrue(x() > x);
		assertEquals("stands on the ground", y, Actor.player.posY);
		Host.key(UP);
		assertTrue("jumps", Actor.player.posY < y);
		Host.frames(30);
		assertEquals("lands", y, Actor.player.posY);
	}

	@Test
	public void c_theTriggerRunsTheScriptedDialog()
	{
		holdUntil(RIGHT, () -> GameEngine.dialogState != 0);
		assertNotEquals(0, GameEngine.dialogState);
		// Holding right for ten more frames while x stays fixed shows the open dialog blocks
		// movement.
		int x = x(), end = GameCanvas.frameCounter + 10;
		holdUntil(RIGHT, () -> GameCanvas.frameCounter >= end);
		assertEquals("the dialog holds the player", x, x());
		closeDialog();
		assertEquals(0, GameEngine.dialogState);
	}

	@Test
	public void d_pickingUpPointsAndACardChangesTheHud()
	{
		// Level 18's entry in cardValues sits at 18 * 7 = 126 and counts the cards left, 3 at the
		// start.
		int cards = 18 * 7;
		holdUntil(RIGHT, () -> Actor.player.value == 1);
		assertEquals(1, Actor.counters[2]);
		holdUntil(RIGHT, () -> GameEngine.cardValues[cards] == 2);
		assertEquals(3, Actor.player.value);
		assertEquals("cards left", 2, GameEngine.cardValues[cards]);
	}

	@Test
	public void e_theDangerCostsEnergyThenALifeAndPlayRestarts()
	{
		// Energy falls first while lives (counters[1]) stay at 3; only at energy 0 does state 15
		// come and a life go.
		holdUntil(LEFT, () -> Actor.player.action == 49);
		Host.frames(8);
		assertTrue("energy drains", Actor.energy < 100);
		assertEquals(3, Actor.counters[1]);
		Host.waitFor(() -> GameCanvas.gameState == 15, 5000);
		assertEquals(0, Actor.energy);
		assertEquals(2, Actor.counters[1]);
		Host.waitFor(() -> GameCanvas.gameState == 14, 10000);
		assertEquals("back at the start", 40, x());
		assertEquals(100, Actor.energy);
	}

	@Test
	public void ea_aDeathAfterTheCheckpointRestartsPlayThere()
	{
		holdUntil(RIGHT, () -> GameEngine.dialogState != 0);
		closeDialog();
		// checkpointData stays null until the checkpoint is passed; index 4 holds the x play
		// restarts at, read before dying.
		holdUntil(RIGHT, () -> GameEngine.checkpointData != null);
		assertEquals("the checkpoint's id is the key", 50, GameEngine.checkpointData[0]);
		int saved = GameEngine.checkpointData[4];
		dieOnTheDanger();
		Host.waitFor(() -> GameCanvas.gameState == 14, 10000);
		assertEquals(1, Actor.counters[1]);
		assertEquals("restarts at the checkpoint", saved, x());
	}

	@Test
	public void f_theLevelEndShowsTheResultsSavesTheBestAndTheMapComes() throws Exception
	{
		holdUntil(RIGHT, () -> false);
		assertEquals("the exit ends the level", 17, GameCanvas.gameState);
		Host.waitFor(() -> GameEngine.statsSaved, 10000); // the results are laid out and saved
		// 100 per life left, 200 per card taken (3 minus cards left) plus the points: with one
		// life, no cards left and 3 points, 100 + 600 + 3 = 703.
		int total = Actor.counters[2] + Actor.counters[1] * 100 + (3 - GameEngine.cardValues[18 * 7]) * 200;
		assertEquals("all three cards, one of them taken before a death", 600 + 3 + 100, total);
		assertEquals(total, GameEngine.bestLevelScores[18]);
		byte[] save = GameCanvas.loadRecord("SCOMSAV");
		// Best scores are 4-byte ints from offset 461, one per level, so level 18's starts at 461
		// + 72 = 533.
		assertEquals(total, GameCanvas.readInt(save, 461 + 18 * 4));
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 10, 10000);
		assertEquals("the next level is 0", 0, GameEngine.currentLevel);
		assertEquals("no score for a level not played", 0, GameEngine.bestLevelScores[0]);
	}

	/** From the map: pause, back to the main menu, and a new game over the saved progress. */
	static void newGameFromTheMap()
	{
		closeDialog();
		Host.key(LEFT_SOFT);
		Host.waitFor(() -> GameCanvas.gameState == 32, 5000);
		// Each choice is followed by a wait on the state it leads to (34, 7, 25), so a wrong row
		// shows up as a timeout there.
		Host.choose(27);
		Host.waitFor(() -> GameCanvas.gameState == 34, 5000);
		Host.choose(6);
		Host.waitFor(() -> GameCanvas.gameState == 7, 10000);
		Host.choose(28);
		Host.waitFor(() -> GameCanvas.gameState == 25, 5000);
		Host.choose(6);
		newGame();
	}

	static void loseAllLives()
	{
		// Each death first waits for play, since after a death the game passes through 15 before
		// play returns.
		for (int lives = 3; lives > 0; lives--)
		{
			Host.waitFor(() -> GameCanvas.gameState == 14, 10000);
			dieOnTheDanger();
		}
		// After the third death 70 frames pass and state 15 must remain, with 0 lives left.
		Host.frames(70);
		assertEquals(15, GameCanvas.gameState);
		assertEquals(0, Actor.counters[1]);
	}

	@Test
	public void g_losingTheLastLifeShowsGameOverWhoseRetryGoesBackWithFullLives()
	{
		newGameFromTheMap();
		loseAllLives();
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 10, 10000);
		// The retry restores the saved lives to 3.
		assertEquals(3, GameEngine.savedPlayerStats[1]);
	}

	@Test
	public void h_gameOverMenuReturnsToTheMainMenu()
	{
		newGameFromTheMap();
		loseAllLives();
		// Down steps resultChoice until entry 1 is chosen; fire on it leads to the main menu (7).
		while (GameEngine.resultChoice != 1)
			Host.key(-2);
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 7, 10000);
	}
}
