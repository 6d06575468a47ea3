/*
 * Runs the online jobs end to end through the phone's keys: registering and logging in, sending a
 * lap to the record server and fetching one from it, records and invitations by SMS, and the site
 * row. Each test gets a fresh RecordServer, and HTTP is pointed at it before the phone starts. SMS
 * results are read from Connection.delivered, whose size is taken before an action so the new
 * message's index is known. type, account and trackResults are shared with OnlineRulesTest, and
 * keepLap and lapToKeep come from RaceJobsTest.
 */
package race;

import static org.junit.Assert.assertEquals;
import static race.Phone.LEFT_SOFT;
import static race.Phone.RIGHT_SOFT;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import stubs.RecordServer;
import stubs.Start;

/** Jobs 10 to 13 and 16 to 18, with the record server and SMS network stand-ins. */
public class OnlineJobsTest {
	/** Menu 7 rows: clear, download, SMS, internet. */
	static final int DOWNLOAD = 3, SMS = 4, INTERNET = 5;
	private RecordServer server;
	private Phone phone;

	@Before
	public void startServer() throws Exception {
		server = new RecordServer(0);
		Start.pointHttpAt(server);
	}

	@After
	public void stop() {
		server.stop();
		if (phone != null) {
			phone.stop();
		}
	}

	/** Types letters with the multi-tap keys 2-9, waiting for each letter to be taken. */
	static void type(Phone phone, String letters) throws InterruptedException {
		// Index 0 is key '2', so key index k is pressed as '2' + k.
		String[] keys = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
		for (char letter : letters.toCharArray()) {
			for (int key = 0; key < keys.length; key++) {
				// indexOf gives -1 for a letter not on the key, which makes zero taps. Only the
				// key holding the letter is pressed: 'c' is three taps on '2'.
				int taps = keys[key].indexOf(letter) + 1;
				for (int tap = 0; tap < taps; tap++) {
					phone.press('2' + key);
				}
			}
			// The pause lets the letter be accepted, so a next letter on the same key starts a new
			// letter instead of cycling on.
			Thread.sleep(900);
		}
	}

	/** Main menu, Authorization, Register (row 0) or Log in (row 1), name and password. */
	static void account(Phone phone, int row, String name, String password) throws InterruptedException {
		phone.open(MenuJobsTest.AUTHORIZATION);
		phone.open(row);
		// Menu 18 takes the name and menu 19 the password.
		assertEquals(18, phone.menu());
		type(phone, name);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(19, phone.menu());
		type(phone, password);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
	}

	/** Back to the main menu, Results, the first track: menu 7. */
	static void trackResults(Phone phone) {
		phone.toMainMenu();
		phone.open(MenuJobsTest.RESULTS);
		phone.open(0);
		// Row 0 of the results menu is the first track, menu 7.
		assertEquals(7, phone.menu());
	}

	@Test
	public void registerOverTheInternetAndBySmsThenLogIn() throws Exception {
		phone = Phone.start(true);
		phone.open(MenuJobsTest.AUTHORIZATION);
		phone.open(0);
		// No name yet: OK stays; a typed letter is deleted with the right soft key.
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(18, phone.menu());
		type(phone, "x");
		// The right soft key deletes the typed letter, leaving an empty text.
		phone.press(RIGHT_SOFT);
		assertEquals("", phone.get(phone.get(phone.menus().getClass(), "textInput"), "text"));
		type(phone, "ivan");
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		type(phone, "dog");
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		// Menu 20 follows name and password; its row 1 registers over the internet and must reach
		// menu 23.
		assertEquals(20, phone.menu());
		phone.open(1);
		assertEquals(23, phone.menu());
		Class<?> game = phone.type("unnamed.RaceGame");
		// The name was typed in lower case and is held with a capital first letter, as is the key.
		assertEquals("Ivan", phone.invoke(game, "getUserId"));
		assertEquals("Dog", phone.invoke(game, "getUserKey"));

		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		phone.open(0);
		// One press per letter of the four-letter name already held, which clears it before a new
		// name is typed.
		phone.press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
		type(phone, "max");
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		type(phone, "cat");
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		int sent = Connection.delivered.size();
		// Row 0 registers by SMS. The message holds the name, the key, and the CRC32 of name plus
		// key as a signed int.
		phone.open(0);
		phone.awaitMenu(21);
		CRC32 crc = new CRC32();
		crc.update("MaxCat".getBytes());
		assertEquals("5555: RACELOGIN Max Cat " + (int) crc.getValue(), Connection.delivered.get(sent));

		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		// Logging in offers the last name.
		account(phone, 1, "", "owl");
		assertEquals(0, phone.menu());
		assertEquals("Max", phone.invoke(game, "getUserId"));
		assertEquals("Owl", phone.invoke(game, "getUserKey"));
	}

	@Test
	public void uploadSendsTheBestLapOnlyWhenTheServersIsWorse() throws Exception {
		phone = Phone.start(true);
		account(phone, 0, "ivan", "dog");
		phone.open(1);
		phone.press(LEFT_SOFT, RIGHT_SOFT);
		phone.waitFrames(3);
		// keepLap drives a lap and returns its time, which is the time the server must then hold
		// for track 0.
		int lap = RaceJobsTest.keepLap(phone);
		trackResults(phone);
		phone.open(INTERNET);
		assertEquals(12, phone.menu());
		phone.press(LEFT_SOFT);
		phone.awaitMenu(15);
		assertEquals(lap, serverTime(0));
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		phone.open(INTERNET);
		phone.press(LEFT_SOFT);
		// Sending again with the server's time no slower must end in menu 16 instead of 15.
		phone.awaitMenu(16);
	}

	static int serverTime(int track) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://wap.racegame.example/?time=" + track).openConnection();
		byte[] time = http.getInputStream().readAllBytes();
		// The server sends the time as four little-endian bytes, bitwise inverted; ~ restores it,
		// so -3001 reads as 3000.
		return ~((time[0] & 255) | (time[1] & 255) << 8 | (time[2] & 255) << 16 | time[3] << 24);
	}

	@Test
	public void aBetterServerLapIsDownloadedAndReplayed() throws Exception {
		phone = Phone.start(true);
		trackResults(phone);
		phone.open(DOWNLOAD);
		phone.awaitMenu(10);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		// Another player's upload: a 3 s lap along the first straight.
		Vector<Object> lap = new Vector<>();
		Class<?> frame = phone.type("unnamed.DemoFrame");
		// Thirteen samples 0.25 s apart (16384 in 16.16), from x 400 to 640 at y 600, ending at
		// 3.0 s.
		for (int n = 0; n <= 12; n++) {
			Object sample = frame.getConstructor().newInstance();
			phone.set(sample, "time", n * 16384);
			phone.set(sample, "x", (400 + 20 * n) << 16);
			phone.set(sample, "y", 600 << 16);
			lap.add(sample);
		}
		// Sent as a 3000 ms lap, faster than any lap kept by driving.
		upload(3000, (byte[]) phone.invoke(phone.game(), "demoToBytes", lap));

		// A profile with a slower lap of its own takes it.
		RaceJobsTest.keepLap(phone);
		trackResults(phone);
		phone.open(DOWNLOAD);
		// With the slower lap of its own, the download now ends in menu 9 instead of 10.
		phone.awaitMenu(9);

		phone.press(LEFT_SOFT);
		RaceJobsTest.trackMenu(phone);
		phone.open(RaceJobsTest.REPLAY);
		Driver driver = new Driver(phone);
		// State 11 while the replay runs. The car must pass x 500, so the samples are played, and
		// the replay then ends in state 12.
		phone.await(() -> driver.state() == 11, 10000);
		phone.await(() -> (Integer) phone.get(driver.car(), "renderX") > 500 << 16, 5000);
		phone.await(() -> driver.state() == 12, 10000);
	}

	/** An upload as another phone sends it: id, key, track, time byte, replay, CRC byte. */
	static void upload(int millis, byte[] replay) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("OlgaFox".getBytes());
		body.write(0);
		// OutputStream.write(int) keeps only the low eight bits, so the time and the CRC each take
		// one byte.
		body.write(~millis);
		body.write(replay);
		CRC32 crc = new CRC32();
		crc.update(replay);
		body.write((int) crc.getValue());
		HttpURLConnection http = (HttpURLConnection) new URL("http://wap.racegame.example/").openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(body.toByteArray());
		assertEquals(200, http.getResponseCode());
	}

	@Test
	public void recordBySmsCarriesPrefixNameKeyTrackInvertedTimeAndChecksum() throws Exception {
		phone = Phone.start(true);
		account(phone, 1, "ivan", "dog");
		int lap = RaceJobsTest.keepLap(phone);
		trackResults(phone);
		phone.open(SMS);
		assertEquals(11, phone.menu());
		int sent = Connection.delivered.size();
		phone.press(LEFT_SOFT);
		phone.awaitMenu(13);
		CRC32 crc = new CRC32();
		// The checksum covers track 0 as four zero bytes, then the lap time little-endian. The
		// text carries the lap inverted.
		crc.update(new byte[] { 0, 0, 0, 0, (byte) lap, (byte) (lap >> 8), (byte) (lap >> 16), (byte) (lap >> 24) });
		assertEquals("5555: RACE Ivan Dog 0 " + ~lap + " " + (int) crc.getValue(), Connection.delivered.get(sent));
	}

	@Test
	public void tellAFriendSendsTheTextToTheTypedNumberOrShowsIt() throws Exception {
		phone = Phone.start(true);
		phone.open(MenuJobsTest.FRIEND);
		assertEquals(38, phone.menu());
		int sent = Connection.delivered.size();
		answerForm("1234", 0);
		phone.awaitMenu(0);
		// OK with a number sends the invitation text to that number.
		assertEquals("1234: Попробуй гонку на телефоне: wap.racegame.example", Connection.delivered.get(sent));
		// No number: the text is shown to send by hand; Cancel goes back.
		phone.open(MenuJobsTest.FRIEND);
		answerForm("", 0);
		phone.awaitMenu(39);
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		phone.open(MenuJobsTest.FRIEND);
		// Cancel sends nothing, so only one message was added since the count was taken.
		answerForm("5678", 1);
		phone.awaitMenu(0);
		assertEquals(sent + 1, Connection.delivered.size());
		// With No-SMS set the row shows the text instead.
		phone.set(phone.type("unnamed.RaceGame"), "noSmsText", "1");
		// Leaving to the play menu and back rebuilds the main menu with the new setting.
		phone.open(MenuJobsTest.PLAY);
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		phone.open(MenuJobsTest.FRIEND);
		assertEquals(40, phone.menu());
	}

	/** Menu 38's OK opens the phone-number form; it is filled in and answered OK (0) or Cancel (1). */
	private void answerForm(String number, int command) throws Exception {
		// The key goes down on the canvas and stays down until the canvas is shown again.
		phone.keyDown(LEFT_SOFT);
		phone.await(() -> phone.current() != phone.get(phone.midlet, "gameView"), 5000);
		Displayable form = (Displayable) phone.current();
		phone.awaitCanvasHidden();
		((TextField) phone.get(form, "input")).setString(number);
		Command answer = (Command) phone.get(form, command == 0 ? "okCommand" : "cancelCommand");
		// Calls the form's command listener as the device would when the command is chosen.
		org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction(answer, form);
		phone.await(() -> phone.current() == phone.get(phone.midlet, "gameView"), 5000);
		// The key pressed on the canvas is let go once it is back.
		phone.keyUp(LEFT_SOFT);
	}

	@Test
	public void theSiteRowAsksThePhoneToOpenTheSite() throws Exception {
		phone = Phone.start(true);
		// Row 0 asks the phone to open the site, and the game must come back to menu 0 with row 0
		// still selected.
		phone.open(0);
		phone.await(() -> phone.menu() == 0, 3000);
		assertEquals(0, phone.selected());
	}

	@Test
	public void aKeptLapIsOfferedToTheChartsBySmsThenOnTheWapPage() throws Exception {
		phone = Phone.start(true);
		int lap = RaceJobsTest.lapToKeep(phone);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		// After the kept lap, the left soft key offers it by SMS in menu 44. Sending ends in 45,
		// which leads to 42 and then back to 3.
		assertEquals(44, phone.menu());
		int sent = Connection.delivered.size();
		phone.press(LEFT_SOFT);
		phone.awaitMenu(45);
		// The charts number gets the track and the time in milliseconds.
		assertEquals("5556: RACEREC 0 " + lap, Connection.delivered.get(sent));
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		assertEquals(42, phone.menu());
		phone.press(LEFT_SOFT);
		phone.awaitMenu(3);
	}
}
