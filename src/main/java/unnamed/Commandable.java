/*
 * Declares the operations a connection calls with server data: reading and writing cookies,
 * loading pages, showing dialogs, setting the locale and handling requests.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/** What PushConnection hands the server's packets to; AppController implements it. */
public interface Commandable {
	/**
	 * In the tests' type 2 replies, count is a u16, and each cookie is a name, a UTF value, a path
	 * and an int max age in seconds.
	 */
	void readCookies(int count, DataInputStream input) throws IOException;

	void loadPage(DataInputStream input, Object params);

	void showMessage(String message, String buttonLabel, Object action);

	void showConfirmWithCallback(String message, String okLabel, Object okAction, Object cancelAction);

	void setLocaleFromArgs(String[] values);

	void handleRequest(DataInput input) throws IOException;

	void writeCookies(DataOutputStream output, Hashtable exclude, String path) throws IOException;
}
