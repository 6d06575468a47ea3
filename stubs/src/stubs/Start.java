/*
 * Starts the game in MicroEmulator with its stand-ins: the record server (RecordServer) on a loopback
 * port, which the JVM's http.proxyHost/http.proxyPort point the game's record-server host at, the
 * SMS network (org.microemu.cldc.sms.Connection, ahead of MicroEmulator's on the classpath) and the
 * phone's key codes (the device profile phone/device.xml).
 * Usage: Start <game jar> [more MicroEmulator options]
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public final class Start {

	public static void main(String[] args) throws Exception {
		RecordServer server = new RecordServer(0);
		pointHttpAt(server);
		org.microemu.app.Main.main(emulatorArguments(args[0], Arrays.asList(args).subList(1, args.length)));
	}

	/** Sends the game's HTTP requests to the record server. */
	public static void pointHttpAt(RecordServer server) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/**
	 * Starts the suite's MIDlet at once, with the phone's keys and the suite's descriptor: the
	 * application properties of the jar's manifest, written out as a JAD beside it.
	 */
	public static String[] emulatorArguments(String jar, List<String> options) throws IOException {
		File jad = new File(jar.replaceFirst("\\.jar$", "") + ".jad");
		String midlet;
		try (JarFile suite = new JarFile(jar); Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
			Attributes attributes = suite.getManifest().getMainAttributes();
			for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
				out.write(attribute.getKey() + ": " + attribute.getValue() + "\n");
			}
			String[] midlet1 = attributes.getValue("MIDlet-1").split(",");
			midlet = midlet1[2].trim();
		}
		List<String> arguments = new ArrayList<String>(options);
		arguments.addAll(Arrays.asList("--device", "phone/device.xml", "--appclasspath", jar,
				"--propertiesjad", jad.getPath(), midlet));
		return arguments.toArray(new String[0]);
	}
}
