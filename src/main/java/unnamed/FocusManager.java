/*
 * Scrolling pane that keeps its offset in range, scrolls to show a chosen child, and turns
 * movements and keys into scrolling or into the "j" and "k" commands. After each layout,
 * ScrollViewport.refresh measures the viewport and content into this pane and clamps the offset.
 * updateScrollX and updateScrollY change the offset; scrollToChild and the input handlers call
 * them, and drawScrollbar shows the result. The viewport reads the offsets when it paints,
 * hit-tests and reports positions. findFocusTarget records the start point that
 * findNavigationTarget uses in horizontal mode, and a nested pane asks the enclosing pane to
 * scroll to it.
 */
package unnamed;

/**
 * Scrollable container whose children live in viewport, with prevArrow and nextArrow as end
 * placeholders. When horizontal is true the pane scrolls along x (scrollX, viewportWidth,
 * contentWidth), otherwise along y (scrollY, viewportHeight, contentHeight).
 */
public class FocusManager extends BaseWidget {
    /**
     * Placeholders that appendChild keeps around non-selectable children in the viewport;
     * scrollToEnd focuses nextArrow.
     */
    public final ScrollArrow prevArrow;
    public final ScrollArrow nextArrow;
    boolean horizontal;
    /**
     * Starts at -1 below, but setHorizontal resets it to 0 before the constructor returns.
     */
    int scrollX;
    int scrollY;
    /**
     * Written by ScrollViewport.refresh only in horizontal mode; it stays 0 until the first
     * layout, which scrollToChild and ScrollTask check.
     */
    int viewportWidth;
    /**
     * Written by ScrollViewport.refresh only in vertical mode.
     */
    int viewportHeight;
    protected final BaseWidget viewport;
    /**
     * Set by scrollToEnd; the next refresh moves to the end and clears it.
     */
    boolean scrollToEndPending;
    /**
     * Measured along the scroll axis by refresh; across the axis it is just the viewport's inner
     * size.
     */
    int contentWidth;
    int contentHeight;
    /**
     * A quarter of the viewport along the scroll axis, set by refresh; the smallest step
     * scrollToChild takes.
     */
    int minScrollStep;
    /**
     * Set by the "k" attribute or by resetCommands. When it is the same SCROLL_COMMAND object as
     * leftCommand, keys scroll instead of running a command.
     */
    private String rightCommand;
    private String leftCommand;
    /**
     * Recorded by onInputRange. After a command runs, pressX or pressY is set to 0, and a 0 value
     * skips the command checks, so a point recorded at exactly 0 also skips them.
     */
    private int pressX;
    private int pressY;
    private int pressScrollX;
    private int pressScrollY;
    /**
     * True from a recording action until the next action 22.
     */
    private boolean pressed;
    /**
     * Last start point that findFocusTarget found inside this pane; this class only replaces it
     * and never clears it.
     */
    private BaseWidget pendingFocus;

    public FocusManager() {
        this("au");
    }

    public FocusManager(String name) {
        super(name);
        this.prevArrow = new ScrollArrow(this);
        this.nextArrow = new ScrollArrow(this);

        this.horizontal = false;
        this.scrollX = -1;
        this.scrollY = -1;
        this.pressX = 0;
        this.pressY = 0;
        this.pressScrollX = 0;
        this.pressScrollY = 0;
        this.scrollToEndPending = false;

        // The viewport must exist before setHorizontal below, which casts the viewport's layout.
        this.viewport = new ScrollViewport(this, "av");
        super.appendChild(this.viewport);

        this.setHorizontal(false);
    }

    /**
     * "ad" switches the axis and resets the offsets; "j" and "k" store the two commands.
     */
    public boolean setAttribute(String name, String value) {
        if ("ad".equals(name)) {
            this.setHorizontal(DelimitedTokenizer.parseTrue(value));
        } else if ("j".equals(name)) {
            this.leftCommand = value;
        } else if ("k".equals(name)) {
            this.rightCommand = value;
        } else {
            return super.setAttribute(name, value);
        }

        return true;
    }

    public final BaseWidget findNamed(String name) {
        if ("av".equals(name)) {
            return this.viewport;
        }

        return super.findNamed(name);
    }

    public final LayoutManager getLayout() {
        return BorderLayout.INSTANCE;
    }

    /**
     * Resets both offsets. The viewport's StackLayout becomes horizontal exactly when the pane
     * is.
     */
    public final void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        this.scrollX = 0;
        this.scrollY = 0;

        ((StackLayout) this.viewport.getLayout()).horizontal = horizontal;
        this.viewport.markDirty();
    }

    /**
     * Clamps to 0..contentWidth - viewportWidth and reports whether the offset changed. With
     * content 500, viewport 200 and pos 400, the offset becomes 300.
     */
    boolean updateScrollX(int pos) {
        // When the content fits, a change is reported only if the offset was not already 0.
        if (this.contentWidth <= this.viewportWidth) {
            boolean result = (this.scrollX != 0);
            this.scrollX = 0;

            return result;
        }

        int oldOffset = this.scrollX;
        this.scrollX = Math.max(0,
                Math.min(this.contentWidth - this.viewportWidth, pos));

        if (oldOffset != this.scrollX) {
            return true;
        }

        return false;
    }

    /**
     * As updateScrollX, along the other axis.
     */
    boolean updateScrollY(int pos) {
        if (this.contentHeight <= this.viewportHeight) {
            boolean result = (this.scrollY != 0);
            this.scrollY = 0;

            return result;
        }

        int oldOffset = this.scrollY;
        this.scrollY = Math.max(0,
                Math.min(this.contentHeight - this.viewportHeight, pos));

        if (oldOffset != this.scrollY) {
            return true;
        }

        return false;
    }

    /**
     * Horizontal mode centres the child. Otherwise it scrolls just enough to show it. With byStep
     * set and a measured viewport, each call moves at most scrollStep and returns false
     * while more steps remain.
     */
    public final boolean scrollToChild(BaseWidget child, boolean byStep) {
        boolean retValue = true;
        int offset;

        if (this.horizontal) {
            // Retry once the first layout pass has measured the viewport
            if ((this.viewportWidth == 0) &&
                    !(child instanceof ScrollArrow)) {
                Scheduler.instance.addTask(new ScrollTask(this, child));

                return true;
            }

            // Walks up from the child to the viewport, summing offsets to get the child's position
            // in content coordinates. A child outside this viewport returns true without
            // scrolling.
            offset = child.offsetX - viewport.getTotalInsets().left;

            BaseWidget test = child.parent;

            while ((test != null) && (test != this.viewport)) {
                offset += test.offsetX;
                test = test.parent;
            }

            if (test == null) {
                return true;
            }

            // Centring example: a child at 400 and 100 wide in a 200 viewport gives 400 + 50 - 100
            // = 350, which is then clamped to contentWidth - viewportWidth.
            offset += (child.width / 2) - (this.viewportWidth / 2);

            if (offset < 0) {
                offset = 0;
            } else if ((offset + this.viewportWidth) > this.contentWidth) {
                offset = this.contentWidth - this.viewportWidth;

                // The content may be shorter than the viewport
                if (offset < 0) {
                    offset = 0;
                }
            }

            this.updateScrollX(offset);
        } else {
            // Example: minScrollStep 60 and child height 40 give a step of 60. With byStep set, a
            // child 200 px above the top moves the offset up by 60 and returns false.
            int scrollStep = Math.max(this.minScrollStep,
                    child.getHeight());
            boolean stepwise = byStep & (this.viewportHeight > 0);

            offset = child.offsetY - viewport.getTotalInsets().top;

            BaseWidget test = child.parent;

            while ((test != null) && (test != this.viewport)) {
                offset += test.offsetY;
                test = test.parent;
            }

            if (test == null) {
                return true;
            }

            // Child above the view: the offset moves so the child's top meets the top edge.
            if (offset < this.scrollY) {
                int delta = this.scrollY - offset;

                if (stepwise && (delta > scrollStep)) {
                    this.updateScrollY(this.scrollY -
                        scrollStep);
                    retValue = false;
                } else {
                    this.updateScrollY(offset);
                }
            } else if ((this.scrollY + this.viewportHeight) < (offset +
                        child.getHeight())) {
                int delta = (offset + child.getHeight()) -
                    (this.scrollY + this.viewportHeight);

                if (stepwise && (delta > scrollStep)) {
                    this.updateScrollY(this.scrollY +
                        scrollStep);
                    retValue = false;
                } else {
                    this.updateScrollY(offset +
                        child.getHeight() - this.viewportHeight);
                }
            }
        }

        // Redrawn even when the offset did not change.
        this.drawScrollbar();

        FocusManager outer;

        // An enclosing pane scrolls in one go to show this pane.
        if ((outer = this.getFocusManager()) != null) {
            outer.scrollToChild(this, false);
        }

        return retValue;
    }

    /**
     * Brings the pane back on screen after its page slid in: the next layout places the content
     * and arrows at the present offset, and the scrollbar shows that offset.
     */
    public final void refocus() {
        this.viewport.markDirty();
        this.drawScrollbar();
    }

    /**
     * Sets the flag that ScrollViewport.refresh reads, and moves focus to nextArrow.
     */
    public final void scrollToEnd() {
        this.scrollToEndPending = true;
        this.nextArrow.requestFocus(false);
    }

    /**
     * Keeps non-selectable children between the arrows. Example: appending text A then text B
     * gives prevArrow, A, B, nextArrow. Appending a selectable child after that removes nextArrow
     * and adds the child last. A selectable first child is added with no arrows. The pane is
     * returned, not the node.
     */
    public BaseWidget appendChild(BaseWidget node) {
        if (this.viewport.getFirstChild() == null) {
            if (node.isSelectable()) {
                this.viewport.appendChild(node);
            } else {
                this.viewport.appendChild(this.prevArrow);
                this.viewport.appendChild(node);
                this.viewport.appendChild(this.nextArrow);
            }
        } else if (node.isSelectable()) {
            if (this.viewport.lastChild == this.nextArrow) {
                this.nextArrow.removeFromParent();
            }

            this.viewport.appendChild(node);
        } else if (this.viewport.lastChild == this.nextArrow) {
            this.viewport.insertChild(node, this.viewport.getLastChild(),
                false, true);
        } else {
            this.viewport.appendChild(node);
            this.viewport.appendChild(this.nextArrow);
        }

        return this;
    }

    public final void removeAllChildren() {
        // The viewport's removeAllChildren keeps its first and last children.
        this.viewport.removeAllChildren();
    }

    /**
     * Thumb position and length scale by viewport/content. Example: content 500, viewport 200 and
     * offset 300 give a thumb at 120 that is 80 long, 3 px thick and 5 px in from the bottom or
     * right edge. Nothing is drawn when the content fits.
     */
    public final void drawScrollbar() {
        if (this.horizontal) {
            if (this.contentWidth > this.viewportWidth) {
                AppController.getCanvas().showScrollbar(this.getAbsoluteX() +
                    ((this.scrollX * this.viewportWidth) / this.contentWidth),
                    this.getAbsoluteY() + this.getHeight() - 5,
                    (this.viewportWidth * this.viewportWidth) / this.contentWidth,
                    3);
            }
        } else if (this.contentHeight > this.viewportHeight) {
            AppController.getCanvas().showScrollbar(this.getAbsoluteX() +
                this.getWidth() - 5,
                this.getAbsoluteY() +
                ((this.scrollY * this.viewportHeight) / this.contentHeight),
                3,
                (this.viewportHeight * this.viewportHeight) / this.contentHeight);
        }
    }

    public final boolean onInputRange(byte action, int x, int y) {
        // Actions 20 and 24 record the point and offsets and are consumed. Action 22 checks for a
        // command movement, then for a scroll, and otherwise falls through to the base handling.
        switch (action) {
        case 20:
        case 24:
            this.pressX = x;
            this.pressY = y;
            this.pressScrollX = this.scrollX;
            this.pressScrollY = this.scrollY;
            this.pressed = true;

            return true;

        case 22:

            boolean wasPressed = this.pressed;
            this.pressed = false;

            // A horizontal pane takes commands from vertical movement, and a vertical pane from
            // horizontal movement, so commands and scrolling never share an axis. The threshold
            // here is more than 64 px and a quarter of the height.
            if (this.horizontal) {
                // A long enough swipe runs the matching command
                if ((this.pressY != 0) && ((y - this.pressY) > 64) &&
                        ((y - this.pressY) > (this.getHeight() / 4)) &&
                        (this.rightCommand != null)) {
                    this.pressY = 0;
                    DelimitedTokenizer.execute(this.rightCommand,
                        this);

                    return true;
                }

                if ((this.pressY != 0) && ((y - this.pressY) < -64) &&
                        ((y - this.pressY) < -(this.getHeight() / 4)) &&
                        (this.leftCommand != null)) {
                    this.pressY = 0;
                    DelimitedTokenizer.execute(this.leftCommand,
                        this);

                    return true;
                }

                // The offset moves against the movement, four times as far: moving 10 px left from
                // offset 100 asks for offset 140.
                if (this.updateScrollX(this.pressScrollX -
                            ((x - this.pressX) << 2))) {
                    this.drawScrollbar();
                    this.getScreen().setCurrent(null);

                    return true;
                }

                // Nothing scrolled: action 20 is replayed to the base class at the final point
                // before the base handles action 22.
                if (wasPressed) {
                    super.onInputRange((byte) 20, x, y);
                }
            } else {
                // Example: with width 240 a command needs more than 120 px of horizontal movement;
                // 64 is the floor for narrow panes.
                if ((this.pressX != 0) && ((x - this.pressX) > 64) &&
                        ((x - this.pressX) > (this.getWidth() / 2)) &&
                        (this.rightCommand != null)) {
                    this.pressX = 0;
                    DelimitedTokenizer.execute(this.rightCommand,
                        this);

                    return true;
                }

                if ((this.pressX != 0) && ((x - this.pressX) < -64) &&
                        ((x - this.pressX) < -(this.getWidth() / 2)) &&
                        (this.leftCommand != null)) {
                    this.pressX = 0;
                    DelimitedTokenizer.execute(this.leftCommand,
                        this);

                    return true;
                }

                if (this.updateScrollY(this.pressScrollY -
                            ((y - this.pressY) << 2))) {
                    this.drawScrollbar();
                    this.getScreen().setCurrent(null);

                    return true;
                }

                if (wasPressed) {
                    super.onInputRange((byte) 20, x, y);
                }
            }

            break;
        }

        return super.onInputRange(action, x, y);
    }

    /**
     * Checks the scroll axis only. The node passes if it fits inside the pane's inner area, or if
     * it is larger than the area and one of its edges lines up with the area's edge. Example: an
     * area from y 20 and 200 high accepts a node at 20 that is 300 high.
     */
    public final boolean isFullyVisible(BaseWidget node) {
        Insets insets = this.getTotalInsets();
        int x = this.getAbsoluteX() + insets.left;
        int y = this.getAbsoluteY() + insets.top;
        int width = this.getWidth() - insets.left - insets.right;
        int height = this.getHeight() - insets.top - insets.bottom;
        int xPos;
        int yPos;

        if (this.horizontal) {
            if (((xPos = node.getAbsoluteX()) >= x) &&
                    ((xPos + node.getWidth()) <= (x + width))) {
                return true;
            }

            if (((xPos == x) ||
                        ((xPos + node.getWidth()) == (x + width))) &&
                    (node.getWidth() > width)) {
                return true;
            }
        } else {
            if (((yPos = node.getAbsoluteY()) >= y) &&
                    ((yPos + node.getHeight()) <= (y + height))) {
                return true;
            }

            if (((yPos == y) ||
                        ((yPos + node.getHeight()) == (y + height))) &&
                    (node.getHeight() > height)) {
                return true;
            }
        }

        return false;
    }

    /**
     * In horizontal mode, a descendant recorded by findFocusTarget is returned directly. Otherwise
     * targets within 10 px of the visible edges are skipped, stopping at an arrow or when the area
     * is not yet measured. The base result is kept when both it and the replacement are
     * ScrollArrows.
     */
    protected final BaseWidget findNavigationTarget(BaseWidget child,
        Alignment filter, BaseWidget startPoint, boolean forward) {
        if (this.horizontal && (this.pendingFocus != null)) {
            if (this.pendingFocus instanceof ScrollArrow) {
                return this.pendingFocus.findFocusTarget(filter, startPoint,
                    forward, false, false, true, false);
            }

            return this.pendingFocus;
        }

        BaseWidget focusSelection = super.findNavigationTarget(child,
                filter, startPoint, forward);
        Insets insets = this.getTotalInsets();
        int x = this.getAbsoluteX() + insets.left;
        int y = this.getAbsoluteY() + insets.top;
        int width = this.getWidth() - insets.left - insets.right;
        int height = this.getHeight() - insets.top - insets.bottom;
        BaseWidget target = focusSelection;
        int pos;

        // Skip targets lying outside the visible area
        while ((target != null)) {
            if (this.horizontal) {
                // Example: with an area at x 0 that is 200 wide, a target at 195 counts as
                // off-screen because 195 + 10 >= 200.
                if (((pos = target.getAbsoluteX()) +
                            target.getWidth() <= (x + 10)) ||
                        (pos + 10 >= (x + width))) {
                    if ((width <= 0) || (height <= 0)) {
                        break;
                    }

                    target = target.findFocusTarget(filter, startPoint,
                            forward, false, false, true,
                            false);

                    if ((target == this.nextArrow) ||
                            (target == this.prevArrow)) {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                if (((pos = target.getAbsoluteY()) +
                            target.getHeight() <= (y + 10)) ||
                        (pos + 10 >= (y + height))) {
                    if ((width <= 0) || (height <= 0)) {
                        break;
                    }

                    target = target.findFocusTarget(filter, startPoint,
                            forward, false, false, true,
                            false);

                    if ((target == this.nextArrow) ||
                            (target == this.prevArrow)) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        if ((target != null) && (!(focusSelection instanceof ScrollArrow) ||
                !(target instanceof ScrollArrow))) {
            focusSelection = target;
        }

        return focusSelection;
    }

    /**
     * Records startFrom as pendingFocus when it lies strictly inside this pane, then runs the base
     * search.
     */
    public BaseWidget findFocusTarget(Alignment filter, BaseWidget startFrom,
        boolean forward, boolean searchParent,
        boolean searchChildren, boolean searchSiblings, boolean includeSelf) {
        if (startFrom != null) {
            BaseWidget test = startFrom.parent;

            while ((test != null) && (test != this)) {
                test = test.parent;
            }

            if (test != null) {
                this.pendingFocus = startFrom;
            }
        }

        return super.findFocusTarget(filter, startFrom, forward,
            searchParent, searchChildren, searchSiblings, includeSelf);
    }

    /**
     * Both commands become the same SCROLL_COMMAND object, which onKeyCode and onInputLate test by
     * identity.
     */
    public final void resetCommands(boolean persist) {
        this.rightCommand = this.leftCommand = Constants.SCROLL_COMMAND;
    }

    /**
     * Focusable only once a command is set, by attribute or by resetCommands.
     */
    public final boolean isFocusable() {
        return (this.leftCommand != null) || (this.rightCommand != null);
    }

    /**
     * Keys 2 and 8 go with leftCommand and keys 1 and 4 with rightCommand. A horizontal pane takes
     * 2 and 1 whenever the command is set, and 8 and 4 only for SCROLL_COMMAND; a vertical pane
     * does the reverse.
     */
    public final boolean onKeyCode(int keyCode) {
        if (this.horizontal) {
            if (((this.leftCommand != null) && (keyCode == 2)) ||
                    ((this.leftCommand == Constants.SCROLL_COMMAND) &&
                    (keyCode == 8)) ||
                    ((this.rightCommand != null) &&
                    (keyCode == 1)) ||
                    ((this.rightCommand == Constants.SCROLL_COMMAND) &&
                    (keyCode == 4))) {
                return true;
            }
        } else if (((this.rightCommand != null) &&
                    (keyCode == 4)) ||
                ((this.leftCommand != null) && (keyCode == 8)) ||
                ((this.rightCommand == Constants.SCROLL_COMMAND) &&
                (keyCode == 1)) ||
                ((this.leftCommand == Constants.SCROLL_COMMAND) &&
                (keyCode == 2))) {
            return true;
        }

        return false;
    }

    /**
     * When both commands are SCROLL_COMMAND, keys 2 and 8 step toward nextArrow and other keys
     * toward prevArrow, returning false at the matching end. Otherwise leftCommand runs for 2 and
     * 8, and rightCommand for the rest.
     */
    public final boolean onInputLate(byte action, int keyCode) {
        if ((this.leftCommand == this.rightCommand) &&
                (this.leftCommand == Constants.SCROLL_COMMAND)) {
            if ((keyCode != 2) && (keyCode != 8)) {
                // Nothing to do at the start of the content
                if (this.horizontal ? (this.scrollX == 0)
                        : (this.scrollY == 0)) {
                    return false;
                }

                // byStep is true, so each key press moves at most one scroll step.
                this.scrollToChild(this.prevArrow, true);
            } else {
                // Nothing to do at the end of the content
                if (this.horizontal
                        ? !((this.contentWidth > this.viewportWidth) &&
                        (this.scrollX != (this.contentWidth -
                            this.viewportWidth)))
                        : !((this.contentHeight > this.viewportHeight) &&
                        (this.scrollY != (this.contentHeight -
                            this.viewportHeight)))) {
                    return false;
                }

                this.scrollToChild(this.nextArrow, true);
            }

            return true;
        }

        DelimitedTokenizer.execute(((keyCode == 2) || (keyCode == 8))
            ? this.leftCommand : this.rightCommand, this);

        return true;
    }
}
