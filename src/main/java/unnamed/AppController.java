/*
 * Creates a single controller for the MIDlet that loads the locale strings, the global style sheet
 * and the stored settings, then shows the start page and handles all later navigation.
 * executeCommand takes named commands from widgets, menus and scripts, and either acts on widgets
 * directly or opens pages. loadScreen parses binary page streams into widget trees through
 * readItem and readScreen, and records visited pages in a history indexed by cache slot. Cookies
 * live in record 3 and in an in-memory map, and are written into outgoing requests. The canvas,
 * the style rule list and the saved removed rules are static and shared, so init must set the
 * canvas before start, loadScreen or any form is used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

import mwe.VMEP;

public final class AppController implements Commandable, Expirable {
	/**
	 * Set to 1 when the resource "/1.jpg" could be created at construction, else 0. It decides
	 * whether the CODE separator is uppercased and is sent as the last byte of every request
	 * header.
	 */
	private byte iconLoaded;
	/**
	 * Holds the most recently constructed controller; destroy sets it back to null.
	 */
	private static AppController instance = null;
	private MIDlet midlet;
	private String code;
	/**
	 * After start, this is the number after the last separator of the CODE cookie, or a fresh
	 * random one, XORed with a fixed constant.
	 */
	private int seed;
	private boolean vibrateOn;
	private boolean soundOn;
	private String lastUrl;
	/**
	 * Serialises page loading and the creation of dialog forms, so two screens are never built
	 * into the canvas at the same time.
	 */
	private Object lock;
	/**
	 * True when the page on screen already has its own history entry, so a plain "back" must drop
	 * that entry before it reloads the previous one.
	 */
	private boolean currentInHistory;
	/**
	 * The entry at index n belongs to cache slot n + 1. Each entry is a URL string to refetch, a
	 * byte[] copy of the page, or an Integer naming the "Cache<n>x" record stores.
	 */
	private Vector history;
	private int localeId;
	public static boolean effectsOn;
	/**
	 * Stays false until writeCookies has read the stored record once; before that, session cookies
	 * (negative expiry) from the record are not carried over.
	 */
	private boolean cookiesWritten;
	/**
	 * Cached copy of record 3: a format byte followed by name, value, path and expiry entries.
	 */
	private byte[] cookieRecord;
	private boolean firstCookieRead;
	/**
	 * Values set by scripts through setCookie; readCookie looks here before it scans the record.
	 */
	private Hashtable cookies;
	/**
	 * Global list of Attributes rules. Each rule carries a level, so the rules of one page can be
	 * taken out by clearAbove and put back by restoreRemoved.
	 */
	private static ChainList styleRules;
	private static AppCanvas canvas;
	/**
	 * Rules taken out by the last clearAbove with a level above 0; reset to null when a full page
	 * commits or when they are restored.
	 */
	private static Vector removedStyleRules;
	/**
	 * Maps a request source to {username, key}, filled from record 2 by loadRoutes.
	 */
	private Hashtable routes;
	private boolean routesLoaded;

	/**
	 * Registers itself as the singleton before anything else, so getInstance works even before
	 * init and start have run.
	 */
	public AppController(MIDlet midlet) {
		super();
		this.lastUrl = null;
		this.lock = new Object();
		this.currentInHistory = false;
		this.history = new Vector();
		this.vibrateOn = false;
		this.soundOn = false;
		this.localeId = 0;
		this.cookiesWritten = false;
		this.firstCookieRead = true;
		this.cookies = new Hashtable();
		this.routesLoaded = false;
		this.midlet = midlet;
		AppController.instance = this;
		try {
			// Any exception here, such as a missing resource, leaves iconLoaded at 0.
			this.iconLoaded = (Image.createImage("/1.jpg") != null) ? (byte)1 : (byte)0;
		}
		catch (Exception e) {
			this.iconLoaded = 0;
		}
	}

	public final Display getDisplay() {
		return Display.getDisplay(this.midlet);
	}

	public static AppController getInstance() {
		return AppController.instance;
	}

	/**
	 * Requires init to have run first, because building a new CODE reads the canvas width and
	 * height.
	 */
	public final void start() {
		final ImageCache cache = ImageCache.getInstance();
		final byte[] localeRecord = DelimitedTokenizer.loadRecord((byte)1);
		DataInputStream configStream;
		if(localeRecord == null || localeRecord.length == 2) {
			this.localeId = ((localeRecord != null) ? localeRecord[1] : 0);
			configStream = cache.openDataStream("r://l" + this.localeId);
		}
		else {
			configStream = new DataInputStream(new ByteArrayInputStream(localeRecord));
		}

		this.readConfig(configStream);
		// A broken or missing style sheet is ignored so the app can still start. Level 0 keeps
		// these rules when clearAbove(1) runs on each full page load.
		try {
			final DataInputStream styleStream = cache.openDataStream("r://style");
			readStyleSheet(styleStream, 0);
		}
		catch (Throwable e) {
		}
		finally {
			System.gc();
		}

		// The settings record is a format byte followed by the effects, vibrate and sound flags.
		// Without a record, effects and vibration default to on and sound defaults to off.
		final byte[] settings = DelimitedTokenizer.loadRecord((byte)5);
		AppController.effectsOn = (settings == null || settings[1] == 1);
		this.vibrateOn = (settings == null || settings[2] == 1);
		this.soundOn = (settings != null && settings[3] == 1);
		this.code = this.readCookie("CODE");
		// The separator is the first character of the "x-v" app property, uppercased when the icon
		// loaded.
		char separator = this.midlet.getAppProperty("x-v").charAt(0);
		if(this.iconLoaded != 0) {
			separator = Character.toUpperCase(separator);
		}

		// A new CODE is hex width, separator, hex height, separator, hex seed. With separator 's',
		// a 240x320 canvas and seed 255 it is "f0s140sff", and it is saved as a cookie for later
		// runs.
		if(this.code == null) {
			this.seed = (new Random(System.currentTimeMillis())).nextInt() & 0x7fffffff;
			this.code = Integer.toHexString(AppController.canvas.getWidth()) + separator + Integer.toHexString(AppController.canvas.getHeight()) + separator + Integer.toHexString(this.seed);
			this.setCookie("CODE", this.code);
		}
		else {
			// The separator is looked for first as it is and then uppercased. If neither is found
			// the index is -1 and the whole code is parsed as hex; when parsing fails a new code
			// is built and stored.
			int separatorIndex = this.code.lastIndexOf(separator);
			if(separatorIndex == -1) {
				separator = Character.toUpperCase(separator);
				separatorIndex = this.code.lastIndexOf(separator);
			}

			try {
				this.seed = Integer.parseInt(this.code.substring(separatorIndex + 1), 16);
			}
			catch (NumberFormatException e) {
				this.seed = (new Random(System.currentTimeMillis())).nextInt() & 0x7fffffff;
				this.code = Integer.toHexString(AppController.canvas.getWidth()) + separator + Integer.toHexString(AppController.canvas.getHeight()) + separator + Integer.toHexString(this.seed);
				this.setCookie("CODE", this.code);
			}
		}

		this.seed ^= 0x29061982;

		// The start page resource is read in network form, so it must begin with a cache slot byte
		// and a length.
		final DataInputStream startStream = ImageCache.getInstance().openDataStream("r://s" + this.localeId);
		this.loadScreen(startStream, true, null, null);
	}

	/**
	 * Callers go on to read args[0] and args[1], so the array they pass is expected to hold
	 * exactly a widget and a Boolean.
	 */
	private static boolean endsWithBoolean(final Object[] args) {
		return args != null && args[args.length - 1] != null && args[args.length - 1] instanceof Boolean;
	}

	/**
	 * True only for exactly two arguments whose first is a widget; "value" and "h" use it before
	 * they set a value.
	 */
	private static boolean hasItemPair(final Object[] args) {
		return args != null && args.length == 2 && args[0] != null && args[0] instanceof BaseWidget;
	}

	private static boolean hasSingleItem(final Object[] args) {
		return args != null && args.length == 1 && args[0] != null && args[0] instanceof BaseWidget;
	}

	/**
	 * A leading "-" marks a command sent from a dialog: when the first target's owner is a
	 * CountdownScreen, that dialog is removed after the command has run. A leading "#" is simply
	 * stripped. The result is true except for "if"/"ifn" outcomes and for an "open" handed to the
	 * platform.
	 */
	public final boolean executeCommand(final BaseWidget[] targets, String command, final Object[] args) {
		BaseWidget owner = null;
		if(command.startsWith("-")) {
			if(targets != null) {
				final BaseWidget candidate = DelimitedTokenizer.ownerOf(targets[0]);
				if(candidate instanceof CountdownScreen) {
					owner = candidate;
				}
			}

			command = command.substring(1);
		}
		else if(command.startsWith("#")) {
			command = command.substring(1);
		}

		// An empty command only refreshes the arrows of an ArrowMenu target.
		if("".equals(command)) {
			if(targets != null && targets[0] instanceof ArrowMenu) {
				((ArrowMenu)targets[0]).updateArrowVisibility(null);
			}
		}
		else if("pwd".equals(command)) {
			// The args come from login: [request id, username field, password field, type,
			// extras]. The two fields are replaced by their text before the reply packet is built.
			AppController.canvas.activityHidden = false;
			AppController.canvas.setActivity(1, 0);
			args[1] = ((EditableTextItem)args[1]).getText();
			args[2] = ((EditableTextItem)args[2]).getText();
			this.dispatchCall(args);
		}
		else if("$".equals(command)) {
			this.getDispatcher().sendStrings(args);
		}
		else if("back".equals(command)) {
			if(targets != null) {
				targets[0] = null;
			}

			final int last = this.history.size() - 1;
			Object entry = null;
			// back(n): the count is no tag/value pair for the page it loads
			final Object[] pairs = args != null && args[0] instanceof Integer ? null : args;
			// An Integer first argument is the jump index and not a tag/value pair; any other args
			// are passed on as pairs for the page that loads.
			if(args != null && args[0] instanceof Integer && last >= 0) {
				final int index = Math.min(last, ((Integer)args[0]).intValue());
				entry = this.history.elementAt(index);
				this.history.setSize(index + 1);
				this.history.trimToSize();
				this.currentInHistory = true;
			}
			else if(last >= 0) {
				// When the only entry is the current page, dropping it leaves entry null, and the
				// code falls through to the default path.
				if(this.currentInHistory) {
					this.history.setElementAt(null, last);
					this.history.setSize(last);
					if(last > 0) {
						entry = this.history.elementAt(last - 1);
					}
				}
				else {
					entry = this.history.elementAt(last);
					this.currentInHistory = true;
				}
			}

			// With nothing to go back to, the fixed path "/news/" is requested from the server.
			if(entry == null) {
				entry = "/news/";
			}

			// String entries are fetched again through the dispatcher. Integer entries are read
			// back from the record store cache after skipping its leading int, and byte[] entries
			// are parsed in memory. Both cached forms load with fromNetwork false, so they carry
			// no slot and length header.
			if(entry instanceof String) {
				this.getDispatcher().sendRequest(((String)entry), null, pairs);
			}
			else {
				InputStream source = null;
				try {
					final DataInputStream data;
					if(entry instanceof Integer) {
						source = new RecordStoreInputStream("Cache" + entry + "x");
						data = new DataInputStream(source);
						data.readInt();
					}
					else {
						source = new ByteArrayInputStream(((byte[])entry));
						data = new DataInputStream(source);
					}

					this.loadScreen(data, false, pairs, null);
				}
				catch (IOException e) {
				}
				finally {
					if(source != null) {
						try {
							source.close();
						}
						catch (IOException e) {
						}
					}
				}
			}
		}
		else if("exit".equals(command)) {
			// exit quits only when called without arguments.
			if(args == null) {
				this.midlet.notifyDestroyed();
			}
		}
		else if("alert".equals(command)) {
			// Forms: no args shows an empty error; [message, Integer deadline, action...] builds a
			// "msg" form whose action comes from getArgument at index 2; [message, action] shows a
			// message with an OK button; anything else shows args[0] as an error.
			if(args == null || args.length <= 0) {
				this.alertError("");
			}
			else if(args.length >= 2 && args[1] instanceof Integer) {
				synchronized(this.lock) {
					createForm("msg", ((Integer)args[1]).intValue(), null, args[0], Constants.okLabel, getArgument(args, 2), null, null, null);
				}
			}
			else if(args.length == 2) {
				this.showMessage(((String)args[0]), Constants.okLabel, ((String)args[1]));
			}
			else {
				this.alertError(((String)args[0]));
			}
		}
		else if("prompt".equals(command)) {
			// args[1] is the initial text, args[2] the input type, and args[3] onwards the
			// callback.
			if(args != null && args.length >= 3) {
				AppController.showPrompt(((String)args[1]), getArgument(args, 3), ((String)args[2]));
			}
		}
		else if("confirm".equals(command)) {
			// args[0] is the question, args[1] the action for No, and args[2] onwards the action
			// for Yes.
			if(args != null && args.length >= 3) {
				this.showConfirm(((String)args[0]), getArgument(args, 2), ((String)args[1]));
			}
		}
		else if("move".equals(command)) {
			if(args != null && args.length == 2 && args[0] != null && args[0] instanceof BaseWidget && args[1] != null && args[1] instanceof BaseWidget) {
				((BaseWidget)args[1]).appendChild(((BaseWidget)args[0]));
			}
		}
		else if("refresh".equals(command)) {
			// Reopens lastUrl with a single argument, so no target is used and no placeholders are
			// filled.
			this.executeCommand(null, "open", new Object[]{this.lastUrl});
		}
		else if("cancel".equals(command)) {
			// Expects both targets and args: the first target is removed and the widget in args[0]
			// becomes visible again.
			this.getDispatcher().reset();
			targets[0].removeFromParent();
			((BaseWidget)args[0]).setVisible(true);
		}
		else if("open".equals(command) && args != null) {
			if(targets != null) {
				targets[0] = null;
			}

			if(args[0] instanceof String) {
				String url = ((String)args[0]);
				String target = null;
				if(args.length >= 2) {
					target = (String)args[1];
					// formatUrl fills "[n]" from args[n + 1], so "/find?q=[1]" takes args[2].
					// Placeholders are only filled when a target is given.
					url = AppController.formatUrl(url, args);
					// Target "b" hands the URL to platformRequest and returns false without
					// loading a page.
					if("b".equals(target)) {
						try {
							this.midlet.platformRequest(url);
						}
						catch (ConnectionNotFoundException e) {
							this.alertError(Constants.errorPrefix + url);
						}

						return false;
					}
				}

				Object[] params = null;
				DataInputStream templateStream = null;
				DataInputStream pageStream = null;
				if(url.startsWith("r://") || url.startsWith("t://")) {
					final int hashIndex = url.indexOf('#');
					Vector paramList = null;
					// A fragment becomes the pair (fragment, emptyArg), so the page can look up
					// the widget tagged with the fragment.
					if(hashIndex != -1) {
						paramList = new Vector();
						paramList.addElement(url.substring(hashIndex + 1));
						paramList.addElement(Constants.emptyArg);
						url = url.substring(0, hashIndex);
					}

					final int queryIndex = url.indexOf('?');
					if(queryIndex != -1) {
						if(paramList == null) {
							paramList = new Vector();
						}

						// query string becomes alternating name and value entries
						int start = queryIndex + 1;
						int valueStart;
						while(true) {
							valueStart = url.indexOf('=', start);
							paramList.addElement(url.substring(start, valueStart));
							valueStart++;
							start = url.indexOf('&', valueStart);
							if(start == -1) {
								break;
							}

							paramList.addElement(url.substring(valueStart, start));
							start++;
						}

						paramList.addElement(url.substring(valueStart));
						url = url.substring(0, queryIndex);
					}

					if(paramList != null) {
						params = new Object[paramList.size()];
						for(int i = 0; i < params.length; i++) {
							params[i] = paramList.elementAt(i);
						}
					}

					// A template resource starts with the UTF URL of its page, followed by blocks
					// that each begin with an int length. A hex "r" param sets how many blocks to
					// skip, so r=2 skips two. After one more int the stream sits on the chosen
					// block, whose strings fill the "[%]" markers.
					if(url.startsWith("t://")) {
						templateStream = new DataInputStream(this.getClass().getResourceAsStream(url.substring(3)));
						int skipCount = 0;
						if(params != null) {
							for(int i = 0; i < params.length; i += 2) {
								if("r".equals(params[i])) {
									skipCount = Integer.parseInt(((String)params[i + 1]), 16);
									break;
								}
							}
						}

						try {
							url = templateStream.readUTF();
							for(; skipCount > 0; skipCount--) {
								templateStream.skip(templateStream.readInt());
							}

							templateStream.readInt();
						}
						catch (IOException e) {
						}
					}

					// url is now either the resource path or the page URL read from the template;
					// openDataStream may return null.
					pageStream = ImageCache.getInstance().openDataStream(url);
				}

				if(pageStream != null) {
					try {
						this.loadScreen(pageStream, true, params, templateStream);
					}
					finally {
						if(pageStream != null) {
							try {
								pageStream.close();
							}
							catch (IOException e) {
							}
						}
						if(templateStream != null) {
							try {
								templateStream.close();
							}
							catch (IOException e) {
							}
						}
					}
				}
				else if(url != null) {
					// URLs that are not local, or that could not be opened, are sent to the
					// server, resolved against lastUrl.
					this.getDispatcher().sendRequest(this.resolveUrl(url), target, null);
				}
			}
			else if((args[0] instanceof BaseWidget) && (args[1] instanceof BaseWidget)) {
				// The container is only used to look up the focus tag; the second widget is
				// hidden, and an optional third argument chooses the focus.
				final BaseWidget container = (BaseWidget)args[0];
				((BaseWidget)args[1]).setVisible(false);
				if(args.length == 3 && args[2] != null) {
					if(args[2] instanceof BaseWidget) {
						((BaseWidget)args[2]).requestFocus(false);
					}
					else {
						final BaseWidget focused = container.findByTag(args[2]);
						if(focused != null) {
							focused.requestFocus(false);
						}
					}
				}
			}
		}
		else if("remove".equals(command)) {
			if(args != null && args.length == 1 && args[0] != null && args[0] instanceof BaseWidget) {
				((BaseWidget)args[0]).removeFromParent();
			}
		}
		else if("selected".equals(command)) {
			// Expects [toggle, Boolean]; a wrong type is ignored.
			if(AppController.endsWithBoolean(args)) {
				try {
					((ToggleItem)args[0]).setChecked(((Boolean)args[1]).booleanValue());
				}
				catch (Throwable e) {
				}
			}
		}
		else if("swap".equals(command)) {
			// Expects two widgets: the first is hidden and the second shown.
			final BaseWidget hidden = (BaseWidget)args[0];
			final BaseWidget shown = (BaseWidget)args[1];
			hidden.setVisible(false);
			shown.setVisible(true);
		}
		else if("show".equals(command)) {
			// The args are leading widgets, then either a Boolean or two values compared for
			// equality, then an optional focus tag. [w1, w2, "a", "a", "x"] shows both widgets and
			// focuses "x". [w, "x"] has too few values to compare, so "x" becomes the focus tag
			// and w is shown.
			boolean visible = true;
			Object focusTag = null;
			int widgetCount = 0;
			if(args != null && args.length != 0) {
				for(int i = 0; i < args.length && args[i] instanceof BaseWidget; i++) {
					widgetCount = i + 1;
				}

				if(widgetCount < args.length) {
					final Object flag = args[widgetCount];
					int next = widgetCount;
					if(flag instanceof Boolean) {
						visible = ((Boolean)flag).booleanValue();
						next++;
					}
					else if(widgetCount + 1 < args.length) {
						// two values: visible when they are equal
						final Object left = args[next++];
						final Object right = args[next++];
						visible = left == null && right == null || left != null && left.equals(right);
					}

					if(next < args.length) {
						focusTag = args[next];
					}
				}
			}

			// Without widgets, the visibility applies to the canvas: true makes it the current
			// displayable and false sets the current displayable to null.
			if(widgetCount == 0) {
				Display.getDisplay(this.midlet).setCurrent((visible ? AppController.canvas : null));
			}
			else {
				for(int i = 0; i < widgetCount; i++) {
					try {
						((BaseWidget)args[i]).setVisible(visible);
					}
					catch (Throwable e) {
					}
				}
			}

			if(focusTag != null) {
				final BaseWidget focused = findItem(focusTag);
				if(focused != null) {
					focused.requestFocus(false);
				}
			}
		}
		else if("focus".equals(command)) {
			if(AppController.hasSingleItem(args)) {
				((BaseWidget)args[0]).requestFocus(false);
			}
		}
		else if("fire".equals(command)) {
			if(AppController.hasSingleItem(args)) {
				((BaseWidget)args[0]).fire();
			}
		}
		else if("visible".equals(command)) {
			if(AppController.endsWithBoolean(args)) {
				((BaseWidget)args[0]).setVisible(((Boolean)args[1]).booleanValue());
			}
		}
		else if("frame".equals(command)) {
			// Expects [group, Integer step, optional frame name]; the first target is passed along
			// as the origin.
			final SelectionGroup group = (SelectionGroup)args[0];
			BaseWidget origin = null;
			if(targets != null) {
				origin = targets[0];
			}

			String frameName = null;
			if(args.length > 2) {
				frameName = ((String)args[2]);
			}

			group.navigate(origin, ((Integer)args[1]).intValue(), frameName);
		}
		else if("nextframe".equals(command)) {
			// Without args the first target receives a late input event; with a single widget its
			// "g" attribute is set to "-1" here and to "-2" for prevframe.
			if(args == null && targets != null) {
				targets[0].onInputLate(((byte)11), 8);
			}
			else if(AppController.hasSingleItem(args)) {
				((BaseWidget)args[0]).setAttribute("g", "-1");
			}
		}
		else if("prevframe".equals(command)) {
			if(args == null && targets != null) {
				targets[0].onInputLate(((byte)11), 4);
			}
			else if(AppController.hasSingleItem(args)) {
				((BaseWidget)args[0]).setAttribute("g", "-2");
			}
		}
		else if("value".equals(command)) {
			if(AppController.hasItemPair(args)) {
				AppController.setItemValue(((BaseWidget)args[0]), args[1]);
			}
		}
		else if("h".equals(command)) {
			if(AppController.hasItemPair(args)) {
				AppController.setItemValue(((BaseWidget)args[0]), args[1]);
			}
		}
		else if("sms".equals(command)) {
			// Expects [number, text or a widget whose "t" attribute is the text, optional
			// question]. A question first asks for confirmation and then runs sms again without
			// it. A number of "*" prompts for a number, and TARGET_VALUE is replaced with the
			// entered value when the callback is dispatched.
			final String number = ((String)args[0]);
			String text = null;
			if(args[1] instanceof BaseWidget) {
				text = ((String)((BaseWidget)args[1]).getAttribute("t"));
			}
			else {
				text = ((String)args[1]);
			}

			String question = null;
			if(args.length == 3) {
				question = ((String)args[2]);
			}

			if(question != null) {
				this.showConfirm(question, new Invocation(null, "sms", new Object[]{number, text}), null);
			}
			else if("*".equals(number)) {
				AppController.showPrompt("", new Invocation(null, "sms", new Object[]{Constants.TARGET_VALUE, text}), "p");
			}
			else {
				MessageConnection connection = null;
				try {
					connection = (MessageConnection)Connector.open("sms://" + number);
					final TextMessage message = (TextMessage)connection.newMessage("text");
					message.setPayloadText(text);
					connection.send(message);
				}
				catch (Throwable e) {
					// On any send failure the user is asked to retry, and the retry action is an
					// sms script call with both values quote-escaped.
					this.showConfirm(Constants.retryQuestion, "sms('" + DelimitedTokenizer.escapeSingleQuotes(number, '\'') + "','" + DelimitedTokenizer.escapeSingleQuotes(text, '\'') + "')", null);
				}
				finally {
					if(connection != null) {
						try {
							connection.close();
						}
						catch (IOException e) {
						}
					}
				}
			}
		}
		else if("locale".equals(command)) {
			final Object localeArg = args[0];
			// The locale may come as a decimal string or an Integer; any other type selects locale
			// 0.
			final int locale = (localeArg instanceof String)?Integer.parseInt(((String)localeArg)):((localeArg instanceof Integer)?((Integer)args[0]).intValue():0);
			final DataInputStream localeStream = ImageCache.getInstance().openDataStream("r://l" + locale);
			// When no resource exists for the locale, the default strings are loaded and the
			// server is asked for the locale. Otherwise the two-byte record that start reads is
			// saved.
			if(localeStream == null) {
				this.readConfig(ImageCache.getInstance().openDataStream("r://l0"));
				this.getDispatcher().sendStrings(new Object[]{"locale", "" + locale});
			}
			else {
				DelimitedTokenizer.saveRecord((byte)1, new byte[]{1, ((byte)locale)});
				this.readConfig(localeStream);
			}
		}
		else if("tos".equals(command)) {
			// Stores a single zero byte as record 4.
			DelimitedTokenizer.saveRecord((byte)4, new byte[1]);
		}
		else if("nop".equals(command)) {
			// With args, sends args[0] as a request with args[1] and args[2]. Without args, it
			// queues a ping packet instead.
			if(args != null && args.length != 0) {
				this.getDispatcher().reset();
				this.getDispatcher().sendRequest((String)args[0], args[1], args[2]);
			}
			else {
				this.getDispatcher().enqueue(PushConnection.pingBytes);
			}
		}
		else if("setting".equals(command)) {
			// With only two flags, args[1] sets both vibration and sound. The saved record has the
			// same layout that start reads.
			AppController.effectsOn = ((Boolean)args[0]).booleanValue();
			this.vibrateOn = ((Boolean)args[1]).booleanValue();
			this.soundOn = ((Boolean)args[args.length > 2 ? 2 : 1]).booleanValue();
			DelimitedTokenizer.saveRecord((byte)5, new byte[]{5, ((byte)(AppController.effectsOn?1:0)), ((byte)(this.vibrateOn?1:0)), ((byte)(this.soundOn?1:0))});
		}
		else if("cookie".equals(command)) {
			this.setCookie(((String)args[0]), ((String)args[1]));
		}
		else if("if".equals(command)) {
			// Two args are compared with equals, which needs args[0] to be non-null. A single
			// emptyArg counts as true, and any other shape is false, so callers can branch on the
			// result.
			if(args.length == 2) {
				return args[0].equals(args[1]);
			}

			if(args.length == 1 && Constants.emptyArg.equals(args[0])) {
				return true;
			}

			return false;
		}
		else if("ifn".equals(command)) {
			// The exact negation of "if" for the same argument shapes.
			if(args.length == 2) {
				return !args[0].equals(args[1]);
			}

			if(args.length == 1 && Constants.emptyArg.equals(args[0])) {
				return false;
			}

			return true;
		}
		else if("lmenu".equals(command)) {
			AppController.canvas.getUi().getContent().setAsValue(((String)args[0]), args[1]);
		}
		else if("rmenu".equals(command)) {
			AppController.canvas.getUi().getContent().setAtValue(((String)args[0]), args[1]);
		}
		else if("menu".equals(command)) {
			final Container menu = AppController.canvas.getUi().getContent();
			if(menu != null) {
				// The args are [label, value, entries...], where entries are a name, its
				// arguments, and "#" before the next name. ["Opt", v, "open", "/a", "#", "back"]
				// chains menu, then open("/a"), then back.
				if(args != null && args.length != 0) {
					Invocation root = new Invocation(null, "menu");
					if(args.length > 2) {
						// entries: name, arguments..., "#" separator
						Invocation current = root;
						boolean expectName = true;
						Vector itemArgs = null;
						for(int i = 2; i < args.length; i++) {
							if(expectName) {
								current = current.next = new Invocation(null, ((String)args[i]));
								itemArgs = null;
								expectName = false;
							}
							else if("#".equals(args[i])) {
								if(expectName) {
									root = current;
								}
								else {
									if(itemArgs != null) {
										final Object[] collected = new Object[itemArgs.size()];
										itemArgs.copyInto(collected);
										current.setArgs(collected);
									}

									expectName = true;
								}
							}
							else {
								if(itemArgs == null) {
									itemArgs = new Vector();
								}

								itemArgs.addElement(args[i]);
							}
						}

						// The last entry gets its arguments here, since the list need not end with
						// "#".
						if(itemArgs != null) {
							final Object[] collected = new Object[itemArgs.size()];
							itemArgs.copyInto(collected);
							current.setArgs(collected);
						}
					}

					menu.showBindings(((String)args[0]), args[1], Constants.menuKeyLabel, root);
				}
				else {
					// Without args the menu bindings are cleared.
					menu.clearBindings();
				}
			}
		}
		else if("slide".equals(command)) {
			final CountdownScreen screen = new CountdownScreen();
			screen.setStyleClass("photo");
			final PagedItem pages = new PagedItem();
			final ListMenu closeButton = screen.getSecondaryButton();
			closeButton.appendChild(new TextItem().setText(Constants.photoTitle));
			AnimatedImage image = null;
			final Object[] photos;
			// When args[0] is an AnimatedImage that is not showing the error icon, its image
			// becomes the first picture and the remaining args are the photos. A
			// NullPointerException during the check leaves it treated as the error icon, so the
			// image is not used.
			if(args[0] instanceof AnimatedImage) {
				image = (AnimatedImage)args[0];
				photos = new Object[args.length - 1];
				boolean isErrorIcon = true;
				try {
					isErrorIcon = image.getImage().getImage() == ImageCache.getInstance().getErrorIcon().getImage();
				}
				catch (NullPointerException e) {
				}

				if(isErrorIcon) {
					image = null;
				}

				System.arraycopy(args, 1, photos, 0, photos.length);
			}
			else {
				photos = args;
			}

			pages.pageSource = new PhotoBrowser((image == null) ? null : image.getImage(), photos, screen);
			screen.appendChild(pages);
			AppController.canvas.getUi().addToLayer(screen);
		}
		else if("pht".equals(command)) {
			PhotoBrowser.setCaptionVisible(((ListMenu)args[0]), ((BaseWidget)args[1]), ((Boolean)args[2]).booleanValue(), args);
		}
		else if("about".equals(command)) {
			// The about resource is loaded in network form, with pairs that fill its fields with
			// the CODE and the current settings.
			this.loadScreen(ImageCache.getInstance().openDataStream(((String)args[0])), true, new Object[]{"CODE", this.code, "effect", (AppController.effectsOn?"true":"false"), "vibrate", (this.vibrateOn?"true":"false"), "sound", (this.soundOn?"true":"false")}, null);
		}

		// A dialog found through the "-" prefix is removed only after the command has run.
		if(owner != null) {
			owner.removeFromParent();
		}

		return true;
	}

	public final void vibrate(final int duration) {
		// Does nothing while vibration is turned off in the settings.
		if(this.vibrateOn) {
			Display.getDisplay(this.midlet).vibrate(duration);
		}
	}

	public final void showMessage(final String message, final String buttonLabel, final Object action) {
		synchronized(this.lock) {
			createForm("msg", -1, null, message, buttonLabel, action, null, null, null);
		}
	}

	public final void showConfirmWithCallback(final String message, final String okLabel, final Object okAction, final Object cancelAction) {
		synchronized(this.lock) {
			createForm("confirm", -1, null, message, okLabel, okAction, Constants.cancelLabel, cancelAction, null);
		}
	}

	private void showConfirm(final String message, final Object okAction, final Object cancelAction) {
		synchronized(this.lock) {
			createForm("confirm", -1, null, message, Constants.yesLabel, okAction, Constants.noLabel, cancelAction, null);
		}
	}

	/**
	 * Searches the whole canvas UI; a null tag gives null without a lookup.
	 */
	public static BaseWidget findItem(final Object tag) {
		if(tag == null) {
			return null;
		}

		return AppController.canvas.getUi().findByTag(tag);
	}

	// replaces [n] placeholders with the url-encoded argument n + 1
	private static String formatUrl(final String url, final Object[] args) {
		// "/find?q=[1]" with args[2] = "a b&c" gives "/find?q=a+b%26c". A null argument leaves the
		// placeholder empty, and a "[" without a closing "]" stays as text.
		final StringBuffer buffer = new StringBuffer();
		int start = 0;
		while(true) {
			final int open = url.indexOf('[', start);
			if(open == -1) {
				break;
			}

			final int close = url.indexOf(']', open);
			if(close == -1) {
				break;
			}

			final int argIndex = Integer.parseInt(url.substring(open + 1, close)) + 1;
			buffer.append(url.substring(start, open));
			if(args[argIndex] != null) {
				final String value = args[argIndex].toString();
				for(int i = 0; i < value.length(); i++) {
					switch(value.charAt(i))
					{
						case ' ':{
							buffer.append('+');
							break;
						}
						case '#':{
							buffer.append("%23");
							break;
						}
						case '%':{
							buffer.append("%25");
							break;
						}
						case '+':{
							buffer.append("%2B");
							break;
						}
						case '&':{
							buffer.append("%26");
							break;
						}
						case ':':{
							buffer.append("%3A");
							break;
						}
						case '?':{
							buffer.append("%3F");
							break;
						}
						default:{
							buffer.append(value.charAt(i));
							break;
						}
					}
				}
			}

			start = close + 1;
		}

		buffer.append(url.substring(start));
		return buffer.toString();
	}

	/**
	 * The widget type decides how the value is set. Text, choice and value widgets cast it to
	 * String. Toggles take a Boolean or a string checked by parseTrue. Any other widget stores
	 * value.toString() as "v", or null.
	 */
	private static void setItemValue(final BaseWidget item, final Object value) {
		if(item != null) {
			if(item instanceof BaseTextItem) {
				((BaseTextItem)item).setText(((String)value));
			}
			else if(item instanceof ChoiceGroup) {
				((ChoiceGroup)item).selectValue(((String)value));
			}
			else if(item instanceof ValueItem) {
				((ValueItem)item).setValue(((String)value));
			}
			else if(item instanceof ToggleItem) {
				((ToggleItem)item).setChecked((value instanceof Boolean)?((Boolean)value).booleanValue():DelimitedTokenizer.parseTrue(((String)value)));
			}
			else {
				item.setAttribute("v", (value == null)?null:value.toString());
			}
		}
	}

	/**
	 * The callback is attached before the item fires, so the entered text reaches it.
	 */
	private static void showPrompt(final String text, final Object callback, final String inputType) {
		final EditableTextItem item = new EditableTextItem();
		item.setCallbackTarget(callback);
		item.setText(text);
		item.setAttribute("at", inputType);
		item.fire();
	}

	public final PushConnection getDispatcher() {
		return PushConnection.getInstance(this);
	}

	// reads a page: header (cache slot, length), url, target name, then the item tree and its images
	private BaseWidget loadScreen(DataInputStream input, final boolean fromNetwork, final Object params, final DataInputStream templateStream) {
		// Set by a "*" target prefix; the loaded Item is fired only after the lock is released.
		boolean fireAfterLoad = false;
		BaseWidget result = null;

		synchronized(this.lock) {
			AppController.canvas.activityHidden = false;
			System.gc();
			// Kept so that a failed load can put lastUrl back into history if trimming has
			// shortened it.
			final int historySize = this.history.size();
			OutputStream cacheOut = null;
			ProgressInputStream progress = null;
			boolean bodyLoaded = false;
			int cacheSlot = 0;
			try {
				if(fromNetwork) {
					// Network pages start with a cache slot byte and an int length. A length of 0
					// means there is nothing to show.
					cacheSlot = input.readByte();
					final int length = input.readInt();
					if(length == 0) {
						AppController.canvas.activityHidden = true;
						return null;
					}

					// Slot n keeps a copy of the page as history entry n - 1: in memory when free
					// memory exceeds the length by 2000000 bytes, else in the "Cache<n>x" store.
					// For slot 3, trimHistory(2) keeps entries 0 and 1, and the page is later
					// added as entry 2.
					if(cacheSlot > 0) {
						this.currentInHistory = true;
						if(Runtime.getRuntime().freeMemory() > length + 2000000) {
							cacheOut = new ByteArrayOutputStream(length);
						}
						else {
							try {
								cacheOut = new RecordStoreOutputStream("Cache" + cacheSlot + "x", length);
							}
							catch (IOException e) {
							}
						}

						progress = new ProgressInputStream(input, length, cacheOut);
						input = new DataInputStream(progress);
						this.trimHistory(cacheSlot - 1);
						System.gc();
					}
					else if(cacheSlot == 0) {
						// Slot 0 pages are read but not recorded, so "back" does not return to
						// them.
						progress = new ProgressInputStream(input, length, null);
						input = new DataInputStream(progress);
						this.currentInHistory = false;
					}
					else {
						AppController.canvas.activityHidden = true;
						// Not kept either, but read through the frame too, so what the load leaves
						// unread can be skipped below.
						progress = new ProgressInputStream(input, length, null);
						input = new DataInputStream(progress);
					}
				}
				else {
					// Pages replayed from history have no header; only the activity indicator is
					// reset.
					AppController.canvas.setActivity(0, 0);
				}

				final String pageUrl = input.readUTF();
				Object focusTag = null;
				int hashIndex;
				// A network URL such as "/p#12" focuses the Integer 12, and "/p#top" focuses the
				// tag "top".
				if(fromNetwork && (hashIndex = pageUrl.indexOf('#')) >= 0 && hashIndex + 1 < pageUrl.length()) {
					final String fragment = pageUrl.substring(hashIndex + 1);
					try {
						focusTag = new Integer(Integer.parseInt(fragment));
					}
					catch (NumberFormatException e) {
						focusTag = fragment;
					}
				}

				final String targetName = DelimitedTokenizer.readString(input);
				// The byte after the target name is read only to keep the stream position.
				input.readByte();
				try {
					// Without a fragment, the first pair whose key does not start with "#" and
					// whose value is a Boolean names the focus. ["a", "1", "b", TRUE] focuses "b".
					if(focusTag == null && params != null) {
						final Object[] pairs = (Object[])params;
						for(int i = 0; i < pairs.length; i++) {
							final Object key = pairs[i++];
							if(!(key instanceof String) || !((String)key).startsWith("#")) {
								if(i == pairs.length) {
									break;
								}

								if(pairs[i] instanceof Boolean) {
									focusTag = key;
									break;
								}
							}
						}
					}

					Object target = targetName;
					if(targetName != null) {
						try {
							// A numeric target name is looked up as an Integer tag.
							target = new Integer(Integer.parseInt(targetName));
						}
						catch (NumberFormatException e) {
						}
						catch (NullPointerException e) {
						}
					}

					// Only the counts are read here; readItem fills in the image sizes and
					// strings.
					final ImageRef[] images = new ImageRef[input.readByte()];
					final boolean[] fresh = new boolean[images.length];
					final String[] strings = new String[input.readShort()];
					// A popup is a new layer. Its rules get level 2 plus the UI history size, so
					// they stay above the page rules at level 1.
					if("_popup".equals(target)) {
						ImageCache.getInstance().release(false);
						final CountdownScreen popup = new CountdownScreen();
						readItem(popup, input, true, true, pageUrl, images, fresh, strings, null, popup.ruleLevel = 2 + AppController.canvas.getUi().getHistorySize(), focusTag, templateStream);
						AppController.canvas.getUi().addToLayer(popup);
						result = popup;
					}
					else if(target != null) {
						boolean append = false;
						boolean lazy = false;
						ImageCache.getInstance().release(false);
						if(target instanceof String) {
							String name = (String)target;
							// Prefixes: "+" appends to the target, "*" fires the result after
							// loading, and "yzal" fills the existing target in place instead of
							// replacing it.
							if(name.startsWith("+")) {
								append = true;
								target = name = name.substring(1);
							}

							if(name.startsWith("*")) {
								fireAfterLoad = true;
								target = name.substring(1);
							}

							if(name.startsWith("yzal")) {
								lazy = true;
							}
						}

						result = findItem(target);
						if(result != null) {
							final BaseWidget loaded;
							if(append) {
								// In append mode the params are passed as pattern and substitute
								// pairs for the page strings.
								loaded = readItem(null, input, false, true, pageUrl, images, fresh, strings, (String[])params, AppController.canvas.getUi().getHistorySize() + 1, focusTag, templateStream);
								result.appendChild(loaded);
							}
							else {
								result.removeAllChildren();
								loaded = readItem((lazy ? result : null), input, false, true, pageUrl, images, fresh, strings, null, AppController.canvas.getUi().getHistorySize() + 1, focusTag, templateStream);
								if(!lazy) {
									result.replaceWith(loaded);
								}
							}

							result = loaded;
						}

						// If the target is not found, nothing is read and the unread part is
						// skipped in the finally block.
						AppController.canvas.activityHidden = true;
					}
					else {
						// A full page first releases images, and drops the current content when
						// free memory is below 100000 bytes. Rules of level 1 and above are set
						// aside so that a failure can restore them.
						ImageCache.getInstance().release(true);
						if(Runtime.getRuntime().freeMemory() < 100000L) {
							AppController.canvas.getUi().setContent(null);
						}

						AppController.canvas.getUi().markDirty();
						clearAbove(1);
						final Container page = new Container();
						readItem(page, input, true, false, pageUrl, images, fresh, strings, null, 1, focusTag, templateStream);
						AppController.canvas.busy = true;
						page.refresh();
						result = page;
						if(!fromNetwork) {
							page.fromHistory = true;
						}

						AppController.canvas.ready = true;
						AppController.canvas.getUi().setContent(page);
						// Once the page is committed, the rules set aside are no longer needed.
						AppController.removedStyleRules = null;
						if(params != null) {
							// pairs of tag and value; "#tag" toggles visibility
							final Object[] pairs = (Object[])params;
							// ["#menu", "+", "name", "Ann"] shows the widget tagged "menu" and
							// sets "name" to "Ann". A Boolean value only marks the focus and sets
							// nothing.
							for(int i = 0; i < pairs.length; i++) {
								Object key = pairs[i++];
								boolean visibility = false;
								if((key instanceof String) && ((String)key).startsWith("#")) {
									visibility = true;
									key = ((String)key).substring(1);
								}

								final BaseWidget item = page.findByTag(key);
								final Object value = pairs[i];
								if(item != null) {
									if(visibility) {
										item.setVisible("+".equals(value));
									}
									else if(!(value instanceof Boolean)) {
										setItemValue(item, value);
									}
								}
							}
						}

						if(focusTag != null) {
							final BaseWidget focused = page.findByTag(focusTag);
							if(focused != null) {
								focused.requestFocus(false);
							}
						}

						// Only full pages update lastUrl, which relative links and "refresh" then
						// use.
						this.lastUrl = pageUrl;
					}

					AppController.canvas.ready = true;
					bodyLoaded = true;

					try {
						// Each image source follows an index byte, and only slots filled by this
						// page take the data; the others are skipped.
						for(int i = 0; i < images.length; i++) {
							final int index = input.read() & 255;
							readImageSource((fresh[index] ? images[index] : null), input);
						}
					}
					catch (IOException e) {
						for(int i = 0; i < images.length; i++) {
							final ImageRef image = images[i];
							// When image data breaks off, every image still without a source shows
							// the error icon.
							if(image.source == null) {
								image.source = ImageCache.getInstance().getErrorIcon().getImage();
							}
						}
					}
				}
				catch(Throwable e) {
					// A failure before the body was committed restores the screen. With no content
					// it goes back; otherwise the rules that were set aside are put back and the
					// page is redrawn.
					if(!bodyLoaded) {
						AppController.canvas.setActivity(0, 0);
						AppController.canvas.activityHidden = true;
						AppController.canvas.ready = true;
						if(AppController.canvas.getUi().getContent() == null) {
							this.executeCommand(null, "back", null);
						}
						else {
							restoreRemoved();
							AppController.canvas.getUi().markDirty();
							AppController.canvas.setBusy(false);
						}

						if(historySize > this.history.size()) {
							this.history.addElement(this.lastUrl);
						}
					}

					if(fromNetwork) {
						throw new IOException(e.getMessage());
					}
				}
				finally {
					if(progress != null) {
						// Slot n maps to index n - 1. Slots 0 and below give indexes that
						// pushHistory never accepts, so they add no entry. A page that could not
						// be copied is recorded by its URL.
						--cacheSlot;
						if(progress.copyOk && cacheOut != null) {
							if(cacheOut instanceof ByteArrayOutputStream) {
								this.pushHistory(cacheSlot, ((ByteArrayOutputStream)cacheOut).toByteArray());
							}
							else {
								this.pushHistory(cacheSlot, new Integer(cacheSlot + 1));
							}
						}
						else {
							this.pushHistory(cacheSlot, pageUrl);
						}
					}

					// Queues the controller as an Expirable task; its isExpired resets the
					// activity indicator.
					Scheduler.instance.addTask(this);
					if(cacheOut != null) {
						try {
							cacheOut.close();
						}
						catch (IOException e) {
						}
					}

					if(AppController.canvas != null) {
						AppController.canvas.ready = true;
					}

					// A part page whose target has gone is left unread: the rest of its frame is
					// skipped, so the next packet is read from its start.
					while(progress != null && progress.skip(10240) > 0) {
					}
				}
			}
			catch(Throwable e) {
			}
		}

		if(fireAfterLoad && (result instanceof Item)) {
			((Item)result).fire();
		}

		return result;
	}

	/**
	 * Resets the canvas activity and always reports the task as finished.
	 */
	public final boolean isExpired() {
		return resetActivity();
	}

	public final boolean resetActivity() {
		AppController.canvas.setActivity(0, 0);
		AppController.canvas.reset();
		return true;
	}

	public final String resolveUrl(final String url) {
		return joinUrl(this.lastUrl, url);
	}

	/**
	 * Entry point for network page streams, which must start with the slot and length header.
	 */
	public final void loadPage(final DataInputStream input, final Object params) {
		this.loadScreen(input, true, params, null);
	}

	public final void alertError(final String message) {
		this.showMessage(message, Constants.okLabel, null);
	}

	// a script call like "f(...)" stays a string, otherwise an invocation with the following arguments
	private static Object getArgument(final Object[] args, int index) {
		Object result = null;
		if(args.length > index) {
			// "f('x')" has "(" before any quote and stays a script string. ["q", "no()", "open",
			// "/a"] at index 2 gives an Invocation of "open" with ["/a"]. An index past the end
			// gives null.
			final String name = ((String)args[index]);
			final int quote = name.indexOf('\'');
			final int paren = name.indexOf('(');
			if(paren > 0 && (paren < quote || quote == -1)) {
				result = name;
			}
			else {
				final Invocation invocation = new Invocation(null, name);
				++index;
				if(args.length > index) {
					final Object[] rest = new Object[args.length - index];
					for(int i = 0; i < rest.length; i++) {
						rest[i] = args[i + index];
					}

					invocation.setArgs(rest);
				}

				result = invocation;
			}
		}

		return result;
	}

	/**
	 * The call array's slots 1 and 2 receive the two fields, whose text "pwd" reads when OK is
	 * pressed.
	 */
	private void login(final String message, final String username, final Object[] call) {
		AppController.canvas.activityHidden = true;
		AppController.canvas.setActivity(0, 0);
		final Panel panel = new Panel();
		final EditableTextItem usernameText = new EditableTextItem();
		usernameText.setAttribute("at", "a");
		usernameText.setText(username);
		panel.appendChild(new TextItem().setText(message));
		panel.appendChild(new TextItem().setText(Constants.usernameLabel));
		panel.appendChild(usernameText);
		panel.appendChild(new TextItem().setText(Constants.passwordLabel));
		final EditableTextItem passwordText = new EditableTextItem();
		passwordText.setAttribute("at", "pw");
		panel.appendChild(passwordText);
		call[1] = usernameText;
		call[2] = passwordText;
		synchronized (this.lock) {
			createForm("confirm", -1, null, panel, Constants.okLabel, new Invocation(null, "pwd", call), Constants.cancelLabel, null, null);
		}
	}

	/**
	 * Removes entries from the end down to index size. Integer entries also delete the stores
	 * "Cache<n>x0", "Cache<n>x1" and so on, until one is not found; other store errors are skipped
	 * and the count goes on.
	 */
	private void trimHistory(final int size) {
		if(this.history.size() > size) {
			for(int i = this.history.size() - 1; i >= size; --i) {
				final Object entry = this.history.elementAt(i);
				if(entry instanceof Integer) {
					final String storeName = "Cache" + entry + "x";
					int part = 0;
					while(true) {
						try {
							RecordStore.deleteRecordStore(storeName + part++);
						}
						catch (RecordStoreNotFoundException e) {
							break;
						}
						catch (RecordStoreException e) {
						}
					}
				}

				this.history.setElementAt(null, i);
			}

			this.history.setSize(size);
		}
	}

	/**
	 * Appends only when index equals the current size, so the history never has gaps.
	 */
	private void pushHistory(final int index, final Object entry) {
		if(index == this.history.size()) {
			this.history.addElement(entry);
		}
	}

	/**
	 * Writes 32 key bytes, skipping the leading format byte, then the user agent and version, then
	 * the locale and icon bytes. The full 33-byte key is returned to the caller.
	 */
	public final byte[] writeHeader(final DataOutputStream output) {
		try {
			final byte[] key = this.makeSessionKey();
			for(int i = 1; i < 33; i++) {
				System.out.print("" + i + " ");
			}

			System.out.println();
			output.write(key, 1, 32);
			String userAgent = this.midlet.getAppProperty("x-ua");
			// The "X-App" agent gets the canvas size appended, for example "X-App-240x320".
			if(AppController.canvas != null && "X-App".equals(userAgent)) {
				userAgent = userAgent + "-" + AppController.canvas.getWidth() + "x" + AppController.canvas.getHeight();
			}

			output.writeUTF(userAgent);
			output.writeUTF(this.midlet.getAppProperty("x-v"));
			output.write(this.localeId);
			output.write(this.iconLoaded);
			return key;
		}
		catch (Throwable e) {
			// Checked exceptions are rethrown unchanged, without a throws clause.
			throw sneakyThrow(e);
		}
	}

	private byte[] makeSessionKey() {
		// The key is built once and then reused from record 0.
		byte[] key = DelimitedTokenizer.loadRecord((byte)0);
		if(key == null) {
			final String propertyName = "x-app";
			final String appId = this.midlet.getAppProperty(propertyName);
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
			final DataOutputStream output = new DataOutputStream(buffer);
			// "x-app" holds hex digits: the first 16 give one long and the rest give the other.
			final long high = Long.parseLong(appId.substring(0, 16), 16);
			final long low = Long.parseLong(appId.substring(16), 16);
			try {
				output.write(0);
				output.writeLong(high);
				output.writeLong(low);
				// The key is a zero byte, both longs, and each long XORed with the current time
				// with the sign bit cleared, 33 bytes in all.
				output.writeLong((high ^ System.currentTimeMillis()) & 0x7fffffffffffffffL);
				output.writeLong((low ^ System.currentTimeMillis()) & 0x7fffffffffffffffL);
				output.close();
			}
			catch (IOException e) {}
			DelimitedTokenizer.saveRecord((byte)0, key = buffer.toByteArray());
		}

		return key;
	}

	/**
	 * values[0] is ignored. The record is byte 1 followed by values[1] onwards as UTF strings, so
	 * values[1] must be the decimal locale number that readConfig reads first.
	 */
	public final void setLocaleFromArgs(final String[] values) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(buffer);
		try {
			output.write(1);
			for(int i = 1; i < values.length; i++) {
				output.writeUTF(values[i]);
			}

			output.close();
			final byte[] record = buffer.toByteArray();
			DelimitedTokenizer.saveRecord((byte)1, record);
			this.readConfig(new DataInputStream(new ByteArrayInputStream(record)));
		}
		catch (IOException e) {}
		this.localeId = Integer.parseInt(values[1]);
	}

	/**
	 * Strings come in a fixed order, and the unused ones are still read to keep the position. An
	 * IO error stops reading and leaves the later Constants unchanged.
	 */
	private void readConfig(final DataInputStream input) {
		try {
			input.readByte();
			this.localeId = Integer.parseInt(input.readUTF());
			input.readUTF();
			Constants.serverName = input.readUTF();
			input.readUTF();
			Constants.retryQuestion = input.readUTF();
			Constants.menuKeyLabel = input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			Constants.footerText = input.readUTF();
			Constants.copyright = input.readUTF();
			Constants.cancelLabel = input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			Constants.okLabel = input.readUTF();
			Constants.yesLabel = input.readUTF();
			Constants.noLabel = input.readUTF();
			Constants.errorPrefix = input.readUTF();
			input.readUTF();
			Constants.versionLabel = " " + input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			Constants.localeText = input.readUTF();
			Constants.localeCode = input.readUTF();
			input.readUTF();
			Constants.homeUrl = input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			Constants.usernameLabel = input.readUTF();
			Constants.passwordLabel = input.readUTF();
			Constants.titleDefault = input.readUTF();
			Constants.titleAlt = input.readUTF();
			Constants.titleOther = input.readUTF();
			Constants.photoTitle = input.readUTF();
		}
		catch (IOException e) {
		}
	}

	// cookie record: version byte, then name, value, path, expiry entries
	public final void readCookies(final int count, final DataInputStream input) throws IOException {
		final Hashtable names = new Hashtable();
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(buffer);
		output.write(3);
		for(int i = 0; i < count; i++) {
			final String name = DelimitedTokenizer.readString(input);
			final String value = input.readUTF();
			final String path = DelimitedTokenizer.readString(input);
			final int maxAge = input.readInt();
			names.put(name, name);
			// A value a script set is held in memory too; the server's cookie replaces it.
			this.cookies.remove(name);
			// A maxAge of 0 deletes the cookie: its name excludes the old copy and no new entry is
			// written. A positive maxAge of 60 expires 60000 ms from now. A negative value is
			// stored as is and marks a session cookie.
			if(maxAge != 0) {
				DelimitedTokenizer.writeString(output, name);
				output.writeUTF(value);
				DelimitedTokenizer.writeString(output, path);
				long expires;
				if(maxAge > 0) {
					expires = System.currentTimeMillis() + maxAge * 1000L;
				}
				else {
					expires = maxAge;
				}

				output.writeLong(expires);
			}
		}

		// Stored entries whose names were not in this response are copied after the new ones, so
		// the record keeps one entry per name.
		this.writeCookies(output, names, null);
		output.close();
		DelimitedTokenizer.saveRecord((byte)3, this.cookieRecord = buffer.toByteArray());
	}

	private void setCookie(final String name, final String value) {
		final Object previous = this.cookies.get(name);
		try {
			Hashtable names = null;
			// A null value removes the cookie and an unchanged value writes nothing. A new value
			// is stored with path "/" and an expiry of Long.MAX_VALUE.
			if(value == null) {
				names = new Hashtable();
				this.cookies.remove(name);
			}
			else if(!value.equals(previous)) {
				names = new Hashtable();
				this.cookies.put(name, value);
			}

			if(names != null) {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final DataOutputStream output = new DataOutputStream(buffer);
				output.write(3);
				names.put(name, name);
				if(value != null) {
					DelimitedTokenizer.writeString(output, name);
					output.writeUTF(value);
					DelimitedTokenizer.writeString(output, "/");
					output.writeLong(Long.MAX_VALUE);
				}

				this.writeCookies(output, names, null);
				output.close();
				DelimitedTokenizer.saveRecord((byte)3, this.cookieRecord = buffer.toByteArray());
			}
		}
		catch (IOException e) {
		}
	}

	public final String readCookie(final String name) {
		if(name == null) {
			return null;
		}

		// In-memory values win. Otherwise the record is scanned after its format byte, and the
		// first entry with this name gives the value.
		final String value = (String)this.cookies.get(name);
		if(value == null) {
			if(this.cookieRecord == null) {
				this.cookieRecord = DelimitedTokenizer.loadRecord((byte)3);
			}

			if(this.cookieRecord == null) {
				return null;
			}

			final DataInputStream records = new DataInputStream(new ByteArrayInputStream(this.cookieRecord, 1, this.cookieRecord.length - 1));
			try {
				while(records.available() > 0) {
					if(name.equals(DelimitedTokenizer.readString(records))) {
						return records.readUTF();
					}

					records.readUTF();
					DelimitedTokenizer.readString(records);
					records.readLong();
				}

				return value;
			}
			catch (IOException e) {
				return value;
			}
		}

		return value;
	}

	// without a path the full entries are written, with a path only name and value plus the locale
	public final void writeCookies(final DataOutputStream output, final Hashtable exclude, final String path) throws IOException {
		if(this.firstCookieRead && this.cookieRecord == null) {
			this.cookieRecord = DelimitedTokenizer.loadRecord((byte)3);
			this.firstCookieRead = false;
		}

		if(this.cookieRecord != null) {
			final DataInputStream records = new DataInputStream(new ByteArrayInputStream(this.cookieRecord, 1, this.cookieRecord.length - 1));
			final boolean fullEntries = path == null;
			while(records.available() > 0) {
				final String name = DelimitedTokenizer.readString(records);
				final String value = records.readUTF();
				final String cookiePath = DelimitedTokenizer.readString(records);
				final long expires = records.readLong();
				// An entry is copied when it is a session cookie (after the first pass) or is not
				// yet expired, when its path is a prefix of the request path, and when it is not
				// excluded. Path "/news/a" matches a cookie path "/news/". "l" is never copied
				// because the locale is written fresh.
				if(((expires < 0L && this.cookiesWritten) || expires > System.currentTimeMillis()) && (path == null || path.startsWith(cookiePath)) && (exclude == null || !exclude.containsKey(name)) && !name.equals("l")) {
					DelimitedTokenizer.writeString(output, name);
					output.writeUTF(value);
					if(fullEntries) {
						DelimitedTokenizer.writeString(output, cookiePath);
						output.writeLong(expires);
					}
				}
			}

			if(!fullEntries) {
				DelimitedTokenizer.writeString(output, "l");
				output.writeUTF(String.valueOf(this.localeId));
			}

			// The first call drops session cookies left from an earlier run; later calls keep
			// them.
			this.cookiesWritten = true;
		}
		else if(path != null) {
			DelimitedTokenizer.writeString(output, "l");
			output.writeUTF(String.valueOf(this.localeId));
		}
	}

	public final void handleRequest(final DataInput input) throws IOException {
		// The request is a type byte, an id, a source and a message, followed by type-specific
		// strings.
		final byte type = input.readByte();
		final Long requestId = new Long(input.readLong());
		final String source = input.readUTF();
		final String[] route;
		// The source "client" routes to itself with a non-empty key, so it is answered without
		// asking the user.
		if("client".equals(source)) {
			route = new String[]{source, source};
		}
		else {
			this.loadRoutes();
			route = (this.routes != null) ? (String[])this.routes.get(source) : null;
		}

		String username = "";
		final String message = input.readUTF();
		// A stored route with a key answers at once with one extra string. A route without a key
		// only fills in the username for the login form.
		if(route != null && route.length >= 2) {
			if(route[1] != null && route[1].length() > 0) {
				this.dispatchCall(new Object[]{requestId, route[0], route[1], new Integer(type), input.readUTF()});
				return;
			}

			username = route[0];
		}

		// Type 0 needs no extras, types 2 and 4 read one string, and type 3 reads four. Other
		// types are ignored.
		switch(type) {
			case 0: {
				this.login(message, username, new Object[]{requestId, null, null, new Integer(type)});
				return;
			}
			case 2:
			case 4: {
				this.login(message, username, new Object[]{requestId, null, null, new Integer(type), input.readUTF()});
				return;
			}
			case 3: {
				final String first = input.readUTF();
				final String second = input.readUTF();
				final String third = input.readUTF();
				final String fourth = input.readUTF();
				this.login(message, username, new Object[]{requestId, null, null, new Integer(type), first, second, third, fourth});
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The call is [id, user, secret, type, extras]. The packet of kind 13 holds the type, the id
	 * and the user, plus the secret for type 0.
	 */
	private void dispatchCall(final Object[] call) {
		try {
			final Long requestId = (Long)call[0];
			final String user = (String)call[1];
			final String secret = (String)call[2];
			final byte type = ((Integer)call[3]).byteValue();
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final DataOutputStream packet = PushConnection.openPacket(buffer, 13);
			boolean sendNow = true;
			packet.writeByte(type);
			packet.writeLong(requestId.longValue());
			packet.writeUTF(user);
			switch(type) {
				case 0: {
					packet.writeUTF(secret);
					break;
				}
				// For type 4, the template's "<MESSAGE>" is replaced with the user and "<KEY>"
				// with the secret, and the FetchThread receives the packet to finish. Nothing is
				// queued here.
				case 4: {
					sendNow = false;
					final String template = (String)call[4];
					final String url = DelimitedTokenizer.replaceAll(DelimitedTokenizer.replaceAll(template, "<MESSAGE>", user), "<KEY>", secret);
					new FetchThread(this, url, packet, buffer).start();
					break;
				}
				default:
					break;
			}

			if(sendNow) {
				packet.close();
				this.getDispatcher().enqueue(buffer.toByteArray());
			}
		}
		catch (IOException e) {
			// IO errors are shown to the user as an alert.
			this.alertError(e.getMessage());
		}
	}

	/**
	 * Throws when init has not set the canvas; peekCanvas returns null instead.
	 */
	public static AppCanvas getCanvas() {
		if(AppController.canvas == null) {
			throw new IllegalArgumentException();
		}

		return AppController.canvas;
	}

	public static boolean isReady() {
		return AppController.canvas != null;
	}

	/**
	 * Can run only once until destroy. It starts the scheduler if needed and yields so the
	 * scheduler can begin before the canvas is shown and attached.
	 */
	public static void init(final Display display, final AppCanvas canvas, final VMEP vmep) {
		if(AppController.canvas != null) {
			throw new IllegalArgumentException();
		}

		if(!Scheduler.instance.isRunning()) {
			Scheduler.instance.start();
			Thread.yield();
		}

		AppController.canvas = canvas;
		if(display != null) {
			display.setCurrent(canvas);
		}

		canvas.attach(vmep);
	}

	/**
	 * Clears all style rules, including level 0, so a new init and start begin from nothing.
	 */
	public static void destroy() {
		AppController.canvas = null;
		AppController.instance = null;
		clearAbove(0);
	}

	/**
	 * Returns null without a canvas. Each button is added only when its label is non-null, and its
	 * action is stored as the button's data.
	 */
	private static CountdownScreen createForm(final String styleClass, final int deadline, final String title, final Object content, final String primaryLabel, final Object primaryAction, final String secondaryLabel, final Object secondaryAction, final Object extra) {
		if(AppController.canvas != null) {
			final CountdownScreen screen = new CountdownScreen();
			screen.setStyleClass(styleClass);
			screen.deadline = deadline;
			screen.setContent(content);
			screen.setData(null);
			if(primaryLabel != null) {
				final ListMenu button = screen.getPrimaryButton();
				button.appendChild(new TextItem().setText(primaryLabel));
				button.setData(primaryAction);
			}

			if(secondaryLabel != null) {
				final ListMenu button = screen.getSecondaryButton();
				button.appendChild(new TextItem().setText(secondaryLabel));
				button.setData(secondaryAction);
			}

			AppController.canvas.getUi().addToLayer(screen);
			return screen;
		}

		return null;
	}

	public static void dispatchCommand(final Invocation invocation) {
		// Commands are queued on the scheduler unless immediate is requested.
		AppController.dispatchCommand(invocation, false);
	}

	public static void dispatchCommand(final Invocation invocation, final boolean immediate) {
		try {
			if(invocation == null) {
				return;
			}

			final Object[] args = invocation.getArgs();
			if(args != null) {
				for(int i = 0; i < args.length; i++) {
					// The args are changed in place. A deferred marker becomes TARGET_VALUE, which
					// a later dispatch fills in, while TARGET_VALUE takes the target's "v"
					// attribute now.
					if(args[i] == Constants.DEFERRED_TARGET_VALUE) {
						args[i] = Constants.TARGET_VALUE;
					}
					else if(args[i] == Constants.TARGET_VALUE) {
						args[i] = invocation.target.getAttribute("v");
					}
				}
			}

			if(!immediate) {
				Scheduler.instance.addTask(invocation);
				return;
			}

			invocation.invoke();
		}
		catch (Throwable e) {}
	}

	// style blocks: selector chains, then their entries, merged into the global list
	private static void readStyleRules(final DataInput input, final int level, final String[] strings, final ImageRef[] images, final Vector styles) throws IOException {
		// A count byte of 0 ends the blocks. Each rule reads string indexes up to 4095, and each
		// new Selector takes the one before as its parent.
		for(byte count = input.readByte(); count != 0; count = input.readByte()) {
			final Attributes[] entries = new Attributes[count];
			for(int i = 0; i < count; i++) {
				Selector selector = null;
				for(short index = input.readShort(); index != 4095; index = input.readShort()) {
					final Selector next = new Selector(strings[index]);
					if(selector != null) {
						next.parent = selector;
					}

					selector = next;
				}

				entries[i] = new Attributes(selector);
			}

			RefreshTask.readStyleEntries(entries, input, strings, images, styles);
			for(int i = 0; i < entries.length; i++) {
				final Attributes entry = entries[i];
				if(entry != null) {
					Attributes existing;
					// A rule whose selector equals an existing rule adds copies of its attributes
					// to that rule, keeping the level already there. Otherwise it is appended with
					// the given level.
					for(existing = (Attributes)AppController.styleRules.getHead(); existing != null && !existing.selector.equals(entry.selector); existing = (Attributes)existing.getNext()) {
					}

					if(existing != null) {
						final ChainList list = entry.getList();
						for(Attribute attribute = (Attribute)list.getHead(); attribute != null; attribute = (Attribute)attribute.getNext()) {
							existing.add(attribute.copy());
						}
					}
					else {
						entry.level = level;
						AppController.styleRules.append(entry);
					}
				}
			}
		}
	}

	/**
	 * Only the size is known at this point; readImageSource sets the source later.
	 */
	private static ImageRef readImageSize(final DataInput input) throws IOException {
		final short width = input.readShort();
		final short height = input.readShort();
		return new ImageRef(null, width, height);
	}

	// header 0: string, above 1: type in bits 24-29 and size in the low 24 bits
	private static void readImageSource(final ImageRef target, final DataInput input) {
		try {
			Object value;
			final int header = input.readInt();
			// Header 0 carries a UTF string, and header 1 or a negative header gives the error
			// icon object. Header 0x02000400 means kind 2 and 1024 bytes. Kind 0 keeps raw bytes,
			// any other kind decodes an Image, and a null target skips the bytes.
			if(header == 0) {
				value = input.readUTF();
			}
			else if(header > 1) {
				final int kind = header >> 24 & 0x3f;
				final int size = header & 0xffffff;
				if(target != null) {
					if(Runtime.getRuntime().freeMemory() > size + 10000) {
						System.gc();
					}

					byte[] data;
					try {
						data = new byte[size];
					}
					catch (OutOfMemoryError e) {
						// When the buffer cannot be allocated, the error icon's image is used
						// instead.
						data = null;
					}

					if(data != null) {
						input.readFully(data);
						value = data;
						if(kind > 0) {
							value = Image.createImage(data, 0, data.length);
						}
					}
					else {
						value = ImageCache.getInstance().getErrorIcon().getImage();
					}
				}
				else {
					input.skipBytes(size);
					value = null;
				}
			}
			else {
				value = ImageCache.getInstance().getErrorIcon();
			}

			if(target != null) {
				target.source = value;
			}
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The layout is the image count, the string count, the image sizes, the strings, the rule
	 * blocks, and then the image data, each prefixed by an index byte.
	 */
	private static boolean readStyleSheet(final DataInput input, final int level) throws IOException {
		final ImageRef[] images = new ImageRef[input.readByte()];
		final short stringCount = input.readShort();
		final String[] strings = new String[stringCount];
		for(int i = 0; i < images.length; i++) {
			images[i] = readImageSize(input);
		}

		for(int i = 0; i < stringCount; i++) {
			strings[i] = input.readUTF();
		}

		readStyleRules(input, level, strings, images, new Vector(3, 3));
		for(int i = 0; i < images.length; i++) {
			final int index = input.readByte() & 255;
			readImageSource(images[index], input);
		}

		return true;
	}

	/**
	 * Rules are ordered by MatchScorer against the item, and the item's own style is placed first.
	 */
	public static Attributes[] buildBindings(final BaseWidget item) {
		if(item != null) {
			final MatchScorer scorer = new MatchScorer(item);
			final Vector matches = AppController.styleRules.sortedBy(scorer);
			if(item.getOwnStyle() != null) {
				matches.insertElementAt(item.getOwnStyle(), 0);
			}

			if(matches != null) {
				final Attributes[] result = new Attributes[matches.size()];
				matches.copyInto(result);
				return result;
			}
		}

		return null;
	}

	/**
	 * Level 0 clears everything without saving it. A higher level moves every rule at or above it
	 * into removedStyleRules, which replaces the previous saved set.
	 */
	public static void clearAbove(final int level) {
		if(level == 0) {
			AppController.styleRules.clear();
			return;
		}

		AppController.removedStyleRules = new Vector();
		ChainNode next;
		for(ChainNode node = AppController.styleRules.getHead(); node != null; node = next) {
			// The next node is taken before removal so the walk continues after unlinking.
			next = node.getNext();
			if(((Attributes)node).level >= level) {
				AppController.removedStyleRules.addElement(node);
				AppController.styleRules.remove(node);
			}
		}
	}

	private static void restoreRemoved() {
		if(AppController.removedStyleRules != null) {
			for(int i = 0; i < AppController.removedStyleRules.size(); ++i) {
				// Restored rules are appended at the end of the list.
				AppController.styleRules.append((Attributes)AppController.removedStyleRules.elementAt(i));
			}
		}

		AppController.removedStyleRules = null;
	}

	private static String joinUrl(final String base, final String url) {
		String result = null;
		if(url.startsWith("r://")) {
			result = url;
		}
		else if(url.startsWith("http://")) {
			final int pathStart = url.indexOf('/', 7);
			result = (pathStart == -1) ? "/" : url.substring(pathStart);
		}
		else if(url.startsWith("/")) {
			result = url;
		}
		else {
			final int lastSlash = base.lastIndexOf('/');
			if(lastSlash == -1) {
				result = url;
			}
			else {
				result = base.substring(0, lastSlash + 1) + url;
			}
		}
		return result;
	}

	private static BaseWidget readItem(final BaseWidget parent, final DataInput input, final boolean reuseRoot, final boolean skipOptions, final String baseUrl, final ImageRef[] images, final boolean[] fresh, final String[] strings, final String[] replacements, final int level, final Object focusTag, final DataInputStream templateStream) throws IOException {
		for (int count = images.length, i = 0; i < count; ++i) {
			final ImageRef image = readImageSize(input);
			// Only empty slots take the new size and are marked fresh; only fresh slots later
			// receive image data.
			if (images[i] == null) {
				images[i] = image;
				fresh[i] = true;
			}
		}
		final int stringCount = strings.length;

		if (replacements == null) {
			for (int i = 0; i < stringCount; ++i) {
				final String value = input.readUTF();
				if (strings[i] == null) {
					strings[i] = value;
				}
			}
		}
		else {
			// replacements holds pairs of pattern and substitute
			for (int i = 0; i < stringCount; ++i) {
				String value = input.readUTF();
				boolean replaced = false;
				for (int j = 0; j < replacements.length; ++j) {
					// Pairs are pattern then substitute, so {"%n", "Ann"} turns "Hi %n" into "Hi
					// Ann". A replaced string overrides an entry that is already filled.
					final String pattern = replacements[j++];
					final int index = value.indexOf(pattern);
					if (index >= 0) {
						replaced = true;
						value = DelimitedTokenizer.replaceFrom(value, pattern, replacements[j], index);
					}
				}
				if (replaced || strings[i] == null) {
					strings[i] = value;
				}
			}
		}
		// The short before the tag stream is read only to keep the position.
		input.readShort();
		return readScreen(parent, input, reuseRoot, skipOptions, baseUrl, images, strings, level, focusTag, templateStream);
	}

	/**
	 * "a\nb" appends "a", a "k" break widget and "b"; empty text adds nothing.
	 */
	private static void addLines(final TextLabel label, final String text, final Integer style) {
		if (text.length() == 0) {
			return;
		}
		int start = 0;
		for (int newline = text.indexOf('\n'); newline != -1; newline = text.indexOf('\n', start)) {
			label.appendText(text.substring(start, newline), style);
			label.appendChild(new BaseWidget("k"));
			start = newline + 1;
		}
		if (text.length() > start) {
			label.appendText(text.substring(start), style);
		}
	}

	// tag stream: 0 ends, 63 text, 61 closes a style tag, 62 closes an element, others open a tag
	public static BaseWidget readScreen(final BaseWidget root, final DataInput input, final boolean reuseRoot, final boolean skipOptions, final String baseUrl, final ImageRef[] images, final String[] strings, final int level, final Object focusTag, final DataInputStream templateStream) throws IOException {
		try {
			// Without a root, the first element read becomes the result.
			final BaseWidget[] created = (root == null) ? new BaseWidget[1] : null;
			final Vector styles = new Vector(3, 3);
			final Stack stack = new Stack();
			BaseWidget current = root;
			// Nesting counters for the b, d and e tags. The text style bits are 1, 2 and 4, so
			// text inside b and e has style 5.
			int boldDepth = 0;
			int italicDepth = 0;
			int underlineDepth = 0;
			boolean inStyle = false;
			while (true) {
				final byte tag = input.readByte();
				if (tag == 0) {
					stack.removeAllElements();
					if (created == null) {
						return root;
					}
					return created[0];
				}
				if (tag == 63) {
					// Inside a "c" tag, a text tag carries rule blocks instead of text.
					if (inStyle) {
						readStyleRules(input, level, strings, images, styles);
						continue;
					}
					final String text = input.readUTF();
					if (text.trim().length() > 0 && current != null) {
						// Text inside a text item becomes its "v" attribute instead of a child.
						if (current instanceof BaseTextItem) {
							current.setAttribute("v", text);
							continue;
						}
						int style = 0;
						if (boldDepth != 0) {
							style = 1;
						}
						if (italicDepth != 0) {
							style |= 0x2;
						}
						if (underlineDepth != 0) {
							style |= 0x4;
						}
						if (current instanceof TextLabel) {
							final TextLabel label = (TextLabel)current;
							// "[%]" takes the next template string, where "${hex}" indexes the
							// strings. "Hi ${a}!" with strings[10] = "Ann" appends "Hi ", "Ann"
							// and "!".
							if (templateStream != null && "[%]".equals(text)) {
								// template text with ${hex} references into the string table
								final Integer styleValue = new Integer(style);
								final String template = templateStream.readUTF();
								int start = 0;
								int placeholder = template.indexOf("${");
								if (placeholder != -1) {
									for (; placeholder != -1; placeholder = template.indexOf("${", start)) {
										if (placeholder > start) {
											addLines(label, template.substring(start, placeholder), styleValue);
										}
										placeholder += 2;
										final int end = template.indexOf('}', placeholder);
										addLines(label, strings[Integer.parseInt(template.substring(placeholder, end), 16)], styleValue);
										start = end + 1;
									}
									addLines(label, template.substring(start), styleValue);
									continue;
								}
								addLines(label, template, styleValue);
								continue;
							}
							label.appendText(text, new Integer(style));
							continue;
						}
						final TextItem textItem = new TextItem();
						textItem.setText(text);
						if (style != 0) {
							textItem.setStyleFlags(style);
						}
						current.appendChild(textItem);
					}
					continue;
				}
				if (tag == 61) {
					final String closed = Constants.tagNames[input.readByte()];
					if ("c" == closed) {
						inStyle = false;
						continue;
					}
					if ("b" == closed) {
						--boldDepth;
						continue;
					}
					if ("d" == closed) {
						--italicDepth;
						continue;
					}
					if ("e" == closed) {
						--underlineDepth;
					}
					continue;
				}
				if (tag == 62) {
					// The first element is never popped, so it stays current at the end.
					if (stack.size() > 1) {
						stack.pop();
						current = (BaseWidget)stack.lastElement();
					}
					continue;
				}
				final String name = Constants.tagNames[tag];
				// Option lists are skipped when skipOptions is set: a count byte, then a byte and
				// a short for each option.
				if (skipOptions && name == "ao") {
					final byte optionCount = input.readByte();
					for (int i = 0; i < optionCount; ++i) {
						input.readByte();
						input.readShort();
					}
					continue;
				}
				if ("c" == name) {
					inStyle = true;
					input.readByte();
					continue;
				}
				if ("b" == name) {
					++boldDepth;
					continue;
				}
				if ("d" == name) {
					++italicDepth;
					continue;
				}
				if ("e" == name) {
					++underlineDepth;
					continue;
				}
				BaseWidget element = null;
				boolean existing = false;
				// The first element reuses the root when reuseRoot is set and the names match, and
				// its style is reset.
				if (stack.isEmpty() && reuseRoot && root != null && name.equals(root.name)) {
					element = root;
					root.resetStyle(true);
				}
				else {
					if (current != null) {
						// An existing child with this name is reused and not appended again.
						// Otherwise a widget is created by tag name, and unknown names become "n".
						element = current.findNamed(name);
					}
					if (element == null) {
						element = "u".equals(name) ? new SelectionGroup()
								: "x".equals(name) ? new TextItem()
								: "ac".equals(name) ? new EditableTextItem()
								: "g".equals(name) ? new TextLabel("g")
								: "h".equals(name) ? new TextLabel("h")
								: "k".equals(name) ? new BaseWidget("k")
								: "au".equals(name) ? new FocusManager()
								: "t".equals(name) ? new AnimatedImage()
								: "l".equals(name) ? new ListItem("l")
								: "a".equals(name) ? new ListItem("a")
								: "m".equals(name) ? new ToggleItem()
								: "v".equals(name) ? new ValueItem()
								: "w".equals(name) ? new ChoiceGroup()
								: "bd".equals(name) ? new MenuItem()
								: "q".equals(name) ? new Panel()
								: "r".equals(name) ? new ArrowMenu()
								: "am".equals(name) ? new SubMenu()
								: "s".equals(name) ? new ListMenu()
								: "ak".equals(name) ? new PagedItem()
								: "be".equals(name) ? new BaseWidget("be") : new BaseWidget("n");
					}
					else {
						existing = true;
					}
				}
				stack.push(element);
				final byte attributeCount = input.readByte();
				final boolean inGroup = current instanceof SelectionGroup;
				for (int i = 0; i < attributeCount; ++i) {
					final String attribute = Constants.attrNames[input.readByte()];
					// In a group, "ap" binds the element's tag. "a" is an inline style. "b" is a
					// link, where "d:" picks an image by index byte and anything else is resolved
					// against the page URL. "[%]" values come from the template.
					if (inGroup && attribute == "ap") {
						((SelectionGroup)current).bindTag(element, strings[input.readShort()]);
					}
					else if (attribute == "a") {
						element.setOwnStyle(RefreshTask.readStyles(element.name, input, strings, images, styles)[0]);
					}
					else if (attribute == "b") {
						final String link = strings[input.readShort()];
						if (link.startsWith("d:")) {
							element.setObjectAttribute(attribute, images[input.readByte() & 0xFF]);
						}
						else {
							element.setAttribute(attribute, joinUrl(baseUrl, link));
						}
					}
					else {
						String value = strings[input.readShort()];
						if (templateStream != null && "[%]".equals(value)) {
							value = templateStream.readUTF();
						}
						element.setAttribute(attribute, value);
					}
				}
				final short pageCount;
				// Page blobs are a count short, then each a length short and its bytes, all read
				// from the archive on demand.
				if (element instanceof PagedItem && (pageCount = input.readShort()) != 0) {
					final byte[][] pages = new byte[pageCount][];
					for (int i = 0; i < pageCount; ++i) {
						pages[i] = new byte[input.readShort()];
						input.readFully(pages[i]);
					}
					((PagedItem)element).pageSource = new ArchivePageSource((Container)root, pages, images, strings);
				}
				if (current == null && created != null) {
					created[0] = element;
				}
				else if (element != current && !existing) {
					current.appendChild(element);
				}
				// The element tagged with the focus tag becomes the group's selection.
				if (focusTag != null && focusTag.equals(element.tag) && inGroup) {
					((SelectionGroup)current).select(element);
				}
				current = element;
			}
		}
		catch (Throwable t) {
			// Any failure becomes an IOException with the same message.
			throw new IOException(t.getMessage());
		}
	}

	private void loadRoutes() {
		// Runs once per controller, even when record 2 is missing.
		if (this.routesLoaded) {
			return;
		}
		this.routesLoaded = true;
		final byte[] record = DelimitedTokenizer.loadRecord((byte)2);
		if (record == null) {
			return;
		}
		try {
			this.routes = new Hashtable();
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
			dataInputStream.read();
			// After a format byte come source, username and key triples, up to an empty source. An
			// IO error keeps the entries read so far.
			for (String source = dataInputStream.readUTF(); source != null && source.length() > 0; source = dataInputStream.readUTF()) {
				final String username = dataInputStream.readUTF();
				final String key = dataInputStream.readUTF();
				this.routes.put(source, new String[] { username, key });
			}
		}
		catch (IOException ex) {
		}
	}

	static AppCanvas peekCanvas() {
		return AppController.canvas;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		AppController.effectsOn = false;
		AppController.styleRules = new ChainList();
		AppController.canvas = null;
		AppController.removedStyleRules = null;
	}
}
