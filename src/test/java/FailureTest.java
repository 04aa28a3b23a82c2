import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Failing a stage: the pit of stage 4, and stage 3's alarm timer. Health 0 is in CheckpointTest, the missed prompt in ScriptTest. */
public class FailureTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void fallingIntoThePitFailsAndNoQuitsToTheMenu() throws Exception {
		game = Game.play(4);
		game.place(398);
		game.walkRightUntil(() -> game.i("screen") == 12);
		game.press(Game.DOWN);                                // No
		game.press(Game.FIRE);
		game.waitScreen(35, 3000);
		game.waitScreen(2, 8000);
		assertNull("the stage is freed", game.get("player"));
	}

	@Test
	public void timerRunsOnceTheSentryIsDown_runningOutFails_stopZoneStopsIt() throws Exception {
		game = Game.play(3);
		takeDownTheSentry();
		long start = (Long) game.get("countdown");
		assertTrue("45 s: " + start, start > 40000 && start <= 45000);
		game.walkRightUntil(() -> game.player("x") > 180);   // the timer display zone
		assertTrue("counts down", (Long) game.get("countdown") < start);
		game.set("countdown", 300L);
		game.waitScreen(12, 3000);
		game.press(Game.FIRE);                                // Yes: retry
		game.waitScreen(8, 5000);
		assertFalse(game.b("timerActive"));

		takeDownTheSentry();
		game.place(392);                                      // the zone that stops the timer
		game.walkRightUntil(() -> !game.b("timerActive"));
		game.set("countdown", 300L);
		game.frames(10);
		assertEquals(8, game.i("screen"));
	}

	/** A takedown from behind the sentry (actor 40, facing left), which starts the timer. */
	private void takeDownTheSentry() throws Exception {
		game.place(168);
		Object p = game.get("player");
		Field f = p.getClass().getDeclaredField("facingLeft");
		f.setAccessible(true);
		f.setBoolean(p, true);
		assertFalse(game.b("timerActive"));
		game.press(Game.FIRE);
		game.waitFor("the timer", 5000, () -> game.b("timerActive"));
	}
}
