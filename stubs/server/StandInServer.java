package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN SERVER for development and tests; it is not the product's server. It plays the push
 * server PushConnection talks to (socket://push.example:2906, where push.example resolves to
 * 127.0.0.1 through stubs/hosts given to the JVM with -Djdk.net.hosts.file), speaks the protocol
 * of shared/formats.md section 4 as the client reads and writes it, and builds every page with
 * PageWriter from what the client sends (url, query, cookies, locale). Nothing is canned:
 * <ul>
 * <li>127.0.0.1:2906, the front door, answers each handshake (type 1) with a type 16 redirect to a
 * second loopback port, where sessions run (handshake reply 01 + long);</li>
 * <li>type 2 requests get type 2 replies: cookies (max age, session, deletion), then the framed
 * page; requests with a target get part pages; unknown urls get a type 5 error;</li>
 * <li>pings and type 11 strings are logged; "locale" with an id the client lacks is answered with
 * a type 11 locale record, then the page the client shows again (pid 0) in that language;</li>
 * <li>/news/login?t=0|4 is followed by a type 13 request (type 4 names an http url that the
 * loopback com.sun.net.httpserver here serves); the answer shows on the next page;</li>
 * <li>/news/dialogs?push=6|10 is followed by a type 6 message or a type 10 confirm,
 * /news/dialogs/error is answered with type 5, and /news/slow never (timeout and retry).</li>
 * </ul>
 * Start (after mvn compile; PageWriter's use of unnamed.DelimitedTokenizer needs the MicroEmulator
 * jars on the class path): {@code java -cp target/classes:<dependency jars> server.StandInServer [port]};
 * tests: {@link #start(int)}, {@link #stop()}, the record {@link #received()}, {@link #await},
 * {@link #awaitRequest}. Every packet in or out is logged as one line on stdout.
 */
public final class StandInServer {
	/**
	 * One received packet, by type: 0 ping; 1 handshake (id = locale, strings = user agent,
	 * version); 2 request (id, url, target, cookies incl. the locale "l"); 11 strings; 13 login
	 * answer (id = login type 0 or 4, url = user, target = password or "status NNN", strings =
	 * the fetched headers and body).
	 */
	public static final class Packet {
		public final int type, id;
		public final String url, target;
		public final Map<String, String> cookies;
		public final List<String> strings;

		Packet(int type, int id, String url, String target, Map<String, String> cookies, List<String> strings) {
			this.type = type;
			this.id = id;
			this.url = url;
			this.target = target;
			this.cookies = cookies;
			this.strings = strings;
		}

		public String toString() {
			return "type " + type + " id " + id + (url == null ? "" : " " + url) + (target == null ? "" : " target=" + target)
					+ (cookies == null ? "" : " cookies=" + cookies) + (strings == null ? "" : " strings=" + strings);
		}
	}

	/** The locale id the server offers itself (German); any id asked for by type 11 is served too. */
	public static final String SERVER_LOCALE = "2";
	/** The source named in type 13 requests (no saved route has it, so the login form opens). */
	public static final String LOGIN_SOURCE = "news";
	/** Root layout as the bundled pages have it: title on top, the scroll pane "body" below. */
	private static final String PAGE_CSS = "ao{o:b} g.title{p:bld(n)}";
	/** The inline style of boxes that parts fill: a vertical stack, so each item has its own row. */
	private static final String COLUMN = "o:i(false,f);x:f";

	private final ServerSocket front, serving;
	private final HttpServer http;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final List<Packet> received = Collections.synchronizedList(new ArrayList<Packet>());
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private final Map<String, Boolean> servedLocales = new ConcurrentHashMap<String, Boolean>();
	private final AtomicInteger added = new AtomicInteger();
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() & 0xFFFFFFL);
	private volatile String lastLogin = "none yet";
	private volatile long loadMoreDelay = 2000;
	private volatile boolean running = true;

	private StandInServer(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		front = new ServerSocket(port, 50, loopback);
		serving = new ServerSocket(0, 50, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		thread("front", () -> acceptLoop(front, true));
		thread("serving", () -> acceptLoop(serving, false));
		log("started: front 127.0.0.1:" + port() + ", serving " + redirectEndpoint() + ", http 127.0.0.1:" + httpPort());
	}

	/** Starts a stand-in whose front door is 127.0.0.1:port (2906 for the client; 0 picks a free one). */
	public static StandInServer start(int port) throws IOException { return new StandInServer(port); }

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 2906);
		Thread.currentThread().join();
	}

	/** The front door's port (the one push.example:2906 names). */
	public int port() { return front.getLocalPort(); }

	/** The port the front door redirects to (type 16 "socket://127.0.0.1:port"). */
	public int servingPort() { return serving.getLocalPort(); }

	/** The loopback http port (the type 4 login fetch and open(url,'b')). */
	public int httpPort() { return http.getAddress().getPort(); }

	public String redirectEndpoint() { return "socket://127.0.0.1:" + servingPort(); }

	/** How long /news/list/more waits before its reply (default 2000 ms, so the loading row shows). */
	public void setLoadMoreDelay(long ms) { loadMoreDelay = ms; }

	public void stop() {
		running = false;
		closeQuietly(front);
		closeQuietly(serving);
		synchronized (sockets) {
			for (Socket s : sockets) {
				closeQuietly(s);
			}
		}
		http.stop(0);
		timer.shutdownNow();
		log("stopped");
	}

	/** A copy of every packet received so far, in order. */
	public List<Packet> received() {
		synchronized (received) {
			return new ArrayList<Packet>(received);
		}
	}

	public void clearRecord() { received.clear(); }

	/** Waits up to ms for a packet matching test (one received earlier counts); null on timeout. */
	public Packet await(Predicate<Packet> test, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Packet p : received()) {
				if (test.test(p)) {
					return p;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Waits for a type 2 request whose url starts with prefix. */
	public Packet awaitRequest(String prefix, long ms) throws InterruptedException {
		return await(p -> p.type == 2 && p.url.startsWith(prefix), ms);
	}

	/** What the last type 13 answer said, as the pages show it. */
	public String lastLogin() { return lastLogin; }

	// ------------------------------------------------------------ connections and packets

	private void acceptLoop(ServerSocket server, boolean redirect) {
		while (running) {
			try {
				Socket socket = server.accept();
				sockets.add(socket);
				thread(redirect ? "redirect" : "session", () -> session(socket, redirect));
			}
			catch (IOException e) {
				if (running) {
					log("accept failed: " + e);
				}
			}
		}
	}

	/** One connection: packets [u16 length incl. itself][u8 type]... until the client leaves. */
	private void session(Socket socket, boolean redirect) {
		Conn c = new Conn(socket);
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (running) {
				int high = in.read(), length = (high << 8) | in.read();
				if (high < 0) {
					break;
				}
				if (length < 3) {
					throw new IOException("bad packet length " + length);
				}
				byte[] packet = new byte[length - 2];
				in.readFully(packet);
				DataInputStream p = new DataInputStream(new ByteArrayInputStream(packet));
				int type = p.readUnsignedByte();
				if (type == 1) {
					handshake(c, p, redirect);
					if (redirect) {
						break;
					}
				}
				else if (redirect) {
					throw new IOException("type " + type + " before the handshake");
				}
				else {
					packet(c, type, p);
				}
			}
		}
		catch (IOException e) {
			if (running) {
				log("connection " + c.name + " ended: " + e);
			}
		}
		finally {
			closeQuietly(socket);
			sockets.remove(socket);
		}
	}

	/** Type 1: 32 key bytes, UTF x-ua, UTF x-v, u8 locale, u8 icon. */
	private void handshake(Conn c, DataInputStream p, boolean redirect) throws IOException {
		p.skipBytes(32);
		String ua = p.readUTF(), version = p.readUTF();
		int locale = p.readUnsignedByte(), icon = p.readUnsignedByte();
		record(new Packet(1, locale, null, null, null, Arrays.asList(ua, version, "icon " + icon)));
		String said = "<- " + c.name + " handshake ua=" + ua + " v=" + version + " locale=" + locale + " icon=" + icon;
		if (redirect) {
			log(said + "; -> 16 redirect " + redirectEndpoint());
			c.send(16, out -> out.writeUTF(redirectEndpoint()));
		}
		else {
			long session = ids.incrementAndGet();
			log(said + "; -> 01 session " + Long.toHexString(session));
			c.send(1, out -> out.writeLong(session));
		}
	}

	private void packet(Conn c, int type, DataInputStream p) throws IOException {
		if (type == 0) {
			record(new Packet(0, 0, null, null, null, null));
			log("<- " + c.name + " ping");
		}
		else if (type == 2) {
			// u8 id, UTF url, RS target, (RS name, UTF value)... (the locale "l" among them), u8 0
			int id = p.readUnsignedByte();
			String url = p.readUTF(), target = readRS(p);
			Map<String, String> cookies = new LinkedHashMap<String, String>();
			for (String name = readRS(p); name != null && name.length() > 0; name = p.available() > 0 ? readRS(p) : null) {
				cookies.put(name, p.readUTF());
			}
			record(new Packet(2, id, url, target, cookies, null));
			log("<- " + c.name + " request " + id + " " + url + (target == null ? "" : " target=" + target) + " cookies=" + cookies);
			Req r = new Req(id, url, target, cookies);
			try {
				request(c, r);
			}
			catch (RuntimeException | LinkageError e) {
				error(c, r, "The stand-in failed on " + url + ": " + e);
			}
		}
		else if (type == 11) {
			int n = p.readUnsignedByte();
			List<String> strings = new ArrayList<String>();
			for (int i = 0; i < n; i++) {
				strings.add(p.readUTF());
			}
			record(new Packet(11, n, null, null, null, strings));
			log("<- " + c.name + " strings " + strings);
			if (n >= 2 && "locale".equals(strings.get(0))) {
				locale(c, strings.get(1));
			}
		}
		else if (type == 13) {
			loginAnswer(c, p);
		}
		else {
			record(new Packet(type, 0, null, null, null, null));
			log("<- " + c.name + " unknown packet type " + type + ", " + p.available() + " bytes");
		}
	}

	/** Type 13: u8 type, i64 id, UTF user; type 0: UTF password; type 4: what FetchThread got. */
	private void loginAnswer(Conn c, DataInputStream p) throws IOException {
		int type = p.readUnsignedByte();
		long id = p.readLong();
		String user = p.readUTF(), said;
		List<String> extra = new ArrayList<String>();
		if (type == 0) {
			String secret = p.readUTF();
			said = "user " + user + ", password " + secret;
			record(new Packet(13, 0, user, secret, null, extra));
		}
		else if (type == 4) {
			// i16 status (-1: UTF url), (UTF key, UTF value)..., UTF "", the body to the end
			int status = p.readShort();
			if (status == -1) {
				extra.add(p.readUTF());
			}
			else {
				for (String key = p.readUTF(); key.length() > 0 && p.available() > 0; key = p.readUTF()) {
					extra.add(key + ": " + p.readUTF());
				}
			}
			byte[] body = new byte[p.available()];
			p.readFully(body);
			extra.add(new String(body, "UTF-8"));
			said = "user " + user + ", http status " + status + ", body \"" + new String(body, "UTF-8") + "\"";
			record(new Packet(13, 4, user, "status " + status, null, extra));
		}
		else {
			said = "user " + user + ", type " + type;
			record(new Packet(13, type, user, null, null, extra));
		}
		lastLogin = said;
		log("<- " + c.name + " login answer " + Long.toHexString(id) + " " + said + (type == 4 ? " " + extra : ""));
	}

	/** The client lacks locale id: send {"locale", id, fields 2..42}, then its page in that language. */
	private void locale(Conn c, String id) throws IOException {
		servedLocales.put(id, Boolean.TRUE);
		String[] f = new String[43];
		Arrays.fill(f, "");
		f[0] = "locale";
		f[1] = id;
		String[][] fields = {{"3", "Stand-in"}, {"5", "Fehler. Nochmal versuchen?"}, {"6", "Optionen"}, {"11", "Hilfe"},
				{"12", "(c) Stand-in"}, {"13", "Abbrechen"}, {"18", "OK"}, {"19", "Ja"}, {"20", "Nein"}, {"21", "Kann nicht öffnen: "},
				{"23", "1.0"}, {"28", "Deutsch (Server)"}, {"29", "de"}, {"31", "/news/"}, {"37", "Benutzer"}, {"38", "Passwort"},
				{"39", "Nachrichten"}, {"40", "Mehr"}, {"41", "Andere"}, {"42", "Bildtext"}};
		for (String[] field : fields) {
			f[Integer.parseInt(field[0])] = field[1];
		}
		log("-> " + c.name + " 11 locale " + id + " (" + f[28] + ", " + f.length + " strings)");
		c.send(11, out -> {
			out.writeShort(f.length);
			for (String s : f) {
				out.writeUTF(s);
			}
		});
		Req last = c.lastFull;
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		if (last != null) {
			cookies.putAll(last.cookies);
		}
		cookies.put("l", id);
		request(c, new Req(0, last == null || last.path.startsWith("/news/login") ? "/news/services" : last.url, null, cookies));
	}

	// ------------------------------------------------------------ requests

	/** A parsed type 2 request. */
	final class Req {
		final int id;
		final String url, path, target;
		final Map<String, String> query = new LinkedHashMap<String, String>(), cookies;
		final boolean german;

		Req(int id, String url, String target, Map<String, String> cookies) {
			this.id = id;
			this.url = url;
			this.target = target;
			this.cookies = cookies;
			String u = url.indexOf('#') >= 0 ? url.substring(0, url.indexOf('#')) : url;
			int q = u.indexOf('?');
			path = q < 0 ? u : u.substring(0, q);
			for (String pair : q < 0 ? new String[0] : u.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
			String l = cookies.get("l");
			german = l != null && (SERVER_LOCALE.equals(l) || servedLocales.containsKey(l));
		}

		String q(String name, String otherwise) {
			String v = query.get(name);
			return v == null ? otherwise : v;
		}

		int n(String name, int otherwise) { return toInt(q(name, ""), otherwise); }

		int visits() { return toInt(cookies.get("visits"), 0); }

		String tr(String english, String german) {
			return this.german ? german : english;
		}
	}

	/** Answers a request: a full page (cache slot = depth for Back), a part page, type 5, or nothing. */
	private void request(Conn c, Req r) throws IOException {
		List<String[]> cookies = new ArrayList<String[]>();
		PageWriter w;
		int slot = 2;
		switch (r.path) {
		case "/news/slow":
			log("   " + r.url + " is never answered (request " + r.id + ")");
			return;
		case "/news/dialogs/error":
			error(c, r, "The server refused: " + r.q("why", "no reason given"));
			return;
		case "/news/list/more":
			// Delayed, so the loading row shows and can be cancelled (cancel drops the connection).
			timer.schedule(() -> {
				try {
					reply(c, r, cookies, listMore(r), 0);
				}
				catch (IOException e) {
					log("   reply to " + r.url + " not sent: " + e);
				}
			}, r.n("delay", (int) loadMoreDelay), TimeUnit.MILLISECONDS);
			return;
		case "/news":
		case "/news/": w = home(r); slot = 1; break;
		case "/news/form": w = form(r); break;
		case "/news/form/send": w = formResult(r, cookies); slot = 3; break;
		case "/news/list": w = list(r); break;
		case "/news/list/story": w = story(r); slot = 3; break;
		case "/news/frames": w = frames(r); break;
		case "/news/archive": w = archive(r); break;
		case "/news/menus": w = menus(r); break;
		case "/news/dialogs": w = dialogs(r); break;
		case "/news/media": w = media(r); break;
		case "/news/scripts": w = scripts(r); break;
		case "/news/login": w = login(r); slot = 3; break;
		case "/news/services":
			w = services(r);
			if (r.query.containsKey("forget")) {
				cookies.add(new String[] {r.q("forget", "demo"), "", "/", "0"});
			}
			break;
		case "/news/login/answer":
			w = page(r, r.tr("Members", "Mitglieder"), null);
			para(w, "liAnswer", "The server got: " + lastLogin).close().close();
			slot = 4;
			break;
		default:
			w = part(r);
			if (w == null) {
				error(c, r, "No page at " + r.url);
				return;
			}
		}
		if (r.target == null) {
			visits(r, cookies);
			c.lastFull = r;
		}
		// Part pages (a target) replace, append, fire, pop up or fill the slideshow; never cached.
		reply(c, r, cookies, w, r.target == null ? slot : "_popup".equals(r.target) || "_slide".equals(r.target) ? -1 : 0);
		push(c, r);
	}

	/** Cookies of every full page: visits (max age 3600) and last (session); ?forget adds a deletion. */
	private static void visits(Req r, List<String[]> cookies) {
		cookies.add(0, new String[] {"visits", String.valueOf(r.visits() + 1), "/news/", "3600"});
		cookies.add(1, new String[] {"last", r.path, "/", "-1"});
	}

	private static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Type 2: u8 pid, i16 n, n x (RS name, UTF value, RS path, i32 max age), then the framed page. */
	private void reply(Conn c, Req r, List<String[]> cookies, PageWriter w, int slot) throws IOException {
		byte[] page = w.framed(slot);
		StringBuilder said = new StringBuilder();
		for (String[] k : cookies) {
			said.append(k[0]).append('=').append(k[1]).append(" path ").append(k[2]).append(" max-age ").append(k[3]).append("; ");
		}
		log("-> " + c.name + " 2 reply " + r.id + " " + r.url + (r.target == null ? "" : " target=" + r.target) + " slot " + slot + ", "
				+ page.length + " bytes" + (cookies.isEmpty() ? "" : ", cookies " + said));
		c.send(2, out -> {
			out.writeByte(r.id);
			out.writeShort(cookies.size());
			for (String[] k : cookies) {
				writeRS(out, k[0]);
				out.writeUTF(k[1]);
				writeRS(out, k[2]);
				out.writeInt(Integer.parseInt(k[3]));
			}
			out.write(page);
		});
	}

	/** Type 5: u8 pid, UTF message (an error dialog; clears the request's timeout). */
	private void error(Conn c, Req r, String message) throws IOException {
		log("-> " + c.name + " 5 error " + r.id + " " + message);
		c.send(5, out -> {
			out.writeByte(r.id);
			out.writeUTF(message);
		});
	}

	/** What a page asks for after its reply: 6 message, 10 confirm, 13 login request. */
	private void push(Conn c, Req r) throws IOException {
		String push = r.q("push", r.path.equals("/news/login") ? "13" : "");
		if (push.equals("6")) {
			String text = r.tr("A message from the server, sent at ", "Eine Nachricht vom Server, gesendet um ") + now() + " (" + r.path + ")";
			log("-> " + c.name + " 6 message \"" + text + "\", button Media, command /news/media");
			c.send(6, out -> {
				out.writeUTF(text);
				out.writeUTF(r.tr("Media", "Medien"));
				out.writeUTF("/news/media");
			});
		}
		else if (push.equals("10")) {
			// UTF message, UTF cancel command, UTF OK label, UTF OK command
			log("-> " + c.name + " 10 confirm: open the form?");
			c.send(10, out -> {
				out.writeUTF(r.tr("Open the form now? (asked by the server)", "Formular jetzt öffnen? (fragt der Server)"));
				out.writeUTF("alert('You said no to the server')");
				out.writeUTF(r.tr("Yes", "Ja"));
				out.writeUTF("/news/form");
			});
		}
		else if (push.equals("13")) {
			// i8 type, i64 id, UTF source, UTF message; type 4 adds the url template FetchThread fetches
			int type = r.n("t", 0) == 4 ? 4 : 0;
			long id = ids.incrementAndGet();
			String template = "http://127.0.0.1:" + httpPort() + "/status?user=<MESSAGE>&key=<KEY>";
			log("-> " + c.name + " 13 login request type " + type + " id " + Long.toHexString(id) + (type == 4 ? " " + template : ""));
			c.send(13, out -> {
				out.writeByte(type);
				out.writeLong(id);
				out.writeUTF(LOGIN_SOURCE);
				out.writeUTF(r.tr("Log in to read the members' news", "Anmelden, um Mitgliedernachrichten zu lesen"));
				if (type == 4) {
					out.writeUTF(template);
				}
			});
		}
	}

	// ------------------------------------------------------------ pages

	/** Opens a full page: root (on-load script), soft keys with the options menu, title, scroll pane. */
	private PageWriter page(Req r, String title, String onLoad) {
		PageWriter w = new PageWriter(r.url, null);
		(onLoad == null ? w.open("ao") : w.open("ao", "ap", onLoad)).style(PAGE_CSS);
		if (onLoad == null) {
			boolean home = r.path.length() <= 6;
			if (home) {
				w.open("at", "id", "kExit", "ao", "confirm(" + q(r.tr("Leave the app?", "App beenden?")) + ",null,'exit()')").text(r.tr("Exit", "Ende")).close();
			}
			else {
				w.open("as", "id", "kBack", "ao", "back()").text(r.tr("Back", "Zurück")).close();
			}
			w.open(home ? "as" : "at", "id", "kOptions").text(r.tr("Options", "Optionen")).open("an");
			w.open("s", "id", "oHome", "ao", "/news/").text(r.tr("Home", "Start")).close();
			w.open("s", "id", "oRefresh", "ao", "refresh()").text(r.tr("Refresh", "Neu laden")).close();
			w.open("s", "id", "oBrowser", "ao", "open(" + q(httpUrl(r.path)) + ",'b')").text(r.tr("Open in browser", "Im Browser öffnen")).close();
			w.open("s", "id", "oExit", "ao", "exit()").text(r.tr("Exit", "Ende")).close();
			w.close().close();
		}
		w.open("g", "id", "title", "c", "title", "aq", "false").text(title).close();
		return w.open("au", "id", "body");
	}

	private static PageWriter link(PageWriter w, String id, String action, String text) {
		return w.open("a", "id", id, "ao", action).text(text).close();
	}

	private static PageWriter para(PageWriter w, String id, String text) { return w.open("x", "id", id).text(text).close(); }

	private PageWriter home(Req r) {
		PageWriter w = page(r, r.tr("News", "Nachrichten"), null);
		w.open("g", "id", "hIntro", "aq", "false").text(r.tr("Welcome to the ", "Willkommen beim ")).bold().text("stand-in").endBold()
				.text(r.tr(" server. Visit ", ". Besuch ")).italic().text(String.valueOf(r.visits() + 1)).endItalic()
				.text(r.tr(", device ", ", Gerät ")).underline().text(String.valueOf(r.cookies.get("CODE"))).endUnderline().close();
		link(w, "hForm", "/news/form", r.tr("Form", "Formular"));
		link(w, "hList", "/news/list", r.tr("Long list", "Lange Liste"));
		link(w, "hFrames", "/news/frames", r.tr("Frames", "Rahmen"));
		link(w, "hArchive", "/news/archive", r.tr("Archive pages", "Archivseiten"));
		link(w, "hMenus", "/news/menus", r.tr("Soft keys and menus", "Tasten und Menüs"));
		link(w, "hDialogs", "/news/dialogs", r.tr("Dialogs", "Dialoge"));
		link(w, "hMedia", "/news/media", r.tr("Text and images", "Text und Bilder"));
		link(w, "hScripts", "/news/scripts", r.tr("Scripts", "Skripte"));
		link(w, "hServices", "/news/services", r.tr("Services", "Dienste"));
		return w.close().close();
	}

	/** The form, filled from the query (so "Change the answers" on the result page refills it). */
	private PageWriter form(Req r) {
		PageWriter w = page(r, r.tr("Form", "Formular"), null);
		para(w, "fNameLabel", r.tr("Name", "Name"));
		w.open("ac", "id", "fName", "u", "20", "at", "cw", "au", "value(#fEcho,$.t)").text(r.q("name", "")).close();
		para(w, "fEcho", "");
		para(w, "fPwLabel", r.tr("Password", "Passwort"));
		w.open("ac", "id", "fPw", "u", "12", "at", "pw").text(r.q("pw", "")).close();
		w.open("m", "id", "fAgree", "s", r.q("agree", "false"), "av", "show(#fAgreeNote,true)", "aw", "show(#fAgreeNote,false)")
				.text(r.tr("Send me news", "Nachrichten senden")).close();
		w.open("x", "id", "fAgreeNote", "ab", r.q("agree", "false")).text(r.tr("You will get news.", "Sie bekommen Nachrichten.")).close();
		para(w, "fSizeLabel", r.tr("Size", "Größe"));
		w.open("w", "id", "fSize", "v", r.q("size", "m"), "au", "value(#fSizeEcho,#fSize.t)");
		for (String[] s : new String[][] {{"s", "Small"}, {"m", "Medium"}, {"l", "Large"}}) {
			w.open("v", "id", "fSize" + s[0], "v", s[0]).text(s[1]).close();
		}
		w.close();
		para(w, "fSizeEcho", "");
		para(w, "fColorLabel", r.tr("Colour", "Farbe"));
		w.open("bd", "id", "fColorBox").open("bh", "id", "fColor", "v", r.q("color", "green"));
		for (String s : new String[] {"red", "green", "blue"}) {
			w.open("v", "id", "fColor" + s, "v", s).text(s).close();
		}
		w.close().close();
		link(w, "fSend", "open('/news/form/send?name=[1]&pw=[2]&agree=[3]&size=[4]&color=[5]',null,#fName.t,#fPw.t,#fAgree.s,#fSize.v,#fColor.v)",
				r.tr("Send", "Senden"));
		return w.close().close();
	}

	private PageWriter formResult(Req r, List<String[]> cookies) throws IOException {
		PageWriter w = page(r, r.tr("Form received", "Formular erhalten"), null);
		String[][] rows = {{"rName", "Name", "name"}, {"rPw", "Password", "pw"}, {"rAgree", "Send news", "agree"}, {"rSize", "Size", "size"},
				{"rColor", "Colour", "color"}};
		StringBuilder again = new StringBuilder("/news/form?");
		for (String[] row : rows) {
			para(w, row[0], row[1] + ": " + r.q(row[2], ""));
			again.append(row[2]).append('=').append(URLEncoder.encode(r.q(row[2], ""), "UTF-8")).append('&');
		}
		if (r.q("name", "").length() > 0) {
			cookies.add(new String[] {"name", r.q("name", ""), "/news/", "86400"});
		}
		link(w, "rAgain", again.substring(0, again.length() - 1), r.tr("Change the answers", "Antworten ändern"));
		return w.close().close();
	}

	private PageWriter list(Req r) {
		PageWriter w = page(r, r.tr("Long list", "Lange Liste"), null);
		link(w, "lAdd", "open('/news/list/add','+lAdded')", r.tr("Add a note from the server", "Notiz vom Server anhängen"));
		w.open("n", "id", "lAdded", "a", COLUMN).close();
		storyLinks(w, 1, 20);
		w.open("a", "id", "lazy1", "ao", "open('/news/list/more?from=21','yzal1')").text(r.tr("Load more", "Mehr laden")).close();
		w.open("n", "id", "yzal1", "a", COLUMN).close();
		return w.close().close();
	}

	private static void storyLinks(PageWriter w, int from, int to) {
		for (int i = from; i <= to; i++) {
			link(w, "story" + i, "/news/list/story?n=" + i, "Story " + i);
		}
	}

	/** Part page for a "yzal" box: 20 more stories, then the next lazy item and its box. */
	private PageWriter listMore(Req r) {
		int from = Math.max(1, r.n("from", 21)), to = Math.min(from + 19, 60), next = from / 20 + 1;
		PageWriter w = new PageWriter(r.url, r.target);
		w.open("n", "id", "more" + from, "a", COLUMN);
		storyLinks(w, from, to);
		if (to < 60) {
			w.open("a", "id", "lazy" + next, "ao", "open('/news/list/more?from=" + (to + 1) + "','yzal" + next + "')").text("Load more").close();
			w.open("n", "id", "yzal" + next, "a", COLUMN).close();
		}
		else {
			para(w, "lEnd", "End of the list");
		}
		return w.close();
	}

	private PageWriter story(Req r) {
		PageWriter w = page(r, "Story " + r.n("n", 1), null);
		w.open("g", "id", "sText", "aq", "false").text("This is story " + r.n("n", 1) + ", written by the stand-in at " + now()
				+ " from the number in the url. Back shows the list again from the cache.").close();
		link(w, "sBack1", "back(1)", r.tr("Back to the page at level 2", "Zurück zur Seite auf Ebene 2"));
		return w.close().close();
	}

	private PageWriter frames(Req r) {
		PageWriter w = page(r, r.tr("Frames", "Rahmen"), null);
		para(w, "frLabel", "Set 1 frame a");
		w.open("n", "id", "frBox");
		frameGroup(w, r.n("set", 1), "a");
		w.close();
		link(w, "frNext", "nextframe(#fr)", "Next frame");
		link(w, "frPrev", "prevframe(#fr)", "Previous frame");
		link(w, "frFirst", "frame(#fr,0)", "First frame");
		return w.close().close();
	}

	/** The paged archive, on a page of its own: it takes Up/Down as well as Left/Right. */
	private PageWriter archive(Req r) {
		PageWriter w = page(r, r.tr("Archive", "Archiv"), null);
		para(w, "pgLabel", "Page 1");
		PageWriter[] pages = new PageWriter[3];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = w.archivePage();
			pages[i].open("q", "id", "page" + (i + 1)).open("g", "aq", "false").text("Archive page " + (i + 1) + " of 3; left and right turn pages.").close();
			link(pages[i], "pageLink" + (i + 1), "/news/list/story?n=" + (i + 1), "Story " + (i + 1)).close();
		}
		w.openPaged(new String[] {"id", "pg", "a", "w:-256 80", "au", "value(#pgLabel,#pg.v)"}, pages).close();
		return w.close().close();
	}

	/**
	 * A selection group of three frames of one set, frame "at" shown; "l"/"m" (past the last/first
	 * frame) load the neighbour set into the group, and the reply's #fragment selects the frame so
	 * its bound command ("ap") runs.
	 */
	private static void frameGroup(PageWriter w, int set, String at) {
		List<String> attrs = new ArrayList<String>(Arrays.asList("id", "fr"));
		if (set < 3) {
			attrs.addAll(Arrays.asList("l", "/news/frames/part?set=" + (set + 1) + "&at=a"));
		}
		if (set > 0) {
			attrs.addAll(Arrays.asList("m", "/news/frames/part?set=" + (set - 1) + "&at=c"));
		}
		w.open("u", attrs.toArray(new String[0]));
		for (String f : new String[] {"a", "b", "c"}) {
			// A placement (p) on the frames lets the group slide them when effects are on.
			w.open("q", "id", "fr" + set + f, "a", "p:sld(tl)", "ap", "value(#frLabel,'Set " + set + " frame " + f + "')", "ab", String.valueOf(f.equals(at)));
			w.open("g", "aq", "false").text("Set " + set + ", frame " + f + (f.equals("c") && set < 3 ? "; next loads set " + (set + 1) : "")).close();
			link(w, "fr" + set + f + "Go", "nextframe(#fr)", "Next").close();
		}
		w.close();
	}

	private PageWriter menus(Req r) {
		PageWriter w = page(r, r.tr("Soft keys and menus", "Tasten und Menüs"), "lmenu('Back','back()');rmenu('Home','/news/')");
		w.open("am", "id", "mOptions").text("Options menu").open("an");
		w.open("s", "id", "mHello", "ao", "alert('Hello from the options menu')").text("Say hello").close();
		w.open("s", "id", "mForm", "ao", "/news/form").text("Open the form").close();
		w.open("am", "id", "mMore").text("More").open("an");
		w.open("s", "id", "mRefresh", "ao", "refresh()").text("Refresh").close();
		w.close().close().close().close();
		link(w, "mAddEntry", "menu('Greet','alert(\\'Hi from menu()\\')')", "Add a menu entry");
		link(w, "mLeft", "lmenu('Alert','alert(\\'left soft key\\')')", "Left key: alert");
		link(w, "mRight", "rmenu('Back','back()')", "Right key: back");
		w.open("a", "id", "mHoverItem", "am", "value(#mHover,'hovering')", "an", "value(#mHover,'left')", "ao", "alert('hover item')")
				.text("Hover over me").close();
		para(w, "mHover", "-");
		return w.close().close();
	}

	private PageWriter dialogs(Req r) {
		PageWriter w = page(r, r.tr("Dialogs", "Dialoge"), null);
		link(w, "dAlert", "alert('A plain alert')", "Alert");
		link(w, "dAlertAct", "alert('Open the media page?','/news/media')", "Alert with an action");
		link(w, "dCountdown", "alert('Closing in 3 seconds',3000,'alert(\\'Time is up\\')')", "Countdown");
		link(w, "dConfirm", "confirm('Ping the server?','alert(\\'Not pinged\\')','nop()')", "Confirm");
		link(w, "dPrompt", "prompt(0,'','','open(\\'/news/dialogs/echo?text=[1]\\',\\'dEcho\\',$.t)')", "Prompt");
		para(w, "dEcho", "Nothing typed yet");
		link(w, "dPopup", "open('/news/dialogs/popup','_popup')", "Popup page");
		link(w, "dFire", "open('/news/dialogs/fire','*dFire')", "Replace and fire");
		link(w, "dError", "/news/dialogs/error?why=asked+for+an+error", "Server error (5)");
		link(w, "dMessage", "/news/dialogs?push=6", "Server message (6)");
		link(w, "dServerConfirm", "/news/dialogs?push=10", "Server confirm (10)");
		link(w, "dSlow", "/news/slow", "No answer (timeout)");
		return w.close().close();
	}

	/** Part pages: the popup, the fired item, the prompt echo, the clock, notes, frames, photos. */
	private PageWriter part(Req r) {
		PageWriter w = new PageWriter(r.url, r.target);
		switch (r.path) {
		case "/news/dialogs/popup":
			w.open("ax", "id", "popup");
			w.open("g", "id", "popText", "aq", "false").text("This page came from the server as a popup at " + now() + ".").close();
			link(w, "popForm", "-open('/news/form')", "Open the form");
			w.open("bb", "id", "popMedia", "ao", "-open('/news/media')").text("Media").close();
			w.open("bc", "id", "popClose", "ao", "-()").text("Close").close();
			break;
		case "/news/dialogs/fire":
			w.open("a", "id", "dFire", "ao", "alert(" + q("Replaced and fired at " + now()) + ")").text("Replace and fire (again)");
			break;
		case "/news/dialogs/echo":
			w.open("x", "id", "dEcho").text("You typed: " + r.q("text", "") + " (" + r.q("text", "").length() + " characters)");
			break;
		case "/news/scripts/clock":
			w.open("x", "id", "sClock").text("Server time " + now());
			break;
		case "/news/list/add":
		case "/news/scripts/note":
			int n = added.incrementAndGet();
			w.open("a", "id", "note" + n, "ao", "alert(" + q("Note " + n + ", added by the server at " + now()) + ")").text("Note " + n + ", added at " + now());
			break;
		case "/news/frames/part":
			w = new PageWriter(r.url + "#fr" + r.n("set", 0) + r.q("at", "a"), r.target);
			frameGroup(w, r.n("set", 0), r.q("at", "a"));
			return w;
		default:
			if (!r.path.startsWith("/photo/")) {
				return null;
			}
			// /photo/<n><key> for target _slide: page n's image, tagged idx<n> for the slideshow's cache
			String rest = r.path.substring(7);
			int digits = 0;
			while (digits < rest.length() && Character.isDigit(rest.charAt(digits))) {
				digits++;
			}
			int page = digits == 0 ? 0 : Integer.parseInt(rest.substring(0, digits));
			w.open("t", "id", "idx" + page, "b", "d:" + w.image(png(140, 105, page, rest.substring(digits))));
		}
		return w.close();
	}

	private PageWriter media(Req r) {
		PageWriter w = page(r, r.tr("Text and images", "Text und Bilder"), null);
		// The last rule sizes the slideshow's PagedItem, which the client builds without a size.
		w.style("x.note{c:r;b:i} g#mRich{e:#eef4ff} a.photo:hover{e:c1;c:wh} ak{w:-256 140}");
		w.open("g", "id", "mRich", "aq", "false").text("Plain, ").bold().text("bold, ").endBold().italic().text("italic, ").endItalic()
				.underline().text("underlined").endUnderline()
				.text(" and a long paragraph that wraps over several lines of the narrow phone screen.").close();
		w.open("x", "id", "mNote", "c", "note").text("A note styled by the page's own style block.").close();
		w.open("a", "id", "mMarquee", "ao", "alert('marquee')").open("x", "o", "true")
				.text("A focused item with a very long single line of text scrolls as a marquee across the screen").close().close();
		w.open("x", "id", "mInline", "c", "inline", "a", "c:#0000ff").text("Inline style: blue text").close();
		w.open("t", "id", "mImg", "b", "d:" + w.image(png(48, 36, 0, "cat"))).close();
		w.open("t", "id", "mAnim", "b", "d:" + w.image(strip()), "f", "16", "g", "0,1,2,3,2,1", "h", "200").close();
		w.open("a", "id", "mSlide", "c", "photo", "ao", "slide(#mImg,'cat','A cat','dog','A dog','owl','An owl')").text("Photo slideshow").close();
		w.open("r", "id", "mExpand", "ao", "#").text("More about images (expand)").close();
		w.open("q", "id", "mMorePanel", "ab", "false").open("g", "aq", "false")
				.text("Images come inline (d:) with the page, or as frame strips.").close().close();
		return w.close().close();
	}

	private PageWriter scripts(Req r) {
		PageWriter w = page(r, r.tr("Scripts", "Skripte"), null);
		para(w, "sBox1", "Box one");
		w.open("x", "id", "sBox2", "ab", "false").text("Box two").close();
		para(w, "sBox3", "Box three (remove me)");
		para(w, "sValue", "Old value");
		w.open("n", "id", "sTarget").text("Target box:").close();
		String[][] links = {{"sShow", "show(#sBox2,true)", "show box two"}, {"sHide", "show(#sBox2,false)", "hide box two"},
				{"sSwap", "swap(#sBox1,#sBox2)", "swap one for two"}, {"sVisible", "visible(#sBox1,true)", "visible one"},
				{"sRemove", "remove(#sBox3)", "remove box three"}, {"sMove", "move(#sValue,#sTarget)", "move the value into the target box"},
				{"sSetValue", "value(#sValue,'New value from value()')", "value()"}, {"sFocus", "focus(#sLast)", "focus the last item"},
				{"sFire", "fire(#sLast)", "fire the last item"}, {"sIf", "if('yes',~demo);alert('The demo cookie is yes')", "if demo=yes: alert"},
				{"sIfn", "ifn('yes',~demo);alert('The demo cookie is not yes')", "if not: alert"},
				{"sStrings", "$('stat','scripts',~demo)", "$() strings to the server"},
				{"sClockGo", "open('/news/scripts/clock','sClock')", "Replace the clock from the server"}};
		for (String[] l : links) {
			link(w, l[0], l[1], l[2]);
		}
		para(w, "sClock", "Server time unknown");
		link(w, "sNoteGo", "open('/news/scripts/note','+sNotes')", "Append a note from the server");
		w.open("n", "id", "sNotes", "a", COLUMN).close();
		w.open("r", "id", "sExpand", "ao", "#").text("Expand / collapse").close();
		w.open("q", "id", "sPanel", "ab", "false").open("x").text("The collapsible panel").close().close();
		link(w, "sLast", "alert('The last item was fired')", "Last item");
		return w.close().close();
	}

	private PageWriter services(Req r) {
		PageWriter w = page(r, r.tr("Services", "Dienste"), null);
		para(w, "svTime", r.tr("Server time ", "Serverzeit ") + now());
		para(w, "svLangNow", r.tr("Language: ", "Sprache: ") + r.cookies.get("l") + (r.german ? " (Deutsch, vom Server)" : ""));
		link(w, "svLang0", "locale(0)", "English (bundled)");
		link(w, "svLangServer", "locale(" + SERVER_LOCALE + ")", "Deutsch (from the server)");
		StringBuilder sent = new StringBuilder(r.tr("Cookies you sent: ", "Gesendete Cookies: "));
		for (Map.Entry<String, String> e : r.cookies.entrySet()) {
			sent.append(e.getKey()).append('=').append(e.getValue()).append("; ");
		}
		para(w, "svCookies", sent.toString());
		link(w, "svCookieSet", "cookie('demo','yes')", "Set cookie demo=yes (script)");
		link(w, "svCookieDel", "cookie('demo',null)", "Delete cookie demo (script)");
		link(w, "svCookieRead", "value(#svCookieValue,~demo)", "Read cookie demo (~demo)");
		para(w, "svCookieValue", "-");
		link(w, "svCookieForget", "/news/services?forget=demo", "Server deletes cookie demo");
		para(w, "svLogin", "Last login: " + lastLogin);
		link(w, "svLogin0", "/news/login?t=0", "Log in (password)");
		link(w, "svLogin4", "/news/login?t=4", "Log in (http status)");
		link(w, "svSms", "sms('5550100','Hello from the stand-in')", "SMS to 5550100");
		link(w, "svSmsAsk", "sms('*','News for you')", "SMS, ask for the number");
		link(w, "svSmsConfirm", "sms('5550100','Hello again','Send the SMS?')", "SMS after a question");
		link(w, "svTel", "tel:5550100", "Call 5550100");
		link(w, "svBrowser", "open(" + q(httpUrl("/news/services")) + ",'b')", "Open in the browser");
		link(w, "svRefresh", "refresh()", "Refresh");
		link(w, "svPing", "nop()", "Ping the server");
		link(w, "svExit", "exit()", "Exit");
		return w.close().close();
	}

	private PageWriter login(Req r) {
		PageWriter w = page(r, r.tr("Members", "Mitglieder"), null);
		boolean http = r.n("t", 0) == 4;
		para(w, "liText", "The server asks for a login now" + (http ? "; the app then fetches " + httpUrl("/status") + " with it (a key of"
				+ " 4 or more characters gives 200)" : "") + ". Answer the form, then continue.");
		link(w, "liNext", "/news/login/answer", "Continue");
		return w.close().close();
	}

	// ------------------------------------------------------------ http (type 13 type 4, the browser)

	private void serveHttp(HttpExchange x) throws IOException {
		Req r = new Req(0, x.getRequestURI().toString(), null, new LinkedHashMap<String, String>());
		int status = 200;
		String body = "<html><body>Stand-in page for " + r.path + "</body></html>";
		if (r.path.equals("/status")) {
			status = r.q("key", "").length() >= 4 ? 200 : 403;
			body = status == 200 ? "welcome " + r.q("user", "") : "key too short";
		}
		log("<- http " + x.getRequestMethod() + " " + r.url + "; -> " + status + " " + body);
		byte[] bytes = body.getBytes("UTF-8");
		x.getResponseHeaders().add("X-Stand-In", "status");
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ------------------------------------------------------------ helpers

	/** One connection; a server packet (type byte + payload) is written whole under its lock. */
	private static final class Conn {
		final Socket socket;
		final String name;
		/** The last full page asked for on this connection (shown again after a locale switch). */
		volatile Req lastFull;

		Conn(Socket socket) {
			this.socket = socket;
			this.name = "#" + socket.getPort();
		}

		void send(int type, Body body) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(type);
			body.write(d);
			synchronized (this) {
				socket.getOutputStream().write(b.toByteArray());
				socket.getOutputStream().flush();
			}
		}
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private void record(Packet p) { received.add(p); }
	private String httpUrl(String path) { return "http://127.0.0.1:" + httpPort() + path; }

	/** A single-quoted script string. */
	private static String q(String s) { return "'" + s.replace("'", "\\'") + "'"; }
	private static String now() { return new SimpleDateFormat("HH:mm:ss").format(new Date()); }

	/** RS: u8 length (255 = null), then the bytes. */
	private static String readRS(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		byte[] b = new byte[n == 255 ? 0 : n];
		in.readFully(b);
		return n == 255 ? null : new String(b, "ISO-8859-1");
	}

	private static void writeRS(DataOutputStream out, String s) throws IOException {
		byte[] b = s == null ? null : s.getBytes("ISO-8859-1");
		out.writeByte(b == null ? 255 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	/** A w x h PNG: a colour from the key and seed, a disc, and bars from the key's letters. */
	static byte[] png(int w, int h, int seed, String key) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(((key.hashCode() & 255) / 255f + seed * 0.17f) % 1f, 0.5f, 0.9f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i < key.length() && i < 8; i++) {
			int bar = (key.charAt(i) % 5 + 1) * h / 16;
			g.fillRect(4 + i * (w - 8) / 8, h - 4 - bar, (w - 8) / 10, bar);
		}
		g.dispose();
		return ResourceWriter.png(img);
	}

	/** Four 16 x 16 frames stacked vertically (an "f" 16 animation strip): a dot going round. */
	static byte[] strip() {
		BufferedImage img = new BufferedImage(16, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int[][] at = {{2, 2}, {9, 2}, {9, 9}, {2, 9}};
		for (int f = 0; f < 4; f++) {
			g.setColor(new Color(0x1F4E79));
			g.drawRect(0, f * 16, 15, 15);
			g.setColor(new Color(0xF2A900));
			g.fillOval(at[f][0], f * 16 + at[f][1], 5, 5);
		}
		g.dispose();
		return ResourceWriter.png(img);
	}

	private static void thread(String name, Runnable run) {
		Thread t = new Thread(run, "stand-in " + name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		}
		catch (IOException e) {
			// closing anyway
		}
	}

	private static void log(String line) { System.out.println("[stand-in " + now() + "] " + line); }
}
