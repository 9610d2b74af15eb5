package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the bundled resources (shared/formats.md sections 1, 2, 3 and 5) into the folder args[0]
 * (default src/main/resources): locale records /l0 /l1, start pages /s0 /s1 /s2, the settings pages
 * /about0 /about1, the form pages /form0 /form1, the templates /tp0 /tp1 with their pages
 * /tpage0 /tpage1, /style, /font.cmf and the icons /ld.png /er.png /pi.png.
 */
public final class ResourceWriter {
	/** Characters the font covers beyond printable ASCII */
	private static final String EXTRA_CHARS = "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00ab\u00bb\u00e9\u00a9\u00b0\u20ac\u2026";

	private static File dir;

	private ResourceWriter() {
	}

	public static void main(String[] args) throws IOException {
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		for (int id = 0; id < 2; id++) {
			String[] t = id == 0 ? EN : DE;
			write("l" + id, locale(id, t));
			write("s" + id, start(id, t));
			write("about" + id, about(id, t));
			write("form" + id, form(id, t));
			write("tp" + id, template(id, t));
			write("tpage" + id, templatePage(id, t));
		}
		// Locale 2 has its strings from the server; its start page, opened at the next start, is bundled.
		write("s2", start(1, DE));
		write("style", style());
		write("font.cmf", font());
		write("ld.png", png(loadingIcon()));
		write("er.png", png(errorIcon()));
		write("pi.png", png(pauseStrip()));
	}

	/* Texts by language: index names below */
	private static final int HOME = 0, NEWS = 1, FORM = 2, TEMPLATE = 3, SETTINGS = 4, EXIT = 5, BACK = 6,
		EFFECTS = 7, VIBRATE = 8, SOUND = 9, SAVE = 10, SAVED = 11, CODE = 12, NAME = 13, CITY = 14,
		SHOW = 15, SECTION = 16, TEXT = 17, LANGUAGE = 18;
	private static final String[] EN = {"Home", "News", "Form", "Template", "Settings and about", "Exit", "Back",
		"Effects", "Vibration", "Sound", "Save", "Settings saved", "Device code:", "Name:", "City:",
		"Show name", "Section", "This text comes from the template, section ", "Language"};
	private static final String[] DE = {"Start", "Nachrichten", "Formular", "Vorlage", "Einstellungen und Info",
		"Beenden", "Zur\u00fcck", "Effekte", "Vibration", "Ton", "Speichern", "Einstellungen gespeichert",
		"Ger\u00e4tecode:", "Name:", "Stadt:", "Name zeigen", "Abschnitt",
		"Dieser Text kommt aus der Vorlage, Abschnitt ", "Sprache"};

	/** The locale record: byte 1, then 42 UTFs (AppController.readConfig). */
	private static byte[] locale(int id, String[] t) throws IOException {
		boolean de = id == 1;
		String[] f = new String[42];
		for (int i = 0; i < f.length; i++) {
			f[i] = "";
		}
		f[0] = String.valueOf(id);                                   // 1 localeId
		f[2] = "Stand-in";                                           // 3 serverName
		f[4] = de ? "Fehler. Nochmal versuchen?" : "Error. Try again?"; // 5 retryQuestion (sms retry)
		f[5] = de ? "Optionen" : "Options";                          // 6 menuKeyLabel (right key of menu())
		f[10] = de ? "Hilfe" : "Help";                               // 11 footerText
		f[11] = "(c) 2024";                                          // 12 copyright
		f[12] = de ? "Abbrechen" : "Cancel";                         // 13 cancelLabel (right key)
		f[17] = "OK";                                                // 18 okLabel (message button)
		f[18] = de ? "Ja" : "Yes";                                   // 19 yesLabel (left key of confirm, runs OK)
		f[19] = de ? "Nein" : "No";                                  // 20 noLabel (right key of confirm)
		f[20] = de ? "Kann nicht \u00f6ffnen: " : "Cannot open: "; // 21 errorPrefix
		f[22] = "1.0";                                               // 23 versionLabel
		f[27] = de ? "Deutsch" : "English";                          // 28 localeText
		f[28] = de ? "de" : "en";                                    // 29 localeCode
		f[30] = "/news/";                                            // 31 homeUrl
		f[36] = de ? "Benutzer" : "User name";                       // 37 usernameLabel
		f[37] = de ? "Passwort" : "Password";                        // 38 passwordLabel
		f[38] = t[NEWS];                                             // 39 titleDefault
		f[39] = de ? "Mehr" : "More";                                // 40 titleAlt
		f[40] = de ? "Andere" : "Other";                             // 41 titleOther
		f[41] = de ? "Bildtext" : "Caption";                         // 42 photoTitle
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1);
		for (String s : f) {
			d.writeUTF(s);
		}
		return b.toByteArray();
	}

	/**
	 * Opens the page root (class "pg": title on top, scroll pane below, see style()), the title
	 * and the scroll pane.
	 */
	private static PageWriter page(String url, String title) {
		PageWriter w = new PageWriter(url, null);
		w.open("ao", "c", "pg");
		w.open("g", "c", "title", "aq", "false").text(title).close();
		return w.open("au");
	}

	/** Closes the scroll pane, adds the right soft key and closes the root. */
	private static byte[] end(PageWriter w, String label, String action) {
		w.close();
		w.open("at", "ao", action).text(label).close();
		return w.close().framed(0);
	}

	private static PageWriter link(PageWriter w, String id, String action, String text) {
		return w.open("a", "id", id, "ao", action).text(text).close();
	}

	private static PageWriter label(PageWriter w, String text) {
		return w.open("g", "c", "txt", "aq", "false").text(text).close();
	}

	private static byte[] start(int id, String[] t) {
		PageWriter w = page("/", t[HOME]);
		w.open("a", "id", "news", "w", "true", "ao", "/news/").text(t[NEWS]).close();
		link(w, "form", "r://form" + id + "?name=Alice&city=Berlin#city", t[FORM]);
		link(w, "template", "t://tp" + id + "?r=1", t[TEMPLATE]);
		link(w, "settings", "about('r://about" + id + "')", t[SETTINGS]);
		link(w, "en", "locale(0);open('r://s0')", "English");
		link(w, "de", "locale(1);open('r://s1')", "Deutsch");
		link(w, "exit", "exit()", t[EXIT]);
		return end(w, t[EXIT], "exit()");
	}

	private static byte[] about(int id, String[] t) {
		String home = "open('r://s" + id + "')";
		PageWriter w = page("r://about" + id, t[SETTINGS]);
		w.open("m", "id", "effect", "w", "true").text(t[EFFECTS]).close();
		w.open("m", "id", "vibrate").text(t[VIBRATE]).close();
		w.open("m", "id", "sound").text(t[SOUND]).close();
		link(w, "save", "setting(#effect.s,#vibrate.s,#sound.s);alert('" + t[SAVED] + "')", t[SAVE]);
		label(w, t[CODE]);
		w.open("x", "id", "CODE", "c", "txt").close();
		w.open("t", "b", "d:" + w.image(png(logo()))).close();
		label(w, "Version 1.0");
		link(w, "back", home, t[BACK]);
		return end(w, t[BACK], home);
	}

	private static byte[] form(int id, String[] t) {
		String home = "open('r://s" + id + "')";
		PageWriter w = page("r://form" + id, t[FORM]);
		w.style("g.lbl{c:c1;s:2 4 0 4}");
		w.open("g", "c", "lbl", "aq", "false").text(t[NAME]).close();
		w.open("ac", "id", "name", "c", "field", "u", "40").close();
		w.open("g", "c", "lbl", "aq", "false").text(t[CITY]).close();
		w.open("ac", "id", "city", "c", "field", "u", "40").close();
		link(w, "show", "alert(#name.v)", t[SHOW]);
		link(w, "back", home, t[BACK]);
		return end(w, t[BACK], home);
	}

	/** Template page: four "[%]" values in stream order: title, action, link text, body text. */
	private static byte[] templatePage(int id, String[] t) {
		String home = "open('r://s" + id + "')";
		PageWriter w = page("r://tpage" + id, "[%]");
		w.open("a", "id", "action", "w", "true", "ao", "[%]").open("g").text("[%]").close().close();
		w.open("g", "id", "body", "c", "txt", "aq", "false").text("[%]").close();
		link(w, "back", home, t[BACK]);
		return end(w, t[BACK], home);
	}

	/** Template resource: UTF page url, then sections (i32 length, the "[%]" values as UTFs). */
	private static byte[] template(int id, String[] t) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF("r://tpage" + id);
		for (int section = 0; section < 2; section++) {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream v = new DataOutputStream(s);
			v.writeUTF(t[TEMPLATE] + " " + section);
			v.writeUTF("alert('" + t[SECTION] + " " + section + "')");
			v.writeUTF(t[SECTION] + " " + section);
			v.writeUTF(t[TEXT] + section + ".");
			d.writeInt(s.size());
			s.writeTo(d);
		}
		return b.toByteArray();
	}

	/**
	 * Shared styles. A page root fills the screen; one of class "pg" lays out a "g.title" on top
	 * and its other child (the "au" scroll pane) below. Rules of a page's "c" block must use
	 * selectors not listed here: an equal selector merges into the global rule for good.
	 */
	private static byte[] style() {
		PageWriter w = new PageWriter(null, null);
		int off = w.image(png(checkbox(false)));
		int on = w.image(png(checkbox(true)));
		return w.styleResource("ao{e:wh;c:bl;p:sld(bl,1,1);y:slide(mr)}"
			+ " ao.pg{o:b}"
			+ " g.title{e:c2;c:c1;b:b;s:3 4 3 4;p:bld(n)}"
			+ " a, l, v, bd, s{s:3 4 3 4;x:ml}"
			+ " m{s:3 4 3 20;x:ml;k:url(" + Integer.toHexString(off) + ");g:ml}"
			+ " m:selected{k:url(" + Integer.toHexString(on) + ")}"
			+ " a:hover, l:hover, v:hover, bd:hover, s:hover, m:hover{e:c1;c:wh}"
			+ " ac{q:2 4 2 4;r:1;j:c3;s:2}"
			+ " ac:hover{j:c1;e:c2}"
			+ " aq{e:c1;c:wh;s:2 4 2 4}"
			+ " g.txt, x.txt{s:2 4 2 4}"
			+ " ax{e:c2;r:1;j:c1;s:4;p:sld(mc,0.9,-1)}"
			+ " an{e:wh;r:1;j:c1;s:2}");
	}

	/**
	 * The bitmap font (BitmapFont.readFont): u8 height, u8 top, u8 nRanges, ranges (u16 first, u8
	 * count), i16 length + UTF-8 singles, i16 nGlyphs, advances, u16 bitmap length, alpha bytes.
	 * Glyph 0 is the space, which also stands for unknown characters.
	 */
	private static byte[] font() throws IOException {
		Font f;
		File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		try {
			f = Font.createFont(Font.TRUETYPE_FONT, ttf).deriveFont(11f);
		}
		catch (Exception e) {
			f = new Font("SansSerif", Font.PLAIN, 11);
		}
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics m = scratch.createGraphics().getFontMetrics(f);
		int ascent = m.getAscent(), height = ascent + m.getDescent();
		int underline = Math.min(ascent + 1, height - 1);
		StringBuilder chars = new StringBuilder();
		for (char c = ' '; c <= '~'; c++) {
			chars.append(c);
		}
		chars.append(EXTRA_CHARS);
		ByteArrayOutputStream advances = new ByteArrayOutputStream();
		ByteArrayOutputStream bitmaps = new ByteArrayOutputStream();
		for (int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			int advance = Math.max(1, m.charWidth(c));
			if (advance * height > 512) {
				throw new IllegalStateException("glyph too large: " + c);
			}
			BufferedImage g = new BufferedImage(advance, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gr = g.createGraphics();
			gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			gr.setFont(f);
			gr.setColor(Color.BLACK);
			gr.drawString(String.valueOf(c), 0, ascent);
			gr.dispose();
			advances.write(advance);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < advance; x++) {
					bitmaps.write(g.getRGB(x, y) >>> 24);
				}
			}
		}
		if (bitmaps.size() > 0xFFFF) {
			throw new IllegalStateException("font too large");
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(height);
		d.writeByte(underline - 2);                  // top: the underline row is top + 2
		d.writeByte(1);
		d.writeChar(' ');
		d.writeByte('~' - ' ' + 1);
		byte[] singles = EXTRA_CHARS.getBytes("UTF-8");
		d.writeShort(singles.length);
		d.write(singles);
		d.writeShort(chars.length());
		advances.writeTo(d);
		d.writeShort(bitmaps.size());
		bitmaps.writeTo(d);
		return b.toByteArray();
	}

	/* Icons */

	private static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	private static Graphics2D graphics(BufferedImage i) {
		Graphics2D g = i.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/** Loading: a ring of grey dots, 16x16. */
	private static BufferedImage loadingIcon() {
		BufferedImage i = image(16, 16);
		Graphics2D g = graphics(i);
		for (int k = 0; k < 8; k++) {
			double a = k * Math.PI / 4;
			int v = 80 + k * 20;
			g.setColor(new Color(v, v, v));
			g.fillOval(6 + (int) Math.round(5 * Math.cos(a)), 6 + (int) Math.round(5 * Math.sin(a)), 4, 4);
		}
		g.dispose();
		return i;
	}

	/** Error: a red square with a white cross, 16x16. */
	private static BufferedImage errorIcon() {
		BufferedImage i = image(16, 16);
		Graphics2D g = graphics(i);
		g.setColor(new Color(0xCC2222));
		g.fillRect(1, 1, 14, 14);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
		g.drawLine(4, 4, 11, 11);
		g.drawLine(11, 4, 4, 11);
		g.dispose();
		return i;
	}

	/** "Load more" frames: 8 square 16x16 frames stacked vertically, a dot going round. */
	private static BufferedImage pauseStrip() {
		BufferedImage i = image(16, 16 * 8);
		Graphics2D g = graphics(i);
		for (int k = 0; k < 8; k++) {
			g.setColor(new Color(0xC0C0C0));
			g.drawOval(2, 16 * k + 2, 11, 11);
			double a = k * Math.PI / 4 - Math.PI / 2;
			g.setColor(new Color(0x1F4E79));
			g.fillOval(6 + (int) Math.round(5 * Math.cos(a)), 16 * k + 6 + (int) Math.round(5 * Math.sin(a)), 4, 4);
		}
		g.dispose();
		return i;
	}

	/** Checkbox for "m" items, 16x12 with the box at the right. */
	private static BufferedImage checkbox(boolean checked) {
		BufferedImage i = image(16, 12);
		Graphics2D g = graphics(i);
		g.setColor(Color.WHITE);
		g.fillRect(3, 0, 11, 11);
		g.setColor(new Color(0x7F7F7F));
		g.drawRect(3, 0, 11, 11);
		if (checked) {
			g.setColor(new Color(0x1F4E79));
			g.setStroke(new BasicStroke(2));
			g.drawLine(5, 6, 8, 9);
			g.drawLine(8, 9, 12, 2);
		}
		g.dispose();
		return i;
	}

	/** A small logo for the about page, 32x16. */
	private static BufferedImage logo() {
		BufferedImage i = image(32, 16);
		Graphics2D g = graphics(i);
		g.setColor(new Color(0x1F4E79));
		g.fillRoundRect(0, 0, 32, 16, 6, 6);
		g.setColor(new Color(0xF2A900));
		g.fillOval(4, 4, 8, 8);
		g.fillOval(20, 4, 8, 8);
		g.dispose();
		return i;
	}

	static byte[] png(BufferedImage i) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(i, "png", b);
			return b.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
	}
}
