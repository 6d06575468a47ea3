/*
 * Runs the menu jobs through the phone's keys and checks their results three ways: the menu number
 * shown, fields read from the game, and pixels on the screen. Each test starts its own phone and
 * the @After method stops it. A test that ends the MIDlet itself sets phone to null so it is not
 * stopped twice. exitWithYes is shared with other tests, which use it to end a run whose settings
 * must then be read again.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static race.Phone.DOWN;
import static race.Phone.LEFT;
import static race.Phone.LEFT_SOFT;
import static race.Phone.RIGHT;
import static race.Phone.RIGHT_SOFT;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Jobs 1, 2, 3, 14, 15 and 19 of the game, through its keys. */
public class MenuJobsTest {
	/** Main menu rows with SiteURL and Friend-Text set, as the shipped descriptor has them. */
	static final int PLAY = 1, RESULTS = 2, AUTHORIZATION = 3, OPTIONS = 4, HELP = 5, ABOUT = 6, FRIEND = 7, EXIT = 8;

	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void startShowsLogoThenSplashThenMainMenuWithIcons() throws Exception {
		long started = System.currentTimeMillis();
		phone = Phone.start(true);
		// The first four states must come in order, 1 to 4.
		assertEquals(Arrays.asList(1, 2, 3, 4), phone.states.subList(0, 4));
		// Logo and splash take at least four seconds before the menu.
		assertTrue(phone.menuShownAt - started >= 4000);
		// The Play row's icon, not selected: gui/start_2.png is grey.
		Object menus = phone.menus();
		int top = (Integer) phone.get(menus, "topMargin");
		int rowHeight = (Integer) phone.get(phone.type("unnamed.GameConstants"), "fontHeight");
		int listHeight = (Integer) phone.get(menus, "listHeight");
		int totalHeight = (Integer) phone.get(menus, "totalHeight");
		// The list is centred by half of listHeight minus totalHeight, and the Play row starts
		// PLAY rows below the top. Adding half a row gives its middle line.
		int playRowMiddle = top + (listHeight - totalHeight) / 2 + rowHeight * PLAY + rowHeight / 2;
		assertEquals(0x909090, phone.pixel(28, playRowMiddle));
	}

	@Test
	public void aCallWhileTheLogoShowsLeavesTheStartGoingOn() throws Exception {
		// The call's screen hides the game's canvas before the game has loaded, then gives it back.
		phone = Phone.start(true, logo -> {
			Object canvas = logo.current();
			logo.show(new Form("call"));
			logo.awaitCanvasHidden();
			logo.show(canvas);
		});
		// The start must still reach menu 0, the main menu.
		assertEquals(0, phone.menu());
	}

	@Test
	public void leftAndRightChooseTheTrackShowingItsFlagAndBestTime() throws Exception {
		phone = Phone.start(true);
		((int[]) phone.get(phone.game(), "bestTimes"))[1] = 83050;
		phone.open(PLAY);
		// Row 0 of the play menu opens menu 2, the track choice.
		phone.open(0);
		assertEquals(2, phone.menu());
		Object melbourne = ((List<?>) phone.get(phone.menus(), "items")).get(1);
		assertTrue(String.join(" ", (String[]) phone.get(melbourne, "lines")).endsWith(" 83.050"));
		Class<?> game = phone.type("unnamed.RaceGame");
		phone.press(RIGHT);
		assertEquals(1, phone.invoke(game, "getCurrentTrack"));
		// The expected name is table entry 5, the second track name.
		assertEquals("Мельбурн", phone.get(game, "currentTrackName"));
		assertEquals(83050, phone.get(game, "lapBest"));
		phone.waitFrames(2);
		// preview/melbourne.png under the title, then the flag after "Track:" below it
		assertEquals(0x409940, phone.pixel(66, 40));
		Object font = phone.get(phone.type("unnamed.GameConstants"), "font");
		// The flag starts 4 pixels after the label's width, and the pixel read lies 8 pixels into
		// it.
		int flagX = (Integer) phone.invoke(font, "stringWidth", "Трасса:") + 4;
		assertEquals(0x000080, phone.pixel(flagX + 8, 24 + 50 + 5));
		// Two presses from track 1 go to 0 and then wrap round to the last track, 4.
		phone.press(LEFT, LEFT);
		assertEquals("Сузука", phone.get(game, "currentTrackName"));
		// 1800000 is the best time a track has before any lap is kept.
		assertEquals(1800000, phone.get(game, "lapBest"));
		phone.waitFrames(2);
		assertEquals(0xffffff, phone.pixel(flagX + 8, 24 + 50 + 5));
		// The left soft key confirms the track and moves on to menu 3.
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(3, phone.menu());
	}

	@Test
	public void carColourIsChosenWithLeftAndRightAndShownTinted() throws Exception {
		phone = Phone.start(true);
		phone.open(PLAY);
		phone.open(1);
		// Row 1 of the play menu opens menu 5, the car colour.
		assertEquals(5, phone.menu());
		phone.press(RIGHT);
		assertEquals(0x40ffff, phone.get("unnamed.RaceGame", "carColor"));
		phone.waitFrames(2);
		// The preview car's white body masked with the colour.
		assertEquals(0x40ffff, phone.pixel(65, 65));
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		// Back on menu 1, reopening row 1 must find that row still selected.
		assertEquals(1, phone.menu());
		phone.open(1);
		assertEquals(1, phone.selected());
	}

	@Test
	public void optionsToggleAndAreReadAgainAfterExitAndRestart() throws Exception {
		phone = Phone.start(true);
		phone.open(OPTIONS);
		assertEquals(25, phone.menu());
		Class<?> game = phone.type("unnamed.RaceGame");
		String[] flags = { "effectsEnabled", "musicEnabled", "vibrationEnabled", "showTurnIndicator" };
		// Rows 0 to 3 each toggle one of the flags, in the order listed.
		for (int row = 0; row < 4; row++) {
			boolean before = (Boolean) phone.get(game, flags[row]);
			phone.open(row);
			assertEquals(!before, phone.get(game, flags[row]));
		}
		phone.open(4);
		assertFalse((Boolean) phone.get(phone.type("unnamed.GameEngine"), "useSimpleControls"));
		phone.open(5);
		assertFalse((Boolean) phone.get(phone.type("unnamed.Car"), "ghostEnabled"));
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		phone.open(PLAY);
		phone.open(1);
		// Two presses right set the colour to 0x00ff00. The soft keys confirm it and go back, so
		// it is among the saved settings.
		phone.press(RIGHT, RIGHT, LEFT_SOFT, RIGHT_SOFT);
		exitWithYes(phone);

		// A second start must read back the values stored before the exit.
		phone = Phone.start(false);
		game = phone.type("unnamed.RaceGame");
		for (String flag : flags) {
			assertFalse(flag, (Boolean) phone.get(game, flag));
		}
		assertFalse((Boolean) phone.get(phone.type("unnamed.GameEngine"), "useSimpleControls"));
		assertFalse((Boolean) phone.get(phone.type("unnamed.Car"), "ghostEnabled"));
		assertEquals(0x00ff00, phone.get(game, "carColor"));
	}

	@Test
	public void helpTopicsAndAboutOpenAndScroll() throws Exception {
		phone = Phone.start(true);
		phone.open(HELP);
		assertEquals(26, phone.menu());
		// Topics 0 to 4 open menus 27 to 31, and the left soft key returns to 26.
		for (int topic = 0; topic < 5; topic++) {
			phone.open(topic);
			assertEquals(27 + topic, phone.menu());
			phone.press(LEFT_SOFT);
			phone.waitFrames(3);
			assertEquals(26, phone.menu());
		}
		phone.open(3);
		// scrollOffsets is indexed by menu number; topic 3 is menu 30.
		int[] scroll = (int[]) phone.get(phone.menus(), "scrollOffsets");
		phone.hold(DOWN, 10);
		assertTrue(scroll[30] > 0);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		// About is menu 32, and the right soft key leaves it for menu 0.
		phone.open(ABOUT);
		assertEquals(32, phone.menu());
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		assertEquals(0, phone.menu());
	}

	@Test
	public void exitWithYesEndsTheMidletAndNoStays() throws Exception {
		phone = Phone.start(true);
		phone.open(EXIT);
		// Menu 33 asks to confirm; the right soft key answers No and returns to menu 0.
		assertEquals(33, phone.menu());
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		assertEquals(0, phone.menu());
		exitWithYes(phone);
		// The MIDlet has ended and its phone is stopped, so @After must not stop it again.
		phone = null;
	}

	/** Exit, Yes: waits until the MIDlet has ended, then stops its game thread. */
	static void exitWithYes(Phone phone) {
		phone.select(EXIT);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(33, phone.menu());
		// Only keyDown is sent: the MIDlet ends before a key-up would matter.
		phone.keyDown(LEFT_SOFT);
		// The MIDlet context becomes null once the MIDlet has been destroyed.
		phone.await(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
		phone.stop();
	}
}
