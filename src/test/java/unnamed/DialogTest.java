package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Section C of the jobs: soft keys, menus and dialogs (jobs 23-28). */
public class DialogTest extends AppHarness {
	/** Opens url as a page's script does and waits until a new page holding tag shows. */
	static String text(BaseWidget w) {
		Object t = w == null ? null : w.getAttribute("t");
		return t == null ? null : t.toString();
	}

	/** The dialog or popup that takes the keys, null while the page has them. */
	static BaseWidget top() {
		UiController screen = canvas.getUi().currentScreen();
		return screen == null || screen.root instanceof Container ? null : screen.root;
	}

	/** Waits for a dialog showing message and returns it. */
	static CountdownScreen dialog(final String message) throws Exception {
		return waitFor(() -> top() instanceof CountdownScreen && message.equals(text(top())) ? (CountdownScreen) top() : null);
	}

	static void waitNoDialog() throws Exception {
		waitFor(() -> top() == null);
	}

	/** Waits for the text editor, types value into it and presses OK. */
	static void answer(String value) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		TextBox box = waitFor(() -> display.getCurrent() instanceof TextBox ? (TextBox) display.getCurrent() : null);
		box.setString(value);
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getCommandType() == Command.OK) {
				display.commandAction(c, box);
			}
		}
	}

	/** Fires the page's item tagged tag. */
	static void fire(String tag) throws Exception {
		run("focus(#" + tag + ")");
		waitForFocus(tag);
		press(Canvas.FIRE);
	}

	/** Job 23: "as"/"at" parts and lmenu()/rmenu() label the soft keys and run their actions; the clock sits in the middle. */
	@Test
	public void softKeysShowTheirLabelsAndRunTheirActionsWithTheClockInTheMiddle() throws Exception {
		open("r://form0", "city");
		assertEquals("Back", text(canvas.getUi().getContent().bindingFor(64)));
		press(RIGHT_SOFT);
		waitForFocus("news");
		open("/news/menus", "mOptions");
		Container page = canvas.getUi().getContent();
		waitFor(() -> "Back".equals(text(page.bindingFor(32))) && "Home".equals(text(page.bindingFor(64))));
		waitFor(() -> text(page.findNamed("aq").getFirstChild()).matches("\\d{1,2}:\\d\\d"));
		press(RIGHT_SOFT);
		waitForTag("hForm");
	}

	/** Waits until the popup menu shows its item tagged tag highlighted. */
	static void waitForMenuFocus(final String tag) throws Exception {
		waitFor(() -> {
			BaseWidget item = top() instanceof PopupMenu ? top().getScreen().getCurrent() : null;
			return item != null && tag.equals(item.tag) && item.isHovered();
		});
	}

	/** Job 24: the options popup opens, up/down move, back closes, select runs; menu() adds soft key entries. */
	@Test
	public void optionsMenuMovesClosesAndRunsAndMenuAddsEntries() throws Exception {
		open("/news/menus", "mOptions");
		waitForFocus("mOptions");
		press(Canvas.FIRE);
		waitForMenuFocus("mHello");
		press(Canvas.DOWN);
		waitForMenuFocus("mForm");
		press(Canvas.UP);
		waitForMenuFocus("mHello");
		press(BACK);
		waitFor(() -> top() == null);
		press(Canvas.FIRE);
		waitForMenuFocus("mHello");
		press(LEFT_SOFT);
		dialog("Hello from the options menu");
		press(LEFT_SOFT);
		waitNoDialog();
		fire("mAddEntry");
		Container page = canvas.getUi().getContent();
		waitFor(() -> "Greet".equals(text(page.bindingFor(32))) && "Options".equals(text(page.bindingFor(64))));
		press(LEFT_SOFT);
		dialog("Hi from menu()");
		press(LEFT_SOFT);
		waitNoDialog();
		press(RIGHT_SOFT);
		waitFor(() -> "Back".equals(text(page.bindingFor(32))));
	}

	/** Job 25: alert(msg, action) shows the message and its button runs the action. */
	@Test
	public void alertRunsItsActionFromItsButton() throws Exception {
		open("/news/dialogs", "dAlertAct");
		fire("dAlertAct");
		CountdownScreen d = dialog("Open the media page?");
		assertEquals("OK", text(d.primaryButton));
		press(LEFT_SOFT);
		waitForTag("mRich");
		waitNoDialog();
	}

	/** Job 25: a type 5 error shows its message; a type 6 message's button runs its command. */
	@Test
	public void serverErrorAndMessageShowAsDialogs() throws Exception {
		open("/news/dialogs", "dError");
		fire("dError");
		dialog("The server refused: asked for an error");
		press(LEFT_SOFT);
		waitNoDialog();
		fire("dMessage");
		CountdownScreen d = waitFor(() -> top() instanceof CountdownScreen && text(top()).startsWith("A message from the server")
				? (CountdownScreen) top() : null);
		assertEquals("Media", text(d.primaryButton));
		press(LEFT_SOFT);
		waitForTag("mRich");
	}

	/** Job 26: alert(msg, ms, action) closes by itself when its time is up; the page has the keys again. */
	@Test
	public void countdownClosesByItself() throws Exception {
		open("/news/dialogs", "dCountdown");
		fire("dCountdown");
		dialog("Closing in 3 seconds");
		waitNoDialog();
		assertEquals("dCountdown", focused().tag);
	}

	/** Job 27: confirm(msg, cancel, ok): the left key ("Yes") runs ok, the right key ("No") cancel. */
	@Test
	public void confirmRunsTheChosenAction() throws Exception {
		open("/news/dialogs", "dConfirm");
		String confirm = "confirm('Sure?','alert(\\'Cancelled\\')','nop()')";
		int pings = pings();
		run(confirm);
		CountdownScreen d = dialog("Sure?");
		assertEquals("Yes", text(d.primaryButton));
		assertEquals("No", text(d.secondaryButton));
		press(LEFT_SOFT);
		waitFor(() -> pings() > pings);
		waitNoDialog();
		run(confirm);
		dialog("Sure?");
		press(RIGHT_SOFT);
		dialog("Cancelled");
		press(LEFT_SOFT);
		waitNoDialog();
	}

	static int pings() {
		int n = 0;
		for (server.StandInServer.Packet p : server.received()) {
			n += p.type == 0 ? 1 : 0;
		}
		return n;
	}

	/** Job 27: a type 10 confirm from the server runs its OK command. */
	@Test
	public void serverConfirmRunsItsCommand() throws Exception {
		open("/news/dialogs", "dServerConfirm");
		fire("dServerConfirm");
		CountdownScreen d = dialog("Open the form now? (asked by the server)");
		assertEquals("Yes", text(d.primaryButton));
		press(LEFT_SOFT);
		waitForTag("fName");
	}

	/** Job 28: prompt() opens the text editor and its callback gets the typed value. */
	@Test
	public void promptPassesTheTypedValueToItsCallback() throws Exception {
		open("/news/dialogs", "dPrompt");
		fire("dPrompt");
		answer("hello world");
		waitFor(() -> "You typed: hello world (11 characters)".equals(text(find("dEcho"))));
	}
}
