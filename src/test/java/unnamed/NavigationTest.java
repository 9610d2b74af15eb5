/*
 * Drives the app through its harness to check page navigation: it opens pages, runs scripts,
 * presses keys and waits on the widget tree or on the requests the test server recorded. The
 * helpers text, dialog and indicator turn the screen into values that assertions can compare: the
 * texts of a widget tree, the texts of the open dialog, and one pixel of the activity indicator.
 * indicator runs on the Scheduler thread and hands its result back through a shared array. sneak
 * lets an overriding method that declares no checked exceptions throw a checked one.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import server.StandInServer.Packet;

/** Jobs 2-9: bundled, templated and server pages, part updates, load more, back, refresh, browser. */
public class NavigationTest extends AppHarness {
	/** The texts of w and everything in it, each followed by "|" (null for no widget). */
	static String text(BaseWidget w) {
		// A missing widget gives null rather than "", so a test can tell "no widget" from "widget
		// with no text".
		if(w == null) {
			return null;
		}
		// Text items and labels count as leaves: their "t" attribute is their whole text. Every
		// other widget joins its children's texts in child order, so a dialog with the label
		// "Section 1" and the button "OK" gives "Section 1|OK|". A container with no children
		// gives "".
		if(w instanceof BaseTextItem || w instanceof TextLabel) {
			return w.getAttribute("t") + "|";
		}
		String s = "";
		for(BaseWidget c = w.getFirstChild(); c != null; c = c.nextSibling) {
			s += text(c);
		}
		return s;
	}

	/** The texts of the topmost dialog, null while none is open. */
	static String dialog() {
		BaseWidget w = focused();
		// The dialog is taken to be the nearest CountdownScreen among the focused widget and its
		// ancestors. If nothing is focused, or no ancestor is one, the result is null.
		while(w != null && !(w instanceof CountdownScreen)) {
			w = w.parent;
		}
		return w == null ? null : text(w);
	}

	/**
	 * Runs script (if any) on the Scheduler thread, where the activity indicator is reset, then
	 * paints the canvas there: the colour of the indicator's left edge (black while it shows).
	 */
	static int indicator(final String script) throws Exception {
		// The Scheduler task writes its result here. The value stays null until the task has run,
		// and the caller reads it back through waitFor.
		final Integer[] rgb = {null};
		Scheduler.instance.addTask(new Expirable() {
			public boolean isExpired() {
				// The script runs inside the same task as the paint, so the painted frame already
				// reflects what the script dispatched. The focused widget is the context the
				// command is parsed against.
				if(script != null) {
					AppController.dispatchCommand(DelimitedTokenizer.parseCommand(script, focused()), true);
				}
				Image i = Image.createImage(canvas.getWidth(), canvas.getHeight());
				canvas.paint(i.getGraphics());
				int[] p = new int[1];
				// One pixel is sampled, 26 pixels left of the right edge and 4 from the top.
				// Masking off the alpha byte makes black read as exactly 0, which is the value the
				// tests compare with.
				i.getRGB(p, 0, 1, canvas.getWidth() - 26, 4, 1, 1);
				rgb[0] = p[0] & 0xFFFFFF;
				return true;
			}
		});
		return waitFor(() -> rgb[0]);
	}

	@Test
	public void bundledPageFillsFieldsByTagAndFocusesOne() throws Exception {
		open("r://s0", "news");
		run("open('r://form0?name=Alice&city=Berlin#city')");
		assertEquals("Berlin|", text(waitForFocus("city")));
		assertEquals("Alice|", text(find("name")));
	}

	@Test
	public void templatedPageTakesItsValuesFromTheChosenSection() throws Exception {
		open("r://s0", "news");
		run("open('t://tp0?r=1')");
		assertEquals("This text comes from the template, section 1.|", text(waitForTag("body")));
		assertEquals("Section 1|", text(waitForFocus("action")));
		press(Canvas.FIRE);
		assertEquals("Section 1|OK|", waitFor(NavigationTest::dialog));
	}

	@Test
	public void serverPageRequestCarriesFilledUrlAndCookiesAndStoresServerCookies() throws Exception {
		open("/news/", "hForm");
		server.clearRecord();
		// The result 0 means the indicator shows black right after the open was dispatched. The
		// third argument is the value put into [1] in the URL.
		assertEquals(0, indicator("open('/news/form/send?name=[1]',null,'Bob & Co #1+50%?:')"));
		assertEquals("Name: Bob & Co #1+50%?:|", text(waitForTag("rName")));
		Packet p = server.awaitRequest("/news/form/send", 5000);
		// The sent value is form-encoded. For example, a space becomes "+", "&" becomes %26, "#"
		// becomes %23, "+" becomes %2B, "%" becomes %25, "?" becomes %3F and ":" becomes %3A.
		assertEquals("/news/form/send?name=Bob+%26+Co+%231%2B50%25%3F%3A", p.url);
		assertNull(p.target);
		assertEquals(AppController.getInstance().readCookie("CODE"), p.cookies.get("CODE"));
		assertEquals("0", p.cookies.get("l"));
		// The indicator stops being black only after the response has been handled. The cookie
		// check below depends on this wait.
		waitFor(() -> indicator(null) != 0);
		assertEquals("Bob & Co #1+50%?:", AppController.getInstance().readCookie("name"));
	}

	@Test
	public void serverPartsReplaceAppendFireAndPopUp() throws Exception {
		open("/news/scripts", "sClockGo");
		run("fire(#sClockGo)");
		waitFor(() -> String.valueOf(text(find("sClock"))).matches("Server time \\d.*"));
		run("fire(#sNoteGo)");
		waitFor(() -> find("sNotes").getFirstChild() != null);
		assertTrue(text(find("sNotes")).startsWith("Note "));
		run("fire(#sNoteGo)");
		BaseWidget first = find("sNotes").getFirstChild();
		// notes stand one under another
		waitFor(() -> first.nextSibling != null && first.nextSibling.getAbsoluteY() > first.getAbsoluteY());
		open("/news/dialogs", "dFire");
		run("fire(#dFire)");
		assertTrue(waitFor(NavigationTest::dialog).startsWith("Replaced and fired at "));
		assertEquals("Replace and fire (again)|", text(find("dFire")));
		press(LEFT_SOFT);
		waitFor(() -> dialog() == null);
		run("fire(#dPopup)");
		waitForTag("popText");
		assertTrue(dialog().startsWith("This page came from the server as a popup"));
	}

	@Test
	public void loadMoreShowsTheLoadingRowAndFiringItCancels() throws Exception {
		server.setLoadMoreDelay(500);
		open("/news/list", "lazy1");
		run("fire(#lazy1)");
		BaseWidget row = waitForTag("ld");
		assertEquals("Loading...|", text(row));
		// The loading row's first child is an animated image 128 pixels high.
		assertEquals(128, ((AnimatedImage)row.getFirstChild()).getImage().getImage().getHeight());
		waitFor(() -> !find("lazy1").isVisible());
		waitForTag("story21");
		assertNull(find("ld"));
		// A long delay keeps the loading row on screen long enough for firing it to cancel the
		// load.
		server.setLoadMoreDelay(10000);
		run("focus(#lazy2)");
		waitFor(() -> ((Widget)find("lazy2")).isHovered());
		press(Canvas.FIRE);
		waitForFocus("ld");
		press(Canvas.FIRE);
		waitFor(() -> find("ld") == null);
		assertTrue(find("lazy2").isVisible());
		// the loaded stories stand one under another: the keys reach each, and fire opens it
		run("focus(#story21)");
		waitForFocus("story21");
		press(Canvas.DOWN);
		waitForFocus("story22");
		press(Canvas.FIRE);
		waitFor(() -> text(find("sText")).startsWith("This is story 22,"));
		// moved into its box, the lazy item is the box's last child: the loading row goes in beside it
		open("/news/list", "lazy1");
		run("move(#lazy1,#yzal1);fire(#lazy1)");
		assertSame(find("yzal1"), waitForTag("ld").parent);
		run("fire(#ld)");
		waitFor(() -> find("ld") == null && find("lazy1").isVisible());
	}

	@Test
	public void backRestoresPagesFromMemoryAndRequestsHomeWhenTheHistoryIsEmpty() throws Exception {
		open("/news/", "hForm");
		open("/news/media", "mImg");
		open("/news/list/story?n=3", "sText");
		open("r://s0", "news");
		server.clearRecord();
		// from a page that is not kept (slot 0) back shows the last kept page, then the ones before
		run("back()");
		waitForTag("sText");
		run("back(1)");
		AnimatedImage image = (AnimatedImage) waitForTag("mImg");
		waitFor(() -> image.getImage().getImage());
		run("back(0)");
		waitForTag("hForm");
		// No request reaches the server while back() walks the kept pages, so they come from
		// memory.
		assertTrue(server.received().isEmpty());
		// The current content is kept so the wait below can tell when the page loaded from the
		// server has replaced it.
		Container home = canvas.getUi().getContent();
		run("back()");
		assertEquals("/news/", server.awaitRequest("/", 5000).url);
		waitFor(() -> canvas.getUi().getContent() != home && find("hForm") != null);
		// refresh() reloads the page back(n) showed
		open("/news/media", "mImg");
		open("/news/list/story?n=3", "sText");
		run("back(1)");
		waitForTag("mImg");
		server.clearRecord();
		run("refresh()");
		assertEquals("/news/media", server.awaitRequest("/", 5000).url);
	}

	@Test
	public void refreshReopensTheLastUrl() throws Exception {
		open("/news/scripts", "sValue");
		run("value(#sValue,'changed')");
		waitFor(() -> "changed|".equals(text(find("sValue"))));
		server.clearRecord();
		run("refresh()");
		waitFor(() -> "Old value|".equals(text(find("sValue"))));
		assertEquals("/news/scripts", server.awaitRequest("/", 5000).url);
	}

	@Test
	public void browserAndTelLinksGoToThePlatform() throws Exception {
		final List<String> asked = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				// Only the last space-separated word of the message is kept. The link assertions
				// then compare just that word.
				asked.add(text.substring(text.lastIndexOf(' ') + 1));
			}
		});
		open("/news/services", "svTel");
		run("fire(#svTel)");
		waitFor(() -> asked.contains("tel:5550100"));
		run("fire(#svBrowser)");
		waitFor(() -> asked.contains("http://127.0.0.1:" + server.httpPort() + "/news/services"));
		assertNull(dialog());
	}

	@Test
	public void aRefusedPlatformRequestShowsErrorPrefixAndUrl() throws Exception {
		open("/news/services", "svTel");
		final MicroEmulator device = MIDletBridge.getMicroEmulator();
		// The wrapper forwards every method to the real device except platformRequest, which
		// always throws.
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public boolean platformRequest(String url) {
				// ConnectionNotFoundException is checked, but this override declares none. Because
				// T is inferred as RuntimeException, sneak can throw it anyway. The boolean result
				// is never produced.
				return NavigationTest.<RuntimeException>sneak(new ConnectionNotFoundException(url));
			}
			public RecordStoreManager getRecordStoreManager() { return device.getRecordStoreManager(); }
			public Launcher getLauncher() { return device.getLauncher(); }
			public String getAppProperty(String key) { return device.getAppProperty(key); }
			public java.io.InputStream getResourceAsStream(String name) { return device.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext c) { device.notifyDestroyed(c); }
			public void destroyMIDletContext(MIDletContext c) { device.destroyMIDletContext(c); }
			public int checkPermission(String permission) { return device.checkPermission(permission); }
		});
		try {
			run("fire(#svTel)");
			assertEquals("Cannot open: tel:5550100|OK|", waitFor(NavigationTest::dialog));
		}
		finally {
			// The real device is put back even if the assertion fails, so later tests still reach
			// the platform.
			MIDletBridge.setMicroEmulator(device);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> boolean sneak(Throwable t) throws T {
		// The cast to T is erased at run time. The original checked exception therefore propagates
		// unchanged.
		throw (T)t;
	}
}
