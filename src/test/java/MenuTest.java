/*
 * The main menu is driven as a player drives it: each test starts without saved progress, moves
 * through menus with key presses and Game.choose by item id, and asserts GameCanvas's screen,
 * menuMode and menuIndex. Progress is faked by writing byte 20 of the in-memory saveData array.
 * save() reads that array and stored() reads record 1 of the record store, so a test can check
 * both that memory changed and that the change was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The main menu's jobs, from the startup sound question to Exit, each used as a player uses it. */
public class MenuTest {
	private Game game;

	/**
	 * Ends the run loop after every test, so the next start gets the host alone; game is null if
	 * the start threw.
	 */
	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void freshStartAsksForSoundAndOffersNeitherContinueNorOverwrite() throws Exception {
		game = Game.start();
		game.waitScreen(23, 30000);
		// Down moves the cursor to the second answer; after it, music, effects and audio are all
		// off.
		game.press(Game.DOWN);
		assertEquals(1, game.i("menuIndex"));
		game.press(Game.FIRE);
		game.waitScreen(18, 30000);
		assertFalse(game.b("musicEnabled") || game.b("sfxEnabled") || game.b("audioActive"));
		game.press(Game.FIRE);
		game.waitScreen(2, 10000);
		assertEquals(0, game.i("menuMode"));
		// An index of -1 shows that item 2 is missing from the root row when nothing is saved.
		assertEquals(-1, Game.indexOf(game.row(0), 2));
		game.choose(90);
		game.choose(1); // nothing to overwrite: the first stage's intro at once
		game.waitScreen(9, 5000);
		assertEquals(0, game.i("currentLevel"));
	}

	@Test
	public void exitAtRootAsksThenSavesAndLeaves() throws Exception {
		game = Game.toMenu();
		// Soft right at the root opens the exit dialog with the cursor on index 1.
		game.press(Game.SOFT_RIGHT);
		assertTrue(game.b("dialogOpen"));
		assertEquals(1, game.i("menuIndex"));
		game.press(Game.FIRE); // "No" is preselected
		assertFalse(game.b("dialogOpen"));
		assertEquals(2, game.i("screen"));
		game.press(Game.SOFT_RIGHT);
		// Up moves from index 1 to 0 before Fire confirms, so the game saves and ends.
		game.press(Game.UP);
		game.press(Game.FIRE);
		game.waitStopped();
		// After the exit, the stored save record is 512 bytes long.
		assertEquals(512, stored().length);
	}

	@Test
	public void helpHasElevenWrappingPagesAndBackReturns() throws Exception {
		game = Game.toMenu();
		game.choose(5);
		assertEquals(5, game.i("screen"));
		assertEquals(0, game.i("menuIndex"));
		// Left from page 0 wraps to 10, and two Rights go 10 to 0 to 1, so there are pages 0 to
		// 10.
		game.press(Game.LEFT);
		assertEquals(10, game.i("menuIndex"));
		game.press(Game.RIGHT);
		game.press(Game.RIGHT);
		assertEquals(1, game.i("menuIndex"));
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.i("screen"));
		assertEquals(0, game.i("menuMode"));
		// Back restores the cursor to Help's position in the root row.
		assertEquals(Game.indexOf(game.row(0), 5), game.i("menuIndex"));
	}

	@Test
	public void soundAndMusicToggleAtOnceAndKeepTheirValues() throws Exception {
		game = Game.toMenu();
		assertTrue(game.b("musicEnabled") && game.b("sfxEnabled"));
		game.choose(4);
		assertEquals(8, game.i("menuMode"));
		game.choose(60);
		assertFalse(game.b("musicEnabled"));
		assertFalse(playing());
		// -1 marks that nothing has played yet, so any later value is a sound started by the next
		// key.
		game.set("currentSound", -1); // nothing played since
		game.press(Game.FIRE);
		assertTrue(game.b("musicEnabled"));
		assertEquals(0, game.i("currentSound")); // the menu music starts again
		game.press(Game.UP);
		game.press(Game.FIRE);
		assertFalse(game.b("sfxEnabled"));
		game.set("currentSound", -1);
		game.press(Game.DOWN);
		assertEquals(-1, game.i("currentSound")); // the cursor click stays silent
		game.press(Game.UP);
		game.press(Game.FIRE);
		assertTrue(game.b("sfxEnabled"));
		assertEquals(10, game.i("currentSound")); // the select click
		game.choose(60);
		game.press(Game.SOFT_RIGHT);
		game.choose(4);
		assertFalse(game.b("musicEnabled"));
		assertTrue(game.b("sfxEnabled"));
	}

	@Test
	public void resetProgressSaysNothingToResetOrConfirmsAndClears() throws Exception {
		game = Game.toMenu();
		game.choose(4);
		game.choose(62);
		assertEquals(301, game.i("screen"));
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.i("screen"));
		assertEquals(8, game.i("menuMode"));
		// A nonzero byte 20 makes Reset Progress ask instead of showing screen 301.
		save()[20] = 0x12; // progress from earlier play
		game.choose(62);
		assertTrue(game.b("dialogOpen"));
		assertEquals(1, game.i("menuIndex"));
		// Up moves from No (1) to Yes (0).
		game.press(Game.UP);
		game.press(Game.FIRE);
		assertEquals(302, game.i("screen"));
		assertEquals(0, save()[20]);
		assertEquals(0, stored()[20]);
		game.press(Game.SOFT_LEFT);
		assertEquals(2, game.i("screen"));
		assertEquals(8, game.i("menuMode"));
	}

	@Test
	public void aboutScrollsItsTextWithTheVersion() throws Exception {
		// The version goes into the suite's manifest as an application property, and the About
		// text must show it.
		game = Game.start("MIDlet-Version", "4.5.6");
		game.fromStartToMenu();
		game.choose(4);
		game.choose(6);
		assertEquals(6, game.i("screen"));
		game.frames(2);
		assertTrue(String.valueOf(game.get("currentText")).contains("Version 4.5.6."));
		// bannerY shrinking over five frames shows the text scrolling up.
		int y = game.i("bannerY");
		game.frames(5);
		assertTrue(game.i("bannerY") < y);
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.i("screen"));
		assertEquals(8, game.i("menuMode"));
	}

	@Test
	public void newGameOverProgressAsksToOverwriteAndClearsOnYes() throws Exception {
		game = Game.toMenu();
		save()[20] = 0x12; // progress from earlier play
		game.choose(90);
		assertEquals(9, game.i("menuMode"));
		game.choose(1);
		assertEquals(30, game.i("screen"));
		// Soft right declines, so byte 20 keeps 0x12; the second try accepts with soft left.
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.i("screen"));
		assertEquals(0x12, save()[20]);
		game.choose(1);
		game.press(Game.SOFT_LEFT);
		game.waitScreen(9, 5000);
		assertEquals(0, game.i("currentLevel"));
		assertEquals(0, save()[20]);
		assertEquals(0, stored()[20]);
	}

	@Test
	public void stageSelectOffersOnlyReachedStages() throws Exception {
		game = Game.toMenu();
		save()[20] = 0x02; // stages 0 to 2 reached
		game.choose(90);
		game.choose(3);
		assertEquals(2, game.i("menuMode"));
		// Rows 0 to 2 are offered, so a third Down wraps to 0 and Up from 0 wraps to stage 2.
		game.press(Game.DOWN);
		game.press(Game.DOWN);
		assertEquals(2, game.i("menuIndex"));
		game.press(Game.DOWN); // stage 3 is not reached: back to the top
		assertEquals(0, game.i("menuIndex"));
		game.press(Game.UP);
		game.press(Game.FIRE);
		game.waitScreen(9, 5000);
		assertEquals(2, game.i("currentLevel"));
	}

	@Test
	public void objectivesBrowserWrapsOverSixStages() throws Exception {
		game = Game.toMenu();
		game.choose(90);
		game.choose(102);
		assertEquals(37, game.i("screen"));
		// Left from entry 0 wraps to 5 and Right from 5 back to 0: six entries.
		game.press(Game.LEFT);
		assertEquals(5, game.i("menuIndex"));
		game.press(Game.RIGHT);
		assertEquals(0, game.i("menuIndex"));
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.i("screen"));
		assertEquals(9, game.i("menuMode"));
	}

	private byte[] save() throws Exception {
		return (byte[]) game.get("saveData");
	}

	private boolean playing() throws Exception {
		// The empty type array picks the no-argument isPlayingSound.
		return (Boolean) game.call("isPlayingSound", new Class<?>[0]);
	}

	/** The save record as the record store holds it. */
	private static byte[] stored() throws Exception {
		// With createIfNecessary false the store must already exist; record 1 is read and the
		// finally closes the store even if getRecord throws.
		RecordStore rs = RecordStore.openRecordStore("/DarkKnightRises.sav", false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
