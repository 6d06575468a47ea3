/*
 * Checks the rules under the online jobs against a local HttpServer that records each request's
 * method, query and body, and answers with the status and reply set in the static fields. The
 * handler runs on server threads, which is why status, reply and cut are volatile. The phone is
 * started once for the class and reaches the endpoint through the http.proxyHost and
 * http.proxyPort properties. A test that points HTTP at a RecordServer it has stopped, so the
 * connection fails, puts the proxy back in a finally block. Game fields that a test changes are
 * reset before it ends.
 */
package race;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static race.Phone.LEFT_SOFT;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.RecordServer;
import stubs.Start;

/** What the online jobs rest on: HttpClient's requests, the time comparisons, a server that is gone. */
public class OnlineRulesTest {
	private static Phone phone;
	private static HttpServer endpoint;
	/** Requests as "METHOD query body-bytes". */
	private static final List<String> requests = new ArrayList<>();
	private static final List<byte[]> bodies = new ArrayList<>();
	/**
	 * HTTP status the endpoint answers with.
	 */
	private static volatile int status = 200;
	/**
	 * Body sent back; with none, no body is declared.
	 */
	private static volatile byte[] reply = new byte[0];
	/** Bytes of the reply left unsent before the connection closes. */
	private static volatile int cut = 0;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		endpoint = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		endpoint.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
			bodies.add(body);
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			// Sending cut bytes fewer than declared, then closing, gives the client a body that
			// ends short.
			exchange.getResponseBody().write(reply, 0, reply.length - cut);
			exchange.close();
		});
		endpoint.start();
		pointHttpAtEndpoint();
		phone = Phone.start(true);
	}

	/** Sends the game's HTTP requests to this test's endpoint. */
	private static void pointHttpAtEndpoint() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(endpoint.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() {
		endpoint.stop(0);
		phone.stop();
	}

	private Object http(String method, Object... args) {
		// Both lists are cleared first, so index 0 is this call's first request.
		requests.clear();
		bodies.clear();
		return phone.invoke(phone.type("unnamed.HttpClient"), method, args);
	}

	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				out.write(((String) part).getBytes());
			} else if (part instanceof byte[]) {
				out.write((byte[]) part);
			} else {
				// An Integer is written as a single byte, its low eight bits.
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void loginAndUploadBodiesAndTheirAnswers() throws Exception {
		status = 200;
		// The body is name plus key, then 300 as one byte: 300 & 255 is 44.
		assertEquals(true, http("postRequest", "Ivan", "Dog", 300));
		// The POST carries no query string.
		assertEquals("POST null", requests.get(0));
		assertArrayEquals(bytes("IvanDog", 44), bodies.get(0));
		status = 404;
		assertEquals(false, http("postRequest", "Ivan", "Dog", 300));

		status = 200;
		assertEquals(true, http("postWithData", "Ivan", "Dog", 2, 45678, new byte[] { 1, 2, 3 }, 0x1ff));
		// The time goes as the low byte of ~45678, and the checksum 0x1ff as its low byte, 0xff.
		assertArrayEquals(bytes("IvanDog", 2, ~45678, new byte[] { 1, 2, 3 }, 0xff), bodies.get(0));
		status = 500;
		assertEquals(false, http("postWithData", "Ivan", "Dog", 2, 45678, new byte[] { 1 }, 0));
		// No server at all is no success either.
		RecordServer gone = new RecordServer(0);
		Start.pointHttpAt(gone);
		gone.stop();
		try {
			assertEquals(false, http("postWithData", "Ivan", "Dog", 2, 45678, new byte[] { 1 }, 0));
		} finally {
			pointHttpAtEndpoint();
		}
	}

	@Test
	public void fetchAsksByQueryAndWantsABody() throws Exception {
		status = 200;
		reply = new byte[] { 9, 8, 7, 6 };
		assertArrayEquals(reply, (byte[]) http("fetchData", "time", 3));
		// The key and track become the query string of a GET.
		assertEquals("GET time=3", requests.get(0));
		reply = new byte[0];
		// Status 200 with no body gives null, as do a short body and a 404.
		assertNull(http("fetchData", "record", 3));
		// A body cut short is no answer.
		reply = new byte[] { 9, 8, 7, 6 };
		cut = 2;
		try {
			assertNull(http("fetchData", "time", 3));
		} finally {
			cut = 0;
		}
		status = 404;
		reply = new byte[] { 1 };
		assertNull(http("fetchData", "record", 3));
	}

	private static byte[] serverTime(int millis) {
		// Inverted and little-endian, as the record server sends a time.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(~millis).array();
	}

	@Test
	public void downloadOnlyWhenTheServersLapIsFasterAndUploadOnlyWhenItIsSlower() throws Exception {
		Object game = phone.game();
		Class<?> raceGame = phone.type("unnamed.RaceGame");
		phone.invoke(game, "selectTrack", 1);
		((int[]) phone.get(game, "bestTimes"))[1] = 50000;
		status = 200;
		reply = serverTime(50000);
		requests.clear();
		// An equal server time is no better: one request, the time query, and no download.
		assertFalse((Boolean) phone.invoke(game, "downloadRecord"));
		assertEquals(1, requests.size());
		reply = serverTime(49999);
		requests.clear();
		// The record answered is the same four bytes: a frame count with no frames after it.
		assertTrue((Boolean) phone.invoke(game, "downloadRecord"));
		// A faster server time leads to a second request, for the record of track 1.
		assertEquals("GET record=1", requests.get(1));

		// Uploads need a name and key, and a slower server lap.
		phone.set(raceGame, "userId", null);
		requests.clear();
		// With no name, uploadRecord returns false before any request is made.
		assertFalse((Boolean) phone.invoke(game, "uploadRecord"));
		assertEquals(0, requests.size());
		phone.set(raceGame, "userId", "Ivan");
		phone.set(raceGame, "userKey", "Dog");
		reply = serverTime(50000);
		// The server's 50000 is not slower than the local 50000, so nothing is sent.
		assertFalse((Boolean) phone.invoke(game, "uploadRecord"));
		Vector<Object> lap = new Vector<>();
		lap.add(phone.type("unnamed.DemoFrame").getConstructor().newInstance());
		// A one-frame replay saved for track 1 gives the upload something to send.
		phone.invoke(game, "saveDemo", 1, lap);
		reply = serverTime(50001);
		requests.clear();
		// 50001 is slower, so the time query is followed by the POST.
		assertTrue((Boolean) phone.invoke(game, "uploadRecord"));
		assertEquals("POST null", requests.get(1));
		// Puts back the name, the key, track 1's time and the track choice for the other tests.
		phone.set(raceGame, "userId", null);
		phone.set(raceGame, "userKey", null);
		((int[]) phone.get(game, "bestTimes"))[1] = 1800000;
		phone.invoke(game, "selectTrack", 0);
	}

	@Test
	public void withTheServerGoneDownloadUploadAndRegisterFailToTheirMenus() throws Exception {
		RecordServer server = new RecordServer(0);
		Start.pointHttpAt(server);
		server.stop();
		try {
			((int[]) phone.get(phone.game(), "bestTimes"))[0] = 50000;
			phone.invoke(phone.game(), "selectTrack", 0);
			phone.set(phone.type("unnamed.RaceGame"), "userKey", "Dog");
			OnlineJobsTest.trackResults(phone);
			phone.open(OnlineJobsTest.DOWNLOAD);
			// With no server, a download ends in menu 10, an upload in 16 and an internet
			// registration in 24.
			phone.awaitMenu(10);
			phone.press(LEFT_SOFT);
			phone.waitFrames(3);
			phone.open(OnlineJobsTest.INTERNET);
			phone.press(LEFT_SOFT);
			phone.awaitMenu(16);
			phone.press(LEFT_SOFT);
			phone.toMainMenu();
			OnlineJobsTest.account(phone, 0, "ivan", "dog");
			phone.open(1);
			phone.awaitMenu(24);
		} finally {
			pointHttpAtEndpoint();
			phone.set(phone.type("unnamed.RaceGame"), "userId", null);
			phone.set(phone.type("unnamed.RaceGame"), "userKey", null);
			((int[]) phone.get(phone.game(), "bestTimes"))[0] = 1800000;
			phone.invoke(phone.game(), "selectTrack", 0);
		}
	}
}
