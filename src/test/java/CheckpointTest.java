/*
 * Drives a new game on stage 0 through a checkpoint and a retry, and checks what comes back. Three
 * tokens are collected, then the player walks until the checkpoint saves and the save bytes are
 * read. One more token is collected and health is set to 0. The test then retries from screen 12
 * and compares the player, item count and actors with the saved state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A checkpoint stores the player's position and the actors; retrying after a failure brings both back. */
public class CheckpointTest {
	private Game game;

	/**
	 * Stops the running game after each test, including after a failed assertion.
	 */
	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void retryAfterDeathResumesAtTheCheckpointWithTheActorsAsTheyWereThere() throws Exception {
		game = Game.newGame();                       // stage 0

		game.place(92);                              // the three floor tokens before the checkpoint
		game.walkRightUntil(() -> game.i("itemCount") == 3);
		game.waitFor("the pick-ups", 3000, () -> game.actor(12) == null && game.actor(14) == null);
		game.place(216);
		game.walkRightUntil(() -> (Boolean) game.get("Actor", "checkpointSaved"));
		byte[] save = (byte[]) game.get("saveData");
		assertEquals(17, save[22]);                  // the checkpoint's id
		// Bytes 23 and 24 hold x, low byte first: 0xD8 and 0x00 give 216.
		int savedX = (save[23] & 0xff) | save[24] << 8;
		assertTrue("saved at the checkpoint: " + savedX, savedX > 205 && savedX < 235);
		assertNull("the checkpoint is used up", game.actor(17));

		game.place(372);                             // a token after the checkpoint
		game.walkRightUntil(() -> game.i("itemCount") == 4);
		game.waitFor("the token's pick-up", 3000, () -> game.actor(19) == null);

		((int[]) game.get("Actor", "playerStats"))[1] = 0;   // health 0
		game.waitScreen(12, 5000);
		assertEquals(0, game.i("menuIndex"));        // Yes: retry
		game.press(Game.FIRE);
		game.waitScreen(8, 5000);

		assertEquals(savedX, game.player("x"));
		// The fourth token came after the checkpoint, so the count drops back to 3.
		assertEquals(3, game.i("itemCount"));
		assertNotNull("taken after the checkpoint: back", game.actor(19));
		assertNull("taken before it: still gone", game.actor(12));
		assertNull(game.actor(17));
		assertEquals(60, ((int[]) game.get("Actor", "playerStats"))[1]);
		assertFalse(game.b("timerActive"));
	}
}
