/*
 * Fights are driven through the Game harness: each test starts a fresh game at a stage and
 * difficulty, looks an actor up by id, places the player beside it with a chosen facing and
 * camera, presses keys and reads actor and player fields by reflection. Waiting is done in bounded
 * loops of single frames. Each loop ends early once the wanted state shows, and the assertion
 * after it reports the failure if it never does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Fighting on screen 8: the punch combo, the thrown gadget, takedowns, the guards' patrol, alert,
 * chase and blows, damage by difficulty (Constants), and the boss of stage 5. Guard 18 of stage 0
 * patrols around x 300; the boss (62) of stage 5 stands at x 300.
 */
public class FightTest {
	private Game game;

	/**
	 * Runs after every test, even a failing one, so that the next start has the host to itself;
	 * game stays null if the start itself threw.
	 */
	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void guardsPatrolSpotThePlayerChaseAndHitBack() throws Exception {
		game = Game.play(0, 1);
		Object guard = game.actor(18);
		game.place(60, 99, true, 230);   // far behind the guard's back
		int x0 = game.i(guard, "x");
		boolean turned = false, left0 = facesLeft(guard);
		// Gives the guard at most 90 frames to flip its facing; comparing against the facing at
		// the start catches a turn either way.
		for (int k = 0; k < 90 && !turned; k++) {
			game.frames(1);
			turned = facesLeft(guard) != left0;
		}
		assertTrue("turns round", turned);
		assertTrue("walks its beat", game.i(guard, "x") != x0);
		assertEquals("has not seen the player", 0, game.i(guard, "mode"));

		// stand in front of it while it walks right
		for (int k = 0; k < 120 && facesLeft(guard); k++)
			game.frames(1);
		int gx = game.i(guard, "x");
		// The player stands 90 pixels right of the guard, facing left, with the camera 20 pixels
		// left of it, so the guard walking right faces the player on screen.
		game.place(gx + 90, 99, true, gx - 20);
		game.frames(6);
		assertEquals("spotted", 1, game.i(guard, "mode"));
		// The chase counts once the guard has come 40 pixels toward the player, within 40 frames.
		for (int k = 0; k < 40 && game.i(guard, "x") < gx + 40; k++)
			game.frames(1);
		assertTrue("chased", game.i(guard, "x") >= gx + 40);
		game.hold(Game.LEFT, 2);   // step up to it
		int hp = health();
		// Polls each frame until health changes, up to 80 frames, so exactly one blow is measured.
		for (int k = 0; k < 80 && health() == hp; k++)
			game.frames(1);
		assertEquals("a blow of a skin-0 guard costs 4", hp - 4, health());
	}

	@Test
	public void punchesChainIntoACombo() throws Exception {
		game = Game.play(0, 2);   // hard: guards have 500 health, blows take 60 and the heavy one 90
		Object guard = game.actor(18);
		assertEquals(500, game.i(guard, "health"));
		game.set("cameraX", 230);
		game.frames(2);
		game.place(game.i(guard, "x") - 20, 99, false, 230);
		boolean[] seen = new boolean[3];
		// Fire is held on frames 0, 3 and 6 only (f % 3 == 0 and f < 9). Each frame marks seen[s -
		// 74] when the state is 74 to 76, so all three combo states must appear; the guard's
		// health then drops 500 - 60 - 60 - 90 = 290.
		for (int f = 0; f < 20; f++) {
			if (f % 3 == 0 && f < 9)
				game.hold(Game.FIRE, 1);
			int s = game.player("state");
			if (s >= 74 && s <= 76)
				seen[s - 74] = true;
			game.frames(1);
		}
		assertTrue("74, 75 and the heavy 76", seen[0] && seen[1] && seen[2]);
		assertEquals(500 - 60 - 60 - 90, game.i(guard, "health"));
	}

	@Test
	public void theGadgetStunsAndFireKnocksTheStunnedGuardDown() throws Exception {
		game = Game.play(0, 1);
		Object guard = game.actor(18);
		game.set("cameraX", 230);
		game.frames(2);
		game.place(game.i(guard, "x") - 60, 99, false, 230);
		game.press(Game.STAR);
		assertNotNull("thrown", game.get("thrownItem"));
		// The thrown gadget gets up to 15 frames to reach the guard and set state 71.
		for (int k = 0; k < 15 && game.i(guard, "state") != 71; k++)
			game.frames(1);
		assertEquals("stunned", 71, game.i(guard, "state"));
		assertEquals(400, game.i(guard, "health"));
		// Walks toward the stunned guard to close the 60-pixel gap before striking.
		game.hold(Game.RIGHT, 3);
		game.press(Game.FIRE);
		// half the health plus a blow
		assertEquals(400 - 200 - 80, game.i(guard, "health"));
	}

	@Test
	public void aTakedownFromBehindPutsTheGuardDown() throws Exception {
		game = Game.play(0, 1);
		Object guard = game.actor(18);
		game.set("cameraX", 230);
		// Waits up to 120 frames for the guard to face left in state 3. The player, placed 25
		// pixels to its right and facing left, then stands behind it.
		for (int k = 0; k < 120 && !(facesLeft(guard) && game.i(guard, "state") == 3); k++)
			game.frames(1);
		game.place(game.i(guard, "x") + 25, 99, true, 230);
		game.frames(1);
		// A non-null effect on the guard is the takedown prompt that Fire answers.
		Object prompt = game.member(guard, "effect");
		assertNotNull("the takedown prompt", prompt);
		game.press(Game.FIRE);
		assertEquals(0, game.i(guard, "health"));
		game.frames(6);
		assertEquals("down for good", 0, game.i(guard, "state"));
		assertEquals("the player stays on the floor", 99, game.player("y"));
	}

	@Test
	public void theBossIsHurtOnlyWhileTiredAndItsDefeatClearsTheStage() throws Exception {
		game = Game.play(5, 1);
		Object boss = game.actor(62);
		int bx = game.i(boss, "x");
		boolean blocked = false;
		// Up to five tries, each starting 3 pixels further from the boss (35, 38, 41, 44, 47),
		// each watching 6 frames for the block state 15.
		for (int tries = 0; tries < 5 && !blocked; tries++) {
			game.place(game.i(boss, "x") - 35 - 3 * tries, 99, false, game.i(boss, "x") - 80);
			game.hold(Game.FIRE, 1);
			for (int k = 0; k < 6 && !blocked; k++) {
				game.frames(1);
				blocked = game.i(boss, "state") == 15;
			}
		}
		assertTrue("blocks the punch", blocked);
		assertEquals(900, game.i(boss, "health"));

		// Forcing state 5 makes the boss open to blows, so one punch takes 900 to 820 and sets
		// state 3.
		game.call(boss, "setState", 5);   // worn out after its charge
		game.place(game.i(boss, "x") - 15, 99, false, bx - 80);
		game.press(Game.FIRE);
		assertEquals(900 - 80, game.i(boss, "health"));
		assertEquals("reels", 3, game.i(boss, "state"));

		// With 80 health, one more 80-point blow ends the boss, giving state 8 and then screen 15.
		boss.getClass().getField("health").set(boss, 80);
		game.call(boss, "setState", 5);
		game.place(game.i(boss, "x") - 15, 99, false, bx - 80);
		game.press(Game.FIRE);
		assertEquals("beaten", 8, game.i(boss, "state"));
		game.waitScreen(15, 5000);
	}

	// ------------------------------------------------------------------ helpers

	private boolean facesLeft(Object actor) throws Exception {
		return (Boolean) game.member(actor, "facingLeft");
	}

	private int health() throws Exception {
		// Slot 1 of Actor's static playerStats holds the player's health; it is read afresh on
		// each call so that the polling loops see changes.
		return ((int[]) game.get("Actor", "playerStats"))[1];
	}
}
