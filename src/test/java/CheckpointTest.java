import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** A checkpoint stores the player's position and the actors; retrying after a failure brings both back. */
public class CheckpointTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void retryAfterDeathResumesAtTheCheckpointWithTheActorsAsTheyWereThere() throws Exception {
		game = Game.toMenu();
		game.press(Game.FIRE);                       // stage 0
		game.waitScreen(9, 5000);
		game.frames(45);
		game.press(Game.FIRE);
		game.waitScreen(8, 5000);

		place(92);                                   // the three floor tokens before the checkpoint
		walkRightUntil(() -> game.i("itemCount") == 3);
		game.waitFor("the pick-ups", 3000, () -> actor(12) == null && actor(14) == null);
		place(216);
		walkRightUntil(() -> (Boolean) game.get("Actor", "checkpointSaved"));
		byte[] save = (byte[]) game.get("saveData");
		assertEquals(17, save[22]);                  // the checkpoint's id
		int savedX = (save[23] & 0xff) | save[24] << 8;
		assertTrue("saved at the checkpoint: " + savedX, savedX > 205 && savedX < 235);
		assertNull("the checkpoint is used up", actor(17));

		place(372);                                  // a token after the checkpoint
		walkRightUntil(() -> game.i("itemCount") == 4);
		game.waitFor("the token's pick-up", 3000, () -> actor(19) == null);

		((int[]) game.get("Actor", "playerStats"))[1] = 0;   // health 0
		game.waitScreen(12, 5000);
		assertEquals(0, game.i("menuIndex"));        // Yes: retry
		game.press(Game.FIRE);
		game.waitScreen(8, 5000);

		assertEquals(savedX, game.member(game.get("player"), "x"));
		assertEquals(3, game.i("itemCount"));
		assertNotNull("taken after the checkpoint: back", actor(19));
		assertNull("taken before it: still gone", actor(12));
		assertNull(actor(17));
		assertEquals(60, ((int[]) game.get("Actor", "playerStats"))[1]);
		assertFalse(game.b("timerActive"));
	}

	/** The actor with this id, or null (read from the actor list: many reflective calls would fail in the MIDlet's class loader). */
	private Object actor(int id) throws Exception {
		for (Object a : (Object[]) game.get("actors"))
			if (a != null && (Integer) game.member(a, "id") == id)
				return a;
		return null;
	}

	/** Puts the player on the floor at x, with the camera on it so that the actors there update. */
	private void place(int x) throws Exception {
		Object p = game.get("player");
		Field f = p.getClass().getDeclaredField("x");
		f.setAccessible(true);
		f.setInt(p, x);
		game.set("cameraX", x - 64);
		game.frames(1);
	}

	private void walkRightUntil(Game.Check done) throws Exception {
		for (int n = 0; n < 40 && !done.ok(); n++)
			game.hold(Game.RIGHT, 2);
		assertTrue(done.ok());
	}
}
