/*
 * Drives the game through the emulator with key presses and checks races by reading the game's
 * fields through Phone's reflection. The helpers build on each other: trackMenu reaches menu 3,
 * race starts from there, lapToKeep races a lap and leaves to menu 4, and keepLap answers that
 * prompt, each asserting the menu it ends on so a later test fails at the step that went wrong.
 * Each test starts its own phone, most with an empty record store, and stop ends it afterwards.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static race.Phone.DOWN;
import static race.Phone.LEFT_SOFT;
import static race.Phone.RIGHT_SOFT;
import static race.Phone.UP;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Jobs 4 to 9 and 20: the race and what is kept of it. */
public class RaceJobsTest {
	/** Menu 3 rows: Race, ghost, replay. */
	static final int RACE = 2, GHOST = 3, REPLAY = 4;
	private Phone phone;

	@After
	public void stop() {
		// phone stays null when Phone.start threw, so there is no game thread to stop.
		if (phone != null) {
			phone.stop();
		}
	}

	/** Main menu, Play, Choose track, Select (the current track): menu 3. */
	static void trackMenu(Phone phone) {
		phone.toMainMenu();
		phone.open(MenuJobsTest.PLAY);
		phone.open(0);
		// This is a plain press, not open, so the highlighted row of the track list is taken as it
		// is.
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(3, phone.menu());
	}

	static Driver race(Phone phone) {
		trackMenu(phone);
		phone.open(RACE);
		Driver driver = new Driver(phone);
		driver.waitForGreen();
		return driver;
	}

	/** Races one lap and leaves through the pause menu: menu 4 asks to keep it. */
	static int lapToKeep(Phone phone) {
		Driver driver = race(phone);
		// Reaching lap 2 means one crossing has been timed, so GameEngine.bestTime already holds
		// that lap.
		driver.lapUntil(() -> driver.lap() == 2, 80000);
		int lap = (Integer) phone.get(phone.type("unnamed.GameEngine"), "bestTime");
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		// Menu 34 is the pause menu that the left soft key brings up during the race.
		assertEquals(34, phone.menu());
		// Row 3 leaves the race; with a timed lap the game offers to keep it, so it waits for menu
		// 4.
		phone.open(3);
		phone.await(() -> phone.state() == 4 && phone.menu() == 4, 5000);
		return lap;
	}

	/** Races one lap and keeps it: Yes at menu 4, No at menu 44, back on menu 3. */
	static int keepLap(Phone phone) {
		int lap = lapToKeep(phone);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(44, phone.menu());
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		assertEquals(3, phone.menu());
		return lap;
	}

	@Test
	public void lapStartsAtTheLineAndIsTimedAtTheNextCrossing() throws Exception {
		phone = Phone.start(true);
		Driver driver = race(phone);
		// The car crosses the line once within 20 s to start lap 1; the full lap then gets up to
		// 80 s.
		driver.lapUntil(() -> driver.lap() == 1, 20000);
		driver.lapUntil(() -> driver.lap() == 2, 80000);
		Class<?> engine = phone.type("unnamed.GameEngine");
		int best = (Integer) phone.get(engine, "bestTime");
		// The lap must lie between 5 s and the 80 s the test allows for it.
		assertTrue(best > 5000 && best < 80000);
		assertEquals(best, phone.get("unnamed.RaceGame", "lapBest"));
		// The store is empty at start, so the first timed lap is always a new record.
		assertEquals(true, phone.get(engine, "newRecord"));
	}

	@Test
	public void offTheRoadSlowsAndTurningBackToALaterCheckpointShowsTheWrongWaySign() throws Exception {
		phone = Phone.start(true);
		Driver driver = race(phone);
		Class<?> engine = phone.type("unnamed.GameEngine");
		// lineX is 140 px ahead of where the car waits, so driving 200 px past it crosses the
		// line.
		double lineX = driver.x() + 140, roadY = driver.y();
		driver.towards(lineX + 200, roadY, () -> driver.lap() == 1, 10000);
		// Left of the first straight lies grass: off the road the car brakes.
		driver.towards(driver.x() + 30, roadY - 200, () -> (Boolean) phone.get(driver.car(), "offRoad"), 5000);
		// The speed is sampled once the car is on grass and must fall within the next 10 frames.
		double fast = driver.velocity();
		phone.waitFrames(10);
		assertTrue(driver.velocity() < fast);
		// Back over the line to the last checkpoint, 60 px before it.
		driver.speed = 40;
		driver.towards(lineX - 60, roadY, () -> (Boolean) phone.get(engine, "showWarning"), 20000);
		// Driving back over the line does not count as a lap, so the counter stays at 1.
		assertEquals(1, driver.lap());
	}

	@Test
	public void pauseMenuContinuesOrLeavesAndHidingTheCanvasPauses() throws Exception {
		phone = Phone.start(true);
		Driver driver = race(phone);
		// Reaching lap 1 makes sure the race clock is running before pausing.
		driver.towards(driver.x() + 300, driver.y(), () -> driver.lap() == 1, 8000);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(34, phone.menu());
		// Row 2 of the pause menu continues: the race is in state 5 and stays paused until a key
		// is pressed.
		phone.open(2);
		assertEquals(5, phone.state());
		Class<?> game = phone.type("unnamed.RaceGame");
		assertEquals(true, phone.get(game, "racePaused"));
		phone.press(UP);
		assertEquals(false, phone.get(game, "racePaused"));
		int raceTime = (Integer) phone.get(phone.type("unnamed.GameEngine"), "raceTime");
		phone.waitFrames(10);
		// raceTime growing over 10 frames shows the clock runs again after UP.
		assertTrue((Integer) phone.get(phone.type("unnamed.GameEngine"), "raceTime") > raceTime);

		Object canvas = phone.current();
		Form call = new Form("call");
		// Showing another displayable hides the canvas, as an incoming call would; the game must
		// reach state 7.
		phone.show(call);
		phone.await(() -> phone.current() == call && phone.state() == 7, 5000);
		Thread.sleep(300);
		phone.show(canvas);
		phone.waitFrames(3);
		// On return the pause menu is shown rather than the race going on.
		assertEquals(34, phone.menu());
		phone.open(3);
		// No lap was timed, so leaving goes straight back to menu 3 without the keep prompt of
		// menu 4.
		phone.await(() -> phone.state() == 4 && phone.menu() == 3, 5000);
	}

	@Test
	public void yesKeepsAFasterLapInResultsAndAfterRestart() throws Exception {
		phone = Phone.start(true);
		int lap = keepLap(phone);
		assertEquals(lap, ((int[]) phone.get(phone.game(), "bestTimes"))[0]);
		assertNotEquals(0, ((int[]) phone.get(phone.game(), "recordIds"))[0]);
		phone.toMainMenu();
		phone.open(MenuJobsTest.RESULTS);
		assertEquals(6, phone.menu());
		String[] lines = (String[]) phone.get(((List<?>) phone.get(phone.menus(), "items")).get(0), "lines");
		// The results line ends in seconds and milliseconds, e.g. a lap of 61234 ms gives "
		// 61.234".
		assertTrue(lines[0], lines[0].endsWith(String.format(" %d.%03d", lap / 1000, lap % 1000)));
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		MenuJobsTest.exitWithYes(phone);
		// false keeps the record store, so the kept time must come back from it after the new
		// start.
		phone = Phone.start(false);
		assertEquals(lap, ((int[]) phone.get(phone.game(), "bestTimes"))[0]);
	}

	@Test
	public void theGhostDrivesTheStoredLapBesideTheCar() throws Exception {
		phone = Phone.start(true);
		keepLap(phone);
		phone.open(GHOST);
		Driver driver = new Driver(phone);
		driver.waitForGreen();
		Object car = driver.car();
		// For a ghost race the car carries the stored replay.
		assertNotNull(phone.get(car, "replay"));
		driver.lapUntil(() -> driver.lap() == 1, 20000);
		int ghostX = (Integer) phone.get(car, "renderX");
		driver.lapUntil(() -> (Integer) phone.get(car, "renderX") != ghostX, 5000);
		// renderX and renderY are 16.16 fixed point, so dividing by 65536 gives pixels: 500 << 16
		// becomes 500.
		int distance = (int) Math.hypot((Integer) phone.get(car, "renderX") / 65536.0 - driver.x(), (Integer) phone.get(car, "renderY") / 65536.0 - driver.y());
		assertTrue("ghost " + distance + " px away", distance < 150);
	}

	@Test
	public void theStoredLapReplaysThenTheEndScreenLeadsBack() throws Exception {
		phone = Phone.start(true);
		int lap = keepLap(phone);
		phone.open(REPLAY);
		Driver driver = new Driver(phone);
		phone.await(() -> driver.state() == 11, 10000);
		Object car = driver.car();
		int x = (Integer) phone.get(car, "renderX");
		phone.waitFrames(20);
		assertNotEquals(x, phone.get(car, "renderX"));
		// The replay runs about as long as the kept lap, plus 10 s of slack before state 12.
		phone.await(() -> driver.state() == 12, lap + 10000);
		phone.press(LEFT_SOFT);
		phone.await(() -> phone.state() == 4 && phone.menu() == 3, 5000);
	}

	@Test
	public void menuAndRaceMusicEngineAndSkidSoundsAndVibrationOnACrash() throws Exception {
		phone = Phone.start(true);
		List<Object> vibrations = new CopyOnWriteArrayList<>();
		Device device = DeviceFactory.getDevice();
		// The proxy forwards every Device call to the real device and records the first argument
		// of each vibrate call.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations.add(args[0]);
					}
					return method.invoke(device, args);
				}));
		try {
			Object music = phone.get(phone.game(), "musicPlayer");
			assertNotNull(((Object[]) phone.get(music, "players"))[0]);
			Driver driver = race(phone);
			Object car = driver.car();
			assertEquals(0, phone.get(car, "currentSound"));
			driver.towards(driver.x() + 300, driver.y(), () -> driver.velocity() > 60, 8000);
			phone.keyDown(DOWN);
			// Holding DOWN above 60 must switch the car's sound to 3 within 3 s.
			phone.await(() -> ((Integer) phone.get(car, "currentSound")) == 3, 3000);
			phone.keyUp(DOWN);
			// Off the road to the right, into the crash area beside the first straight.
			driver.towards(driver.x() + 80, driver.y() + 80, () -> driver.state() == 3, 8000);
			// A single crash gives exactly one vibration, of 500.
			assertEquals(1, vibrations.size());
			assertEquals(500, vibrations.get(0));
			phone.press(LEFT_SOFT);
			phone.await(() -> phone.state() == 4 && phone.menu() == 3, 5000);

			phone.toMainMenu();
			phone.open(MenuJobsTest.OPTIONS);
			phone.open(0);
			// After row 0 of the options is opened, effectsEnabled reads false.
			assertFalse((Boolean) phone.get(phone.type("unnamed.RaceGame"), "effectsEnabled"));
			phone.press(RIGHT_SOFT);
			phone.waitFrames(3);
			race(phone);
			int ambience = (Integer) phone.get(phone.type("unnamed.RaceGame"), "ambienceId");
			assertTrue(ambience == 2 || ambience == 3);
			// Even then the race's ambience track, 2 or 3, has a loaded player.
			assertNotNull(((Object[]) phone.get(music, "players"))[ambience]);
		} finally {
			// The real device goes back in place whether or not the test passed.
			DeviceFactory.setDevice(device);
		}
	}
}
