/*
 * A text widget that wraps its string into lines by word and draws them with a BitmapFont. layout
 * computes the line start offsets. When the block wraps and shares its parent with other widgets,
 * it keeps only some lines and inserts TextLineSegment siblings after itself for the rest,
 * removing the old segments on each relayout. paintWrapped is shared with those segments and, with
 * effects on, justifies lines by widening spaces. The font and color are cached; resetCaches
 * clears both and resetStyle clears the font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock extends BaseWidget {
	public String text;
	private short[] lineOffsets;
	private BitmapFont font;
	/**
	 * A null styleFlags means no own "b" default. colorCache is valid only while flag bit 0x80 is
	 * set.
	 */
	private Integer styleFlags = null, colorCache;

	public final void resetCaches() {
		font = null;
		colorCache = null;
		// Clearing bit 0x80 makes getColor look the color up again.
		flags &= 0xFFFFFF7F;
		super.resetCaches();
	}

	public final void setStyleFlags(Integer styleFlags) {
		this.styleFlags = styleFlags;
	}

	/**
	 * Font bits are ORed together from the "b" property of this block (its own bold, italic or
	 * underline run) and of every ancestor, so nested styles combine. The result is cached until
	 * resetCaches or resetStyle.
	 */
	protected final BitmapFont getFont() {
		if (font == null) {
			int bits = 0;
			for (BaseWidget n = this; n != null; n = n.parent) {
				Object prop;
				if ((prop = n.lookupProperty("b", false)) != null) {
					bits |= ((Integer) prop).intValue();
				}
			}
			font = BitmapFont.load(bits);
		}
		return font;
	}

	protected final Object getDefaultProperty(String name) {
		// The own "b" default applies only after setStyleFlags was given a non-null value.
		return styleFlags != null && "b".equals(name) ? styleFlags : super
				.getDefaultProperty(name);
	}

	public final void resetStyle(boolean deep) {
		font = null;
		super.resetStyle(deep);
	}

	public TextBlock() {
		super("x");
	}

	public final LayoutManager getLayout() {
		return null;
	}

	public final Size layout(int pprefw, int prefw) {
		Size sz = getMeasureBuffer();
		if (needsRelayout(pprefw)) {
			lastMaxWidth = pprefw;

			Insets in = getTotalInsets();
			Spacing sx = getSize();
			sz.width = in.left + sx.width + in.right;
			sz.height = in.top + sx.height + in.bottom;

			// detach old dummy nodes
			BaseWidget following;
			// Removes the segments inserted by an earlier layout, stopping at the first sibling
			// that is not a segment.
			for (BaseWidget n = nextSibling; n instanceof TextLineSegment; n = following) {
				following = n.nextSibling;
				n.detachFromParent(false);
			}

			// generate layout data
			BitmapFont b = getFont();
			int i, k;
			// linew is the room left on the current line. The first line starts with pprefw and
			// every later line with prefw.
			int ht = b.getHeight(), linew = pprefw, cw = b.getCharWidth(' ');
			Vector offsets = new Vector();
			String sl = text;
			int textLength = sl.length();
			// width of the gap between two words
			int gapw = b.letterSpacing ? cw + 1 : cw;
			// With effects on, the gap counted between words is one pixel narrower.
			if (AppController.effectsOn) {
				gapw--;
			}
			// Offsets begin at the first non-space index, and a word that does not fit starts a
			// new line at its own index. With 50 pixels of room, words 20 wide and a gap of 4, the
			// room goes 50, 26, 2, the third word opens a second line, and the offsets become 0,
			// the third word's index and the text length.
			for (i = BitmapFont.skipSpaces(sl, 0, textLength), offsets
					.addElement(new Integer(i)); i < textLength; i = k) {
				int end = BitmapFont.skipWord(sl, i, textLength), wwidth = b
						.getStringWidth(sl, i, sl.charAt(end - 1) == ' ' ? end - 1 : end);
				k = BitmapFont.skipSpaces(sl, end, textLength);
				if (linew < wwidth) {
					linew = prefw;
					offsets.addElement(new Integer(i));
				}
				// A word wider than the whole line stays on it and drives linew negative, so the
				// next word starts a new line.
				linew -= wwidth + gapw;
			}
			offsets.addElement(new Integer(textLength));
			// i becomes the number of offsets, which gives i-1 lines; i == 2 means a single line.
			i = offsets.size();

			// split root line & create child lines
			if ((parent.lastChild == this && parent.firstChild == this)
					|| i == 2) {
				lineOffsets = toShortArray(offsets, 0, i);
				sz.width += i == 2 ? pprefw - linew : prefw;
			} else if (parent.firstChild != this && pprefw != prefw) {
				sz.width += pprefw;
				lineOffsets = toShortArray(offsets, 0, 2);
				BaseWidget lastAppended = this;
				if (i > 3) {
					parent.insertChild(lastAppended = new TextLineSegment(this,
							toShortArray(offsets, 1, i - 1)), this, true, false);
				}
				parent.insertChild(new TextLineSegment(this, toShortArray(
						offsets, i - 2, i)), lastAppended, true, false);
			} else {
				sz.width += prefw;
				lineOffsets = toShortArray(offsets, 0, i - 1);
				parent.insertChild(new TextLineSegment(this, toShortArray(
						offsets, i - 2, i)), this, true, false);
			}

			// One font height is added per line beyond the first, on top of the size and insets.
			sz.height += ht * (lineOffsets.length - 1);
			markDirty();
		}
		return sz;
	}

	/**
	 * Copies elements off to end-1 into a new array, narrowing each to short.
	 */
	private static final short[] toShortArray(Vector x, int off, int end) {
		short[] r = new short[end - off];
		for (int i = off, k = 0; i < end; i++, k++) {
			r[k] = ((Integer) x.elementAt(i)).shortValue();
		}
		return r;
	}

	public final BaseWidget appendChild(BaseWidget w) {
		return null;
	}

	public final void paintWidget(Graphics g) {
		// intentionally empty
	}

	protected final void paintChildren(Graphics g) {
		if (lineOffsets == null)
			return;
		Integer c;
		if ((c = getColor()) != null) {
			g.setColor(c.intValue());
		} else {
			g.setColor(0);
		}

		BitmapFont b = getFont();
		// last is true when no segment follows, so this run ends the paragraph and its final line
		// is not stretched.
		paintWrapped(g, width, lineOffsets, b, text, !(nextSibling instanceof TextLineSegment));
	}

	public final boolean onInputRange(byte type, int x, int y) {
		return parent != null && parent.onInputRange(type, x, y);
	}

	public final Integer getColor() {
		if ((flags & 0x80) == 0) {
			// Taken from the parent's "c" property once, then cached until resetCaches clears bit
			// 0x80.
			colorCache = (Integer) parent.lookupProperty("c", true);
			flags |= 0x80;
		}
		return colorCache;
	}

	static void paintWrapped(Graphics g, int prefw, short[] offsets,
			BitmapFont b, String sl, boolean last) {
		int start, next, x, e;
		start = offsets[0];
		int noff, w, h, j, gap, spaces;
		// Line k runs from offsets[k] to offsets[k+1], and each line is drawn one font height
		// below the previous one.
		for (h = 0, next = 1; next < offsets.length;) {
			// justification is computed without the line's trailing spaces
			noff = offsets[next++];
			if (AppController.effectsOn) {
				for (e = noff; e > start && sl.charAt(e - 1) == ' '; e--) {
					;
				}
				spaces = 0;
				for (j = start; j < e; j++) {
					spaces += sl.charAt(j) == ' ' ? 1 : 0;
				}
				if (spaces == 0) {
					b.drawString(g, sl, 0, h, start, e);
				} else {
					// A line is drawn as is when it fills exactly, or when it is shorter and is
					// either the only line or the final line of the final run. Otherwise the gap,
					// which may be negative, is spread over the spaces.
					if ((gap = prefw - b.getStringWidth(sl, start, e)) == 0
							|| (gap > 0 && (offsets.length == 2 || (last && next == offsets.length)))) {
						b.drawString(g, sl, 0, h, start, e);
					} else {
						// spread the remaining gap over the spaces, rounding down
						w = gap / spaces;
						// Rounds toward minus infinity for negative gaps. A gap of -7 over 2
						// spaces gives -4 and then -3, which sum to -7.
						if (gap < 0 && w * spaces > gap) {
							w--;
						}
						x = 0;
						for (j = start; j < e; j++) {
							if (sl.charAt(j) == ' ') {
								// Draws the run through this space, and the returned x plus w
								// becomes the start of the next word.
								x = b.drawString(g, sl, x, h, start, j + 1) + w;
								gap -= w;
								if (--spaces > 0) {
									w = gap / spaces;
									if (gap < 0 && w * spaces > gap) {
										w--;
									}
								} else {
									w = 0;
								}
								start = j + 1;
							} else if (j + 1 == e) {
								b.drawString(g, sl, x, h, start, e);
								break;
							}
						}
					}
				}
			} else {
				b.drawString(g, sl, 0, h, start, noff);
			}
			h += b.getHeight();
			start = noff;
		}
	}
}
