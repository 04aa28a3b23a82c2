import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: starts the real MIDlet GloftTDKM in MicroEmulator's headless host inside this JVM
 * (its MIDlet class loader is what lets the game read its resources), presses keys through the
 * emulator's display, and reads the game's static state through that class loader. Each start
 * loads the game classes afresh; saves live in a record store under target/home1 or
 * target/home2 (this JVM's user.home), which a fresh start clears and a restart keeps.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;

	private static final File HOME = new File(System.getProperty("user.home"));

	final ClassLoader loader;
	final Object midlet;

	private Game(Object midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** A fresh game with no saved progress. */
	static Game start(String... appProperties) throws Exception {
		deleteTree(new File(HOME, ".microemulator"));
		return restart(appProperties);
	}

	/**
	 * Starts the game again, keeping what an earlier run saved. The game is packed as a MIDlet
	 * suite from target/classes, its manifest carrying the MIDlet attributes and the given
	 * application properties (name, value, ...), and the host opens that jar as it opens the built
	 * one.
	 */
	static Game restart(String... appProperties) throws Exception {
		Class.forName("org.microemu.log.Logger").getMethod("removeAllAppenders").invoke(null);
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("MIDlet-1", "GloftTDKM, , GloftTDKM");
		a.putValue("MIDlet-Name", "GloftTDKM");
		a.putValue("MIDlet-Vendor", "GloftTDKM developers");
		a.putValue("MIDlet-Version", System.getProperty("midlet.version"));
		a.putValue("MicroEdition-Profile", "MIDP-2.0");
		a.putValue("MicroEdition-Configuration", "CLDC-1.1");
		for (int i = 0; i + 1 < appProperties.length; i += 2)
			a.putValue(appProperties[i], appProperties[i + 1]);
		// a new file each start: the JVM keeps jars it has opened by name
		File jar = File.createTempFile("suite", ".jar", new File("target"));
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		File classes = new File("target/classes");
		addTree(out, classes, "");
		out.close();
		Class.forName("org.microemu.app.Headless").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "--rms", "file", jar.getAbsolutePath() });
		Object m = MIDletBridge.getCurrentMIDlet();
		if (m == null || !m.getClass().getName().equals("GloftTDKM"))
			throw new IllegalStateException("the MIDlet did not start: " + m);
		return new Game(m);
	}

	private static void addTree(JarOutputStream out, File dir, String prefix) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addTree(out, f, prefix + f.getName() + "/");
			} else {
				out.putNextEntry(new JarEntry(prefix + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
				out.closeEntry();
			}
		}
	}

	/** Starts a fresh game and goes through the splash, the sound question (Yes) and the title to the main menu. */
	static Game toMenu(String... appProperties) throws Exception {
		Game game = start(appProperties);
		game.fromStartToMenu();
		return game;
	}

	/** Starts a fresh game and plays a stage at the starting difficulty (1). */
	static Game play(int stage) throws Exception {
		return play(stage, 1);
	}

	/** Starts a fresh game and plays stage 0 from the main menu's first item (New Game). */
	static Game newGame() throws Exception {
		Game game = toMenu();
		game.press(FIRE);
		game.waitScreen(9, 5000);
		game.playLoaded();
		return game;
	}

	/**
	 * Starts a fresh game, sets the difficulty, loads a stage as the stage select does (currentLevel,
	 * then screen 9) and starts it with Fire once loaded.
	 */
	static Game play(int stage, int difficulty) throws Exception {
		Game game = toMenu();
		game.set("difficulty", difficulty);
		game.set("currentLevel", stage);
		game.call("setMode", new Class<?>[] {int.class}, 9);
		game.waitScreen(9, 5000);
		game.playLoaded();
		return game;
	}

	/** On the loading screen (9): waits for the stage to load and starts it with Fire. */
	void playLoaded() throws Exception {
		waitFor("the stage to load", 10000, () -> i("frameCounter") > 40);
		press(FIRE);
		waitScreen(8, 5000);
	}

	/** From the start, answers the sound question with Yes and passes the title. */
	void fromStartToMenu() throws Exception {
		waitScreen(23, 30000);
		press(FIRE);
		waitScreen(18, 30000);
		press(FIRE);
		waitScreen(2, 10000);
	}

	/** Ends this game's run loop, as a quit would, so that the next start has the host to itself. */
	void stop() throws Exception {
		if (isRunning()) {
			set("screen", 11);
			waitFor("the run loop to end", 5000, new Check() {
				public boolean ok() throws Exception {
					return !isRunning();
				}
			});
		}
	}

	/** True while this MIDlet is the host's current MIDlet. */
	boolean isRunning() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	private Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of GameCanvas. */
	Object get(String name) throws Exception {
		return field("GameCanvas", name).get(null);
	}

	/** A static field of another game class. */
	Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	/** A field of an object of the game, such as an Actor. */
	Object member(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	boolean b(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	void set(String name, Object value) throws Exception {
		field("GameCanvas", name).set(null, value);
	}

	void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** Calls a static method of GameCanvas. */
	Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = type("GameCanvas").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** The item ids of a menu row. */
	int[] row(int menu) throws Exception {
		return ((int[][]) get("menuItems"))[menu];
	}

	static int indexOf(int[] items, int item) {
		for (int i = 0; i < items.length; i++)
			if (items[i] == item)
				return i;
		return -1;
	}

	/** Moves the cursor down onto the item of the menu shown (row 1 on the pause screen 14) and selects it. */
	void choose(int item) throws Exception {
		int at = indexOf(row(i("screen") == 14 ? 1 : i("menuMode")), item);
		if (at < 0)
			throw new AssertionError("item " + item + " is not offered");
		for (int n = 0; i("menuIndex") != at; n++) {
			if (n >= 12)
				throw new AssertionError("the cursor does not reach item " + item);
			press(DOWN);
		}
		press(FIRE);
	}

	/** Waits until the game has ended and the host has let it go. */
	void waitStopped() throws Exception {
		waitFor("the game to end", 5000, new Check() {
			public boolean ok() {
				return !isRunning();
			}
		});
	}

	/** Calls a method of an object of the game, such as an Actor, with int arguments. */
	void call(Object target, String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int k = 0; k < args.length; k++) {
			types[k] = int.class;
			values[k] = args[k];
		}
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(target, values);
	}

	/** An int field of an object of the game. */
	int i(Object target, String name) throws Exception {
		return ((Number) member(target, name)).intValue();
	}

	Object player() throws Exception {
		return get("player");
	}

	/** An int field of the player. */
	int player(String name) throws Exception {
		return i(player(), name);
	}

	/** The actor with this id, or null (read from the actor list: many reflective calls would fail in the MIDlet's class loader). */
	Object actor(int id) throws Exception {
		for (Object a : (Object[]) get("actors"))
			if (a != null && i(a, "id") == id)
				return a;
		return null;
	}

	/** Puts the player at x, with the camera on it so that the actors there update. */
	void place(int x) throws Exception {
		Field f = player().getClass().getDeclaredField("x");
		f.setAccessible(true);
		f.setInt(player(), x);
		set("cameraX", x - 64);
		frames(1);
	}

	/** Puts the standing player at (x, y), facing the given way, with the camera at cameraX. */
	void place(int x, int y, boolean facingLeft, int cameraX) throws Exception {
		Object p = player();
		call(p, "setState", 0);
		call(p, "setPosition", x, y);
		p.getClass().getField("facingLeft").set(p, facingLeft);
		set("cameraX", cameraX);
		frames(1);
	}

	void walkRightUntil(Check done) throws Exception {
		for (int n = 0; n < 40 && !done.ok(); n++)
			hold(RIGHT, 2);
		if (!done.ok())
			throw new AssertionError("not reached walking right");
	}

	/** Presses a key and holds it for a few frames, then lets it go and waits a few frames more. */
	void press(int keyCode) throws Exception {
		hold(keyCode, 2);
		frames(2);
	}

	/** Holds a key for the given number of frames. */
	void hold(int keyCode, int frames) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
		d.keyPressed(keyCode);
		frames(frames);
		d.keyReleased(keyCode);
	}

	/**
	 * Waits until the game has painted n more frames, or has changed screen. The game sets its
	 * frame counter back to 0 on some events, so counting goes on from there.
	 */
	void frames(final int n) throws Exception {
		final int[] last = { i("frameCounter"), 0 };
		final int start = i("screen");
		waitFor(n + " frames", 10000, new Check() {
			public boolean ok() throws Exception {
				int now = i("frameCounter");
				if (now != last[0]) {
					last[1] += now > last[0] ? now - last[0] : 1;
					last[0] = now;
				}
				return last[1] >= n || i("screen") != start;
			}
		});
	}

	/** Waits until the game shows the given screen. */
	void waitScreen(final int screen, long ms) throws Exception {
		waitFor("screen " + screen, ms, new Check() {
			public boolean ok() throws Exception {
				return i("screen") == screen;
			}
		});
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + i("screen") + ")");
			Thread.sleep(5);
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
