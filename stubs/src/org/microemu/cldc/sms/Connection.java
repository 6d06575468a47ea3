/*
 * Stand-in for the phone's SMS network. It takes the place of MicroEmulator's own
 * org.microemu.cldc.sms.Connection (microemu-jsr-120), whose open returns null. Like a phone it
 * refuses an address that is not a phone number; each message it sends is printed as
 * "SMS to <number>: <text>" and kept in Connection.delivered, in the order sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** Every delivered message, as "number: text". */
	public static final List<String> delivered = new Vector<String>();

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String address = name.startsWith("sms://") ? name.substring(6) : name;
		if (!address.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("not a phone number: " + address);
		}
		Connection connection = new Connection();
		connection.number = address;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, "sms://" + number);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text text = new Text();
		text.setAddress(address);
		return text;
	}

	public void send(Message message) throws IOException {
		if (number == null) {
			throw new IOException("connection is closed");
		}
		String line = number + ": " + ((TextMessage) message).getPayloadText();
		delivered.add(line);
		System.out.println("SMS to " + line);
	}

	public void close() {
		number = null;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not offered");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("receiving is not offered");
	}

	private static final class Text implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() { return address; }
		public void setAddress(String address) { this.address = address; }
		public Date getTimestamp() { return null; }
		public String getPayloadText() { return payload; }
		public void setPayloadText(String text) { payload = text; }
	}
}
