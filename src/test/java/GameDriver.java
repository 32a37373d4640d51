import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet once per JVM in headless MicroEmulator and plays it with key presses.
 */
class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final long LIMIT = 60000;
	static MainCanvas canvas;

	static synchronized MainCanvas start() {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--device", "phone240x320/device.xml", "GameMIDlet" });
			waitUntil("the canvas", new Check() {
				public boolean ok() {
					return Display.getDisplay(GameMIDlet.instance).getCurrent() != null;
				}
			});
			canvas = (MainCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
			if (GameAssets.screenWidth != 240 || GameAssets.screenHeight != 320) {
				throw new AssertionError("the phone measures " + GameAssets.screenWidth + "x" + GameAssets.screenHeight);
			}
		}
		return canvas;
	}

	/** Splash, sound question (answered with the given key), logo and loading bar, main menu. */
	static MainCanvas toMenu(int soundAnswer) {
		start();
		waitState(21);
		press(soundAnswer);
		waitState(6);
		return canvas;
	}

	/** From the main menu: entry 0, new game, until play [24] after the intro. */
	static GameWorld newGame() {
		toMenu(RIGHT_SOFT);
		press(FIRE);
		waitState(24);
		introOver();
		return world();
	}

	static void introOver() {
		waitUntil("the intro to end", new Check() {
			public boolean ok() {
				return !GameAssets.storyActive && !world().inDialog;
			}
		});
	}

	/**
	 * Runs the action and returns what the emulator printed meanwhile, including what the threads that the
	 * action started (such as the emulator's platform request) print before they end.
	 */
	static String printedBy(Runnable action) {
		java.util.Set before = Thread.getAllStackTraces().keySet();
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			action.run();
			long end = System.currentTimeMillis() + LIMIT;
			java.util.Iterator started = Thread.getAllStackTraces().keySet().iterator();
			while (started.hasNext()) {
				Thread thread = (Thread) started.next();
				if (!before.contains(thread)) {
					thread.join(Math.max(1, end - System.currentTimeMillis()));
				}
			}
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static boolean destroyed() {
		return ((Boolean) get(javax.microedition.midlet.MIDlet.class, GameMIDlet.instance, "destroyed")).booleanValue();
	}

	/** A key goes through the emulator's event thread, as the phone's keypad delivers it. */
	static void press(int key) {
		keyDown(key);
		keyUp(key);
	}

	static void keyDown(int key) {
		if (destroyed()) {
			return;
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sync();
	}

	static void keyUp(int key) {
		if (destroyed()) {
			return;
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sync();
	}

	/** Waits until the event thread has handled everything sent before. */
	static void sync() {
		if (destroyed()) {
			return;
		}
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitUntil("the event thread", new Check() {
			public boolean ok() {
				return done[0] || destroyed();
			}
		});
	}

	/** Holds a direction key for the given number of game ticks. */
	static void hold(int key, int ticks) {
		keyDown(key);
		sleepTicks(ticks);
		keyUp(key);
	}

	/** Holds a direction key until the hero stands at the given pixel. */
	static void walkTo(int key, final int x, final int y) {
		keyDown(key);
		try {
			waitUntil("the hero at " + x + "," + y, new Check() {
				public boolean ok() {
					return world().actors[0].posX == x && world().actors[0].posY == y;
				}
			});
		} finally {
			keyUp(key);
		}
	}

	static void sleepTicks(int ticks) {
		int start = MainCanvas.frameCount;
		long end = System.currentTimeMillis() + LIMIT;
		int seen = 0, last = start;
		while (seen < ticks && System.currentTimeMillis() < end) {
			int now = MainCanvas.frameCount;
			if (now != last) {
				seen++;
				last = now;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	static int state() {
		return ((Number) get(MainCanvas.class, null, "state")).intValue();
	}

	static int counter() {
		return ((Number) get(MainCanvas.class, null, "counter")).intValue();
	}

	static GameWorld world() {
		return (GameWorld) get(MainCanvas.class, canvas, "world");
	}

	static Object get(Class type, Object target, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	interface Check {
		boolean ok();
	}

	static void waitUntil(String what, Check check) {
		long end = System.currentTimeMillis() + LIMIT;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	static void waitState(final int s) {
		waitUntil("state " + s, new Check() {
			public boolean ok() {
				return state() == s;
			}
		});
	}
}
