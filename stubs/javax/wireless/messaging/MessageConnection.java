/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name,
 * which no package registry here provides. It declares only the members this program
 * calls (newMessage, send; close comes from Connection). Connector.open("sms://...")
 * returns org.microemu.cldc.sms.Connection, the phone network stand-in.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
