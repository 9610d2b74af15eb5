/*
 * Supplies pages stored as serialized screens to a PagedItem, one archive entry per page. Each
 * request writes a position title into the header Container and rebuilds the widgets with
 * AppController.readScreen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads pages from serialized screen data.
 */
public final class ArchivePageSource implements PageSource {
    
    private byte[][] pages;
    
    private Container header;
    
    private ImageRef[] pageImages;
    
    private String[] strings;
    
    public ArchivePageSource(Container header, byte[][] pages,
        ImageRef[] pageImages, String[] strings)
    {
        this.pages = pages;
        this.header = header;
        this.pageImages = pageImages;
        this.strings = strings;
    }
    
    public final BaseWidget getItem(int index, boolean firstOfPage) {
    
        // Out-of-range indices and read failures both return null, which PagedItem treats as no
        // page.
        if (index >= 0 && index < pages.length) {
        
            try {
            
                // Display the page in the current header
                StringBuffer buffer = new StringBuffer(6);
                if (index > 0) {
                    buffer.append('\u00ab');
                } else {
                    buffer.append(' ');
                }
                // The title marks earlier and later pages: index 0 of 3 gives " 1/3»", index 2
                // gives "«3/3 ".
                buffer.append(index + 1).append('/').append(pages.length);
                if (index + 1 < pages.length) {
                    buffer.append('\u00bb');
                } else {
                    buffer.append(' ');
                }
                header.setClockValue(buffer.toString(), "#");
            
                // Read the page
                return AppController.readScreen
                    (null, new DataInputStream
                        (new ByteArrayInputStream(pages[index])),
                     false, false, null,
                     pageImages, strings, 0, null, null);
                
            } catch (IOException e) {
                // Page loading failed
            }
        }
        return null;
    }
    
    public final int getItemsPerPage() {
        // One item per page, so PagedItem's page index equals the archive index.
        return 1;
    }
            
    public final void resetCaches() {}
}
