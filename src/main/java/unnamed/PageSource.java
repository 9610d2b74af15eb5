package unnamed;

/**
 * Generates pages to fill an item one screen at a time.
 */
public interface PageSource {
    
    /**
     * Returns the item with the given index or <code>null</code> if there
     * is none.
     * 
     * @param index the index of the item, starting at zero
     * @param firstOfPage <code>true</code> for the first item requested for a page
     * @return an item or <code>null</code> if the end has been reached
     */
    BaseWidget getItem(int index, boolean firstOfPage);
    
    /**
     * Returns the number of items per page, or 256 or more if a page is
     * filled until the screen is full.
     * 
     * @return the number of items per page
     */
    int getItemsPerPage();
    
    /**
     * Cleans up any temporary storage or references.
     */
    void resetCaches();
}
