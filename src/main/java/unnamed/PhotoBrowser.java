/*
 * Serves photo album pages to a PagedItem as two items per page. The first request for page n
 * (item 2n) rebuilds the screen's page label and returns this widget holding the page's image. The
 * second (item 2n+1) sets up the caption and the primary button. pageKeys holds key and caption
 * pairs. pageImages caches loaded images per page; onChildAttached fills it and it is trimmed when
 * memory runs low.
 */
package unnamed;

/**
 * Lazy-loads photo album pages.
 */
public final class PhotoBrowser extends BaseWidget implements PageSource {
    
    private ImageRef firstImage;

    private Object[] pageKeys;

    private ImageRef[] pageImages;
    
    protected final Object getDefaultProperty(String key) {
    
        // Get built-in properties
        if ("o".equals(key)) {
            // These defaults are the same objects that SlideAnimator returns from getLayout and
            // getExtra.
            return TableLayout.INSTANCE;
        } else if ("p".equals(key)) {
            return CellConstraints.DEFAULT;
        }
        
        return super.getDefaultProperty(key);
    }
    
    /**
     * Creates a new <code>PhotoBrowser</code> instance.
     *
     * @param firstImage the first image if cached or <code>null</code>
     * @param pageKeys two entries per image, the key and the caption
     * @param screen the target dialog
     */
    public PhotoBrowser(ImageRef firstImage, Object[] pageKeys,
        CountdownScreen screen)
    {
        this.firstImage = firstImage;
        this.pageKeys = pageKeys;
        // One cache slot per key and caption pair, so six entries give three pages.
        this.pageImages = new ImageRef[pageKeys.length / 2];
        this.screen = screen;
    }
    
    protected final void onChildAttached(BaseWidget child) {
    
        // Collect loaded image if available
        if (child.tag instanceof String
            && ((String) child.tag).startsWith("idx"))
        {
            // A child tagged "idx" plus a number stores its image in that slot, so "idx4" fills
            // slot 4.
            pageImages[Integer.parseInt(((String) child.tag).substring(3))] =
                ((AnimatedImage) child).getImage();
        }
    }
    
    /**
     * The output screen panel.
     */
    private CountdownScreen screen;

    public final BaseWidget getItem(int index, boolean firstOfPage) {

        // Check the bounds
        if (index >= pageImages.length << 1) {
            return null;
        }
        if (firstOfPage) {
            
            int pageNo = index / 2;
            
            // Rebuild the menu for the new page
            ListMenu menu = screen.getInputItem();
            menu.removeAllChildren();
            
            // Display the label
            StringBuffer buffer = new StringBuffer(6);
            // The label shows position and direction markers: page 0 of 3 gives " 1/3»".
            if (pageNo > 0) {
                buffer.append('\u00ab');
            } else {
                buffer.append(' ');
            }
            buffer.append(pageNo + 1).append('/').append(pageImages.length);
            if (pageNo + 1 < pageImages.length) {
                buffer.append('\u00bb');
            } else {
                buffer.append(' ');
            }
            menu.appendChild((new TextItem()).setText(buffer.toString()));
            
            // Get the next image if any
            ImageRef cached = pageImages[pageNo];
            
            // Make sure that there is memory for the operation
            Runtime runtime = Runtime.getRuntime();
            // While free memory is under 60000 bytes, the cached image farthest from the current
            // page is dropped and the collector is run. With images for pages 0, 3 and 7 and
            // current page 2, page 7 goes first. A tie keeps the lower index, and the loop stops
            // when no page other than the current one is cached.
            while (runtime.freeMemory() < 60000) {
            
                // Find the most distant image in the cache
                int best = 0;
                int victim = pageNo;
                for (int k = 0; k < pageImages.length; k++) {
                    int abs = Math.abs(k - pageNo);
                    if (pageImages[k] != null && abs > best) {
                        best = abs;
                        victim = k;
                    }
                }

                // Stop if no other image is cached
                if (victim == pageNo) {
                    break;
                }
                
                // Drop the most distant image
                pageImages[victim] = null;
                runtime.gc();
            }
            
            // Display the image
            AnimatedImage image = new AnimatedImage();
            image.tag = "_slide";
            // An uncached image is requested with the "open" command, using a path built from the
            // page number and key plus the image's tag. Until it arrives, firstImage (page 0 only)
            // or the loading icon is shown.
            if (cached == null) {

                // Request the image
                AppController.getInstance().executeCommand
                    (null, "open", new Object[] {
                        "/photo/" + pageNo + pageKeys[index],
                        image.tag });
                
                // Show a placeholder until the image is loaded
                if (pageNo == 0 && firstImage != null) {
                    image.setImage(firstImage);
                } else {
                    image.setImage(ImageCache.getInstance().getLoadingIcon());
                }
            } else {
                // Show loaded image
                image.setImage(cached);
            }
            // The previous image is cleared, and this widget itself becomes the page's first item.
            clearChildren(false);
            appendChild(image);
            return this;
            
        } else {
        
            // Show the caption of the page if any
            ListMenu menu = screen.getPrimaryButton();
            String s;
            // A non-empty caption shows the button set up for "next" and returns the label; an
            // empty or null one hides the button and returns null.
            if ((s = (String) pageKeys[index]) != null && s.length() > 0) {
            
                // Create a caption
                TextLabel label = new TextLabel();
                setCaptionVisible
                    (menu, label, true, new Object[] { menu, label,
                                                 Constants.OP_SEL_NEXT });
                menu.setVisible(true);
                return label.appendText(s, BitmapFont.ZERO);
                
            } else {
                menu.setVisible(false);
                return null;
            }
        }
    }

    public final int getItemsPerPage() {
        return 2;
    }
    
    /**
     * Replaces the menu's content with a Next or Previous entry and writes the matching operation
     * into values[2]. It then installs an Invocation of "#pht" that carries the same array. label
     * is visible only for next.
     */
    public static void setCaptionVisible
        (ListMenu menu, BaseWidget label, boolean next, Object[] values)
    {
        menu.removeAllChildren();
        String action = "#pht";
        if (next) {
            menu.appendChild((new TextItem()).setText
                                (Constants.LABEL_NEXT));
            values[2] = Constants.OP_SEL_NEXT;
            menu.setData(new Invocation
                                (null, action, values));
        } else {
            menu.appendChild((new TextItem()).setText
                                (Constants.LABEL_PREVIOUS));
            values[2] = Constants.OP_SEL_PREVIOUS;
            menu.setData(new Invocation
                                (null, action, values));
        }
        label.setVisible(next);
    }
    
    public final void resetCaches() {
        // All cached images are released and the array itself is set to null.
        if (pageImages != null) {
            for (int i = pageImages.length - 1; i >= 0; i--) {
                pageImages[i] = null;
            }
        }
        pageImages = null;
    }
}
