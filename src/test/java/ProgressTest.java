/*
 * Plays from the main menu into stage 0 to check saved progress and the pause menu's jobs. The
 * first test clears stage 0 by setting itemCount and energy and switching to mode 15. It then
 * exits through the pause menu, restarts the emulator and expects Continue to resume stage 1 with
 * those values as defaults. The second walks the Objectives, Help and Restart items. The third
 * starts with a URL-SUPPORT property and expects the address in an emulator message as the game
 * exits. startStage and play take each test from the menu into the stage.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** A first game, its saved progress and Continue, and the pause menu's jobs during a stage. */
public class ProgressTest {
	/**
	 * Only checked by text: some emulator message must contain it.
	 */
	private static final String URL = "http://localhost/";

	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void firstGameIsSavedOnExitAndContinuedAtTheNextStart() throws Exception {
		game = Game.toMenu();
		// Root item 66 starts a new game at stage 0.
		startStage(66);
		assertEquals(0, game.i("currentLevel"));
		// the stage is cleared with 20 tokens and 30 energy
		game.set("itemCount", 20);
		game.set("energy", (byte) 30);
		game.call("setMode", new Class<?>[] { int.class }, 15);
		game.frames(3);
		game.press(Game.FIRE);
		// Fire on the results screen moves to the next stage's intro (screen 9) and advances
		// currentLevel to 1.
		game.waitScreen(9, 5000);
		assertEquals(1, game.i("currentLevel"));
		play();
		game.press(Game.SOFT_LEFT);
		assertEquals(14, game.i("screen"));
		// From the first row, UP wraps to the last row, whose item id is 7.
		game.press(Game.UP); // wraps to Exit
		assertEquals(7, game.row(1)[game.i("menuIndex")]);
		game.press(Game.FIRE);
		game.press(Game.UP);
		game.press(Game.FIRE);
		// The first Fire opens the confirmation and UP selects Yes. waitStopped then waits until
		// the MIDlet has ended.
		game.waitStopped();

		// A fresh emulator run, so every checked value must come from what was stored at exit.
		game = Game.restart();
		game.fromStartToMenu();
		assertEquals(3, game.i("menuMode"));
		assertEquals(2, ((int[]) game.get("progressCounts"))[1]); // the stage list holds stages 1 and 2
		// The root menu opens with the cursor on the Continue item (id 2).
		assertEquals(2, game.row(3)[game.i("menuIndex")]);
		game.press(Game.FIRE); // Continue
		game.waitScreen(9, 5000);
		assertEquals(1, game.i("currentLevel"));
		assertEquals(30, game.i("defaultEnergy"));
		assertEquals(20, game.i("defaultItemTotal"));
	}

	@Test
	public void pauseMenuShowsObjectivesAndHelpAndRefusesCheckpointRestartWithoutOne() throws Exception {
		game = Game.toMenu();
		startStage(66);
		game.press(Game.SOFT_LEFT);
		assertEquals(14, game.i("screen"));
		// Game.indexOf gives -1 when the id is not in the row.
		assertEquals(-1, Game.indexOf(game.row(1), 109)); // no URL-SUPPORT property: no URL row
		assertEquals(10, game.row(1)[game.i("menuIndex")]);
		game.choose(102);
		assertEquals(38, game.i("screen"));
		game.press(Game.SOFT_RIGHT);
		assertEquals(14, game.i("screen"));
		game.choose(5);
		assertEquals(5, game.i("screen"));
		// RIGHT turns a help page. Going back keeps the cursor on Help (id 5).
		game.press(Game.RIGHT);
		game.press(Game.SOFT_RIGHT);
		assertEquals(14, game.i("screen"));
		assertEquals(5, game.row(1)[game.i("menuIndex")]);
		game.choose(11);
		assertEquals(33, game.i("screen"));
		// The restart screen opens on row 1. Without a reached checkpoint, UP cannot move to row
		// 0.
		assertEquals(1, game.i("menuIndex"));
		game.press(Game.UP); // no checkpoint reached: "last checkpoint" cannot be chosen
		assertEquals(1, game.i("menuIndex"));
		game.press(Game.SOFT_RIGHT);
		assertEquals(14, game.i("screen"));
	}

	@Test
	public void urlItemOpensTheAddressAndExits() throws Exception {
		game = Game.start("URL-SUPPORT", URL);
		game.fromStartToMenu();
		// Collects the text of every message the emulator reports through Message, so the URL
		// request can be found afterwards.
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
		startStage(66);
		game.press(Game.SOFT_LEFT);
		// With the property set, the URL row (109) comes first and the cursor opens on Resume in
		// row 1. UP therefore selects the URL item.
		assertEquals(109, game.row(1)[0]);
		assertEquals(10, game.row(1)[game.i("menuIndex")]);
		game.press(Game.UP);
		game.press(Game.FIRE);
		game.waitStopped();
		game.waitFor("the URL request", 5000, new Game.Check() {
			public boolean ok() {
				return messages.toString().contains(URL);
			}
		});
	}

	/** Starts a stage from the menu item and plays it once its intro has loaded. */
	private void startStage(int item) throws Exception {
		game.choose(item);
		game.waitScreen(9, 5000);
		play();
	}

	private void play() throws Exception {
		// Waits out the intro's loading frames so that Fire starts the stage.
		game.frames(42);
		game.press(Game.FIRE);
		game.waitFor("play", 5000, new Game.Check() {
			public boolean ok() throws Exception {
				// Either play (8) or a dialog (21) counts as being in the stage.
				return game.i("screen") == 8 || game.i("screen") == 21;
			}
		});
	}
}
