package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

import server.StandInServer;

/**
 * Starts the stand-in server and the real MIDlet in MicroEmulator's headless mode (one JVM a test
 * class), and drives it as a user does: keys and taps into the canvas, scripts as pages run them.
 */
public abstract class AppHarness {
	protected static StandInServer server;
	protected static AppCanvas canvas;
	/** False (set from a @ClassRule, which runs first) starts the MIDlet without the stand-in, for a class serving 2906 itself. */
	protected static boolean withStandIn = true;

	@BeforeClass
	public static void startApp() throws Exception {
		server = withStandIn ? StandInServer.start(2906) : null;
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
						"--propertiesjad", "app.jad", "unnamed.AppMIDlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		canvas = waitFor(new Callable<AppCanvas>() {
			public AppCanvas call() {
				return AppController.isReady() && AppController.getCanvas().ready ? AppController.getCanvas() : null;
			}
		});
		waitFor(new Callable<Object>() {
			public Object call() {
				return focused();
			}
		});
	}

	@AfterClass
	public static void stopServer() {
		if(server != null) {
			server.stop();
		}
	}

	/** Polls until the call gives a non-null, non-false result; fails after ten seconds. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		return waitFor(condition, 10000);
	}

	/**
	 * Polls until the call gives a non-null, non-false result; fails after ms milliseconds. A call
	 * that throws (the tree it reads is still changing) counts as not yet, until the time is up.
	 */
	public static <T> T waitFor(Callable<T> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while(true) {
			T value;
			try {
				value = condition.call();
			}
			catch(RuntimeException e) {
				if(System.currentTimeMillis() > end) {
					throw e;
				}
				value = null;
			}
			if(value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + condition);
			}
			Thread.sleep(20);
		}
	}

	/** Opens url as a page's script does and waits for the new page with the widget tagged tag. */
	public static BaseWidget open(String url, final String tag) throws Exception {
		final Container old = canvas.getUi().getContent();
		run("open('" + url + "')");
		return waitFor(() -> canvas.getUi().getContent() != old ? find(tag) : null);
	}

	/** Waits until the widget tagged tag is in the tree and returns it. */
	public static BaseWidget waitForTag(final String tag) throws Exception {
		return waitFor(new Callable<BaseWidget>() {
			public BaseWidget call() {
				return find(tag);
			}
		});
	}

	public static BaseWidget find(String tag) {
		return canvas.getUi().findByTag(tag);
	}

	/** The widget that has the focus on the top screen or dialog, null while none has. */
	public static BaseWidget focused() {
		try {
			return canvas.getUi().getTopWidget();
		}
		catch(NullPointerException e) {
			return null;
		}
	}

	/** Presses and releases a key: a game action (Canvas.UP, FIRE...) or a raw key code. */
	public static void press(int key) {
		int code = key > 0 && key <= Canvas.GAME_D ? canvas.getKeyCode(key) : key;
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BACK = -8;

	public static void tap(int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** Runs a script on the Scheduler thread, as a page's action runs, on the current page. */
	public static void run(final String script) {
		Scheduler.instance.addTask(new Expirable() {
			public boolean isExpired() {
				BaseWidget context = focused();
				DelimitedTokenizer.execute(script, context != null ? context : canvas.getUi());
				return true;
			}
		});
	}

	/** Waits until the widget tagged tag has the focus. */
	public static BaseWidget waitForFocus(final String tag) throws Exception {
		return waitFor(new Callable<BaseWidget>() {
			public BaseWidget call() {
				BaseWidget f = focused();
				return f != null && tag.equals(f.tag) ? f : null;
			}
		});
	}
}
