/*
 * Draws one line of text and, while focused, scrolls it sideways when it is wider than the
 * available room or when the "o" attribute requests it. refresh places the text using insets and
 * alignment and stores its resting x in savedX. onFocusGained decides whether to scroll and queues
 * the marquee task on the Scheduler. step moves the text one pixel per tick while paintChildren
 * draws a trailing copy, so the line loops. onFocusLost removes the task and restores the resting
 * position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Displays a single row of text in a menu and scrolls if selected.
 */
public class TextItem extends BaseTextItem implements Expirable {

    /** The marquee's own task: Widget's isExpired is the pending-focus task. */
    private final Expirable marquee = new Expirable() {
        public boolean isExpired() {
            return step();
        }
    };
    
    /**
     * Set to <code>true</code> to scroll the text even if it fits.
     */
    private boolean alwaysScroll;

    /**
     * The leftmost position in pixels of the text in normal state.
     */
    private int savedX;

    /**
     * The text offset in pixels.
     */
    private int textX;
    
    /**
     * The width of the text.
     */
    private int textWidth;

    /**
     * The position of the wrapped copy of the text when scrolling.
     */
    private int scrollOffset;
    
    /**
     * The top-most position of the text.
     */
    private int textY;

    /**
     * Creates a new <code>TextItem</code> instance.
     */
    public TextItem() {
        this("x");
    }
    
    /**
     * Creates a new <code>TextItem</code> with the given style.
     * 
     * @param style the style or <code>null</code> if no style is set
     */
    public TextItem(String style) {
        super(style);
    }
    
    public final LayoutManager getLayout() {
        // The item lays out no children, and appendChild below refuses any by returning null.
        return null;
    }

    public boolean setAttribute(String name, String value) {

        if ("o".equals(name)) {

            // Scroll the text even if it fits
            alwaysScroll = DelimitedTokenizer.parseTrue(value);
            markDirty();

        } else {
            return super.setAttribute(name, value);
        }
        
        return true;
    }
    
    public final Insets getTotalInsets() {
        // Inside a Binding the default padding replaces the item's own insets.
        return parent instanceof Binding ? defaultPadding :
            super.getTotalInsets();
    }

    protected final Attributes[] getBindings() {
        return styleClass == null ? null : super.getBindings();
    }
    
    public final Size measure(int maxWidth) {
    
        // Calculate the preferred size
        Size size = getMeasureBuffer();
        // The size is recomputed only when needsRelayout reports a change for this width, and
        // lastMaxWidth records the width used. Width is the insets plus the string width, or one
        // space's width when there is no text; height is the insets plus one font line.
        if (needsRelayout(maxWidth)) {

            // Calculate the size of padding
            Insets insets = getTotalInsets();
            size.width = insets.left + insets.right;
            size.height = insets.top + insets.bottom;
            lastMaxWidth = maxWidth;

            // Get the text and font
            String text = getText();
            BitmapFont font;
            if ((font = getFont()) != null) {
                size.width += text != null ? font.getStringWidth(text) :
                    font.getCharWidth(' ');
                size.height += font.getHeight();
            }
        }

        return size;
    }
    
    public final BaseWidget appendChild(BaseWidget child) {
        return null;
    }

    protected final void refresh() {
    
        // Initialize the text position
        Insets insets = getTotalInsets();
        int innerHeight = getHeight() - insets.top - insets.bottom;
        textX = insets.left;
        textY = insets.top;
        
        // Align the text if there is any
        String text;
        // Without text, textX and textY stay at the insets and savedX keeps its previous value.
        if ((text = getDisplayText()) != null) {
        
            // Calculate the position
            BitmapFont font = getFont();
            Alignment align = getAlign();
            int width = font.getStringWidth(text);
            int avail = getWidth() - insets.left - insets.right;
            if (align != null) {
                textX += align.horizontalOffset(avail, width);

                // Keep the text inside the parent if wider
                if (parent != null && avail > parent.getInnerWidth()) {
                    int parentLeft = parent.getTotalInsets().left;
                    if (offsetX < parentLeft) {
                        textX += parentLeft - offsetX;
                    }
                }
                textY += align.verticalOffset(innerHeight, font.getHeight());
            }
            // savedX is the resting position that focus changes and the scroll loop return to.
            savedX = textX;
        }

        clearDirty();
    }

    public void paintWidget(Graphics g) {
        // Do not paint item background
    }
    
    protected void paintChildren(Graphics g) {
    
        // Render the scrolled text
        String s;
        if ((s = getDisplayText()) != null) {
        
            // Check for button colors
            Integer color;
            // Without a colour property the text is drawn in 0, black in RGB.
            if ((color = getColor()) != null) {
                g.setColor(color.intValue());
            } else {
                g.setColor(0);
            }

            BitmapFont font = getFont();
            font.drawString(g, s, textX, textY);
            
            // Wrap the output if scrolling
            if (textX != savedX && scrollOffset < getWidth()) {
                font.drawString(g, s, scrollOffset, textY);
            }
        }
    }
    
    protected void onFocusGained(BaseWidget node) {
    
        // Handle grabbing of focus
        super.onFocusGained(node);
        // Only a focused item in a visible tree can start scrolling.
        if (!isInNavigator() || !isVisibleInTree()) {
            return;
        }

        // Check if the text needs to be scrolled
        Insets insets = getTotalInsets();
        int avail = width - insets.left - insets.right;
        int room = parent != null ? parent.getInnerWidth() - savedX : avail;
        int limit = parent != null ? Math.min(avail, room) : avail;
        textWidth = getDisplayText() == null ? 0 :
            getFont().getStringWidth(getDisplayText());
        textX = savedX;
        // Scrolling starts when the text is wider than the smaller of the item's inner width and
        // the parent's room right of savedX, or always with alwaysScroll. The trailing copy starts
        // 32 pixels after the text ends: savedX 4 and a 200-pixel text give scrollOffset 236. A
        // non-zero scrollOffset means a task is already queued, so none is added twice.
        if (textWidth > limit || alwaysScroll) {
            
            // Scroll if the right-most char was not visible
            if (scrollOffset == 0) {
                scrollOffset = textX + textWidth + 32;
                Scheduler.instance.addTask(marquee);
            }
        } else {
            scrollOffset = 0;
        }
    }
    
    protected void onFocusLost(BaseWidget node) {
    
        // Handle losing the focus
        Scheduler.instance.removeTask(marquee);
        super.onFocusLost(node);
        textX = savedX;
        scrollOffset = 0;
    }

    public final boolean step() {
    
        // Scroll the label to the visible window
        if (textX < -textWidth) {
            textX = scrollOffset;
            scrollOffset = textX + textWidth + 32;
        } else {
            textX--;
            scrollOffset--;
        }
        repaintArea();

        return false;
    }

    public boolean onInputRange(byte type, int x, int y) {
        if (parent != null) {
            // Range input goes to the parent, so drags over the text reach the enclosing widget.
            return parent.onInputRange(type, x, y);
        }
        return false;
    }
}
