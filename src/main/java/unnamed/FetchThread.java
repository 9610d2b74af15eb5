/*
 * Fetches a URL on its own thread and queues the result as one byte record for the owner's
 * dispatcher. The status code and each header key/value pair go through out, the headers ending
 * with an empty string, and the body bytes are written straight into buffer. out is closed before
 * buffer is read and enqueued. An I/O failure queues a status-only record instead, a security
 * refusal shows a message and queues nothing, and both failures mark the canvas failed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.pki.CertificateException;

import javax.microedition.io.Connector;

final class FetchThread extends Thread {

  private final String url;
  private final DataOutputStream out;
  private final ByteArrayOutputStream buffer;
  private final AppController owner;

  FetchThread(
      AppController owner, String url, DataOutputStream out, ByteArrayOutputStream buf) {
    this.owner = owner;
    this.url = url;
    this.out = out;
    buffer = buf;
  }

  public final void run() {
    HttpConnection connection = null;
    InputStream stream = null;
    // The packet written before the fetch; an error record replaces what follows it.
    int packetLength = buffer.size();
    try {
      connection = (HttpConnection) Connector.open(url, Connector.READ, true);
      out.writeShort(PushConnection.fetchResponseCode(connection));
      try {
        String key;
        // Keys are read until the first null. An I/O error partway through keeps the pairs already
        // written.
        for (int i = 0; (key = connection.getHeaderFieldKey(i)) != null; i++) {
          String value = connection.getHeaderField(i);
          out.writeUTF(key);
          out.writeUTF(value);
        }
      }
      catch (IOException e) {
      }
      // The empty string ends the header list even when reading the headers failed.
      out.writeUTF("");
      byte[] block = new byte[1024];
      stream = connection.openInputStream();
      int read = stream.read(block);
      while (read != -1) {
        buffer.write(block, 0, read);
        read = stream.read(block);
      }
      out.close();
      owner.getDispatcher().enqueue(buffer.toByteArray());
    }
    catch (SecurityException ex) {
      owner.showMessage(ex.getMessage(), "OK", null);
      AppController.peekCanvas().failed = true;
      AppController.peekCanvas().setActivity(0, 0);
    }
    catch (IOException ex) {
      try {
        // Certificate failures queue status -1 with the url, other I/O failures status 0 with an
        // empty string, so the consumer still gets a record. It replaces a status, headers or body
        // already written.
        byte[] packet = buffer.toByteArray();
        buffer.reset();
        buffer.write(packet, 0, packetLength);
        if (ex instanceof CertificateException) {
          out.writeShort(-1);
          out.writeUTF(url);
        }
        else {
          out.writeShort(0);
          out.writeUTF("");
        }
        out.close();
        owner.getDispatcher().enqueue(buffer.toByteArray());
      }
      catch (IOException e) {
      }
      AppController.peekCanvas().failed = true;
      AppController.peekCanvas().setActivity(0, 0);
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException e) {
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (IOException e) {
        }
      }
    }
  }
}
