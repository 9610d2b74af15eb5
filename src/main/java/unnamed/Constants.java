package unnamed;

/**
 * Shared names, labels and sentinels. The name tables map the byte indices of the page and style
 * streams to names: index 0 is unused, 1..60 hold "a".."z", "aa".."az", "ba".."bh" in order, and
 * attrNames also holds "id" at 61. They hold literals, since the code compares names with ==.
 */
public final class Constants {
	public static final String[] tagNames = {
		null, "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
		"u", "v", "w", "x", "y", "z", "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai", "aj", "ak", "al", "am",
		"an", "ao", "ap", "aq", "ar", "as", "at", "au", "av", "aw", "ax", "ay", "az", "ba", "bb", "bc", "bd", "be",
		"bf", "bg", "bh"
	};

	public static final String[] attrNames = {
		null, "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
		"u", "v", "w", "x", "y", "z", "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai", "aj", "ak", "al", "am",
		"an", "ao", "ap", "aq", "ar", "as", "at", "au", "av", "aw", "ax", "ay", "az", "ba", "bb", "bc", "bd", "be",
		"bf", "bg", "bh", "id"
	};

	public static final String[] TYPES = tagNames;

	/* Strings of the locale record, set by AppController.readConfig */
	public static String serverName, retryQuestion, menuKeyLabel, footerText, copyright, cancelLabel,
		okLabel, yesLabel, noLabel, errorPrefix, versionLabel, localeText, localeCode, homeUrl, usernameLabel,
		passwordLabel, titleDefault, titleAlt, titleOther, photoTitle;

	/* Fixed labels */
	/** The retry dialog's message and its button */
	public static final String CONNECTION_ERROR = "Could not reach the server. Try again?";
	public static final String RETRY_LABEL = "Retry";
	/** The button of a server's error message */
	public static final String ERROR_BUTTON_LABEL = "OK";
	public static final String EDIT_TITLE = "Edit";
	public static final String LABEL_NEXT = "Next";
	public static final String LABEL_PREVIOUS = "Previous";
	public static final String POPUP_LEFT_LABEL = "Select";
	public static final String POPUP_RIGHT_LABEL = "Back";
	/** Placeholder of a drop-down with no value chosen */
	public static final String CHOOSE_PLACEHOLDER = "Choose...";
	/** Cancel button of the drop-down dialog and of the loading row */
	public static final String CANCEL_LABEL = "Cancel";
	/** Select button of the drop-down dialog */
	public static final String SELECT_LABEL = "Select";
	/** Label of the loading row */
	public static final String LOADING_TEXT = "Loading...";

	/* Sentinels */
	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;
	/** The argument "#frag" and a bare if(x) compare against */
	public static final Boolean emptyArg = Boolean.TRUE;
	/** What the caption button of the photo slideshow does when fired: show the other one */
	public static final Boolean OP_SEL_NEXT = Boolean.FALSE;
	public static final Boolean OP_SEL_PREVIOUS = Boolean.TRUE;
	/** The target widget's value: DEFERRED_TARGET_VALUE ("%") becomes TARGET_VALUE at the first
	 * dispatch, and TARGET_VALUE becomes the value when the invocation runs */
	public static final Object DEFERRED_TARGET_VALUE = new Object();
	public static final Object TARGET_VALUE = new Object();
	public static final Object PERCENT = DEFERRED_TARGET_VALUE;
	public static final String SCROLL_COMMAND = new String("scroll");

	/* Colours for the short names of the style sheet */
	public static final Integer RED = new Integer(0xFF0000);
	public static final Integer GREEN = new Integer(0x00FF00);
	public static final Integer BLUE = new Integer(0x0000FF);
	public static final Integer YELLOW = new Integer(0xFFFF00);
	public static final Integer VIOLET = new Integer(0xFF00FF);
	public static final Integer CYAN = new Integer(0x00FFFF);
	public static final Integer WHITE = new Integer(0xFFFFFF);
	public static final Integer BLACK = new Integer(0x000000);
	public static final Integer COLOR1 = new Integer(0x1F4E79);
	public static final Integer COLOR2 = new Integer(0xDCE6F2);
	public static final Integer COLOR3 = new Integer(0x7F7F7F);
	public static final Integer COLOR4 = new Integer(0xF2A900);
	/** The default text colour */
	public static final Integer DEFAULT_TEXT_COLOR = BLACK;

	/** Arguments of ArrowMenu's style reset: deep on focus, shallow when it leaves */
	public static final boolean STYLE_FOCUSED = true;
	public static final boolean STYLE_NORMAL = false;
}
