/*
 * Drives the pause menu of stage 0 through the emulator. Each test starts a new game, opens screen
 * 14 with the left soft key, moves the cursor with key(), and checks the screens and game state
 * that follow. key() sends press and release through MicroEmulator's DisplayAccess and then waits
 * on frameCounter changes, because the pause menu resets that counter on every key. The game field
 * is shared between a test and the @After stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu (screen 14) in stage 0: pausing and resuming, restarting, extras, and quitting (objectives and help: ProgressTest). */
public class PauseTest {
	/**
	 * Set by each test. stop() checks it for null, so a test that fails before starting a game
	 * still tears down.
	 */
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void softKeyOrLeavingTheScreenPausesAndResumeGoesBack() throws Exception {
		game = Game.newGame();
		key(Game.SOFT_LEFT);
		game.waitScreen(14, 3000);
		game.hold(Game.RIGHT, 4);
		// The player starts at x 25. Holding right for four frames must leave x there while the
		// pause screen is up.
		assertEquals("frozen while paused", 25, game.player("x"));
		assertEquals(0, game.i("menuIndex"));              // Resume
		key(Game.FIRE);
		game.waitScreen(8, 3000);
		game.hold(Game.RIGHT, 4);
		// After Fire on Resume, the same four frames of right do move the player.
		assertTrue(game.player("x") > 25);

		// MIDletAccess lets the test call the MIDlet's lifecycle methods the way a host phone
		// would.
		MIDletAccess host = MIDletBridge.getMIDletAccess((MIDlet) game.midlet);
		host.pauseApp();                                   // the phone takes the screen
		host.startApp();                                   // and gives it back
		// A pauseApp/startApp pair lands on the pause menu, not back in play. The right soft key
		// then resumes to screen 8.
		game.waitScreen(14, 3000);
		key(Game.SOFT_RIGHT);
		game.waitScreen(8, 3000);

		// Stage 0's dialog trigger starts at x 190, so walking right from 178 enters it.
		game.place(178);                                   // into the dialog
		game.walkRightUntil(() -> game.i("screen") == 21);
		key(Game.SOFT_LEFT);
		game.waitScreen(14, 3000);
		key(Game.SOFT_RIGHT);
		// Pausing during a dialog and resuming returns to the dialog screen rather than to play.
		game.waitScreen(21, 3000);                         // the dialog goes on
	}

	@Test
	public void restartFromTheCheckpointOrTheStartAfterConfirming() throws Exception {
		game = Game.newGame();
		game.place(216);
		game.walkRightUntil(() -> (Boolean) game.get("Actor", "checkpointSaved"));
		byte[] save = (byte[]) game.get("saveData");
		// Rebuilds the saved player x from saveData bytes 23 (low) and 24 (high). For example,
		// 0xDC and 0x00 give 220.
		int savedX = (save[23] & 0xff) | save[24] << 8;
		game.place(250);
		pauseOn(1);
		// Row 1 is Restart. It opens screen 33 with the cursor on row 0.
		game.waitScreen(33, 3000);
		assertEquals("last checkpoint", 0, game.i("menuIndex"));
		key(Game.FIRE);
		game.waitScreen(34, 3000);
		// The confirmation on screen 34 opens on No (row 1). Fire on No goes back to screen 33 and
		// leaves the player at 250.
		assertEquals("No first", 1, game.i("menuIndex"));
		key(Game.FIRE);
		game.waitScreen(33, 3000);
		assertEquals(250, game.player("x"));
		key(Game.FIRE);
		game.waitScreen(34, 3000);
		// UP moves the confirmation to Yes, so Fire restarts at the checkpoint.
		key(Game.UP);
		key(Game.FIRE);
		game.waitScreen(8, 3000);
		assertEquals(savedX, game.player("x"));
		// Checkpoint actor 17 is gone once its save has been taken.
		assertNull(game.actor(17));

		pauseOn(1);
		game.waitScreen(33, 3000);
		key(Game.DOWN);                                    // stage start
		key(Game.FIRE);
		game.waitScreen(34, 3000);
		key(Game.UP);
		key(Game.FIRE);
		game.waitScreen(8, 3000);
		assertEquals(25, game.player("x"));
		// Restarting from the stage start puts the player back at 25, brings back checkpoint 17
		// and clears checkpointSaved.
		assertNotNull("the checkpoint is back", game.actor(17));
		assertFalse((Boolean) game.get("Actor", "checkpointSaved"));
	}

	@Test
	public void extrasToggleWhenUnlockedOrDescribeTheUnlock_thenResumeReturnsToPlay() throws Exception {
		game = Game.newGame();
		pauseOn(4);                                        // Extras
		game.waitScreen(39, 3000);
		// Fire on a locked extra opens screen 40. The right soft key returns to the Extras list.
		key(Game.FIRE);                                    // extra 0 is locked: how to unlock it
		game.waitScreen(40, 3000);
		key(Game.SOFT_RIGHT);
		game.waitScreen(39, 3000);
		((byte[]) game.get("saveData"))[20] = 6;           // all six stages reached on slot 1
		key(Game.FIRE);
		// With the unlock in place, Fire toggles bit 0 of savedFlags on, then off, without leaving
		// screen 39.
		assertEquals(39, game.i("screen"));
		assertEquals(1, game.i("savedFlags") & 1);
		key(Game.FIRE);
		assertEquals(0, game.i("savedFlags") & 1);
		game.set("achievedBits", 0x24924);                 // goal 2 met in every stage: extra 3
		for (int k = 0; k < 3; k++)
			key(Game.DOWN);
		key(Game.FIRE);
		// Turning extra 3 on raises both healthMax and the player's stat 1 to 100 at once.
		assertEquals(100, ((Number) game.get("healthMax")).intValue());
		assertEquals(100, ((int[]) game.get("Actor", "playerStats"))[1]);
		key(Game.SOFT_RIGHT);
		game.waitScreen(14, 3000);
		// Leaving Extras keeps the pause cursor on row 4, so four UP presses reach Resume.
		assertEquals(4, game.i("menuIndex"));
		for (int k = 0; k < 4; k++)
			key(Game.UP);
		key(Game.FIRE);                                    // Resume
		game.waitScreen(8, 3000);
		game.frames(3);
		assertEquals("back to play, no empty text box", 8, game.i("screen"));
	}

	@Test
	public void quitGoesToTheMenuOnlyAfterYes() throws Exception {
		game = Game.newGame();
		pauseOn(7);                                        // Quit
		assertTrue(game.b("dialogOpen"));
		assertEquals("No first", 1, game.i("menuIndex"));
		key(Game.FIRE);
		// Fire on No closes the dialog and stays on the pause menu.
		assertFalse(game.b("dialogOpen"));
		assertEquals(14, game.i("screen"));
		key(Game.FIRE);
		key(Game.UP);
		key(Game.FIRE);
		// Yes passes through screen 35 before reaching the main menu (screen 2), which may take up
		// to 8 seconds.
		game.waitScreen(35, 3000);
		game.waitScreen(2, 8000);
		assertNull("the stage is freed", game.get("player"));
		assertEquals("root with Continue", 3, game.i("menuMode"));
	}

	/** Opens the pause menu with the left soft key and chooses the item in this row. */
	private void pauseOn(int item) throws Exception {
		// Rows are reached by pressing DOWN from row 0. The assertion confirms the cursor stopped
		// on the intended row.
		key(Game.SOFT_LEFT);
		game.waitScreen(14, 3000);
		for (int k = 0; k < item; k++)
			key(Game.DOWN);
		assertEquals(item, game.i("menuIndex"));
		key(Game.FIRE);
	}

	/**
	 * Game.press, but counting painted frames by any change of frameCounter: the pause menu sets
	 * frameCounter back to 0 on every key, so Game.frames would wait far too long there.
	 */
	private void key(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess((MIDlet) game.midlet).getDisplayAccess();
		d.keyPressed(code);
		// Waiting two frames after the press and again after the release lets the game handle each
		// edge separately.
		ticks(2);
		d.keyReleased(code);
		ticks(2);
	}

	private void ticks(int n) throws Exception {
		// Counts changes of frameCounter, not its value. A reset from 5 to 0 followed by a step to
		// 1 counts as two frames.
		int last = game.i("frameCounter");
		long end = System.currentTimeMillis() + 5000;
		// Polls every 2 ms. After 5 seconds it returns without failing, even if fewer than n
		// changes were seen.
		for (int seen = 0; seen < n && System.currentTimeMillis() < end; Thread.sleep(2)) {
			int now = game.i("frameCounter");
			if (now != last) {
				seen++;
				last = now;
			}
		}
	}
}
