/*
 * Checks the race's rules by building and calling the game's own classes through the emulator's
 * class loader, without driving the race. One phone serves the whole class, so every test shares
 * the same game object and its fields, such as lapBest. newInstance builds objects by constructor
 * arity, and each track query goes through a helper that first moves the camera to the point,
 * because the track only answers for what is in view.
 */
package race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The rules the race rests on: track files and geometry, laps and replays, the car. */
public class RaceRulesTest {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start(true);
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	private Object newInstance(String type, Object... args) throws Exception {
		// The first public constructor with the right number of parameters is taken, whatever its
		// parameter types.
		for (java.lang.reflect.Constructor<?> c : phone.type(type).getConstructors()) {
			if (c.getParameterCount() == args.length) {
				return c.newInstance(args);
			}
		}
		throw new AssertionError(type);
	}

	private Object view() throws Exception {
		// The view rectangle is 132 by 176, the same size as the image the turn test draws into.
		return newInstance("unnamed.Rect", (short) 0, (short) 0, (short) 132, (short) 176);
	}

	private Object load(String path) throws Exception {
		Object track = newInstance("unnamed.Track", view());
		phone.invoke(track, "loadTrack", path);
		// The empty loop calls loadNextChunk until it returns true; the missing-track case ends
		// only because it does so too.
		while (!(Boolean) phone.invoke(track, "loadNextChunk")) {
		}
		return track;
	}

	private int loadStep() {
		return (Short) phone.get("unnamed.Track", "loadStep");
	}

	@Test
	public void everyTrackFileLoadsWholeAndAMissingOneStopsAtTheStart() throws Exception {
		for (String path : (String[]) phone.get("unnamed.GameConstants", "tracks")) {
			Object track = load(path);
			// A whole load ends at step 8; loadStep is a static field of Track, so it reads the
			// last load.
			assertEquals(path, 8, loadStep());
			phone.invoke(track, "finishLoad");
			assertTrue(path, ((Object[]) phone.get(track, "marks")).length >= 2);
			assertTrue(path, ((Object[]) phone.get(track, "areas")).length >= 1);
			assertTrue(path, ((Object[]) phone.get(track, "sprites")).length >= 1);
			// Each tile row, tilesY of them, must have its own image.
			assertEquals(path, (int) (Short) phone.get(track, "tilesY"), ((Object[]) phone.get(track, "tileImages")).length);
		}
		load("/no-such-track");
		assertEquals(0, loadStep());
	}

	@Test
	public void roadTurnAndAreaDecideWhereTheCarIs() throws Exception {
		Object track = load("/monza");
		phone.invoke(track, "finishLoad");
		assertTrue(onRoad(track, 600, 600));
		// 30 px below a point on the road is off it, and 50 px below lies the crash area.
		assertFalse(onRoad(track, 600, 630));
		assertTrue(inArea(track, 600, 650));
		assertFalse(inArea(track, 600, 560));
		// The corner at 950,600 turns about 870,520 between radius 56 and 104, from 270 to 360 degrees.
		assertTrue(onRoad(track, 927, 577));
		assertFalse(onRoad(track, 870, 520));
		// The mirror point is just as far from the centre but out of the 270 to 360 degree sweep.
		assertFalse(onRoad(track, 813, 463));
		// Only what the camera sees counts.
		phone.invoke(track, "updateCamera", (short) 1200, (short) 880);
		// With the camera at 1200,880 the point 600,600 is out of view, so it is no longer on the
		// road.
		assertFalse((Boolean) phone.invoke(track, "isOnRoad", (short) 600, (short) 600));
	}

	@Test
	public void aTurnWithoutSweepDrawsNoCurbsAndReturns() throws Exception {
		Object turn = newInstance("unnamed.TrackTurn", view());
		Object image = phone.invoke(phone.type("javax.microedition.lcdui.Image"), "createImage", 132, 176);
		Object graphics = phone.invoke(image, "getGraphics");
		// A draw that never returns leaves the thread alive; being a daemon, it cannot keep the
		// JVM running.
		Thread draw = new Thread(() -> phone.invoke(turn, "draw", graphics, (short) 0, (short) 0));
		draw.setDaemon(true);
		draw.start();
		draw.join(5000);
		assertFalse(draw.isAlive());
	}

	@Test
	public void anImageContainerOf200EntriesHasItsPaletteLast() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// 200 does not fit a signed byte, so the count must be read unsigned to get 200 entries.
		out.writeByte(200);
		for (int n = 0; n < 199; n++) {
			out.writeShort(1);
		}
		// 199 entries of size 1 and a last one of 4, whose bytes follow the 199 data bytes.
		out.writeShort(4);
		out.write(new byte[199]);
		out.write(new byte[] { 1, 0x12, 0x34, 0x56 });
		Path folder = Files.createTempDirectory("race");
		Files.write(folder.resolve("many.bin"), bytes.toByteArray());
		((MIDletClassLoader) phone.midlet.getClass().getClassLoader()).addURL(folder.toUri().toURL());
		byte[] palette = (byte[]) phone.invoke(phone.type("unnamed.PngImageLoader"), "loadPalette", "/many.bin");
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, palette);
	}

	private boolean onRoad(Object track, int x, int y) {
		phone.invoke(track, "updateCamera", (short) x, (short) y);
		return (Boolean) phone.invoke(track, "isOnRoad", (short) x, (short) y);
	}

	private boolean inArea(Object track, int x, int y) {
		phone.invoke(track, "updateCamera", (short) x, (short) y);
		return (Boolean) phone.invoke(track, "isInArea", (short) x, (short) y);
	}

	@Test
	public void checkpointsInOrderThenTheFinishMakeALapAndASkippedOneIsTheWrongWay() throws Exception {
		Object track = load("/monza");
		phone.invoke(track, "finishLoad");
		// Loaded with every checkpoint collected: crossing the line (x > 630, in view) starts a lap.
		assertFalse(finish(track, 600, 600));
		// The line is crossed only past x 630, so 600 is short of it and 650 finishes.
		assertTrue(finish(track, 650, 600));
		phone.invoke(track, "setMarksCollected", false);
		assertFalse(finish(track, 650, 600));
		// Checkpoints: 950,450  600,300  250,450, then 570,600 before the line.
		assertFalse(mark(track, 950, 450, true));
		// 950,450 is the first checkpoint in order; jumping to 250,450 skips one and reports the
		// wrong way, with finishing false too.
		assertTrue(mark(track, 250, 450, true));
		assertTrue(mark(track, 250, 450, false));
		assertFalse(mark(track, 600, 300, true));
		// After 600,300 the same point is in order again, so it no longer reports the wrong way.
		assertFalse(mark(track, 250, 450, true));
		// The finish still fails until the last checkpoint at 570,600 is crossed.
		assertFalse(finish(track, 650, 600));
		assertFalse(mark(track, 570, 600, true));
		assertTrue(finish(track, 650, 600));
	}

	private boolean finish(Object track, int x, int y) {
		phone.invoke(track, "updateCamera", (short) x, (short) y);
		return (Boolean) phone.invoke(track, "checkFinish", (short) x, (short) y);
	}

	private boolean mark(Object track, int x, int y, boolean finishing) {
		phone.invoke(track, "updateCamera", (short) x, (short) y);
		return (Boolean) phone.invoke(track, "crossMark", (short) x, (short) y, finishing);
	}

	@Test
	public void onlyAFasterLapIsOfferedAndNoAtMenu4DropsIt() throws Exception {
		Object game = phone.game();
		Class<?> raceGame = phone.type("unnamed.RaceGame");
		Vector<Object> replay = new Vector<>();
		// lapBest starts at 1800000 ms, so an equal time is not faster; 40000 is, and once stored
		// it is not faster than itself.
		assertFalse((Boolean) phone.invoke(game, "offerDemo", 1800000L, replay));
		assertTrue((Boolean) phone.invoke(game, "offerDemo", 40000L, replay));
		assertFalse((Boolean) phone.invoke(game, "offerDemo", 40000L, replay));
		assertEquals(40000, phone.get(raceGame, "lapBest"));
		phone.invoke(game, "exitRace");
		phone.awaitMenu(4);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFrames(3);
		assertEquals(44, phone.menu());
		// No at menu 4 puts lapBest back to 1800000, drops the pending replay and leaves bestTimes
		// unchanged.
		assertEquals(1800000, phone.get(raceGame, "lapBest"));
		assertNull(phone.get(game, "pendingDemo"));
		assertEquals(1800000, ((int[]) phone.get(game, "bestTimes"))[0]);
	}

	@Test
	public void replayBytesAreACountThenFourBigEndianIntsPerFrame() throws Exception {
		Object game = phone.game();
		Vector<Object> replay = new Vector<>();
		for (int n = 0; n < 3; n++) {
			Object frame = newInstance("unnamed.DemoFrame");
			phone.set(frame, "time", n * 16384);
			phone.set(frame, "x", n + 100);
			phone.set(frame, "y", -n);
			phone.set(frame, "angle", 90 << 16);
			replay.add(frame);
		}
		byte[] bytes = (byte[]) phone.invoke(game, "demoToBytes", replay);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeInt(3);
		// The layout is a 4-byte count, then 16 bytes per frame: 3 frames make 52 bytes.
		for (int n = 0; n < 3; n++) {
			out.writeInt(n * 16384);
			out.writeInt(n + 100);
			out.writeInt(-n);
			out.writeInt(90 << 16);
		}
		assertArrayEquals(expected.toByteArray(), bytes);
		Vector<?> back = (Vector<?>) phone.invoke(game, "bytesToDemo", bytes);
		assertEquals(3, back.size());
		assertEquals(-2, phone.get(back.get(2), "y"));
		// A cut replay keeps the frames read before the cut; no count, no replay.
		assertEquals(2, ((Vector<?>) phone.invoke(game, "bytesToDemo", java.util.Arrays.copyOf(bytes, 40))).size());
		assertNull(phone.invoke(game, "bytesToDemo", new byte[2]));
		// The cast passes a single null argument instead of a null varargs array.
		assertNull(phone.invoke(game, "bytesToDemo", (Object) null));
	}

	@Test
	public void carTurnsAtTwoRatesSpeedsUpWithFadingThrustAndStaysOnTheMap() throws Exception {
		Object car = newInstance("unnamed.Car", view(), null);
		phone.invoke(car, "loadAssets", 0xffffff);
		phone.invoke(car, "setBounds", 1000 << 16, 1000 << 16);
		phone.set(car, "velocity", 0);
		// Heading and velocity are 16.16 fixed point; at zero velocity turning does nothing.
		phone.invoke(car, "turnRight", 1000L);
		assertEquals(0, phone.get(car, "heading"));
		phone.set(car, "velocity", 50 << 16);
		phone.invoke(car, "turnRight", 1000L);
		// At 50 a second of turning right gives 90 degrees; at 10, turning left takes off only 45.
		assertEquals(90, (Integer) phone.get(car, "heading") >> 16);
		phone.set(car, "velocity", 10 << 16);
		phone.invoke(car, "turnLeft", 1000L);
		assertEquals(45, (Integer) phone.get(car, "heading") >> 16);

		phone.set(car, "heading", 0);
		phone.invoke(car, "turnLeft", 0L);
		phone.set(car, "posX", 500 << 16);
		phone.set(car, "posY", 500 << 16);
		phone.set(car, "velocity", 0);
		phone.set(car, "state", (byte) 1);
		phone.invoke(car, "update", 1000L);
		// getSpeed doubles the velocity: accelerating for a second from 0 reaches 40, shown as 80.
		assertEquals(80, phone.invoke(car, "getSpeed"));
		phone.set(car, "velocity", 110 << 16);
		phone.invoke(car, "update", 1000L);
		// From 110 the same second adds only 20, to 130, so thrust fades at higher speed.
		assertEquals(260, phone.invoke(car, "getSpeed"));
		phone.set(car, "state", (byte) 0);
		phone.invoke(car, "update", 1000L);
		// Without thrust the car loses 5 a second, from 130 to 125.
		assertEquals(250, phone.invoke(car, "getSpeed"));
		// getSpeed doubles the velocity. Off the road the brake takes over above 20; speed never goes below 0.
		phone.set(car, "offRoad", true);
		phone.set(car, "state", (byte) 1);
		phone.invoke(car, "update", 1000L);
		// Off the road with thrust, 125 falls to 25, shown as 50.
		assertEquals(50, phone.invoke(car, "getSpeed"));
		phone.set(car, "state", (byte) 2);
		phone.invoke(car, "update", 1000L);
		assertEquals(0, phone.invoke(car, "getSpeed"));
		// Heading 0 is +x: the car stops at the map's edge.
		phone.set(car, "offRoad", false);
		phone.set(car, "velocity", 200 << 16);
		phone.set(car, "posX", 990 << 16);
		phone.invoke(car, "update", 1000L);
		// With bounds at 1000 and heading along +x, a second at 200 from 990 leaves the car at
		// 990.
		assertEquals(990, (Integer) phone.get(car, "posX") >> 16);
	}
}
