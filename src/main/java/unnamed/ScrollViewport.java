/*
 * Inner panel of a FocusManager that stacks its children along the pane's axis and writes viewport
 * size, content size and scroll step back into the manager after each layout. All shared state
 * lives in the manager. refresh writes sizes and clamps offsets, while position, hit testing,
 * repaint and paint read the offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shifts its children by the manager's offsets: scrollX along x and scrollY along y. Absolute
 * position, hit testing, repainting and painting must all apply the same shift.
 */
final class ScrollViewport extends BaseWidget {
    private final StackLayout layout;
    private final FocusManager manager;

    ScrollViewport(FocusManager manager, String name) {
        super(name);

        this.manager = manager;
        // Kept as a field because FocusManager.setHorizontal switches the horizontal flag on this
        // same layout.
        this.layout = new StackLayout(false, Alignment.STRETCH);
    }

    public final int getAbsoluteX() {
        // Example: offset 300 moves a panel at x 10 to -290.
        return super.getAbsoluteX() - this.manager.scrollX;
    }

    public final int getAbsoluteY() {
        return super.getAbsoluteY() - this.manager.scrollY;
    }

    public final LayoutManager getLayout() {
        return this.layout;
    }

    /**
     * Stretches to the left on a horizontal pane and to the bottom on a vertical one.
     */
    public final Alignment getAlign() {
        if (this.manager.horizontal) {
            return Alignment.STRETCH_LEFT;
        }

        return Alignment.STRETCH_BOTTOM;
    }

    public final Object getExtra() {
        return Anchor.CENTER;
    }

    public final BaseWidget findAt(int x, int y) {
        // Hit testing is done in unscrolled content coordinates, with an extent of contentWidth
        // by contentHeight following the same x/y mapping.
        return hitTestRegion(x + this.manager.scrollX,
            y + this.manager.scrollY, this.offsetX, this.offsetY,
            this.manager.contentWidth, this.manager.contentHeight);
    }

    /**
     * Keeps the first and last children, which are the arrows when the pane added them. The
     * children between them are detached by clearing their parent and linking the two ends to each
     * other.
     */
    public final void removeAllChildren() {
        if (this.getFirstChild() != null) {
            BaseWidget child = this.getFirstChild().nextSibling;

            while ((child != null) && (child != this.getLastChild())) {
                child.parent = null;
                child = child.nextSibling;
            }

            this.getFirstChild().nextSibling = this.getLastChild();
            this.getLastChild().prevSibling = this.getFirstChild();
        }
    }

    /**
     * Re-measures after layout. minScrollStep is a quarter of the viewport, so a 240 px viewport
     * gives 60. A pending scroll end, or an offset past the end, clamps the offset to the end.
     */
    protected final void refresh() {
        super.refresh();

        Insets insets = this.getTotalInsets();

        if (this.manager.horizontal) {
            // Horizontal mode: viewportWidth is the inner width, contentWidth is the measured
            // width less the horizontal insets, and contentHeight is only the inner height.
            this.manager.viewportWidth = this.manager.viewport.getInnerWidth();
            this.manager.contentWidth = this.manager.viewport
                                             .measure(this.getWidth()).width -
                insets.left - insets.right;
            this.manager.contentHeight = this.manager.viewport.getInnerHeight();
            this.manager.minScrollStep = this.manager.viewportWidth / 4;

            // Example: content 500, viewport 200 and offset 350 go past 300, so the offset becomes
            // 300.
            if (this.manager.scrollToEndPending ||
                    (this.manager.scrollX > (this.manager.contentWidth -
                    this.manager.viewportWidth))) {
                this.manager.scrollToEndPending = false;
                // updateScrollX clamps this to the last valid offset.
                this.manager.updateScrollX(Integer.MAX_VALUE);
                this.manager.drawScrollbar();

                return;
            }

            // A negative offset, such as the -1 a pane starts with, resets both offsets.
            if (this.manager.scrollX < 0) {
                this.manager.updateScrollX(0);
                this.manager.updateScrollY(0);
                this.manager.drawScrollbar();

                return;
            }
        } else {
            this.manager.viewportHeight = this.manager.viewport.getInnerHeight();
            this.manager.contentWidth = this.manager.viewport.getInnerWidth();
            this.manager.contentHeight = this.manager.viewport.measure(this.getWidth()).height -
                insets.top - insets.bottom;
            this.manager.minScrollStep = this.manager.viewportHeight / 4;

            if (this.manager.scrollToEndPending ||
                    (this.manager.scrollY > (this.manager.contentHeight -
                    this.manager.viewportHeight))) {
                this.manager.scrollToEndPending = false;
                // Passes the exact end offset; updateScrollY clamps it the same way, and to 0 when
                // the content fits.
                this.manager.updateScrollY(this.manager.contentHeight -
                    this.manager.viewportHeight);
                this.manager.drawScrollbar();

                return;
            }

            if (this.manager.scrollY < 0) {
                this.manager.updateScrollX(0);
                this.manager.updateScrollY(0);
                this.manager.drawScrollbar();
            }
        }
    }

    protected final void repaintRegion(int x, int y, int width, int height) {
        // Shifted by the offset so the repainted area matches where paintChildren draws.
        x -= this.manager.scrollX;
        y -= this.manager.scrollY;

        super.repaintRegion(x, y, width, height);
    }

    protected final void paintChildren(Graphics graphics) {
        graphics.translate(-this.manager.scrollX,
            -this.manager.scrollY);
        super.paintChildren(graphics);
        // Translated back afterwards so anything painted after the children is not shifted.
        graphics.translate(this.manager.scrollX,
            this.manager.scrollY);
    }
}
