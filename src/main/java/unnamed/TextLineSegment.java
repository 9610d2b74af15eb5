/*
 * A sibling widget that paints continuation lines of a TextBlock, given as offsets into the
 * owner's text. It draws them with the owner's color, font and paintWrapped, so style changes on
 * the owner show here too. Input in its range is passed to the parent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLineSegment extends BaseWidget {
	private final TextBlock owner;
	private short[] segmentOffsets;

	public TextLineSegment(TextBlock owner, short[] chunk) {
		super("x");
		this.owner = owner;
		this.segmentOffsets = chunk;
	}

	public final LayoutManager getLayout() {
		return null;
	}

	public final void paintWidget(Graphics g) {
	}

	protected final void paintChildren(Graphics g) {
		Integer c;
		if ((c = owner.getColor()) != null) {
			g.setColor(c.intValue());
		} else {
			g.setColor(0);
		}

		BitmapFont b = owner.getFont();
		// last is true when no further segment follows, so only the paragraph's final run leaves
		// its last line unstretched.
		TextBlock.paintWrapped(g, width, segmentOffsets, b, owner.text, !(nextSibling instanceof TextLineSegment));
	}

	public final Size measure(int maxWidth) {
		Size sz = getMeasureBuffer();
		if (needsRelayout(maxWidth)) {
			lastMaxWidth = maxWidth;

			sz.width = 0;
			sz.height = 0;

			BitmapFont b;
			// Without a font the segment measures 0 by 0.
			if ((b = owner.getFont()) != null) {
				String text = owner.text;
				if (text != null) {
					// A single line is as wide as its text, capped at maxWidth; several lines take
					// the full maxWidth. A null text measures as one space.
					sz.width += segmentOffsets.length == 2
							? Math.min(maxWidth, b.getStringWidth(text, segmentOffsets[0], segmentOffsets[1]))
							: maxWidth;
				} else {
					sz.width += b.getCharWidth(' ');
				}
				// One font height per line. Offsets of length 3 hold 2 lines, for example.
				sz.height += b.getHeight() * (segmentOffsets.length - 1);
			}
		}
		return sz;
	}

	/**
	 * Appending does nothing here and returns null.
	 */
	public final BaseWidget appendChild(BaseWidget w) {
		return null;
	}

	public final boolean onInputRange(byte type, int x, int y) {
		return parent != null && parent.onInputRange(type, x, y);
	}
}
