import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * Pickups and the HUD on screen 8: the health pack (+20, up to the maximum), the tokens that count
 * for the goals, and what the HUD draws for them, for hints and for a running timer. Stage 0 has a
 * hint zone at x 40-80, a health pack at 80 and tokens at 100, 110 and 120.
 */
public class PickupTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void pickupsRaiseHealthAndTheCounterAndTheHudShowsThemWithHintsAndTimer() throws Exception {
		game = Game.play(0);
		game.frames(8);   // the letterbox bars of the stage start open up
		health()[1] = 30;
		game.set("hudDirty", true);
		game.frames(2);
		assertEquals("the bar (59 pixels when full) at 30 of 60", 59 * 30 / 60, bar());
		assertEquals(0, game.i("itemCount"));

		Object hint = game.call("getString", new Class[] {int.class, int.class}, 1, 0);
		boolean hinted = false;
		while (game.player("x") < 130) {
			game.hold(Game.RIGHT, 1);
			if (game.get("messageText") != null) {
				assertEquals(hint, game.get("messageText"));
				hinted |= white(88, 120) > 20;
			}
		}
		assertTrue("the hint box with its text", hinted);
		game.frames(2);
		assertEquals("gone once out of the zone", null, game.get("messageText"));
		assertEquals("+20 health", 50, health()[1]);
		assertEquals("three tokens", 3, game.i("itemCount"));
		assertEquals(59 * 50 / 60, bar());

		// a running timer is shown in whole seconds under the HUD
		assertEquals(0, count(0xAAEEFF, 0, 40, 60, 52));
		game.set("countdown", 12500L);
		game.set("timerActive", true);
		game.frames(2);
		assertTrue("Time:12", count(0xAAEEFF, 0, 40, 60, 52) > 10);
		game.set("timerActive", false);
	}

	// ------------------------------------------------------------------ helpers

	private int[] health() throws Exception {
		return (int[]) game.get("Actor", "playerStats");
	}

	/** Width of the health bar's fill. */
	private int bar() throws Exception {
		return count(0xE03030, 18, 9, 82, 10);
	}

	private int white(int y0, int y1) throws Exception {
		return count(0xFFFFFF, 0, y0, 128, y1);
	}

	/** Pixels of a colour in a screen area, the most of three looks (a look may fall in the middle of a repaint). */
	private int count(int rgb, int x0, int y0, int x1, int y1) throws Exception {
		int most = 0;
		for (int k = 0; k < 3; k++, Thread.sleep(15))
			most = Math.max(most, look(rgb, x0, y0, x1, y1));
		return most;
	}

	private int look(int rgb, int x0, int y0, int x1, int y1) {
		Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage b = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((b.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}
}
