/*
 * Stand-in for the phone network behind JSR-120 "sms://" connections, which neither
 * MicroEmulator nor any package registry here provides.
 *
 * MicroEmulator's javax.microedition.io.Connector (ConnectorImpl) turns "sms://..." into
 * Class.forName("org.microemu.cldc.sms.Connection"), creates it with the no-argument
 * constructor and, as it implements ConnectionImplementation, calls
 * openConnection(url, mode, timeouts), which returns a new Connection bound to the
 * addressed number.
 *
 * Nothing is sent anywhere: each sent text message is recorded in SENT (elements are
 * String[] {number, text}, oldest first) and printed as "SMS to <number>: <text>".
 *
 * Addresses follow JSR-120 client mode: "sms://" ["+"] digits [":" port]. Any other
 * address is an invalid URL, for which JSR-120 has Connector.open throw
 * IllegalArgumentException, so openConnection does. Server mode ("sms://:port") is
 * not provided and gives ConnectionNotFoundException. Mode and timeouts are ignored.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private static final String SCHEME = "sms://";

	/** Every message sent so far, as String[] {number, text}, oldest first. */
	public static final Vector<String[]> SENT = new Vector<String[]>();

	private final String number;
	private boolean closed;

	/** Used by MicroEmulator's Connector to reach openConnection. */
	public Connection() {
		this.number = null;
	}

	private Connection(final String number) {
		this.number = number;
	}

	public javax.microedition.io.Connection openConnection(final String name, final int mode, final boolean timeouts) throws IOException {
		if(name == null || !name.startsWith(SCHEME)) {
			throw new IllegalArgumentException("Invalid SMS URL: " + name);
		}
		String address = name.substring(SCHEME.length());
		final int colon = address.indexOf(':');
		if(colon == 0) {
			throw new ConnectionNotFoundException("SMS server mode is not provided: " + name);
		}
		if(colon > 0) {
			if(!isDigits(address, colon + 1)) {
				throw new IllegalArgumentException("Invalid SMS port: " + name);
			}
			address = address.substring(0, colon);
		}
		if(!isDigits(address, address.startsWith("+") ? 1 : 0)) {
			throw new IllegalArgumentException("Invalid phone number: " + name);
		}
		return new Connection(address);
	}

	/** True if s has at least one character from index start on, all of them 0-9. */
	private static boolean isDigits(final String s, final int start) {
		if(start >= s.length()) {
			return false;
		}
		for(int i = start; i < s.length(); i++) {
			final char c = s.charAt(i);
			if(c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	public Message newMessage(final String type) {
		if(!"text".equals(type)) {
			throw new IllegalArgumentException("Unsupported message type: " + type);
		}
		return new Text();
	}

	public void send(final Message msg) throws IOException {
		if(msg == null) {
			throw new NullPointerException();
		}
		if(this.closed || this.number == null) {
			throw new IOException("Connection closed");
		}
		if(!(msg instanceof Text)) {
			throw new IllegalArgumentException("Message not created by this connection");
		}
		final String text = (((Text)msg).payload == null) ? "" : ((Text)msg).payload;
		SENT.addElement(new String[]{this.number, text});
		System.out.println("SMS to " + this.number + ": " + text);
	}

	public void close() throws IOException {
		this.closed = true;
	}

	private static final class Text implements TextMessage {

		String payload;

		public void setPayloadText(final String data) {
			this.payload = data;
		}
	}
}
