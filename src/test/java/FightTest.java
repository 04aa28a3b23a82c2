import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Fighting on screen 8: the punch combo, the thrown gadget, takedowns, the guards' patrol, alert,
 * chase and blows, damage by difficulty (Constants), and the boss of stage 5. Guard 18 of stage 0
 * patrols around x 300; the boss (62) of stage 5 stands at x 300.
 */
public class FightTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void guardsPatrolSpotThePlayerChaseAndHitBack() throws Exception {
		play(0, 1);
		Object guard = actor(18);
		place(60, 99, true, 230);   // far behind the guard's back
		int x0 = get(guard, "x");
		boolean turned = false, left0 = facesLeft(guard);
		for (int k = 0; k < 90 && !turned; k++) {
			game.frames(1);
			turned = facesLeft(guard) != left0;
		}
		assertTrue("turns round", turned);
		assertTrue("walks its beat", get(guard, "x") != x0);
		assertEquals("has not seen the player", 0, get(guard, "mode"));

		// stand in front of it while it walks right
		for (int k = 0; k < 120 && facesLeft(guard); k++)
			game.frames(1);
		int gx = get(guard, "x");
		place(gx + 90, 99, true, gx - 20);
		game.frames(6);
		assertEquals("spotted", 1, get(guard, "mode"));
		for (int k = 0; k < 40 && get(guard, "x") < gx + 40; k++)
			game.frames(1);
		assertTrue("chased", get(guard, "x") >= gx + 40);
		game.hold(Game.LEFT, 2);   // step up to it
		int hp = health();
		for (int k = 0; k < 80 && health() == hp; k++)
			game.frames(1);
		assertEquals("a blow of a skin-0 guard costs 4", hp - 4, health());
	}

	@Test
	public void punchesChainIntoACombo() throws Exception {
		play(0, 2);   // hard: guards have 500 health, blows take 60 and the heavy one 90
		Object guard = actor(18);
		assertEquals(500, get(guard, "health"));
		game.set("cameraX", 230);
		game.frames(2);
		place(get(guard, "x") - 20, 99, false, 230);
		boolean[] seen = new boolean[3];
		for (int f = 0; f < 20; f++) {
			if (f % 3 == 0 && f < 9)
				game.hold(Game.FIRE, 1);
			int s = get(player(), "state");
			if (s >= 74 && s <= 76)
				seen[s - 74] = true;
			game.frames(1);
		}
		assertTrue("74, 75 and the heavy 76", seen[0] && seen[1] && seen[2]);
		assertEquals(500 - 60 - 60 - 90, get(guard, "health"));
	}

	@Test
	public void theGadgetStunsAndFireKnocksTheStunnedGuardDown() throws Exception {
		play(0, 1);
		Object guard = actor(18);
		game.set("cameraX", 230);
		game.frames(2);
		place(get(guard, "x") - 60, 99, false, 230);
		game.press(Game.STAR);
		assertNotNull("thrown", game.get("thrownItem"));
		for (int k = 0; k < 15 && get(guard, "state") != 71; k++)
			game.frames(1);
		assertEquals("stunned", 71, get(guard, "state"));
		assertEquals(400, get(guard, "health"));
		game.hold(Game.RIGHT, 3);
		game.press(Game.FIRE);
		// half the health plus a blow
		assertEquals(400 - 200 - 80, get(guard, "health"));
	}

	@Test
	public void aTakedownFromBehindPutsTheGuardDown() throws Exception {
		play(0, 1);
		Object guard = actor(18);
		game.set("cameraX", 230);
		for (int k = 0; k < 120 && !(facesLeft(guard) && get(guard, "state") == 3); k++)
			game.frames(1);
		place(get(guard, "x") + 25, 99, true, 230);
		game.frames(1);
		Object prompt = game.member(guard, "effect");
		assertNotNull("the takedown prompt", prompt);
		game.press(Game.FIRE);
		assertEquals(0, get(guard, "health"));
		game.frames(6);
		assertEquals("down for good", 0, get(guard, "state"));
	}

	@Test
	public void theBossIsHurtOnlyWhileTiredAndItsDefeatClearsTheStage() throws Exception {
		play(5, 1);
		Object boss = actor(62);
		int bx = get(boss, "x");
		boolean blocked = false;
		for (int tries = 0; tries < 5 && !blocked; tries++) {
			place(get(boss, "x") - 35 - 3 * tries, 99, false, get(boss, "x") - 80);
			game.hold(Game.FIRE, 1);
			for (int k = 0; k < 6 && !blocked; k++) {
				game.frames(1);
				blocked = get(boss, "state") == 15;
			}
		}
		assertTrue("blocks the punch", blocked);
		assertEquals(900, get(boss, "health"));

		call(boss, "setState", 5);   // worn out after its charge
		place(get(boss, "x") - 15, 99, false, bx - 80);
		game.press(Game.FIRE);
		assertEquals(900 - 80, get(boss, "health"));
		assertEquals("reels", 3, get(boss, "state"));

		boss.getClass().getField("health").set(boss, 80);
		call(boss, "setState", 5);
		place(get(boss, "x") - 15, 99, false, bx - 80);
		game.press(Game.FIRE);
		assertEquals("beaten", 8, get(boss, "state"));
		game.waitScreen(15, 5000);
	}

	// ------------------------------------------------------------------ helpers

	/** Loads a stage at a difficulty as the stage select does (currentLevel, then screen 9) and starts it with Fire. */
	private void play(int stage, int difficulty) throws Exception {
		game = Game.toMenu();
		game.set("difficulty", difficulty);
		game.set("currentLevel", stage);
		game.call("setMode", new Class[] {int.class}, 9);
		game.waitScreen(9, 5000);
		game.waitFor("the stage to load", 10000, () -> game.i("frameCounter") > 40);
		game.press(Game.FIRE);
		game.waitScreen(8, 5000);
	}

	/** Puts the standing player at (x, y), with the camera at cameraX. */
	private void place(int x, int y, boolean facingLeft, int cameraX) throws Exception {
		Object p = player();
		call(p, "setState", 0);
		call(p, "setPosition", x, y);
		p.getClass().getField("facingLeft").set(p, facingLeft);
		game.set("cameraX", cameraX);
		game.frames(1);
	}

	private boolean facesLeft(Object actor) throws Exception {
		return (Boolean) game.member(actor, "facingLeft");
	}

	private int health() throws Exception {
		return ((int[]) game.get("Actor", "playerStats"))[1];
	}

	private Object player() throws Exception {
		return game.get("player");
	}

	private Object actor(int id) throws Exception {
		for (Object a : (Object[]) game.get("actors"))
			if (a != null && get(a, "id") == id)
				return a;
		throw new AssertionError("no actor " + id);
	}

	private int get(Object actor, String field) throws Exception {
		return ((Number) game.member(actor, field)).intValue();
	}

	private void call(Object actor, String method, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int k = 0; k < args.length; k++) {
			types[k] = int.class;
			values[k] = args[k];
		}
		Method m = actor.getClass().getDeclaredMethod(method, types);
		m.setAccessible(true);
		m.invoke(actor, values);
	}
}
