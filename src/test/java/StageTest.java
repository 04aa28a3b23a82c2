import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * Stage loading (screen 9, loadStep): the progress bar, the stage's intro text (or its objectives
 * once reached), and the start on Fire into play (screen 8), for each of the six stages.
 */
public class StageTest {
	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
	}

	@Test
	public void everyStageLoadsWithItsBarAndIntroAndStartsOnFire() throws Exception {
		game = Game.toMenu();
		game.press(Game.FIRE);   // root item 66: start at stage 0
		game.waitScreen(9, 5000);
		assertEquals(0, game.i("currentLevel"));
		waitFrame(10);
		int bar = red();
		waitFrame(30);
		assertTrue("the bar grows: " + bar + " then " + red(), bar > 0 && red() > bar);
		game.press(Game.FIRE);
		assertEquals("no start before the stage is loaded", 9, game.i("screen"));
		start(0);

		// the stage select sets currentLevel and opens screen 9
		int[] signature = {0, 21, 31, 43, 52, 62};
		int[] type = {0, 4, 11, 22, 5, 21};
		for (int stage = 1; stage < 6; stage++) {
			if (stage == 5)   // every stage reached before: the intro gives way to the objectives
				((byte[]) game.get("saveData"))[19 + game.i("difficulty")] = 6;
			game.set("currentLevel", stage);
			game.call("setMode", new Class[] {int.class}, 9);
			game.waitScreen(9, 5000);
			waitFrame(44);
			assertEquals("objectives page rule", stage == 5, pixel(64, 14) == 0xFFFFFF);
			start(stage);
			Object a = game.actor(signature[stage]);
			assertEquals(type[stage], game.i(a, "type"));
		}
		assertEquals(900, game.i(game.actor(62), "health"));
	}

	/** Checks the intro text, starts the loaded stage with Fire and checks the player's start and the tokens. */
	private void start(int stage) throws Exception {
		assertEquals(game.call("getString", new Class[] {int.class, int.class}, 0, 77 + stage), game.get("currentText"));
		waitFrame(41);
		game.press(Game.FIRE);
		game.waitScreen(8, 5000);
		assertEquals(stage, game.i("currentLevel"));
		assertNotNull("player sprites", ((Object[]) game.get("sprites"))[0]);
		assertEquals(25, game.player("x"));
		assertEquals(99, game.player("y"));
		assertEquals(48 * 10, game.i("mapPixelWidth"));
		int tokens = 0;
		for (Object a : (Object[]) game.get("actors"))
			if (a != null && game.i(a, "type") == 3 && game.i(a, "state") == 49)
				tokens++;
		assertEquals("tokens for the first goal (type 94)", ((int[][]) game.get("objectiveValues"))[stage][0], tokens);
	}

	private void waitFrame(final int frame) throws Exception {
		game.waitFor("frame " + frame, 10000, () -> game.i("frameCounter") >= frame);
	}

	/** Red pixels in the progress bar's row. */
	private int red() throws Exception {
		int n = 0;
		for (int x = 0; x < 128; x++)
			if (pixel(x, 113) == 0xFF0000)
				n++;
		return n;
	}

	private int pixel(int x, int y) {
		Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage b = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
		return b.getRGB(x, y) & 0xFFFFFF;
	}
}
