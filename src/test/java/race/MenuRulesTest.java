/*
 * Checks the rules the menus rest on, using one phone started once for the whole class. Because
 * that phone and its game are shared and JUnit sets no order for the tests, each test puts back
 * what it changes. It resets track 0 and track 2 to the no-lap time 1800000, selects track 0
 * again, and turns the settings flags back on. The settings test builds the expected record byte
 * for byte with DataOutputStream and compares it with the game's saved record. It then edits that
 * record and reads it back through loadGameData.
 */
package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static race.Phone.DOWN;
import static race.Phone.LEFT_SOFT;
import static race.Phone.RIGHT_SOFT;
import static race.Phone.UP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: the string table, selection and scrolling, the saved settings. */
public class MenuRulesTest {
	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.start(true);
	}

	@AfterClass
	public static void stop() {
		phone.stop();
	}

	@Test
	public void stringTableHas108EntriesTrackNamesFrom4AndAMissingFileFails() throws Exception {
		String[] strings = (String[]) phone.get("unnamed.StringTable", "strings");
		// Exactly 108 entries, track names at indices 4 to 8, and none of them null.
		assertEquals(108, strings.length);
		assertEquals(Arrays.asList("Монца", "Мельбурн", "Хоккенхайм", "Сепанг", "Сузука"), Arrays.asList(strings).subList(4, 9));
		for (String entry : strings) {
			assertTrue(entry != null);
		}
		try {
			// The call goes through reflection, so the game's exception comes back wrapped in
			// InvocationTargetException and its cause holds the message.
			phone.type("unnamed.StringTable").getMethod("loadStrings", String.class).invoke(null, "/lang/en.lng");
			throw new AssertionError("loaded a missing table");
		} catch (InvocationTargetException e) {
			assertEquals("/lang/en.lng: File not found", e.getCause().getMessage());
		}
	}

	@Test
	public void selectionWrapsAndSkipsRowsThatCannotBeChosen() throws Exception {
		phone.toMainMenu();
		// UP from row 0 wraps round to the last row, EXIT, and DOWN from there wraps back to 0.
		phone.press(UP);
		assertEquals(MenuJobsTest.EXIT, phone.selected());
		phone.press(DOWN);
		assertEquals(0, phone.selected());
		// Menu 3 without a best lap: the ghost and replay rows are skipped, and so are the title rows.
		RaceJobsTest.trackMenu(phone);
		assertEquals(RaceJobsTest.RACE, phone.selected());
		phone.press(DOWN);
		assertEquals(RaceJobsTest.RACE, phone.selected());
		phone.press(UP);
		assertEquals(RaceJobsTest.RACE, phone.selected());
		// With one they can be chosen.
		((int[]) phone.get(phone.game(), "bestTimes"))[0] = 50000;
		phone.invoke(phone.game(), "selectTrack", 0);
		phone.press(RIGHT_SOFT);
		phone.waitFrames(3);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
		phone.press(DOWN);
		assertEquals(RaceJobsTest.GHOST, phone.selected());
		((int[]) phone.get(phone.game(), "bestTimes"))[0] = 1800000;
		phone.invoke(phone.game(), "selectTrack", 0);
	}

	@Test
	public void aLongPageScrollsWithinItsLength() throws Exception {
		phone.toMainMenu();
		phone.open(MenuJobsTest.HELP);
		phone.open(3);
		Object menus = phone.menus();
		int[] scroll = (int[]) phone.get(menus, "scrollOffsets");
		// The largest offset is totalHeight - 1 - listHeight. Holding each key for a long time
		// must stop exactly at that end and at 0.
		int end = (Integer) phone.get(menus, "totalHeight") - 1 - (Integer) phone.get(menus, "listHeight");
		assertTrue(end > 0);
		phone.hold(DOWN, 200);
		assertEquals(end, scroll[30]);
		phone.hold(UP, 200);
		assertEquals(0, scroll[30]);
		phone.press(LEFT_SOFT);
		phone.waitFrames(3);
	}

	@Test
	public void settingsRecordIsSixFlagsColourIdKeyThenTimeAndReplayPerTrack() throws Exception {
		Object game = phone.game();
		Class<?> raceGame = phone.type("unnamed.RaceGame");
		phone.set(raceGame, "carColor", 0xffff40);
		phone.set(raceGame, "musicEnabled", false);
		((int[]) phone.get(game, "bestTimes"))[2] = 61234;
		((int[]) phone.get(game, "recordIds"))[2] = 7;
		phone.invoke(game, "saveGameData");

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeBoolean(true);
		// The second flag is music, turned off above. The other five stay on.
		out.writeBoolean(false);
		for (int n = 0; n < 4; n++) {
			out.writeBoolean(true);
		}
		out.writeInt(0xffff40);
		out.writeUTF("######");
		out.writeUTF("******");
		for (int track = 0; track < 5; track++) {
			out.writeInt(track == 2 ? 61234 : 1800000);
			out.writeInt(track == 2 ? 7 : 0);
		}
		RecordStore store = RecordStore.openRecordStore("f1raceStorage15", true);
		assertEquals(Arrays.toString(expected.toByteArray()), Arrays.toString(store.getRecord(1)));

		// Read back: a stored name and key come back, the placeholders as none.
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		DataOutputStream edit = new DataOutputStream(edited);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// All six flags are flipped, the colour kept, and the name replaced. The rest is copied
		// unchanged, including the key's placeholder.
		for (int n = 0; n < 6; n++) {
			edit.writeBoolean(!in.readBoolean());
		}
		edit.writeInt(in.readInt());
		in.readUTF();
		edit.writeUTF("Ivan");
		edit.write(in.readAllBytes());
		store.setRecord(1, edited.toByteArray(), 0, edited.size());
		phone.invoke(game, "loadGameData");
		assertEquals("Ivan", phone.invoke(raceGame, "getUserId"));
		// The key's placeholder must read back as no key.
		assertNull(phone.invoke(raceGame, "getUserKey"));
		assertEquals(true, phone.get(raceGame, "musicEnabled"));
		assertEquals(false, phone.get(raceGame, "effectsEnabled"));
		assertEquals(61234, ((int[]) phone.get(game, "bestTimes"))[2]);

		// A record too short for the layout is written again from what the game holds.
		store.setRecord(1, new byte[3], 0, 3);
		store.closeRecordStore();
		phone.invoke(game, "loadGameData");
		store = RecordStore.openRecordStore("f1raceStorage15", true);
		// The placeholder is six bytes and the stored name four, with the same two-byte length
		// prefix, so the record is two bytes shorter than expected.
		assertEquals(expected.size() - 6 + "Ivan".length(), store.getRecordSize(1));
		store.closeRecordStore();
		// Puts back the settings changed above for the tests that share this phone.
		phone.set(raceGame, "userId", null);
		phone.set(raceGame, "effectsEnabled", true);
		phone.set(raceGame, "musicEnabled", true);
		phone.set(raceGame, "vibrationEnabled", true);
		phone.set(raceGame, "showTurnIndicator", true);
		phone.invoke(game, "setSimpleControls", true);
		phone.invoke(game, "setGhostEnabled", true);
		((int[]) phone.get(game, "bestTimes"))[2] = 1800000;
	}
}
