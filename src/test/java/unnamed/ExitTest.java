package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10, in a class of its own as exit() ends the MIDlet. */
public class ExitTest extends AppHarness {
	@Test
	public void showBringsTheCanvasBackAndExitEndsTheMidlet() throws Exception {
		final Display display = AppController.getInstance().getDisplay();
		run("open('r://form0#name')");
		waitForFocus("name");
		press(Canvas.FIRE);
		waitFor(() -> display.getCurrent() instanceof TextBox);
		// show(false) asks to hide, which leaves the TextBox in front; show() brings the canvas back
		run("show(false);value(#city,'hidden')");
		waitFor(() -> "hidden".equals(find("city").getAttribute("t")));
		assertTrue(display.getCurrent() instanceof TextBox);
		run("show()");
		waitFor(() -> display.getCurrent() == canvas);
		// exit() calls notifyDestroyed: the emulator drops the MIDlet's context and shows its launcher
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		run("exit()");
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
