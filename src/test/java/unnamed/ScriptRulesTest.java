package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import server.StandInServer.Packet;

/** The rules scripts rest on: parsing and value paths, urls, the Scheduler, the locale and settings records. */
public class ScriptRulesTest extends AppHarness {
	/** Opens url as a page's script does and waits until a new page holding tag shows. */
	/** The strings of the type 11 packet ("$(..)") whose first string is first. */
	static List<String> strings(final String first) throws Exception {
		return waitFor(() -> server.await(p -> p.type == 11 && p.strings.get(0).equals(first), 100)).strings;
	}

	static Packet request(final String url) throws Exception {
		return waitFor(() -> server.awaitRequest(url, 100));
	}

	static Object text(String tag) {
		return find(tag).getAttribute("t");
	}

	/** Quotes, escapes, numbers (after a space too), keywords, widget paths and cookies reach the command as written. */
	@Test
	public void argumentsReachTheCommandAsWritten() throws Exception {
		open("/news/scripts", "sBox3");
		run("cookie('k','v 1')");
		waitFor(() -> "v 1".equals(AppController.getInstance().readCookie("k")));
		run("$('a1',  \"say \\\"hi\\\"\" ,'it\\'s',12,-3,x1,true,false,null,#body/+/c3.t,#sBox3/p.t,#nope.t,#body/c99.t,~k, 7)");
		assertEquals(Arrays.asList("a1", "say \"hi\"", "it's", "12", "-3", "", "true", "false", "", "Box three (remove me)", "Box two", "", "",
				"v 1", "7"), strings("a1"));
	}

	/** A chain runs its calls in order, spaces around ";" or not, and stops where if()/ifn() fails. */
	@Test
	public void chainsRunInOrderUntilAConditionFails() throws Exception {
		open("/news/scripts", "sBox1");
		run("$('c1') ; if(1,1);$('c2',#sBox1.t);ifn(true,true);$('never')");
		assertEquals(Arrays.asList("c2", "Box one"), strings("c2"));
		run("$('c3')");
		strings("c3");
		assertEquals(Arrays.asList("c1", "c2", "c3"), server.received().stream().filter(p -> p.type == 11).map(p -> p.strings.get(0))
				.filter(s -> s.matches("c\\d|never")).collect(Collectors.toList()));
	}

	/** "[n]" takes argument n+1 url-encoded, relative urls resolve against the last page, "?" before "(" is a url. */
	@Test
	public void urlsAreFilledEncodedAndResolvedAgainstTheLastPage() throws Exception {
		open("/news/list", "story1");
		server.clearRecord();
		run("open('form?name=[1]&pw=[2]&x=[0]',null,'a b&c?#%+:',null)");
		assertEquals("/news/form?name=a+b%26c%3F%23%25%2B%3A&pw=&x=", request("/news/form").url);
		waitFor(() -> find("fName") != null && "a b&c?#%+:".equals(text("fName")));
		server.clearRecord();
		run("open('http://elsewhere.example/news/form?name=abs')");
		assertEquals("/news/form?name=abs", request("/news/form").url);
		waitFor(() -> find("fName") != null && "abs".equals(text("fName")));
		server.clearRecord();
		run("/news/form?name=f(1)");
		assertEquals("/news/form?name=f(1)", request("/news/form").url);
		waitFor(() -> find("fName") != null && "f(1)".equals(text("fName")));
	}

	/** "%" is read from the widget the stored call finally runs on: here the prompt's text field. */
	@Test
	public void percentTakesTheValueOfTheWidgetTheCallbackRunsOn() throws Exception {
		open("/news/scripts", "sValue");
		run("prompt(0,'','','value',#sValue,%)");
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		TextBox box = waitFor(() -> display.getCurrent() instanceof TextBox ? (TextBox) display.getCurrent() : null);
		box.setString("typed 1");
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getCommandType() == Command.OK) {
				display.commandAction(c, box);
			}
		}
		waitFor(() -> "typed 1".equals(text("sValue")));
	}

	/**
	 * A failing task leaves the queue at once; a task that removes itself takes no other with it;
	 * removing an earlier task keeps the cursor on the next one, which still runs in the same pass.
	 */
	@Test
	public void schedulerRemovesExactlyTheTasksItShould() throws Exception {
		// passes, runs of E, of K, of S, of F, pass B ran in, pass C ran in
		final int[] n = new int[7];
		final Expirable e = () -> ++n[1] < 0;
		Scheduler.instance.addTask(new Expirable() {
			public boolean isExpired() {
				if (++n[0] == 1) {
					Scheduler.instance.addTask(e);
					Scheduler.instance.addTask(() -> ++n[2] == 4);
					Scheduler.instance.addTask(new Expirable() {
						public boolean isExpired() {
							n[3]++;
							return Scheduler.instance.removeTask(this);
						}
					});
					Scheduler.instance.addTask(() -> Scheduler.instance.removeTask(e) & (n[5] = n[0]) > 0);
					Scheduler.instance.addTask(() -> (n[6] = n[0]) > 0);
					Scheduler.instance.addTask(() -> {
						n[4]++;
						throw new IllegalStateException("failing task");
					});
				}
				return n[0] == 4;
			}
		});
		waitFor(() -> n[0] == 4 && n[2] == 4);
		assertEquals("E stops with B's removal", n[5], n[1]);
		assertEquals("S runs once", 1, n[3]);
		assertEquals("F runs once", 1, n[4]);
		assertEquals("C runs in B's pass", n[5], n[6]);
	}

	/** Record 1 is [1][id] for a bundled locale, else [1] + the server's strings; record 5 is [5][effects][vibrate][sound]. */
	@Test
	public void localeAndSettingsRecordsKeepTheirFormats() throws Exception {
		run("setting(false,true,false)");
		waitFor(() -> Arrays.equals(new byte[] {5, 0, 1, 0}, DelimitedTokenizer.loadRecord((byte) 5)));
		run("locale(1)");
		waitFor(() -> Arrays.equals(new byte[] {1, 1}, DelimitedTokenizer.loadRecord((byte) 1)));
		open("/news/services", "svLangServer");
		run("locale(2)");
		waitFor(() -> find("svLangNow") != null && text("svLangNow").toString().endsWith("(Deutsch, vom Server)"));
		byte[] record = waitFor(() -> {
			byte[] r = DelimitedTokenizer.loadRecord((byte) 1);
			return r != null && r.length > 2 ? r : null;
		});
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		assertEquals(1, in.readByte());
		assertEquals("2", in.readUTF());
		run("confirm('Sure?','nop()','nop()')");
		waitFor(() -> {
			UiController top = canvas.getUi().currentScreen();
			CountdownScreen d = top != null && top.root instanceof CountdownScreen ? (CountdownScreen) top.root : null;
			return d != null && "Ja".equals(d.primaryButton.getAttribute("t")) && "Nein".equals(d.secondaryButton.getAttribute("t"));
		});
		press(RIGHT_SOFT);
		server.clearRecord();
		run("refresh()");
		assertEquals("2", request("/news/services").cookies.get("l"));
		run("locale(0)");
	}
}
