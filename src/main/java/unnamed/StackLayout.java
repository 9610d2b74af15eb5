/*
 * Stacks visible children in a row or a column, skipping any child named k. measure and layout
 * share arrange: one pass measures each child and links the Size results through next. measure
 * then reports their total plus insets, while layout walks the chain and sets bounds. The parent's
 * align places the whole block, and this layout's own alignment places each child across the
 * stacking direction.
 */
package unnamed;

public final class StackLayout implements LayoutManager {
    /**
     * True stacks children along x, false stacks them along y.
     */
    public boolean horizontal;
    /**
     * Places each child across the stacking direction, inside the row height or the column width.
     */
    private Alignment alignment;

    public StackLayout() {
        this(true, Alignment.BOTTOM_LEFT);
    }

    public StackLayout(boolean horizontal) {
        this(horizontal, Alignment.BOTTOM_LEFT);
    }

    public StackLayout(boolean horizontal, Alignment alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }

    public final void measure(BaseWidget parent, int maxWidth, Size outSize) {
        arrange(parent, false, maxWidth, outSize);
    }

    public final void layout(BaseWidget widget) {
        arrange(widget, true, widget.getWidth(), null);
    }

    /**
     * isLayout picks the pass: false fills outSize, true sets child bounds from the parent's
     * current width and height.
     */
    private void arrange(BaseWidget parent, boolean isLayout, int maxWidth, Size outSize) {
        Size size;
        Size firstCached = null;
        int maxW = 0;
        int maxH = 0;
        Spacing spacing = parent.getPosition();
        Size prevCached = null;
        Insets insets = parent.getTotalInsets();
        Alignment align = parent.getAlign();
        // Children are measured against the width inside the insets.
        maxWidth -= insets.left + insets.right;
        for (BaseWidget child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.isVisible() || "k".equals(child.name)) {
                continue;
            }
            size = child.measure(maxWidth);
            if (horizontal) {
                // Spacing goes only between children: widths of 10, 20 and 30 with spacing 5 give
                // 70.
                maxW += size.width + (prevCached == null ? 0 : spacing.width);
                maxH = Math.max(size.height, maxH);
            } else {
                maxW = Math.max(size.width, maxW);
                maxH += size.height + (prevCached == null ? 0 : spacing.height);
            }
            if (prevCached == null) {
                prevCached = size;
                firstCached = size;
            } else {
                // The chain lets the placement pass reuse these sizes without measuring again; it
                // relies on each Size naming its child in widget.
                prevCached.next = size;
                prevCached = size;
            }
        }
        if (!isLayout) {
            Spacing preferredSize = parent.getSize();
            int w = preferredSize.width;
            // a negative width is a fraction of the available width in 1/256 units
            if (w < 0) {
                // With w = -128 and 200 pixels available including insets, w becomes 200 * 128 >>
                // 8 = 100.
                w = (maxWidth + insets.left + insets.right) * -w >> 8;
            }
            // The preferred size acts as a minimum for the content.
            outSize.width = insets.left + Math.max(w, maxW) + insets.right;
            outSize.height = insets.top + Math.max(preferredSize.height, maxH) + insets.bottom;
            return;
        }
        int totalW = maxWidth;
        int totalH = parent.getHeight() - insets.top - insets.bottom;
        int x = 0;
        int y = 0;
        // With no align, the block starts at 0,0 and the insets are not added.
        if (align != null) {
            // Stretch widens the cross extent to the whole inner area, so per-child alignment
            // works within it.
            if (align.isStretch()) {
                if (horizontal) {
                    maxH = totalH;
                } else {
                    maxW = totalW;
                }
            }
            x = align.horizontalOffset(totalW, maxW);
            y = align.verticalOffset(totalH, maxH);
            x += insets.left;
            y += insets.top;
        }
        size = firstCached;
        if (horizontal) {
            while (size != null) {
                BaseWidget child = size.widget;
                int h = size.height;
                // The offset uses the measured height; with stretch the child then gets the full
                // row height.
                int oy = alignment.verticalOffset(maxH, h);
                if (alignment.isStretch()) {
                    h = maxH;
                }
                child.setBounds(x, y + oy, size.width, h);
                x += size.width + spacing.width;
                size = size.next;
            }
        } else {
            while (size != null) {
                BaseWidget child = size.widget;
                int width = size.width;
                int ox = alignment.horizontalOffset(maxW, width);
                if (alignment.isStretch()) {
                    width = maxW;
                }
                child.setBounds(x + ox, y, width, size.height);
                y += size.height + spacing.height;
                size = size.next;
            }
        }
    }
}
