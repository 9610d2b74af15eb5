/*
 * Keeps one socket link to a push server, reached through the static instance and guarded by lock.
 * The first enqueue starts a writer thread that connects, sends a handshake and follows redirects,
 * then starts a reader thread on the same object; run picks each thread's role from the current
 * thread. The writer drains pendingQueue and pings when idle, while the reader decodes messages by
 * type byte and passes them to the listener. When a loop ends with reconnect set, handover moves
 * the queue and pending request to a fresh instance; otherwise the instance is cleared.
 * sendRequest numbers each page request and watches it with a RequestState.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

import javax.microedition.io.Connector;

public final class PushConnection
        implements Runnable {
    /**
     * Endpoint of the first instance; a type 16 reply changes only that instance's endpoint field,
     * which handover passes on.
     */
    private static String serverUrl = "socket://push.example:2906";
    /**
     * The live connection; a replaced instance forwards enqueue, sendRequest and sendPacket to it,
     * and RequestState treats any other owner as finished.
     */
    private static PushConnection instance;
    /**
     * Guards instance, the handover and the start of the writer; the queue also has its own
     * monitor.
     */
    private static Object lock = new Object();
    private String endpoint;
    private SocketConnection connection;
    private Thread readerThread;
    private Thread writerThread;
    private DataInputStream input;
    private OutputStream output;
    /**
     * run does nothing unless this is true; getInstance sets it and handover copies it.
     */
    private boolean primary;
    /**
     * Both loops continue while true. The writer sets it after the handshake and reset clears it.
     */
    private boolean running;
    /**
     * True while the reader hands a type 2 page to the listener; a new page request at that time
     * resets the connection.
     */
    private boolean reading;
    private Commandable listener;
    /**
     * Failures counted across replacements, zeroed by a completed handshake or by reset. Below
     * ten, a failure leads to a reconnect.
     */
    private int retryCount;
    /**
     * Lets handover and showConnectionError act once per instance, since the writer and the reader
     * may each call them when they end.
     */
    private boolean handedOver;
    private boolean reconnect;
    /**
     * Outgoing packets in order. Handover moves the vector to the replacement and sets this field
     * to null, which ends the old writer loop.
     */
    private Vector pendingQueue;
    /**
     * Written by the writer when no packet has gone out for 600000 ms, ten minutes.
     */
    public static final byte[] pingBytes = new byte[]{
            0, 3, 0
    };
    /**
     * Starts at 0, so the writer's first idle pass sends a ping at once.
     */
    private long nextPingTime;
    /**
     * Id of the latest request, 1 to 255. It is static, so it survives handover; the reader loads
     * only replies with this id or id 0.
     */
    private static int requestCounter = 0;
    /**
     * Latest request packet. It is static, so a new request can withdraw it from the queue even
     * after handover, because the queue object moves along.
     */
    private static byte[] lastPacket;
    /**
     * Timeout watch for the latest watched page request; it is cleared when that request's reply
     * or error arrives.
     */
    private RequestState pendingRequest;
    /**
     * Tag handed to loadPage with the reply to the latest request.
     */
    private static Object pendingTag;
    private Object lastResponse;

    /**
     * Creates the instance lazily on serverUrl. No thread starts here; the writer starts on the
     * first enqueue.
     */
    public static PushConnection getInstance(Commandable listener) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PushConnection(serverUrl, true, listener);
            }
            return instance;
        }
    }

    private PushConnection(String endpoint, boolean primary, Commandable listener) {
        reading = false;
        handedOver = false;
        reconnect = false;
        pendingQueue = new Vector();
        this.endpoint = endpoint;
        this.primary = primary;
        this.listener = listener;
    }

    /**
     * Both threads run this object: the writer connects and sends, and the reader runs readLoop.
     * The current thread decides which part runs.
     */
    public final void run() {
        if (primary) {
            Thread current = Thread.currentThread();
            if (writerThread == current) {
                // Set first, so an end not handled below, such as an interrupt, a stop by reset or
                // an error caught as Throwable, leads to a replacement connection.
                reconnect = true;
                Throwable throwable = null;
                try {
                    long now;
                    // A request queued before connecting gets 65536 ms to fail and 16384 ms of
                    // progress, both counted from the start of the connect.
                    if (pendingRequest != null) {
                        now = System.currentTimeMillis();
                        RequestState.setDeadline(pendingRequest, now + 65536L);
                        RequestState.setWarnDeadline(pendingRequest, now + 16384L);
                    }
                    byte[] rec;
                    // message type 16 redirects to another endpoint
                    while (true) {
                        // The true argument asks for timeout exceptions, so a silent peer raises
                        // an IOException rather than blocking forever.
                        SocketConnection socket = (SocketConnection) Connector.open(endpoint, Connector.READ_WRITE, true);
                        // DELAY 0 sends small packets without delay, and both buffers are kept
                        // small.
                        socket.setSocketOption(SocketConnection.DELAY, 0);
                        socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                        socket.setSocketOption(SocketConnection.RCVBUF, 256);
                        socket.setSocketOption(SocketConnection.SNDBUF, 256);
                        connection = socket;
                        input = new DataInputStream(socket.openInputStream());
                        output = socket.openOutputStream();
                        // Handshake packet: two length bytes, type 1, then the header from
                        // AppController. The length is patched in big-endian and counts the two
                        // length bytes too, so a 40-byte packet starts with 0 and 40.
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(10);
                        DataOutputStream dataStream = new DataOutputStream(byteStream);
                        dataStream.writeShort(0);
                        dataStream.write(1);
                        rec = AppController.getInstance().writeHeader(dataStream);
                        dataStream.close();
                        byte[] bytes = byteStream.toByteArray();
                        bytes[0] = (byte) (bytes.length >> 8);
                        bytes[1] = (byte) bytes.length;
                        output.write(bytes);
                        output.flush();
                        // Type 1 ends the handshake and is followed by eight bytes that are read
                        // and dropped. Type 16 carries a new endpoint, and the loop connects again
                        // there. Any other type raises IOException and counts as a failure.
                        int msgType = input.readByte();
                        if (msgType != 16) {
                            if (msgType != 1) throw new IOException(Constants.CONNECTION_ERROR);
                            input.readLong();
                            break;
                        }
                        endpoint = input.readUTF();
                        closeStreams();
                    }
                    // If any of bytes 1 to 16 of the record returned by writeHeader is nonzero,
                    // they are cleared and the record is saved again; otherwise nothing is
                    // written. The record must hold at least 17 bytes.
                    boolean changed = false;
                    for (int i = 1; i <= 16; i++) {
                        if (rec[i] != 0) {
                            changed = true;
                            rec[i] = 0;
                        }
                    }
                    if (changed) {
                        DelimitedTokenizer.saveRecord((byte) 0, rec);
                    }
                    // A completed handshake restarts the failure count.
                    retryCount = 0;
                    synchronized (lock) {
                        running = true;
                        // A request sent before the handshake is watched from here on, with the
                        // deadlines set above.
                        if (pendingRequest != null) {
                            Scheduler.instance.addTask(pendingRequest);
                        }
                    }
                    // The reader starts only after running is true, since readLoop would exit at
                    // once otherwise.
                    readerThread = new Thread(this);
                    readerThread.start();
                    Thread.yield();
                    // Each pass sends at most one queued packet. When the queue is empty, it pings
                    // if a ping is due and then sleeps 300 ms.
                    while (running) {
                        byte[] packet = null;
                        synchronized (this) {
                            // A null queue means this instance was handed over, so the old writer
                            // quits.
                            if (pendingQueue == null) {
                                break;
                            }
                            // Under the queue's own lock, as sendPacket withdraws a packet.
                            synchronized (pendingQueue) {
                                if (pendingQueue.size() > 0) {
                                    packet = (byte[]) pendingQueue.firstElement();
                                    pendingQueue.removeElementAt(0);
                                }
                            }
                        }
                        if (packet != null) {
                            // Empty arrays are dropped. Other packets get their length written
                            // into their own first two bytes, which openPacket reserved, so the
                            // caller's array is changed.
                            if (packet.length != 0) {
                                packet[0] = (byte) (packet.length >> 8);
                                packet[1] = (byte) packet.length;
                                output.write(packet);
                                output.flush();
                                // Any send pushes the next ping ten minutes back.
                                nextPingTime = System.currentTimeMillis() + 600000L;
                            }
                        } else {
                            if (nextPingTime < System.currentTimeMillis()) {
                                output.write(pingBytes);
                                output.flush();
                                nextPingTime = System.currentTimeMillis() + 600000L;
                            }
                            Thread.yield();
                            // An interrupt ends the loop with reconnect still true.
                            try {
                                Thread.sleep(300L);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    // Up to 10 I/O failures keep reconnect true, so a fresh connection replaces
                    // this one. After that the error goes to showConnectionError. Security errors
                    // never retry.
                    if (retryCount < 10) {
                        retryCount++;
                    } else {
                        reconnect = false;
                        throwable = e;
                    }
                } catch (SecurityException e) {
                    reconnect = false;
                    throwable = e;
                } catch (Throwable e) {
                } finally {
                    // Closing the socket also makes the reader's blocked read fail, so both loops
                    // end together.
                    disconnect();
                }
                // The watch ends here; handover gives the replacement a copy of the pending
                // request.
                if (pendingRequest != null) {
                    Scheduler.instance.removeTask(pendingRequest);
                }
                // Only the live instance decides what follows; a replaced one just ends.
                if (instance == this) {
                    if (reconnect) {
                        handover();
                    } else {
                        synchronized (lock) {
                            instance = null;
                        }
                        if (throwable != null) {
                            showConnectionError();
                        }
                    }
                }
            } else if (readerThread == current) {
                readLoop();
            }
        }
    }

    /**
     * Stops both loops and closes the socket, which makes a blocked read fail. With reconnect true
     * this leads to a replacement connection.
     */
    public final void reset() {
        retryCount = 0;
        reconnect = true;
        running = false;
        reading = false;
        // Dropping pendingRequest keeps its watch from being copied to the replacement; the task
        // itself ends once its owner is no longer current.
        pendingRequest = null;
        // The thread fields stay until the loops end, so enqueue starts no second writer here.
        closeStreams();
    }

    /**
     * Closes the input, the output and the socket in that order, ignoring close errors, and nulls
     * each field, so a second call does nothing.
     */
    private void closeStreams() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        input = null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }
        output = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        connection = null;
    }

    private void disconnect() {
        closeStreams();
        readerThread = null;
    }

    // Replaces the current connection by a fresh one that takes over the queue and pending request.
    private synchronized void handover() {
        synchronized (lock) {
            if (handedOver) {
                return;
            }
            handedOver = true;
            instance = new PushConnection(this.endpoint, this.primary, this.listener);
            // The listener moves to the replacement.
            listener = null;
            if (pendingRequest != null) {
                // The copy keeps the id and payload with fresh deadlines. The old task ends at its
                // next check, because its owner is no longer current.
                instance.pendingRequest = new RequestState(instance, this.pendingRequest);
            }
            // Nulling the old queue ends the old writer at its next pass.
            instance.pendingQueue = this.pendingQueue;
            pendingQueue = null;
            // Carrying the count over means ten failures across successive replacements stop the
            // retries.
            instance.retryCount = this.retryCount;
            // The replacement writer starts at once, so queued packets go out without a new
            // enqueue.
            instance.writerThread = new Thread(instance);
            instance.writerThread.start();
            Thread.yield();
        }
    }

    /**
     * Reads one type byte per message and consumes the fields of known types until running clears,
     * type 255 arrives or a read fails. An unknown type consumes only its type byte.
     */
    private void readLoop() {
        Throwable throwable = null;
        try {
            loop:
            while (running) {
                // End of stream reads as -1, which masks to 255 and ends the loop like type 255.
                int msgType = input.read() & 0xFF;
                switch (msgType) {
                    case 255:
                        break loop;
                    // Page reply: request id, cookie block size, cookies, then the page. A reply
                    // that matches the watch sets its id to 0, which finishes the RequestState
                    // task.
                    case 2: {
                        reading = true;
                        int pid = input.read() & 0xFF;
                        short size = input.readShort();
                        if (size > 0 && listener != null) {
                            listener.readCookies(size, input);
                        }
                        if (pendingRequest != null && pendingRequest.requestId == pid) {
                            pendingRequest.requestId = 0;
                            pendingRequest = null;
                        }
                        // Replies to an older request are skipped as one byte, an int count and
                        // that many bytes. With the counter at 6, a reply to request 5 is dropped.
                        if (pid == requestCounter || pid == 0) {
                            listener.loadPage(input, pendingTag);
                            pendingTag = null;
                        } else {
                            input.readByte();
                            int count = input.readInt();
                            input.skipBytes(count);
                        }
                        reading = false;
                        break;
                    }
                    case 4: {
                        // Reads a request id and a count byte, then discards that many strings;
                        // for the latest request the tag is cleared.
                        int pid = input.read() & 0xFF;
                        int size = input.read();
                        for (int i = 0; i < size; ++i)
                            input.readUTF();
                        if (pid == requestCounter) {
                            lastResponse = null;
                            pendingTag = null;
                        }
                        break;
                    }
                    // Error reply for a request: it ends a matching watch. For the latest request,
                    // it also stops the activity indicator and shows the text.
                    case 5: {
                        int pid = input.read() & 0xFF;
                        String msg = input.readUTF();
                        if (pendingRequest != null && pendingRequest.requestId == pid) {
                            pendingRequest.requestId = 0;
                            pendingRequest = null;
                        }
                        if (pid == requestCounter) {
                            AppCanvas canvas = AppController.getInstance().getCanvas();
                            canvas.needsRepaint = true;
                            canvas.setActivity(0, 0);
                            listener.showMessage(msg, Constants.ERROR_BUTTON_LABEL, null);
                            pendingTag = null;
                        }
                        break;
                    }
                    // Server message with its own button label and action.
                    case 6: {
                        String message = input.readUTF();
                        String buttonLabel = input.readUTF();
                        String action = input.readUTF();
                        this.listener.showMessage(message, buttonLabel, action);
                        break;
                    }
                    // These fields are read only to keep the stream in step.
                    case 7:
                        input.readUTF();
                        input.readUTF();
                        input.readLong();
                        input.readUTF();
                        input.readUTF();
                        break;
                    // The wire order is message, cancel action, OK label, OK action; the listener
                    // takes them in a different order.
                    case 10: {
                        String message = input.readUTF();
                        String cancelAction = input.readUTF();
                        String okLabel = input.readUTF();
                        String okAction = input.readUTF();
                        listener.showConfirmWithCallback(message, okLabel, okAction, cancelAction);
                        break;
                    }
                    // A count and that many strings follow. A list headed by locale with more than
                    // two entries goes to setLocaleFromArgs.
                    case 11:
                        short size = input.readShort();
                        String[] names = new String[size];
                        for (int i = 0; i < size; ++i) {
                            names[i] = input.readUTF();
                        }
                        if (listener != null) {
                            if (size > 2 && "locale".equals(names[0])) {
                                listener.setLocaleFromArgs(names);
                            } else if (size > 1 && "sf".equals(names[0]) ||
                                    size > 2 && "dl".equals(names[0])) {
                            }
                        }
                        break;
                    // These fields are read only to keep the stream in step.
                    case 12:
                        input.readByte();
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        break;
                    // The listener reads the rest of the message from input.
                    case 13:
                        if (listener != null) {
                            listener.handleRequest(input);
                        }
                        break;
                    case 14:
                        input.skip(2L);
                        break;
                }
            }
        } catch (IOException ioe) {
            if (retryCount < 10) {
                ++retryCount;
                reconnect = true;
            } else {
                throwable = ioe;
            }
        } catch (Throwable e) {
            if (retryCount < 10) {
                ++retryCount;
                reconnect = true;
            } else {
                throwable = e;
            }
        } finally {
            disconnect();
        }
        // As in the writer, only the live instance hands over or clears itself.
        if (this == instance) {
            if (reconnect) {
                handover();
            } else {
                synchronized (lock) {
                    instance = null;
                }
                if (throwable != null) {
                    showConnectionError();
                }
            }
        }
    }

    /**
     * Sends a type 11 packet: the item count as one byte, then each item as a UTF string, with an
     * empty string for null. An empty array sends nothing.
     */
    public final void sendStrings(Object[] items) {
        int count = items.length;
        if (count <= 0) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = PushConnection.openPacket(baos, 11);
            out.write(count);
            for (int i = 0; i < count; ++i) {
                Object item = items[i];
                out.writeUTF(item == null ? "" : item.toString());
                System.out.println(item);
            }
            out.close();
            enqueue(baos.toByteArray());
        } catch (IOException e) {
        }
    }

    // The two leading bytes are reserved for the packet length, filled in when sending.
    public static final DataOutputStream openPacket(OutputStream stream, int packetType) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(0);
        out.write(packetType);
        return out;
    }

    /**
     * A replaced instance forwards to the live one. The writer thread starts with the first packet
     * and connects before it takes anything from the queue.
     */
    public final void enqueue(byte[] packet) {
        synchronized (lock) {
            if (this != instance) {
                instance.enqueue(packet);
            } else {
                if (writerThread == null) {
                    writerThread = new Thread(this);
                    writerThread.start();
                    Thread.yield();
                }
                synchronized (pendingQueue) {
                    pendingQueue.addElement(packet);
                }
            }
        }
    }

    /**
     * Sends a type 2 request made of an id, the url, the target, cookies and a trailing 0 byte. A
     * replaced instance forwards the call to the live one.
     */
    public final void sendRequest(String url, Object target, Object tag) {
        synchronized (lock) {
            if (instance != this) {
                instance.sendRequest(url, target, tag);
            } else {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream out = openPacket(baos, 2);
                    // Ids run from 1 to 255 and skip 0: after 255, 256 & 0xFF gives 0, which
                    // becomes 1. Id 0 marks a finished watch, and a reply with id 0 is always
                    // loaded.
                    requestCounter = requestCounter + 1 & 0xFF;
                    if (requestCounter == 0) {
                        ++requestCounter;
                    }
                    out.write(requestCounter);
                    boolean watched = true;
                    // a leading "!" suppresses the timeout task
                    if (target != null && target instanceof String && ((String) target).startsWith("!")) {
                        watched = false;
                        // A bare "!" leaves no target.
                        target = ((String) target).substring(1);
                        if (((String) target).length() == 0) {
                            target = null;
                        }
                    }
                    out.writeUTF(url);
                    DelimitedTokenizer.writeString(out, target == null ? null : target.toString());
                    listener.writeCookies(out, null, url);
                    out.write(0);
                    out.close();
                    pendingTag = tag;
                    // Only requests for the main view, with no target, _popup or _slide, get a
                    // watch and the activity indicator; others are just sent.
                    if (target == null || "_popup".equals(target) || "_slide".equals(target)) {
                        // While a page is still being read, the connection is reset. The packet
                        // stays queued and the watch passes to the replacement.
                        if (reading) {
                            reset();
                        }
                        // The reply to a request still watched will be skipped, so its watch ends.
                        if (pendingRequest != null) {
                            pendingRequest.requestId = 0;
                        }
                        // A request with "!" gets no watch, neither now nor after the handshake.
                        pendingRequest = watched ? new RequestState(this, requestCounter, url, target, tag) : null;
                        // Before the handshake, the writer adds the watch itself once running is
                        // set.
                        if (running && watched) {
                            Scheduler.instance.addTask(this.pendingRequest);
                        }
                        AppController.getInstance().getCanvas().setActivity(1, 0);
                    }
                    // sendPacket keeps only the newest request in the queue.
                    sendPacket(baos.toByteArray());
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * If the previous request packet is still queued, it is withdrawn, so only the newest request
     * goes out. Once that packet has been sent, removeElement finds nothing.
     */
    private void sendPacket(byte[] packet) {
        synchronized (lock) {
            if (this != instance) {
                instance.sendPacket(packet);
            } else {
                if (lastPacket != null) {
                    synchronized (pendingQueue) {
                        pendingQueue.removeElement(lastPacket);
                    }
                }
                lastPacket = packet;
                enqueue(packet);
            }
        }
    }

    /**
     * Prepares a GET with an empty body and fixed headers on the given connection. It then returns
     * the status code, and asking for it makes the connection send.
     */
    public static int fetchResponseCode(HttpConnection hc) throws IOException {
        hc.setRequestMethod(HttpConnection.GET);
        hc.setRequestProperty("Cache-Control", "no-transform");
        hc.setRequestProperty("Content-Length", "0");
        hc.setRequestProperty("X-Wap-Proxy-Cookie", "none");
        hc.setRequestProperty("x-lotus-partner", "YOUR_PARTNER_ID");
        Thread.yield();
        return hc.getResponseCode();
    }

    /**
     * Shows the retry dialog only when the failure count has reached ten, and at most once per
     * instance through handedOver.
     */
    private synchronized void showConnectionError() {
        synchronized (lock) {
            if (retryCount >= 10) {
                if (handedOver) {
                    return;
                }
                handedOver = true;
                AppCanvas canvas = AppController.getInstance().getCanvas();
                canvas.setActivity(0, 0);
                canvas.needsRepaint = true;
                if (listener != null) {
                    listener.showConfirmWithCallback(Constants.CONNECTION_ERROR, Constants.RETRY_LABEL, "nop()", null);
                }
            }
        }
    }

    static PushConnection current() {
        return instance;
    }

    static RequestState getPending(PushConnection pc) {
        return pc.pendingRequest;
    }

    /**
     * Ignores state and always returns null.
     */
    static RequestState clearPending(PushConnection pc, RequestState state) {
        pc.pendingRequest = null;
        return null;
    }
}
