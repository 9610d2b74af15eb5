package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Constants;
import unnamed.DelimitedTokenizer;

/**
 * Writes the client's page and style formats (shared/formats.md sections 2 and 3); used by the
 * stand-in server and ResourceWriter. Name indices come from unnamed.Constants.
 *
 * Usage:
 *   PageWriter w = new PageWriter("/news/", null);          // url (may end in #focusTag), RS target
 *   w.open("ao", "ap", "alert('hi')")                       // element, then name/value pairs
 *    .open("au")
 *     .open("a", "id", "first", "ao", "/news/1", "a", "e:#ddeeff;c:bl").text("One").close()
 *     .open("g").text("plain ").bold().text("bold").endBold().close()
 *     .open("t", "b", "d:" + w.image(pngBytes)).close()    // inline image: "d:<index>"
 *     .style("x.note{c:r} a:hover{e:c1;c:wh}")              // a "c" block
 *    .close()
 *   .close();
 *   byte[] framed = w.framed(0);                            // i8 slot, i32 length, body
 * Styles are mini CSS: "sel, sel2{type:value;type:value} ...", a selector part is
 * name#tag.class:state, parts separated by spaces (ancestors first). Types are TYPES names.
 * Attribute "a" takes the same "type:value;..." list; "b" starting with "d:" takes the image index
 * after the colon. Any "ak" gets its archive pages from openPaged (open writes none).
 * Archive pages: PageWriter p = w.archivePage(); p.open(...)...; w.openPaged(attrs, p, p2).
 * Style resource: PageWriter s = new PageWriter(null, null); s.image(...); s.styleResource(css).
 * Page conventions the bundled /style supports: root "ao" with "c"="pg" (title on top, rest
 * below), title "g" with "c"="title" and "aq"="false", then one "au" scroll pane holding the items
 * (its first child focusable), soft keys "as"/"at" as direct children of "ao". Text items ("x",
 * "ac") take styles only when they have a "c" class. A "c" block rule with a selector equal to a
 * /style one merges into it for good, so use new selectors there.
 */
public final class PageWriter {
	private final String url, target;
	private final PageWriter tables;
	private final List<String> strings = new ArrayList<String>();
	private final Map<String, Integer> stringIndex = new HashMap<String, Integer>();
	private final List<int[]> imageSizes = new ArrayList<int[]>();
	private final List<Object> imageValues = new ArrayList<Object>();
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);

	public PageWriter(String url, String target) {
		this.url = url;
		this.target = target;
		this.tables = this;
	}

	private PageWriter(PageWriter tables) {
		this.url = null;
		this.target = null;
		this.tables = tables;
	}

	/** A writer for one archive page of an "ak" item; it shares this writer's strings and images. */
	public PageWriter archivePage() {
		return new PageWriter(tables);
	}

	/** Adds a PNG to the image list; returns its index (for "d:index" and style url(hexIndex)). */
	public int image(byte[] png) {
		int w = ((png[16] & 255) << 24) | ((png[17] & 255) << 16) | ((png[18] & 255) << 8) | (png[19] & 255);
		int h = ((png[20] & 255) << 24) | ((png[21] & 255) << 16) | ((png[22] & 255) << 8) | (png[23] & 255);
		return tables.addImage(w, h, png);
	}

	/** Adds an image the client loads from a bundled resource path such as "/er.png". */
	public int image(String resourcePath, int width, int height) {
		return tables.addImage(width, height, resourcePath);
	}

	private int addImage(int w, int h, Object value) {
		if (imageValues.size() >= 127) {
			throw new IllegalStateException("too many images");
		}
		imageSizes.add(new int[] {w, h});
		imageValues.add(value);
		return imageValues.size() - 1;
	}

	/** Index of s in the strings table, added if new. */
	public int string(String s) {
		Integer i = tables.stringIndex.get(s);
		if (i == null) {
			i = Integer.valueOf(tables.strings.size());
			tables.strings.add(s);
			tables.stringIndex.put(s, i);
		}
		return i.intValue();
	}

	public PageWriter open(String tag, String... attrs) {
		return element(tag, attrs, new PageWriter[0]);
	}

	/** Opens an "ak" PagedItem with the given archive pages (from archivePage()). */
	public PageWriter openPaged(String[] attrs, PageWriter... pages) {
		return element("ak", attrs, pages);
	}

	private PageWriter element(String tag, String[] attrs, PageWriter[] pages) {
		try {
			out.writeByte(indexOf(Constants.tagNames, tag));
			int n = attrs == null ? 0 : attrs.length / 2;
			out.writeByte(n);
			for (int i = 0; i < n; i++) {
				String name = attrs[2 * i], value = attrs[2 * i + 1];
				out.writeByte(indexOf(Constants.attrNames, name));
				if ("a".equals(name)) {
					declarations(value);
				}
				else {
					out.writeShort(string(value));
					if ("b".equals(name) && value.startsWith("d:")) {
						out.writeByte(Integer.parseInt(value.substring(2)));
					}
				}
			}
			if ("ak".equals(tag)) {
				out.writeShort(pages.length);
				for (PageWriter page : pages) {
					out.writeShort(page.buffer.size() + 1);
					page.buffer.writeTo(out);
					out.writeByte(0);
				}
			}
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public PageWriter text(String text) {
		try {
			out.writeByte(63);
			out.writeUTF(text);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public PageWriter close() {
		return raw(62);
	}

	public PageWriter bold() {
		return raw(indexOf(Constants.tagNames, "b"));
	}

	public PageWriter italic() {
		return raw(indexOf(Constants.tagNames, "d"));
	}

	public PageWriter underline() {
		return raw(indexOf(Constants.tagNames, "e"));
	}

	public PageWriter endBold() {
		return raw(61).raw(indexOf(Constants.tagNames, "b"));
	}

	public PageWriter endItalic() {
		return raw(61).raw(indexOf(Constants.tagNames, "d"));
	}

	public PageWriter endUnderline() {
		return raw(61).raw(indexOf(Constants.tagNames, "e"));
	}

	/** A "c" style block holding the rules of css. */
	public PageWriter style(String css) {
		int c = indexOf(Constants.tagNames, "c");
		raw(c).raw(0).raw(63);
		rules(css);
		return raw(61).raw(c);
	}

	/** One byte of the tag stream as it is (for cases the methods above do not cover). */
	public PageWriter raw(int b) {
		buffer.write(b);
		return this;
	}

	/** The page body: url, target, tables, tag stream (ended by 0), image trailer. */
	public byte[] body() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeUTF(url);
			DelimitedTokenizer.writeString(d, target);
			d.writeByte(0);
			writeTables(d);
			d.writeShort(0);
			buffer.writeTo(d);
			d.writeByte(0);
			writeTrailer(d);
			d.flush();
			return b.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** i8 cacheSlot, i32 length, body. */
	public byte[] framed(int cacheSlot) {
		byte[] body = body();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		try {
			d.writeByte(cacheSlot);
			d.writeInt(body.length);
			d.write(body);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	/** The style resource r://style: i8 nImg, i16 nStr, sizes, strings, rule list, trailer. */
	public byte[] styleResource(String css) {
		rules(css);
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			writeTables(d);
			buffer.writeTo(d);
			writeTrailer(d);
			d.flush();
			return b.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void writeTables(DataOutputStream d) throws IOException {
		d.writeByte(imageSizes.size());
		d.writeShort(strings.size());
		for (int[] s : imageSizes) {
			d.writeShort(s[0]);
			d.writeShort(s[1]);
		}
		for (String s : strings) {
			d.writeUTF(s);
		}
	}

	private void writeTrailer(DataOutputStream d) throws IOException {
		for (int i = 0; i < imageValues.size(); i++) {
			d.writeByte(i);
			Object v = imageValues.get(i);
			if (v instanceof String) {
				d.writeInt(0);
				d.writeUTF((String) v);
			}
			else {
				byte[] png = (byte[]) v;
				d.writeInt(0x01000000 | png.length);
				d.write(png);
			}
		}
	}

	/** A rule list: per rule u8 count, count x (Sn parts, 0x0FFF), entries, 0; then a 0 count. */
	private void rules(String css) {
		try {
			for (String rule : css.split("}")) {
				int brace = rule.indexOf('{');
				if (brace < 0) {
					if (rule.trim().length() > 0) {
						throw new IllegalArgumentException("no { in " + rule);
					}
					continue;
				}
				String[] selectors = rule.substring(0, brace).split(",");
				out.writeByte(selectors.length);
				for (String selector : selectors) {
					for (String part : selector.trim().split("\\s+")) {
						out.writeShort(string(part));
					}
					out.writeShort(0x0FFF);
				}
				declarations(rule.substring(brace + 1));
			}
			out.writeByte(0);
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "type:value;type:value" as (u8 type, Sn value)... then 0. */
	private void declarations(String list) throws IOException {
		for (String decl : list.split(";")) {
			int colon = decl.indexOf(':');
			if (colon < 0) {
				if (decl.trim().length() > 0) {
					throw new IllegalArgumentException("no : in " + decl);
				}
				continue;
			}
			out.writeByte(indexOf(Constants.TYPES, decl.substring(0, colon).trim()));
			out.writeShort(string(decl.substring(colon + 1).trim()));
		}
		out.writeByte(0);
	}

	private static int indexOf(String[] table, String name) {
		for (int i = 1; i < table.length; i++) {
			if (name.equals(table[i])) {
				return i;
			}
		}
		throw new IllegalArgumentException("unknown name " + name);
	}
}
