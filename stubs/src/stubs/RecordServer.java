/*
 * Stand-in for the game's record server (a game's server is not rebuilt). It serves, on a loopback
 * port, what HttpClient and RaceGame use: GET ?time=N gives the best lap on track N in ms,
 * bit-inverted, little-endian (1800000, "no time", until one is uploaded); GET ?record=N gives the
 * stored replay; a POST is a login (id, key, CRC byte) or an upload (id, key, track, time byte,
 * replay, CRC byte), accepted with 200 when its checksum byte matches. Everything it answers was
 * sent to it by the game; nothing is kept after it stops. The game reaches it through the JVM's
 * http.proxyHost/http.proxyPort, which Start sets to this server.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RecordServer {
	private static final int NO_TIME = 1800000;

	private final HttpServer server;
	private final Map<Integer, Integer> bestTimes = new HashMap<Integer, Integer>();
	private final Map<Integer, byte[]> replays = new HashMap<Integer, byte[]>();

	public RecordServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply = null;
		if ("GET".equals(exchange.getRequestMethod())) {
			reply = get(exchange.getRequestURI().getRawQuery());
		} else if ("POST".equals(exchange.getRequestMethod())) {
			reply = post(readAll(exchange.getRequestBody())) ? new byte[0] : null;
		}
		System.out.println("record server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ " -> " + (reply != null ? 200 : 404));
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
		}
		exchange.close();
	}

	private synchronized byte[] get(String query) {
		if (query == null || query.indexOf('=') < 0) {
			return null;
		}
		String name = query.substring(0, query.indexOf('='));
		int track;
		try {
			track = Integer.parseInt(query.substring(query.indexOf('=') + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		if (name.equals("time")) {
			Integer best = bestTimes.get(track);
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(~(best != null ? best : NO_TIME)).array();
		}
		if (name.equals("record")) {
			return replays.get(track);
		}
		return null;
	}

	/** An upload ends in the CRC byte of its replay; a login in the CRC byte of all before it. */
	private synchronized boolean post(byte[] body) {
		int n = body.length;
		if (n < 2) {
			return false;
		}
		// The replay is a frame count and 16 bytes per frame, right before the CRC byte.
		for (int start = 2; start + 5 <= n; start++) {
			ByteBuffer replay = ByteBuffer.wrap(body, start, n - 1 - start);
			int frames = replay.getInt();
			if (frames < 1 || 4 + 16L * frames != n - 1 - start || (byte) crc(body, start, n - 1 - start) != body[n - 1]) {
				continue;
			}
			int track = body[start - 2];
			int lastFrameTime = replay.getInt(start + 4 + 16 * (frames - 1));
			int millis = (int) ((lastFrameTime * 1000L + 65535) / 65536);
			Integer best = bestTimes.get(track);
			if (best == null || millis < best) {
				bestTimes.put(track, millis);
				byte[] copy = new byte[n - 1 - start];
				System.arraycopy(body, start, copy, 0, copy.length);
				replays.put(track, copy);
			}
			return true;
		}
		return (byte) crc(body, 0, n - 1) == body[n - 1];
	}

	private static int crc(byte[] data, int from, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, from, length);
		return (int) crc.getValue();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
