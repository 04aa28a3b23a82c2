import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Moving through a stage with the player's keys (screen 8, Actor.updatePlayer): walking, crouching
 * and crawling, jumps, ledges, wall climbing, ladders, doors, ropes, springboards and the camera.
 * Stage layouts are those written by tools/MakeData.java (floor feet at y 99, 10-pixel tiles).
 */
public class MoveTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void walksCrouchesCrawlsAndTheCameraFollowsInsideTheMap() throws Exception {
		game = Game.play(0);
		// at the start the camera is clamped to the map: left edge, and the bottom of the 120-pixel map
		assertEquals(0, game.i("cameraX"));
		assertEquals(120 - 108, game.i("cameraY"));
		game.hold(Game.RIGHT, 6);
		assertEquals(15, game.player("state"));
		assertTrue("walked right", game.player("x") > 25 + 30);
		assertTrue("the camera follows", game.i("cameraX") > 0);
		game.frames(3);
		assertEquals("stops when the key is let go", 0, game.player("velX"));

		game.press(Game.DOWN);
		waitState(87, 20);
		assertTrue("crouched box is lower", height() < 20);
		int x = game.player("x");
		game.hold(Game.RIGHT, 6);
		assertTrue("still low", height() < 20);
		int crawled = game.player("x") - x;
		assertTrue("crawls slower than walking: " + crawled, crawled > 5 && crawled < 30);
		game.frames(3);
		game.press(Game.UP);
		game.frames(8);
		assertTrue("stands up", height() > 25);

		// near the right end the camera stops at the map's edge (480 - 128)
		place(400, 99, 348);
		game.hold(Game.RIGHT, 2);
		game.frames(2);
		assertEquals(480 - 128, game.i("cameraX"));
	}

	@Test
	public void jumpsUpAndToTheSidesAndClimbsALedge() throws Exception {
		game = Game.play(0);
		int[] arc = jump(Game.UP);
		assertTrue("rises", arc[0] < 90);
		assertEquals("Up jumps straight up", 25, arc[1]);
		arc = jump('3');
		assertTrue("3 jumps right", arc[1] > 35);
		int x = arc[1];
		arc = jump('1');
		assertTrue("1 jumps left", arc[1] < x - 5);

		// the floating ledge is tiles 14-17 of row 6: its top is y 60
		place(128, 99, 80);
		game.press('3');
		boolean hung = false;
		for (int k = 0; k < 20 && !hung; k++) {
			game.frames(1);
			int s = game.player("state");
			hung = (s == 65 || s == 66) && game.player("y") == 59 && game.player("x") == 140;
		}
		assertTrue("grabs the ledge", hung);
		game.press(Game.UP);
		game.frames(10);
		assertEquals("climbed on top", 59, game.player("y"));
		assertTrue(game.player("x") > 140 && game.player("x") < 180);
		assertEquals(0, game.player("velY"));
	}

	@Test
	public void doorsWallsAndLadders() throws Exception {
		game = Game.play(1);
		// door 21 on the floor leads to door 22 on the upper walk (230, 48)
		place(80, 99, 40);
		game.hold(Game.RIGHT, 3);
		waitState(0, 40);
		assertEquals(230, game.player("x"));
		assertEquals(49, game.player("y"));

		// running into the three-row block (columns 14-16, rows 7-9) climbs it
		place(112, 99, 80);
		game.hold(Game.RIGHT, 12);
		game.frames(3);
		assertEquals("on top of the block", 69, game.player("y"));
		assertTrue(game.player("x") >= 140 && game.player("x") < 170);

		// the ladder (column 34) from the floor up to the walk and back down; the guard is taken away first
		game.call("removeActor", new Class[] {game.type("Actor")}, game.actor(29));
		place(345, 99, 290);
		game.hold(Game.UP, 1);
		game.frames(2);
		assertEquals("on the ladder", 57, game.player("state"));
		int y = game.player("y");
		for (int k = 0; k < 3; k++)
			game.hold(Game.UP, 1);
		assertTrue("climbs up", game.player("y") < y - 4);
		for (int k = 0; k < 10 && game.player("state") != 59; k++)
			game.hold(Game.UP, 1);
		game.frames(8);
		assertEquals("over the top, holding the ladder top", 57, game.player("state"));
		assertEquals(49, game.player("y"));
		game.hold(Game.LEFT, 1);
		game.frames(8);
		assertEquals("stepped onto the walk", 0, game.player("state"));
		assertTrue(game.player("x") < 340);
		assertEquals(49, game.player("y"));

		for (int k = 0; k < 10 && game.player("state") != 57; k++)
			game.hold(Game.RIGHT, 1);
		assertEquals("grabs the ladder top", 57, game.player("state"));
		for (int k = 0; k < 30 && game.player("state") != 0; k++)
			game.hold(Game.DOWN, 1);
		game.frames(10);
		assertEquals("stepped off at the foot", 0, game.player("state"));
		assertEquals(99, game.player("y"));
	}

	@Test
	public void ropesSwingClimbAndLetGoAndSpringboardsFling() throws Exception {
		game = Game.play(2);
		Object rope = game.actor(31);
		// the rope hangs over the dip (columns 19-22, one row deep)
		place(196, 109, 150);
		game.press(Game.UP);
		waitState(102, 15);
		assertEquals(1, game.i(rope, "mode"));
		int grip = game.i(rope, "gripLength");
		game.hold(Game.RIGHT, 2);
		game.frames(1);
		assertTrue("swings", game.i(rope, "swingSpeed") != 0 || game.i(rope, "swingAngle") != 0);
		game.frames(10);
		game.hold(Game.DOWN, 1);   // stops the swing
		game.frames(3);
		assertEquals(0, game.i(rope, "swingSpeed"));
		game.hold(Game.UP, 1);
		game.frames(4);
		assertEquals("climbs up", grip - 1, game.i(rope, "gripLength"));
		game.hold(Game.DOWN, 1);
		game.frames(4);
		assertEquals("climbs down", grip, game.i(rope, "gripLength"));
		game.press('3');
		game.frames(2);
		assertEquals("let go", 0, game.i(rope, "mode"));
		waitState(0, 20);
		assertTrue("jumped off to the right", game.player("x") > 230);

		// the springboard at x 320 throws the player up and forward; the guard is taken away first
		game.call("removeActor", new Class[] {game.type("Actor")}, game.actor(35));
		place(300, 99, 250);
		int[] stats = (int[]) game.get("Actor", "playerStats");
		stats[1] = 30;
		game.hold(Game.RIGHT, 2);
		int top = 99;
		for (int k = 0; k < 25; k++) {
			game.frames(1);
			top = Math.min(top, game.player("y"));
		}
		assertTrue("flung up", top < 85);
		assertEquals(99, game.player("y"));
		assertTrue("landed past the board", game.player("x") > 335);
		assertEquals("a fall this short costs nothing and gives nothing", 30, stats[1]);
	}

	@Test
	public void aCameraZoneStopsTheCamera() throws Exception {
		game = Game.play(3);
		game.call("removeActor", new Class[] {game.type("Actor")}, game.actor(45));
		// while the player is in 200..320 the camera's right edge stays at 330
		place(200, 99, 170);
		int most = 0;
		while (game.player("x") < 300) {
			game.hold(Game.RIGHT, 1);
			most = Math.max(most, game.i("cameraX"));
		}
		assertEquals(330, game.i("maxCameraX"));
		assertEquals(330 - 128, most);
		while (game.player("x") < 380)
			game.hold(Game.RIGHT, 1);
		game.hold(Game.RIGHT, 2);
		assertTrue("free again past the zone", game.i("cameraX") > 330 - 128);
	}

	// ------------------------------------------------------------------ helpers

	/** Jumps with the key and returns the highest y reached and the x where the player lands. */
	private int[] jump(int key) throws Exception {
		game.hold(key, 1);
		int top = 99;
		for (int k = 0; k < 25; k++) {
			game.frames(1);
			top = Math.min(top, game.player("y"));
			if (k > 8 && game.player("y") == 99 && game.player("velY") <= 1)
				break;
		}
		waitState(0, 20);
		return new int[] {top, game.player("x")};
	}

	/** Puts the standing player at (x, y) facing right, with the camera at cameraX. */
	private void place(int x, int y, int cameraX) throws Exception {
		game.place(x, y, false, cameraX);
		game.frames(1);
	}

	private void waitState(final int state, int frames) throws Exception {
		for (int k = 0; k < frames && game.player("state") != state; k++)
			game.frames(1);
		assertEquals(state, game.player("state"));
	}

	private int height() throws Exception {
		int[] b = (int[]) game.member(game.player(), "bounds");
		return b[3] - b[1];
	}
}
