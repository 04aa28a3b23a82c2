import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The MIDlet starts in the host, shows its splash and the sound question, then the title and the main menu. */
public class StartTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void startsAndReachesTheMainMenu() throws Exception {
		game = Game.toMenu();
		assertEquals(0, game.i("menuMode"));
		assertTrue(game.isRunning());
	}
}
