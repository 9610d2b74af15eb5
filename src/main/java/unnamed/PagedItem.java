/*
 * Shows a PageSource one page at a time and slides between pages in response to keys, focus
 * running off a page, and horizontal drags. layoutPages builds each page into a new SlideAnimator
 * and appends it to this item. When the animator arrives it calls showPage, which detaches the
 * previous page and makes the new one current. A source whose getItemsPerPage is under 256 supplies
 * that many items per page. Otherwise items are added until the inner height is full, and each
 * page's start position is cached in pageOffsets. Content loads the first time the item becomes
 * visible.
 */
package unnamed;

import java.util.Vector;

/**
 * Displays items from a source, one screen at a time.
 */
public final class PagedItem extends BaseWidget implements Expirable {
    
    /**
     * The currently displayed page.
     */
    BaseWidget current;

    /**
     * Stores the command that provides the content when the item becomes
     * visible.
     */
    private String link;
    
    /**
     * Stores the command to execute when a page is shown.
     */
    private String action;
    
    /**
     * The source of the pages.
     */
    public PageSource pageSource;

    /**
     * The index of the current page.
     */
    private int pageIndex = -1;
    
    /**
     * Stores the x-position at the start of a drag operation.
     */
    private int dragOrigin = 0;
    
    /**
     * Set to <code>true</code> when <code>dragOrigin</code> is valid.
     */
    private boolean dragging;
    
    /**
     * Stores the offset positions for paging.
     */
    private Vector pageOffsets;

    /**
     * Creates a new <code>PagedItem</code> instance.
     */
    public PagedItem() {
        super("ak");
    }
    
    /**
     * Shows the page and removes the previous page.
     * 
     * @param page the new page to display
     */
    final void showPage(BaseWidget page) {
    
        // Push back the previous page
        if (current != null) {
            // The old page is removed only here, at the end of the slide, so during the animation
            // both pages are children of this item.
            current.removeFromParent();
        }
        
        // Remember the new page
        current = page;

        // Check the first child of the new page
        BaseWidget lead;
        // current is the SlideAnimator built by layoutPages, so its first child is the page's
        // first item or the FocusManager that layoutPages wraps around an oversize image; for a
        // wrapper, its target's first child is inspected instead, skipping a leading ScrollArrow.
        if ((lead = current.firstChild) != null) {
            if (lead instanceof FocusManager) {
                FocusManager manager = (FocusManager) lead;
                manager.refocus();
                if ((lead = manager.viewport.firstChild) instanceof ScrollArrow) {
                    lead = lead.nextSibling;
                }
            }
            // A page whose leading widget has a style class beginning with "bz|" triggers
            // vibrate(1000) as it comes into view.
            if (lead.styleClass != null && lead.styleClass.startsWith("bz|")) {
                AppController.getInstance().vibrate(1000);
            }
        }
        
        // Make sure the view is repainted
        AppController.getCanvas().repaintPending = true;
    }
    
    /**
     * "ap" stores the command run to provide content on first visibility, "au" the command run
     * after every page change, and "v" a 1-based page number to jump to. For "v", "3" shows index
     * 2. A null or unparsable value shows index 0, because index keeps its default when parseInt
     * throws.
     */
    public final boolean setAttribute(String name, String value) {

        if ("ap".equals(name)) {
            link = value;
        } else if ("au".equals(name)) {
            action = value;
        } else if ("v".equals(name)) {
            int index = 0;
            if (value != null) {
                try {
                    index = Integer.parseInt(value) - 1;
                } catch (NumberFormatException e) {
                    // Ignore invalid indices
                }
            }
            layoutPages(0, 0, index);
        } else {
            return super.setAttribute(name, value);
        }
        
        return true;
    }
    
    public final LayoutManager getLayout() {
        return TableLayout.INSTANCE;
    }
    
    protected final void registerWithScreen(BaseWidget newParent) {
    
        // Update the item
        super.registerWithScreen(newParent);

        // Load the content if visible
        if (isVisibleInTree()) {
            // An item attached to an already visible tree starts loading now instead of waiting
            // for a visibility change.
            propagateVisibility(true);
        }
    }

    protected final void propagateVisibility(boolean visible) {

        // Load the content of the item
        if (visible && pageIndex < 0) {
        
            // Resolve the command if present
            if (link == null) {

                // Set up the initial state
                // pageIndex leaves -1 here, so later visibility changes skip this load; offsets
                // cached by an earlier fill are dropped.
                pageIndex = 0;
                pageOffsets = null;
                
                // Add scheduler entry if not sized!
                if (height == 0 || width == 0) {
                    // Filling needs the inner size, so an unsized item queues itself on the
                    // Scheduler, and its isExpired() lays out page 0 once a height is known.
                    Scheduler.instance.addTask(this);
                } else {
                    layoutPages(0, 0, pageIndex);
                }
                
            } else {
                // With an "ap" command the command provides the content, and pageIndex stays -1
                // until some page is laid out.
                AppController.dispatchCommand
                    (DelimitedTokenizer.parseCommand(link, this));
            }
        }

        super.propagateVisibility(visible);
    }
    
    public final boolean isFocusable() {
        return true;
    }
    
    /**
     * Codes 4 and 8 are claimed in both modes, but 1 and 2 only in fixed-count mode; in fill mode
     * (count 256 or more) they are not claimed here. The page change itself happens in
     * onInputLate.
     */
    public final boolean onKeyCode(int keyCode) {
    
        // Consume the paging keys
        if (keyCode == 4 || keyCode == 8 ||
            (pageSource.getItemsPerPage() < 256 &&
            (keyCode == 1 || keyCode == 2))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Codes 4 and 1 go back only when pageIndex is above 0; at page 0 they fail both tests and
     * return false. Codes 8 and 2 always try the next page. Only event type 11 moves a page; other
     * types for these codes return true so the whole press is consumed. The offsets place the new
     * page's start one width or height before (backward) or after (forward) the view.
     */
    public final boolean onInputLate(byte type, int keyCode) {

        // Determine the sliding direction
        if (pageIndex > 0 &&
            (keyCode == 4 || keyCode == 1)) {
            
            // Smoothly slide to the previous page
            if (type == 11) {
        
                // Move to the previous page
                if (keyCode == 4) {
                    layoutPages(-width, 0, pageIndex - 1);
                } else {
                    layoutPages(0, -height, pageIndex - 1);
                }
            }
        
            // Consume the input until key up
            return true;
            
        } else if (keyCode == 8 || keyCode == 2) {
        
            // Smoothly slide to the next page
            if (type == 11) {
        
                // Move to the next page
                if (keyCode == 8) {
                    // Forward returns the layout result, so at the last page, where no item
                    // follows, the input is reported as unhandled.
                    return layoutPages(width, 0, pageIndex + 1);
                } else {
                    return layoutPages(0, height, pageIndex + 1);
                }
            }
        
            // Consume the input until key up
            return true;
        }
        
        return false;
    }
    
    public final Object getAttribute(String name) {
        if ("v".equals(name)) {
            return String.valueOf(pageIndex + 1);
        } else {
            return super.getAttribute(name);
        }
    }
    
    /**
     * Shows the first page in the source once the item has a height.
     * 
     * @return <code>true</code> if the item has a height
     */
    public final boolean isExpired() {
        // Used as the Scheduler task queued by propagateVisibility; it waits only on a non-zero
        // height and then lays out page 0.
        if (height != 0) {
            layoutPages(0, 0, 0);
            return true;
        }
        return false;
    }
    
    public final BaseWidget findFocusTarget
        (Alignment alignment, BaseWidget from, boolean forward,
         boolean searchParent, boolean searchChildren, boolean searchSiblings,
         boolean includeSelf) {
    
        // Look for target within this item
        BaseWidget found;
        // When nothing focusable remains and the search started from a direct child of the current
        // page, focus has run off the page. A synthetic type-11 event then pages forward or back,
        // but the superclass's null is still returned.
        if ((found = super.findFocusTarget
                (alignment, from, forward, searchParent, searchChildren, searchSiblings, includeSelf)) == null
            && from != null && from.parent == current) {

            // Page the container if at end of page
            onInputLate((byte) 11, forward ? 8 : 4);
        }
        
        return found;
    }
    
    /**
     * Lays out a page from the source.
     * 
     * @param offX the sliding direction
     * @param offY the sliding direction
     * @param index the index of the page to display
     * @return <code>true</code> if a page was displayed
     */
    private boolean layoutPages(int offX, int offY, int index) {

        // Set up the page to be shown
        BaseWidget page = null;
    
        // Fill the new item until page is full
        int innerWidth = getInnerWidth(), innerHeight = getInnerHeight();
        int itemsPerPage;
        
        // Fixed-count mode: page n uses items from n*count on. With ArchivePageSource's count of
        // 1, page 3 is item 3. With PhotoBrowser's 2, page 3 requests item 6 flagged as first and
        // then item 7.
        if ((itemsPerPage = pageSource.getItemsPerPage()) < 256) {
            int slot = 0;
            
            // Add the given number of items
            boolean first = true;
            int start = index * itemsPerPage;
            while (itemsPerPage > 0) {
                // Exactly itemsPerPage requests are made; slot advances only when an item comes
                // back, and only the first request has first set.
                BaseWidget item =
                    pageSource.getItem(start + slot, first);
                first = false;
                itemsPerPage--;
                if (item != null) {

                    // Create the container if necessary
                    if (page == null) {
                        page = new SlideAnimator(this, offX, offY);
                        page.setStyleClass("cc");
                    }

                    // Wrap the next child in a pager if necessary
                    if (item instanceof AnimatedImage) {
                        AnimatedImage image = (AnimatedImage) item;
                        // An image wider than the inner width gets a FocusManager with
                        // setHorizontal(true), and one only taller than the inner height gets
                        // setHorizontal(false). Width is tested first, so an image too large both
                        // ways gets the wide wrapper. scrollToEnd is applied only when the page
                        // arrives with a negative offset.
                        if (image.getImage().width > innerWidth) {

                            FocusManager wrapper = new FocusManager();
                            wrapper.setHorizontal(true);
                            wrapper.resetCommands(true);
                            wrapper.appendChild(image);
                            if (offX < 0 || offY < 0) {
                                wrapper.scrollToEnd();
                            }
                            item = wrapper;

                        } else if (image.getImage().height > innerHeight) {

                            FocusManager wrapper = new FocusManager();
                            wrapper.setHorizontal(false);
                            wrapper.resetCommands(true);
                            wrapper.appendChild(image);
                            if (offX < 0 || offY < 0) {
                                wrapper.scrollToEnd();
                            }
                            item = wrapper;
                        }
                    }
                    
                    // Add the next child to the page
                    page.appendChild(item);
                    slot++;
                }
            }
            
        } else {
            // Fill mode: pageOffsets[i] is the source position where page i starts. Only page 0 is
            // known at first, and each fill that overflows records the next start. A page is
            // therefore reachable only after every earlier page has been filled once; an unknown
            // index yields no page and false.
            if (pageOffsets == null) {
                pageOffsets = new Vector();
                pageOffsets.addElement(new Integer(0));
            }
            
            // Check that we don't go out of bounds
            if (index < pageOffsets.size()) {
    
                // Determine the start offset
                int position = ((Integer) pageOffsets.elementAt(index)).intValue();
                // limit is the next page's recorded start, or 0 when that start is still unknown,
                // which makes the loop measure items instead.
                int limit = index + 1 < pageOffsets.size() ?
                    ((Integer) pageOffsets.elementAt(index + 1)).intValue() : 0;
                
                // Fill the page until the end of the item or screen
                boolean first = true;
                // The title has two characters: '«' or a space for whether an earlier page exists,
                // then a space that becomes '»' when more follows. Page 0 with more gives " »", a
                // middle page "«»", the last page "« ".
                StringBuffer buffer = new StringBuffer(6);
                if (index > 0) {
                    buffer.append('\u00ab');
                } else {
                    buffer.append(' ');
                }
                buffer.append(' ');
                for (BaseWidget item;
                        (item = pageSource.getItem(position, first)) != null; position++) {
                    first = false;

                    // Check that we have an item that fits the page
                    boolean fits;
                    // A known limit reproduces the earlier split without measuring. Otherwise each
                    // item's height at the inner width is taken from the remaining room. With 300
                    // pixels and 120-pixel items, two fit (180 left, then 60) and the third
                    // overflows.
                    if (limit != 0) {
                        fits = position < limit;
                    } else {
                        Size size = item.measure(innerWidth);
                        fits = innerHeight >= size.height;
                        innerHeight -= size.height;
                    }
                    // The first item is always added even when taller than the page, so every fill
                    // makes progress.
                    if (page == null || fits) {

                        // Create the container if necessary
                        if (page == null) {
                            page = new SlideAnimator(this, offX, offY);
                            page.setStyleClass("cc");
                        }
                        
                        // Add the next element
                        page.appendChild(item);
                    } else {

                        // Mark that more pages follow
                        buffer.setCharAt(buffer.length() - 1, '\u00bb');
                        
                        // This page is not the last, cache the next one
                        if (index + 1 == pageOffsets.size()) {
                            // The position of the item that overflowed becomes the next page's
                            // start: appended when this is the newest known page, overwritten
                            // otherwise. That item is not added here.
                            pageOffsets.addElement(new Integer(position));
                        } else {
                            pageOffsets.setElementAt
                                (new Integer(position), index + 1);
                        }

                        // Get out of the page loop
                        break;
                    }
                }
                
                // Update the title of the container
                BaseWidget owner;
                // The title goes to the enclosing owner, as a Container title or a
                // CountdownScreen's input text; other owners get none.
                if ((owner = DelimitedTokenizer.ownerOf(this)) instanceof Container) {
                    ((Container) owner).setClockValue(buffer.toString(), "#");
                } else if (owner instanceof CountdownScreen) {
                    ((CountdownScreen) owner).setInputText(buffer.toString(), "#");
                }
            }
        }

        // Make sure a page was created
        if (page != null) {
            
            // Remember the index and add the page
            this.pageIndex = index;
            super.appendChild(page);
            
            // Set the focus on the first element
            boolean fromStart = offX >= 0 && offY >= 0;
            // With no negative offset (initial or forward move), focus is searched from the top
            // going forward; a page arriving backward is searched from the bottom going backward.
            BaseWidget focusTarget = page.findFocusTarget
                (fromStart ? Alignment.STRETCH_TOP : Alignment.STRETCH_BOTTOM,
                 null, fromStart, false, true, false, false);
            getScreen().setCurrent(focusTarget);
            
            // Execute the command
            if (action != null) {
                DelimitedTokenizer.execute(action, this);
            }
            return true;
        }
        return false;
    }

    /**
     * Events 20 and 24 record the drag start and go on to the parent, so an enclosing scroll pane
     * drags a move the item does not take from the same start; 21 and 23 drop it, and 22 compares
     * the position with the start. A move beyond a third of the width turns the page. With width
     * 240 and a start at 100, a position above 180 goes back and one below 20 goes forward. Paging
     * ends the drag, so one gesture turns at most one page.
     */
    public final boolean onInputRange(byte type, int x, int y) {
        switch (type) {
        case 20:
        case 24:

            // Track drag distance for drag operations
            dragOrigin = x;
            dragging = true;
            break;

        case 21:
        case 23:

            // Cancel drag operations
            dragging = false;
            break;

        case 22:

            // Determine scroll distance
            if (dragging) {

                // Distance based on screen size
                if (x > dragOrigin + width / 3) {
                    
                    // Go back to the previous page
                    dragging = false;
                    onInputLate((byte) 11, 4);
                    // Clearing focus here overrides the focus target that layoutPages has just
                    // set.
                    getScreen().setCurrent(null);
                    return true;
                    
                } else if (x < dragOrigin - width / 3) {
                    
                    // Advance to the next page if the item has more pages
                    dragging = false;
                    onInputLate((byte) 11, 8);
                    getScreen().setCurrent(null);
                    return true;
                }
            }
            break;
        }
        return super.onInputRange(type, x, y);
    }
    
    protected final void notifyDetached(BaseWidget oldParent) {
        super.notifyDetached(oldParent);
        if (pageSource != null) {
            // Detaching lets the source drop cached data; PhotoBrowser, for example, releases its
            // images.
            pageSource.resetCaches();
        }
    }
}
