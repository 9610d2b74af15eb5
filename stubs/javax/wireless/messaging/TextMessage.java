/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name,
 * which no package registry here provides. It declares only the member this program
 * calls (setPayloadText); the phone network stand-in is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String data);
}
