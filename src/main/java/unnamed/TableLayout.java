/*
 * Places every visible child on its own, at the inner corner plus an offset, so children overlap
 * rather than flow. A child's size comes from the width and height hints of its CellConstraints,
 * or from measuring it when it has none. measure reports the largest child plus insets, and never
 * less than the parent's preferred size.
 */
package unnamed;

public final class TableLayout implements LayoutManager {
    /**
     * Holds no state, so one shared instance serves every parent.
     */
    public static final TableLayout INSTANCE = new TableLayout();

    private TableLayout() {
    }

    public final void measure(BaseWidget parent, int maxWidth, Size outSize) {
        arrange(parent, false, maxWidth, outSize);
    }

    public final void layout(BaseWidget widget) {
        arrange(widget, true, widget.getWidth(), null);
    }

    /**
     * Both passes run the same code; only layout calls setBounds and only measure writes outSize.
     */
    private static void arrange(BaseWidget parent, boolean isLayout, int maxWidth, Size outSize) {
        int width, height, maxW = 0,
                maxH = 0;
        Insets insets = parent.getTotalInsets();
        Spacing size = parent.getSize();
        int parentW = size.width;
        int parentH = size.height;
        if (parentW < 0) {
            // Negative width is a fraction in 1/256 units of the full width, as in StackLayout;
            // maxWidth still holds the insets here.
            parentW = maxWidth * -parentW >> 8;
        }
        maxWidth -= insets.left + insets.right;
        // The free height comes from the parent's current height, even when measuring.
        int maxHeight = parent.getHeight() - insets.top - insets.bottom;
        Alignment alignment = null;
        int xo = 0;
        int yo = 0;
        Size s = null;
        for (BaseWidget child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (!child.isVisible()) {
                continue;
            }
            // These values are reset for each child, so nothing carries over from the previous
            // one.
            CellConstraints ext = null;
            alignment = null;
            xo = 0;
            yo = 0;
            s = null;
            Object extra = child.getExtra();
            if (extra instanceof CellConstraints) {
                ext = (CellConstraints) extra;
                alignment = ext.alignment;
                xo = ext.offsetX;
                yo = ext.offsetY;
                // hints above ONE are absolute sizes, negative ones mean "measure", others are fractions
                if (ext.widthHint > Fixed.ONE) {
                    width = Fixed.toInt(ext.widthHint);
                } else if (ext.widthHint < 0) {
                    // A measured width also supplies the height when that hint is negative, which
                    // saves a second measure.
                    s = child.measure(maxWidth);
                    width = s.width;
                } else {
                    width = Fixed.toInt(Fixed.multiply(Fixed.fromInt(maxWidth), ext.widthHint));
                }
                if (ext.heightHint > Fixed.ONE) {
                    height = Fixed.toInt(ext.heightHint);
                } else if (ext.heightHint < 0) {
                    if (s == null) {
                        // The child is measured at the computed width when the width came from a
                        // hint.
                        s = child.measure(width);
                    }
                    height = s.height;
                } else {
                    height = Fixed.toInt(Fixed.multiply(Fixed.fromInt(maxHeight), ext.heightHint));
                }
                // Alignment adds the free space to the offset: with maxWidth 200, width 50 and
                // centered X, the offset grows by 75. isTop moves the child by the full free
                // height, isCenterY by half of it.
                if (alignment != null) {
                    if (alignment.isRight()) {
                        xo += maxWidth - width;
                    } else if (alignment.isCenterX()) {
                        xo += (maxWidth - width) / 2;
                    }
                    if (alignment.isTop()) {
                        yo += maxHeight - height;
                    } else if (alignment.isCenterY()) {
                        yo += (maxHeight - height) / 2;
                    }
                }
            } else {
                // Without constraints, the child takes its measured size at the inner corner.
                s = child.measure(maxWidth);
                width = s.width;
                height = s.height;
            }
            if (isLayout) {
                child.setBounds(insets.left + xo, insets.top + yo, width, height);
            }
            // Offsets are not counted in the reported size.
            maxW = Math.max(maxW, width);
            maxH = Math.max(maxH, height);
        }
        if (!isLayout) {
            outSize.width = insets.left + Math.max(parentW, maxW) + insets.right;
            outSize.height = insets.top + Math.max(parentH, maxH) + insets.bottom;
        }
    }
}
