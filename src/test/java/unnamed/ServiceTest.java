package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.DialogTest.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import server.StandInServer;
import server.StandInServer.Packet;

/** Section D of the jobs: services (jobs 29-35). */
public class ServiceTest extends AppHarness {
	static String[] lastSms() {
		return Connection.SENT.isEmpty() ? null : Connection.SENT.lastElement();
	}

	static Packet lastRequest() {
		List<Packet> all = server.received();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).type == 2) {
				return all.get(i);
			}
		}
		return null;
	}

	/** Waits for a request for url among the packets received from index from on. */
	static Packet awaitRequest(final int from, final String url) throws Exception {
		return waitFor(() -> {
			List<Packet> all = server.received();
			for (Packet p : all.subList(Math.min(from, all.size()), all.size())) {
				if (p.type == 2 && url.equals(p.url)) {
					return p;
				}
			}
			return null;
		});
	}

	/** Fires the item tagged tag and waits for the page it loads, holding newTag. */
	static void fireAndLoad(String tag, final String newTag) throws Exception {
		final Container old = canvas.getUi().getContent();
		fire(tag);
		waitFor(() -> canvas.getUi().getContent() != old && find(newTag) != null);
	}

	/** Job 29: sms() sends at once, after asking for the number ("*") or after a question. */
	@Test
	public void smsIsSentDirectlyAfterAskingTheNumberOrAfterAQuestion() throws Exception {
		open("/news/services", "svSms");
		fire("svSms");
		waitFor(() -> lastSms() != null && "Hello from the stand-in".equals(lastSms()[1]));
		assertEquals("5550100", lastSms()[0]);
		fire("svSmsAsk");
		answer("5550199");
		waitFor(() -> "News for you".equals(lastSms()[1]));
		assertEquals("5550199", lastSms()[0]);
		fire("svSmsConfirm");
		dialog("Send the SMS?");
		press(LEFT_SOFT);
		waitFor(() -> "Hello again".equals(lastSms()[1]));
	}

	/** Job 29: a failed send offers a retry, which sends again; No gives up. */
	@Test
	public void failedSmsOffersARetry() throws Exception {
		open("/news/services", "svSms");
		run("sms('55x','Hi')");
		CountdownScreen first = dialog(Constants.retryQuestion);
		press(LEFT_SOFT);
		waitFor(() -> top() instanceof CountdownScreen && top() != first);
		assertEquals(Constants.retryQuestion, text(top()));
		press(RIGHT_SOFT);
		waitNoDialog();
	}

	/** Job 30: slide() requests /photo/<n><key> into "_slide"; left/right turn; the caption button toggles it. */
	@Test
	public void slideshowTurnsPagesAndTogglesTheCaption() throws Exception {
		open("/news/media", "mSlide");
		int from = server.received().size();
		fire("mSlide");
		final CountdownScreen show = waitFor(() -> top() instanceof CountdownScreen ? (CountdownScreen) top() : null);
		assertEquals("_slide", awaitRequest(from, "/photo/0cat").target);
		assertEquals(" 1/3\u00bb", text(show.getInputItem()));
		waitForTag("idx0");
		press(Canvas.RIGHT);
		assertEquals("_slide", awaitRequest(from, "/photo/1dog").target);
		waitFor(() -> "\u00ab2/3\u00bb".equals(text(show.getInputItem())));
		waitForTag("idx1");
		BaseWidget caption = waitFor(() -> "A dog".equals(text(show.getScreen().getCurrent())) ? show.getScreen().getCurrent() : null);
		assertEquals("Next", text(show.primaryButton));
		press(LEFT_SOFT);
		// the soft key's new label is laid out each time
		waitFor(() -> "Previous".equals(text(show.primaryButton)) && show.primaryButton.firstChild.getWidth() > 0);
		assertFalse(caption.isVisible());
		press(LEFT_SOFT);
		waitFor(() -> "Next".equals(text(show.primaryButton)) && show.primaryButton.firstChild.getWidth() > 0 && caption.isVisible());
		// after the caption toggles the dialog is still laid out: the keys and a requested photo show
		press(Canvas.RIGHT);
		awaitRequest(from, "/photo/2owl");
		BaseWidget owl = waitForTag("idx2");
		waitFor(() -> "\u00ab3/3 ".equals(text(show.getInputItem())) && show.primaryButton.firstChild.getWidth() > 0 && owl.getWidth() > 0);
		int photos = server.received().size();
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		waitFor(() -> " 1/3\u00bb".equals(text(show.getInputItem())));
		press(RIGHT_SOFT);
		waitNoDialog();
		for (Packet p : server.received().subList(photos, server.received().size())) {
			assertFalse("page 1 again from the cache", p.type == 2 && p.url.startsWith("/photo/"));
		}
	}

	/** Job 30: a photo that comes when its slideshow has gone is skipped whole; the next page still loads. */
	@Test
	public void photoForAClosedSlideshowIsSkipped() throws Exception {
		open("/news/media", "mSlide");
		int from = server.received().size();
		run("open('/photo/0cat','_slide')");
		awaitRequest(from, "/photo/0cat");
		open("/news/services", "svSms");
	}

	/**
	 * Job 31: a type 13 request opens the login form; OK answers with type 13 (user, password); for
	 * type 4 with what the http fetch got, here a refusal whose body cannot be read: status 0 alone.
	 */
	@Test
	public void loginFormAnswersTheServer() throws Exception {
		String[][] logins = {{"svLogin0", "alice", "secret", "secret"}, {"svLogin4", "carol", "abc", "status 0"}};
		for (String[] login : logins) {
			int from = server.received().size();
			open("/news/services", login[0]);
			fire(login[0]);
			CountdownScreen form = dialog("Log in to read the members' news");
			BaseWidget user = waitFor(() -> form.getScreen().getCurrent());
			press(Canvas.FIRE);
			answer(login[1]);
			press(Canvas.DOWN);
			waitFor(() -> form.getScreen().getCurrent() instanceof EditableTextItem && form.getScreen().getCurrent() != user);
			press(Canvas.FIRE);
			answer(login[2]);
			press(LEFT_SOFT);
			Packet p = waitFor(() -> server.received().subList(from, server.received().size()).stream().filter(x -> x.type == 13).findFirst().orElse(null));
			assertEquals(login[1], p.url);
			assertEquals(login[3], p.target);
			waitNoDialog();
		}
	}

	/** Job 32: locale(1) switches to the bundled German, locale(2) through the server (type 11); record 1 keeps it for the next start. */
	@Test
	public void languageSwitchesBundledOrThroughTheServerAndIsKept() throws Exception {
		try {
			open("r://s0", "de");
			fire("de");
			waitFor(() -> "Nachrichten".equals(text(find("news"))));
			assertArrayEquals(new byte[] {1, 1}, DelimitedTokenizer.loadRecord((byte) 1));
			open("/news/services", "svLangServer");
			fire("svLangServer");
			waitFor(() -> String.valueOf(text(find("svLangNow"))).contains("Deutsch"));
			assertEquals("Deutsch (Server)", Constants.localeText);
			DataInputStream record = new DataInputStream(new ByteArrayInputStream(DelimitedTokenizer.loadRecord((byte) 1)));
			record.readByte();
			assertEquals(StandInServer.SERVER_LOCALE, record.readUTF());
			// What the next start does: it reads record 1 and opens that language's start page.
			Scheduler.instance.addTask(() -> {
				AppController.getInstance().start();
				return true;
			});
			waitFor(() -> "Nachrichten".equals(text(find("news"))) && "Deutsch (Server)".equals(Constants.localeText));
		}
		finally {
			run("locale(0)");
			waitFor(() -> "English".equals(Constants.localeText));
		}
	}

	/** Job 33: about() prefills CODE and the settings; Save stores them in record 5. */
	@Test
	public void settingsAreShownAndSaved() throws Exception {
		open("r://s0", "settings");
		fire("settings");
		waitFor(() -> AppController.getInstance().readCookie("CODE").equals(text(find("CODE"))));
		ToggleItem sound = (ToggleItem) find("sound");
		boolean on = !sound.isChecked();
		assertEquals(AppController.effectsOn, ((ToggleItem) find("effect")).isChecked());
		fire("sound");
		fire("save");
		dialog("Settings saved");
		byte[] saved = DelimitedTokenizer.loadRecord((byte) 5);
		assertEquals(on ? 1 : 0, saved[3]);
		press(LEFT_SOFT);
		run("about('r://about0')");
		waitFor(() -> find("sound") != sound && find("sound") != null && ((ToggleItem) find("sound")).isChecked() == on);
	}

	/** Job 34: cookie() sets and deletes, ~name reads, requests carry them (CODE too); a server deletion wins over a script's value. */
	@Test
	public void cookiesAreSetReadSentAndDeleted() throws Exception {
		open("/news/services", "svCookieSet");
		fire("svCookieSet");
		fire("svCookieRead");
		waitFor(() -> "yes".equals(text(find("svCookieValue"))));
		fireAndLoad("svRefresh", "svCookieDel");
		assertEquals("yes", lastRequest().cookies.get("demo"));
		assertTrue(lastRequest().cookies.get("CODE").matches("[0-9a-f]+v[0-9a-f]+v[0-9a-f]+"));
		fire("svCookieDel");
		fire("svCookieRead");
		waitFor(() -> text(find("svCookieValue")) == null);
		fire("svCookieSet");
		fireAndLoad("svCookieForget", "svCookieRead");
		assertEquals("yes", lastRequest().cookies.get("demo"));
		fire("svCookieRead");
		waitFor(() -> text(find("svCookieValue")) == null);
		fireAndLoad("svRefresh", "svCookieSet");
		assertFalse(lastRequest().cookies.containsKey("demo"));
	}

	/**
	 * Job 35: handshake at the front door, type 16 redirect and handshake there; nop() pings; $()
	 * sends strings (type 11); if()/ifn() gate the rest of a chain; tos() is recorded.
	 */
	@Test
	public void connectionHandshakePingStringsAndGates() throws Exception {
		open("/news/scripts", "sIf");
		for (Packet p : server.received().subList(0, 2)) {
			assertEquals(1, p.type);
			assertEquals("X-App-" + canvas.getWidth() + "x" + canvas.getHeight(), p.strings.get(0));
			assertEquals("v1.0", p.strings.get(1));
		}
		int pings = pings();
		run("nop()");
		waitFor(() -> pings() > pings);
		run("cookie('demo','yes')");
		fire("sIfn");
		fire("sIf");
		dialog("The demo cookie is yes");
		press(LEFT_SOFT);
		waitNoDialog();
		fire("sStrings");
		Packet p = server.await(x -> x.type == 11 && "stat".equals(x.strings.get(0)), 5000);
		assertEquals("[stat, scripts, yes]", p.strings.toString());
		run("tos()");
		waitFor(() -> DelimitedTokenizer.loadRecord((byte) 4) != null);
	}
}
