/*
 * Checks stage 0's hint and dialog triggers and stage 4's scripted sequence with its quick-time
 * prompt. toPrompt walks into the script trigger and checks the locked, letterboxed camera pan. It
 * then reads the dialog with fireUntil and waits for the prompt actor. The prompt tests then
 * either press 5 or let the prompt run out. text fetches a row of a string table through the
 * game's getString, and the assertions compare on-screen text against it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Hint and dialog triggers (stage 0) and the scripted sequence of stage 4 with its quick-time prompt. */
public class ScriptTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void hintShowsInItsZoneAndDialogTriggerPlaysItsRows() throws Exception {
		game = Game.newGame();
		game.walkRightUntil(() -> game.get("messageText") != null);
		assertEquals(text(1, 0), game.get("messageText"));
		// The hint zone spans x 40 to 80, so past 90 the player has left it.
		game.walkRightUntil(() -> game.player("x") > 90);
		assertNull("gone once the player leaves the zone", game.get("messageText"));

		game.place(178);
		game.walkRightUntil(() -> game.i("screen") == 21);
		String[] rows = (String[]) game.get("textLines");
		// Dialog rows drop their first two characters, the style digit and its space.
		assertEquals(text(1, 1).substring(2), rows[0]);      // "1 ..." : portrait style 1
		assertEquals(text(1, 3).substring(2), rows[2]);
		// Three dialog rows, so the last index is 3.
		assertEquals(3, game.i("lastRow"));
		fireUntil(8);
		assertTrue("the last row was shown", game.i("cursorRow") == 3);
		assertNull("the trigger is used up", game.actor(16));
	}

	@Test
	public void promptHitPlaysTheSuccessBranchAndGivesControlBack() throws Exception {
		game = Game.play(4);
		toPrompt();
		String success = text(5, 4);
		// The prompt asks for key 5, sent as the character '5'.
		game.press('5');
		game.waitFor("the success message", 5000, () -> success.equals(game.get("pendingText")));
		// The sequence is over once every animState entry is negative.
		game.waitFor("the end of the sequence", 5000, () -> {
			for (short s : (short[]) game.get("animState"))
				if (s >= 0)
					return false;
			return true;
		});
		assertFalse(game.b("controlsLocked"));
		assertEquals(0, game.i("letterboxTarget"));                 // letterbox off
		assertEquals(8, game.i("screen"));
		int x = game.player("x");
		game.hold(Game.RIGHT, 4);
		assertTrue("the player moves again", game.player("x") > x);
	}

	@Test
	public void missedPromptFailsThroughItsBranch_retryOrQuit() throws Exception {
		game = Game.play(4);
		toPrompt();
		// Without a key press, the prompt's miss branch leads to screen 13.
		game.waitScreen(13, 6000);                            // no key: the miss branch
		assertEquals(text(5, 5), game.get("pendingText"));
		game.press(Game.SOFT_LEFT);                           // retry
		game.waitScreen(8, 5000);
		// Retry restarts the stage: the player is back at x 25 and the script actor 52 is present
		// again.
		assertEquals(25, game.player("x"));
		assertNotNull("the stage starts again", game.actor(52));

		toPrompt();
		game.waitScreen(13, 6000);
		game.press(Game.SOFT_RIGHT);                          // quit
		game.waitScreen(35, 3000);
		game.waitScreen(2, 8000);
	}

	/** Walks into stage 4's script trigger, checks the locked, letterboxed pan and dialog, reads the dialog to the prompt. */
	private void toPrompt() throws Exception {
		// The script trigger stands at x 200, so walking right from 185 enters it.
		game.place(185);
		game.walkRightUntil(() -> game.i("screen") == 21);
		assertTrue(game.b("controlsLocked"));
		assertEquals(20, game.i("letterboxTarget"));                // letterbox
		assertEquals(185, game.i("cameraX"));                 // panned
		assertEquals(text(5, 1).substring(2), ((String[]) game.get("textLines"))[0]);
		fireUntil(8);
		// The prompt actor appears only after the dialog has closed.
		game.waitFor("the prompt", 3000, () -> game.get("promptActor") != null);
	}

	private String text(int table, int row) throws Exception {
		return (String) game.call("getString", new Class<?>[] {int.class, int.class}, table, row);
	}

	/** Presses Fire until the screen is reached, at most 10 times (a dialog row per press). */
	private void fireUntil(int screen) throws Exception {
		// At most 10 presses. The assertion fails if the screen was still not reached.
		for (int n = 0; n < 10 && game.i("screen") != screen; n++)
			game.press(Game.FIRE);
		assertEquals(screen, game.i("screen"));
	}
}
