/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name,
 * which no package registry here provides. It declares only what this program uses
 * (nothing beyond the type itself); the phone network stand-in is
 * org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
}
