/*
 * Checks that no game exists before the front screen is pressed, then that five frames advance the
 * counter and leave a nonzero state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void frontScreenHandsOverToTheGameLoop()
	{
		Host.start("en-US");
		assertNull(GloftCAOF.game);
		GameEngine game = Host.pressFrontScreen();
		assertNotNull(game);
		int frame = GameCanvas.frameCounter;
		Host.frames(5);
		// At least five, so extra counted frames still pass.
		assertTrue(GameCanvas.frameCounter >= frame + 5);
		assertNotEquals(0, GameCanvas.gameState);
	}
}
