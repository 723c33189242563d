import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world map of the full game (states 9 and 10), reached as a new user does: a first level played through,
 * then "Continue" in the main menu. The tests run in name order on one game; later ones set the progress the
 * way the results screen marks it and continue again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;
	// menu labels: Continue, Main menu, Yes
	static final int CONTINUE = 79, MAIN_MENU = 27, YES = 6;

	@BeforeClass
	public static void start()
	{
		com.mbizglobal.MoMIDlet.testGameMode = 1;
		Host.play("en-US");
		Host.toMainMenu();
	}

	/** Holds a key until the condition holds or 60 frames pass (480 px of cursor travel), then releases it. */
	static void holdUntil(int code, BooleanSupplier done)
	{
		Host.hold(code, 60, done);
	}

	/** From the map or a level: pause, then back to the main menu. */
	static void toMainMenu()
	{
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.gameState != 32 && System.currentTimeMillis() < end)
			Host.key(GameEngine.dialogState != 0 || GameCanvas.gameState == 13 ? FIRE : LEFT_SOFT);
		Host.choose(MAIN_MENU);
		Host.waitFor(() -> GameCanvas.gameState == 34, 5000);
		Host.choose(YES);
		Host.waitFor(() -> GameCanvas.gameState == 7, 10000);
	}

	/** "Continue" in the main menu: the map loads (state 9) and shows (state 10). */
	static void continueToMap()
	{
		Host.choose(CONTINUE);
		Host.waitFor(() -> GameCanvas.gameState == 10, 10000);
	}

	/** Lets the map's opening walk and its dialogs run until the cursor is free (map state 5). */
	static void untilRoaming()
	{
		long end = System.currentTimeMillis() + 20000;
		while ((GameEngine.dialogState != 0 || GameEngine.mapState != 5) && System.currentTimeMillis() < end)
			if (GameEngine.dialogState != 0)
				Host.key(FIRE);
			else
				Host.frames(1);
		Host.frames(2);
		assertEquals("the cursor is free", 5, GameEngine.mapState);
	}

	/** Marks the first n levels done, as the results screen does (page flag L+1 per level L); "Continue" reads it. */
	static void setProgress(int n)
	{
		assertEquals("set in the main menu", 7, GameCanvas.gameState);
		for (int page = 1; page < 28; page++)
			GameEngine.levelUnlocked[page] = (byte) (page <= n ? 1 : 0);
	}

	/** Pixels near white (text) in a rectangle of the frame just drawn. */
	static int textPixels(int x, int y, int w, int h)
	{
		int frame = GameCanvas.frameCounter;
		Host.waitFor(() -> GameCanvas.frameCounter != frame, 5000);
		Image shot = Image.createImage(240, 320);
		GloftCAOF.game.paint(shot.getGraphics());
		int[] px = new int[w * h];
		shot.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int p : px)
			if ((p & 0xC0C0C0) == 0xC0C0C0)
				n++;
		return n;
	}

	static void assertWalkerAt(int slot)
	{
		assertEquals("walker on slot " + slot, slot, GameEngine.walkerSlot);
		assertEquals(GameEngine.nodePositions[slot], GameEngine.walkerX);
		assertEquals(GameEngine.nodePositions[slot + 1], GameEngine.walkerY);
	}

	/** The node's text is the last text the map frame wraps for drawing. */
	static void assertNodeText(int id)
	{
		Host.frames(2);
		assertEquals(GameCanvas.getString(id), GameEngine.currentText);
	}

	@Test
	public void a_afterTheFirstLevelContinueShowsTheMapWhoseNodesLeadIntoTheNextLevel()
	{
		// New game: the story page, then level 18 played through to its exit and the results.
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 13, 5000);
		Host.frames(40);
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 14, 10000);
		long end = System.currentTimeMillis() + 60000;
		while (GameCanvas.gameState != 17 && System.currentTimeMillis() < end)
		{
			if (GameCanvas.gameState == 14)
				holdUntil(RIGHT, () -> GameEngine.dialogState != 0 || GameCanvas.gameState != 14);
			if (GameEngine.dialogState != 0)
				Host.key(FIRE);
			Host.frames(1);
		}
		Host.waitFor(() -> GameEngine.confirmDialogOpen, 10000);
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 10, 10000);
		toMainMenu();

		continueToMap();
		Host.waitFor(() -> GameEngine.dialogState != 0, 5000);
		assertEquals("first-visit dialog", 213, GameEngine.messageId);
		for (int k : new int[] { 1, 3, 12, 45, 46, 100 })
			assertNotNull("sheet " + k, GameEngine.layers[k]);
		untilRoaming();
		assertWalkerAt(0);
		assertNodeText(70);

		// The arrow keys move the cursor; node 2 (area 2) is locked and select there does nothing.
		int x = GameEngine.mapCursorX, y = GameEngine.mapCursorY;
		holdUntil(LEFT, () -> GameEngine.mapCursorX < x);
		holdUntil(UP, () -> GameEngine.selectedSlot == 2);
		assertTrue(GameEngine.mapCursorX < x && GameEngine.mapCursorY < y);
		assertNodeText(172);
		Host.key(FIRE);
		Host.frames(10);
		assertEquals(5, GameEngine.mapState);
		assertWalkerAt(0);

		// Select on the walker's node enters area 1; a first visit walks on to level 0's node.
		holdUntil(DOWN, () -> GameEngine.selectedSlot == 0);
		Host.key(FIRE);
		untilRoaming();
		assertSame(GameEngine.boundsLimited, GameEngine.bounds);
		assertWalkerAt(12);
		assertNodeText(42);
		int scoreOnLevel = textPixels(180, 282, 60, 36);

		// Select on another open node (the way out, slot 10) walks there; the best score is a level's only.
		holdUntil(DOWN, () -> GameEngine.selectedSlot == 10);
		assertEquals(0, textPixels(180, 282, 60, 36));
		assertTrue("best score shown on a level node", scoreOnLevel > 0);
		Host.key(FIRE);
		Host.waitFor(() -> GameEngine.mapState == 6, 2000);
		Host.waitFor(() -> GameEngine.mapState == 5, 5000);
		assertWalkerAt(10);

		// Back to level 0's node, then a second select there enters its loading page.
		holdUntil(UP, () -> GameEngine.selectedSlot == 12);
		Host.key(FIRE);
		Host.waitFor(() -> GameEngine.walkerSlot == 12 && GameEngine.mapState == 5, 5000);
		assertEquals(10, GameCanvas.gameState);
		Host.key(FIRE);
		Host.waitFor(() -> GameCanvas.gameState == 13, 5000);
		assertEquals(0, GameEngine.currentLevel);
	}

	@Test
	public void b_withinAnAreaTheWalkerGoesOnToTheFirstLevelNotDone()
	{
		toMainMenu();
		setProgress(3);
		continueToMap();
		untilRoaming();
		assertSame(GameEngine.boundsLimited, GameEngine.bounds);
		assertEquals(0, GameEngine.chapter);
		assertWalkerAt(18);
		assertNodeText(45);
		// level 1's node is done and open, with its own text
		holdUntil(LEFT, () -> GameEngine.selectedSlot == 14);
		assertNodeText(43);
	}

	@Test
	public void c_aFinishedAreaOpensTheNextOneOnTheWorldMap()
	{
		toMainMenu();
		setProgress(4);
		continueToMap();
		Host.waitFor(() -> GameEngine.dialogState != 0, 10000);
		assertEquals("area 2 is open", 215, GameEngine.messageId);
		untilRoaming();
		assertSame(GameEngine.boundsFull, GameEngine.bounds);
		assertWalkerAt(2);
		assertNodeText(71);
	}

	@Test
	public void d_theCursorAndTheViewStopAtTheMapEdges()
	{
		assertEquals(10, GameCanvas.gameState);
		holdUntil(LEFT, () -> false);
		holdUntil(UP, () -> false);
		assertEquals(0, GameEngine.mapCursorX);
		assertEquals(0, GameEngine.mapCursorY);
		assertEquals(0, GameEngine.cameraX);
		assertEquals(0, GameEngine.cameraY);
		holdUntil(RIGHT, () -> false);
		holdUntil(DOWN, () -> false);
		assertEquals(320, GameEngine.mapCursorX);
		assertEquals("32 px clear of the bottom", 288, GameEngine.mapCursorY);
		assertEquals(320 - 240, GameEngine.cameraX);
		assertEquals(0, GameEngine.cameraY);
	}
}
