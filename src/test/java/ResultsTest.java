/*
 * Reaches the stage results screen in two ways: walking stage 0 to its exit, and forcing the stage
 * 5 boss into state 8 through reflection. The tests check goal bits, saveData bytes and unlock
 * notices, then follow Fire through the later screens. The first test also restarts the emulator
 * to confirm what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Stage results (screen 15): goals, saving, unlock notices (41), the next intro, and the ending after the last stage. */
public class ResultsTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void exitShowsGoalsSavesProgressAnnouncesUnlockAndNextIntro() throws Exception {
		game = Game.newGame();
		game.set("achievedBits", 0x12490);                    // goal 1 already met in stages 1-5
		// x 438 is just before stage 0's exit at x 450, so walking right ends the stage.
		game.place(438);
		game.walkRightUntil(() -> game.i("screen") == 15);
		game.frames(3);
		// Masking with 7 keeps stage 0's three goal bits. A value of 2 means only bit 1, the time
		// goal, was met.
		int goals = game.i("achievedBits") & 7;               // stage 0: bits 0-2
		assertEquals("tokens no (0 of 16), time yes, takedowns no (0 of 5)", 2, goals);
		byte[] save = (byte[]) game.get("saveData");
		assertEquals("stage 1 next, stage 1 reached", 0x11, save[20]);
		// Best score is stored little-endian in saveData bytes 67 and 68.
		assertEquals("best score", 300, (save[67] & 0xff) | save[68] << 8);

		game.press(Game.FIRE);                                // goal 1 now met everywhere: extra 2
		game.waitScreen(41, 3000);
		game.frames(2);
		assertEquals(2, game.i("unlockedOption"));
		game.press(Game.FIRE);
		game.waitScreen(9, 3000);
		assertEquals(1, game.i("currentLevel"));
		game.frames(2);
		// Row 78 of table 0 is row 77 + 1, the intro of stage 1.
		assertEquals(game.call("getString", new Class<?>[] {int.class, int.class}, 0, 78), game.get("currentText"));

		game.stop();                                          // what was saved survives a restart
		game = Game.restart();
		game.fromStartToMenu();
		assertEquals(0x11, ((byte[]) game.get("saveData"))[20]);
		// 0x12490 with stage 0's bit 1 added gives 0x12492.
		assertEquals(0x12492, game.i("achievedBits"));
		assertEquals("root with Continue", 3, game.i("menuMode"));
	}

	@Test
	public void lastStageEndsWithUnlockEndingAndCreditsThenTheMenu() throws Exception {
		game = Game.play(5);
		game.place(250);                                      // the boss in view, so that it updates
		Object boss = game.actor(62);
		// setState is not public, so reflection has to open it before the call.
		Method m = boss.getClass().getDeclaredMethod("setState", int.class);
		m.setAccessible(true);
		m.invoke(boss, 8);                                    // beaten
		game.waitScreen(15, 5000);
		game.frames(3);
		assertEquals(0x56, ((byte[]) game.get("saveData"))[20]);
		game.press(Game.FIRE);
		game.waitScreen(41, 3000);
		game.frames(2);
		assertEquals("extra 0 for finishing the game", 0, game.i("unlockedOption"));
		// Finishing the game also sets bit 32 of progressFlags.
		assertTrue((game.i("progressFlags") & 32) != 0);
		game.press(Game.FIRE);
		game.waitScreen(24, 3000);                            // ending
		game.frames(2);
		assertEquals(game.call("getString", new Class<?>[] {int.class, int.class}, 0, 43), game.get("currentText"));
		game.press(Game.SOFT_LEFT);
		game.waitScreen(25, 3000);                            // credits
		game.press(Game.SOFT_LEFT);
		game.waitScreen(2, 3000);
		// Leaving the credits returns to the menu with currentLevel back at 0.
		assertEquals(0, game.i("currentLevel"));
	}
}
