package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import server.PageWriter;

/**
 * The protocol rules, against a raw server on 127.0.0.1:2906 that answers only what a test tells
 * it to: packet framing, replies to older requests, cookies, the page cache behind Back, the
 * request timeout and reconnecting.
 */
public class ConnectionRulesTest extends AppHarness {
	/** Runs before AppHarness starts the MIDlet, which then finds this server instead of the stand-in. */
	@ClassRule
	public static final ExternalResource FAKE = new ExternalResource() {
		protected void before() throws IOException {
			withStandIn = false;
			listen();
		}

		protected void after() {
			close();
		}
	};

	/** One client packet: type 2 (id, url, target, cookies), 11 (strings), 0 ping, 1 handshake. */
	static final class Packet {
		int type, id, length;
		String url, target;
		final Map<String, String> cookies = new LinkedHashMap<String, String>();
		final List<String> strings = new ArrayList<String>();
		/** The packet's length prefix covered exactly what its type needs. */
		boolean exact;
	}

	static final List<Packet> got = Collections.synchronizedList(new ArrayList<Packet>());
	static volatile ServerSocket listener;
	static volatile Socket socket;

	static void listen() throws IOException {
		final ServerSocket l = listener = new ServerSocket();
		l.setReuseAddress(true);
		l.bind(new InetSocketAddress("127.0.0.1", 2906));
		daemon(() -> {
			try {
				while (true) {
					Socket s = l.accept();
					daemon(() -> serve(socket = s));
				}
			}
			catch (IOException e) {
				// closed
			}
		});
	}

	static void close() {
		try {
			listener.close();
			socket.close();
		}
		catch (IOException | NullPointerException e) {
			// already closed
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Reads [u16 length incl. itself][u8 type]... packets; answers handshakes with 01 + long. */
	static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				Packet p = new Packet();
				byte[] body = new byte[(p.length = in.readUnsignedShort()) - 2];
				in.readFully(body);
				DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
				p.type = b.readUnsignedByte();
				if (p.type == 1) {
					b.skip(body.length);
					s.getOutputStream().write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 7});
				}
				else if (p.type == 2) {
					p.id = b.readUnsignedByte();
					p.url = b.readUTF();
					p.target = rs(b);
					for (String name = rs(b); name.length() > 0; name = rs(b)) {
						p.cookies.put(name, b.readUTF());
					}
				}
				else if (p.type == 11) {
					for (int n = b.readUnsignedByte(); n > 0; n--) {
						p.strings.add(b.readUTF());
					}
				}
				p.exact = b.available() == 0;
				got.add(p);
			}
		}
		catch (IOException e) {
			// the client left
		}
	}

	static String rs(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		byte[] b = new byte[n == 255 ? 0 : n];
		in.readFully(b);
		return n == 255 ? null : new String(b, "ISO-8859-1");
	}

	/** The packets received from index from on. */
	static List<Packet> got(int from) {
		synchronized (got) {
			return new ArrayList<Packet>(got.subList(from, got.size()));
		}
	}

	static int count(final int type) {
		return (int) got(0).stream().filter(p -> p.type == type).count();
	}

	/** Runs script and waits for the type 2 request for url that it makes. */
	static Packet request(String script, String url) throws Exception {
		int from = got.size();
		run(script);
		return awaitRequest(from, url);
	}

	/** Waits for a type 2 request for url among the packets from index from on. */
	static Packet awaitRequest(final int from, final String url) throws Exception {
		return waitFor(() -> got(from).stream().filter(p -> p.type == 2 && p.url.equals(url)).findFirst().orElse(null));
	}

	static void send(byte[]... parts) throws IOException {
		for (byte[] part : parts) {
			socket.getOutputStream().write(part);
		}
	}

	/** A page whose root holds an empty box tagged tag; with a target, just the box. */
	static byte[] body(String url, String target, String tag) {
		PageWriter w = new PageWriter(url, target);
		if (target == null) {
			w.open("ao");
		}
		w.open("n", "id", tag).close();
		return (target == null ? w.close() : w).body();
	}

	/** i8 slot, i32 length, the body. */
	static byte[] framed(int slot, int length, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(slot);
		d.writeInt(length);
		d.write(body);
		return b.toByteArray();
	}

	/** Type 2 reply: pid, cookies as name, value, path, max age in s, then the framed page. */
	static byte[] reply(int pid, byte[] framed, Object... cookies) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(2);
		d.writeByte(pid);
		d.writeShort(cookies.length / 4);
		for (int i = 0; i < cookies.length; i += 4) {
			DelimitedTokenizer.writeString(d, (String) cookies[i]);
			d.writeUTF((String) cookies[i + 1]);
			DelimitedTokenizer.writeString(d, (String) cookies[i + 2]);
			d.writeInt((Integer) cookies[i + 3]);
		}
		d.write(framed);
		return b.toByteArray();
	}

	/** Answers request p with a page tagged tag, kept in cache slot slot, and waits until it shows. */
	static Packet answer(Packet p, String tag, int slot, Object... cookies) throws Exception {
		byte[] body = body(p.url, null, tag);
		send(reply(p.id, framed(slot, body.length, body), cookies));
		waitForTag(tag);
		return p;
	}

	/** Asks for url with open() and answers as answer() does. */
	static Packet load(String url, String tag, int slot, Object... cookies) throws Exception {
		return answer(request("open('" + url + "')", url), tag, slot, cookies);
	}

	static CountdownScreen dialog(final String message) throws Exception {
		return waitFor(() -> {
			UiController top = canvas.getUi().currentScreen();
			return top != null && top.root instanceof CountdownScreen && message.equals(top.root.getAttribute("t"))
					? (CountdownScreen) top.root : null;
		}, 70000);
	}

	/** Packets are [u16 length incl. itself][u8 type]...; a reply whose pid is an older request's is skipped whole. */
	@Test
	public void packetsAreFramedAndRepliesToOlderRequestsAreSkipped() throws Exception {
		Packet p = load("/new", "box", 0);
		assertTrue(p.exact);
		assertEquals("0", p.cookies.get("l"));
		byte[] old = body("/old", null, "old");
		byte[] part = body("/part", "+box", "appended");
		send(reply(p.id == 1 ? 255 : p.id - 1, framed(0, old.length, old)), reply(0, framed(0, part.length, part)));
		waitForTag("appended");
		assertNull(find("old"));
		int from = got.size();
		run("nop();$('x',null)");
		Packet strings = waitFor(() -> got(from).stream().filter(q -> q.type == 11).findFirst().orElse(null));
		assertTrue(strings.exact);
		assertEquals(Arrays.asList("x", ""), strings.strings);
		assertEquals(3, got(from).stream().filter(q -> q.type == 0).findFirst().get().length);
	}

	/** max-age > 0 keeps a cookie that long, < 0 for the session, 0 deletes it; only cookies whose path prefixes the url go out. */
	@Test
	public void cookiesFollowTheirMaxAgeAndPath() throws Exception {
		load("/news/a", "ca", 0, "month", "m", "/news/", 30 * 86400, "session", "s", "/", -1, "elsewhere", "e", "/other/", 60, "gone", "g",
				"/", 60);
		Packet p = load("/news/b", "cb", 0, "gone", "", "/", 0);
		assertEquals("m", p.cookies.get("month"));
		assertEquals("s", p.cookies.get("session"));
		assertEquals("g", p.cookies.get("gone"));
		assertFalse(p.cookies.containsKey("elsewhere"));
		p = load("/other/c", "cc", 0);
		assertEquals(Arrays.asList("session", "elsewhere", "CODE", "l"), new ArrayList<String>(p.cookies.keySet()));
	}

	/**
	 * A page with a cache slot is kept for Back: in memory, or in the "Cache<slot>x<part>" record
	 * stores when it is larger than free memory allows (here a length the body does not fill: the
	 * client reads it in 10240-byte chunks and stops at the page's end); Back past the history
	 * asks for /news/.
	 */
	@Test
	public void backRestoresPagesFromMemoryAndRecordStores() throws Exception {
		load("/h1", "h1", 1);
		Packet p = request("open('/h2')", "/h2");
		byte[] body = Arrays.copyOf(body("/h2", null, "h2"), 10240);
		send(reply(p.id, framed(2, 2000000000, body)));
		waitForTag("h2");
		load("/h3", "h3", 3);
		load("/h4", "h4", 0);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("Cache2x0"));
		int requests = count(2);
		run("back()");
		waitForTag("h3");
		run("back()");
		waitForTag("h2");
		run("back(0)");
		waitForTag("h1");
		assertEquals(requests, count(2));
		answer(request("back()", "/news/"), "home", 0);
	}

	/** The cache stores are read in turn past an empty store and a record with no data; at the end read gives -1, skip 0, close works. */
	@Test
	public void cacheStoresAreReadInTurnToTheirEnd() throws Exception {
		RecordStore s = RecordStore.openRecordStore("Testx0", true);
		s.addRecord(new byte[] {1, 2}, 0, 2);
		s.addRecord(null, 0, 0);
		s.closeRecordStore();
		RecordStore.openRecordStore("Testx1", true).closeRecordStore();
		s = RecordStore.openRecordStore("Testx2", true);
		s.addRecord(new byte[] {3}, 0, 1);
		s.closeRecordStore();
		RecordStoreInputStream in = new RecordStoreInputStream("Testx");
		List<Integer> read = new ArrayList<Integer>();
		for (int b = in.read(); b != -1; b = in.read()) {
			read.add(b);
		}
		assertEquals(Arrays.asList(1, 2, 3), read);
		assertEquals(-1, in.read());
		assertEquals(0, in.skip(5));
		in.close();
	}

	/**
	 * An unanswered request shows the connection error after 16 s; its button asks again on a new
	 * connection, where the request is watched from the handshake on (64 s while connecting).
	 */
	@Test
	public void unansweredRequestTimesOutAndIsAskedAgain() throws Exception {
		load("/t1", "t1", 0);
		long start = System.currentTimeMillis();
		request("open('/t2')", "/t2");
		CountdownScreen first = dialog(Constants.CONNECTION_ERROR);
		assertTrue(System.currentTimeMillis() - start >= 16000);
		int from = got.size();
		press(LEFT_SOFT);
		awaitRequest(from, "/t2");
		waitFor(() -> first.parent == null);
		dialog(Constants.CONNECTION_ERROR);
		from = got.size();
		press(LEFT_SOFT);
		answer(awaitRequest(from, "/t2"), "t2", 0);
	}

	/** A failed read reconnects by itself; after ten failed attempts in a row the user is asked. */
	@Test
	public void failedReadReconnectsAndRepeatedFailuresAsk() throws Exception {
		load("/r1", "r1", 0);
		int handshakes = count(1);
		send(new byte[] {5, 1, 0, 100, 'x'});
		socket.close();
		waitFor(() -> count(1) > handshakes);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(6);
		d.writeUTF("pushed");
		d.writeUTF("OK");
		d.writeUTF("$('ack')");
		send(b.toByteArray());
		dialog("pushed");
		press(LEFT_SOFT);
		waitFor(() -> got(0).stream().anyMatch(q -> q.type == 11 && q.strings.get(0).equals("ack")));
		close();
		dialog(Constants.CONNECTION_ERROR);
		listen();
		int pings = count(0);
		press(LEFT_SOFT);
		waitFor(() -> count(0) > pings);
	}
}
