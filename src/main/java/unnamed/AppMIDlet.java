/*
 * Builds and starts the controller and canvas on the first startApp, shows the canvas again on
 * later calls, and on destroy stops the Scheduler before destroying the controller.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the controller and the canvas, and stops them again. */
public class AppMIDlet extends MIDlet {
	private AppCanvas canvas;

	protected void startApp() {
		// The canvas is null only before the first start, so it marks whether setup has run.
		if(canvas == null) {
			new AppController(this);
			canvas = new AppCanvas();
			AppController.init(Display.getDisplay(this), canvas, null);
			AppController.getInstance().start();
		}
		else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Scheduler.instance.stop(false);
		AppController.destroy();
	}
}
