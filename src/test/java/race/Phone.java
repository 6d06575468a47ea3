package race;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import stubs.Start;

/**
 * The game running in MicroEmulator's headless launcher in this JVM, loaded from the jar by the
 * emulator's MIDlet class loader; keys go in with the phone's codes and the game's state is read by
 * reflection through that loader.
 */
public final class Phone {
	public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, LEFT_SOFT = -1, RIGHT_SOFT = -4;
	public static final String JAR = System.getProperty("race.jar", "target/race-1.0.0.jar");
	private static final File STORE = new File(System.getProperty("user.home"), ".microemulator");

	public final MIDlet midlet;
	private final ClassLoader loader;
	private final DisplayAccess display;
	private volatile int frames;
	private volatile BufferedImage lastFrame;
	/** RaceGame's state at each frame where it changed, from the first frame seen. */
	public final List<Integer> states = new CopyOnWriteArrayList<Integer>();
	public volatile long menuShownAt;

	private Phone() throws Exception {
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
		Field context = deviceDisplay.getClass().getDeclaredField("context");
		context.setAccessible(true);
		NoUiDisplayComponent screen = (NoUiDisplayComponent) ((org.microemu.EmulatorContext) context.get(deviceDisplay)).getDisplayComponent();
		screen.addDisplayRepaintListener(image -> {
			lastFrame = (BufferedImage) ((J2SEMutableImage) image).getImage();
			int state = state();
			if (states.isEmpty() || states.get(states.size() - 1) != state) {
				states.add(state);
				if (state == 4 && menuShownAt == 0) {
					menuShownAt = System.currentTimeMillis();
				}
			}
			frames++;
		});
	}

	/** Starts the game; a fresh phone has an empty record store. Returns once menu 0 is shown. */
	public static Phone start(boolean freshStore) throws Exception {
		return start(freshStore, null);
	}

	/** Starts the game as above, doing atLogo while the logo shows (before the game has loaded). */
	public static Phone start(boolean freshStore, Consumer<Phone> atLogo) throws Exception {
		for (int attempt = 1;; attempt++) {
			// One emulator serves every phone of this JVM: a second one races the first for the display.
			// Starting ends the last MIDlet, which saves its data; the game reads the store only after
			// its logo.
			boolean running = MIDletBridge.getMicroEmulator() instanceof Common;
			if (running) {
				((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
			if (freshStore) {
				delete(STORE);
			}
			if (!running) {
				Headless.main(Start.emulatorArguments(JAR, Arrays.asList("--rms", "file")));
			}
			Phone phone = new Phone();
			try {
				// Now and then MicroEmulator drops the first paint of a new MIDlet (it paints the MIDlet
				// it holds current, which is set after the game's thread has started), and the game
				// thread waits for it for good: ask the display for another.
				try {
					phone.await(() -> phone.frames > 0, 3000);
				} catch (AssertionError lost) {
					phone.display.repaint();
				}
				if (atLogo != null) {
					phone.await(() -> phone.state() == 1, 3000);
					atLogo.accept(phone);
				}
				phone.await(() -> phone.state() == 4 && phone.menu() == 0, 15000);
				return phone;
			} catch (AssertionError e) {
				// Should that not do: say where the game waits, and start once more.
				Thread.getAllStackTraces().forEach((thread, stack) -> {
					if (Arrays.toString(stack).contains("GameThread")) {
						System.err.println("stuck at start: " + thread + " " + Arrays.toString(stack));
					}
				});
				phone.stop();
				if (attempt == 2) {
					throw e;
				}
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Stops the game thread where it waits for the canvas; the next start ends the MIDlet. */
	public void stop() {
		invoke(drawGate(), "close");
	}

	/** Waits until MicroEmulator has hidden the game's canvas, which it does in a later event. */
	public void awaitCanvasHidden() {
		Object gate = drawGate();
		await(() -> !(Boolean) get(gate, "open"), 3000);
	}

	/** The gate that is open while the canvas is shown. */
	private Object drawGate() {
		return invoke(type("unnamed.GameThread"), "getDrawLock");
	}

	public void press(int key) {
		display.keyPressed(key);
		waitFrames(2);
		display.keyReleased(key);
		waitFrames(2);
	}

	public void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	public void hold(int key, int frameCount) {
		display.keyPressed(key);
		waitFrames(frameCount);
		display.keyReleased(key);
		waitFrames(1);
	}

	public void keyDown(int key) { display.keyPressed(key); }

	public void keyUp(int key) { display.keyReleased(key); }

	public void waitFrames(int count) {
		int until = frames + count;
		await(() -> frames >= until, 10000);
	}

	public void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for the game", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The colour painted at x, y of the last frame. */
	public int pixel(int x, int y) {
		return lastFrame.getRGB(x, y) & 0xffffff;
	}

	public Object current() {
		return display.getCurrent();
	}

	public void show(Object displayable) {
		display.setCurrent((javax.microedition.lcdui.Displayable) displayable);
	}

	// Reflection into the game as the emulator loaded it.

	public Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	public Object get(String className, String name) {
		return get(type(className), name);
	}

	public Object invoke(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	public Object game() { return get(get(midlet, "gameView"), "game"); }

	public Object menus() { return get(game(), "menuScreen"); }

	public int state() { return (Integer) get(game(), "state"); }

	public int menu() { return (Integer) get(menus(), "menuId"); }

	public int selected() { return ((int[]) get(menus(), "selectedIndex"))[menu()]; }

	/** Goes back with the right soft key until the main menu shows. */
	public void toMainMenu() {
		for (int i = 0; i < 4 && menu() != 0; i++) {
			press(RIGHT_SOFT);
			waitFrames(3);
		}
		awaitMenu(0);
	}

	/** Waits until the menu is shown and takes keys. */
	public void awaitMenu(int id) {
		await(() -> menu() == id && (Integer) get(menus(), "state") == 0, 5000);
	}

	/** Presses down until row is selected in the current list menu. */
	public void select(int row) {
		await(() -> (Integer) get(menus(), "state") == 0, 5000);
		for (int i = 0; i < 20 && selected() != row; i++) {
			press(DOWN);
		}
		assertTrue("row " + row + " not reached", selected() == row);
	}

	/** Selects a row and opens it with the left soft key, then waits for the next menu. */
	public void open(int row) {
		select(row);
		press(LEFT_SOFT);
		waitFrames(3);
	}
}
