/*
 * Holds one page's widgets and slides them into place inside a PagedItem, moving the outgoing page
 * alongside. The constructor offsets the new page by the slide distance, and isExpired shrinks that
 * distance each tick. At zero the animator hands itself to PagedItem.showPage, which removes the
 * old page.
 */
package unnamed;

/**
 * Smoothly slides the pages in an item into/out of view.
 */
final class SlideAnimator extends BaseWidget implements Expirable {
    
    /**
     * The owner.
     */
    private final PagedItem owner;

    /**
     * Creates a new <code>SlideAnimator</code> instance.
     * 
     * @param pagedItem the owner
     * @param offX the initial x offset
     * @param offY the initial y offset
     */
    public SlideAnimator(PagedItem pagedItem, int offX, int offY) {
        owner = pagedItem;
        
        // Offset the new page; the current page starts in place
        if (AppController.effectsOn) {
            // Without effects no offset is set, so registerWithScreen shows the page immediately.
            if (offX != 0) {
                setOffsetX(offX);
                owner.current.setOffsetX(0);
            }
            if (offY != 0) {
                setOffsetY(offY);
                owner.current.setOffsetY(0);
            }
        }
    }
    
    public final LayoutManager getLayout() {
        return TableLayout.INSTANCE;
    }
    
    public final Object getExtra() {
        return CellConstraints.DEFAULT;
    }
    
    public final boolean isExpired() {

        // Slide the old page out and the new page in
        if (offsetX > 0) {
            // The distance is halved, reduced by 15 and clamped at zero: from 240 it runs 105, 37,
            // 3, 0 in four ticks. The old page stays one width away, so it leaves as the new one
            // enters.
            offsetX = Math.max(offsetX / 2 - 15, 0);
            owner.current.offsetX = offsetX - owner.getWidth();
        } else if (offsetX < 0) {
            offsetX = Math.min(offsetX / 2 + 15, 0);
            owner.current.offsetX = offsetX + owner.getWidth();
        }
        if (offsetY > 0) {
            offsetY = Math.max(offsetY / 2 - 15, 0);
            owner.current.offsetY = offsetY - owner.getHeight();
        } else if (offsetY < 0) {
            offsetY = Math.min(offsetY / 2 + 15, 0);
            owner.current.offsetY = offsetY + owner.getHeight();
        }
        owner.repaintArea();

        // Show the new page once it has arrived
        if (offsetX == 0 && offsetY == 0) {
            owner.showPage(this);
            return true;
        }
        return false;
    }
    
    protected final void registerWithScreen(BaseWidget newParent) {

        // Display the target
        super.registerWithScreen(newParent);
        // Sliding is scheduled only when there is both an offset and a current page to slide away
        // from; otherwise the page is shown at once.
        if ((offsetX != 0 || offsetY != 0) & (owner.current != null)) {
            owner.refresh();
            Scheduler.instance.addTask(this);
        } else {
            owner.showPage(this);
        }
    }
    
    protected final Object lookupProperty(String name, boolean inherit) {
        if ("o".equals(name) || "x".equals(name)) {
            return super.lookupProperty(name, inherit);
        }
        // Apart from "o" and "x", properties are looked up on the owning PagedItem, so the page
        // inherits its settings.
        return owner.lookupProperty(name, inherit);
    }
}
