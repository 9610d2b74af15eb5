/*
 * Holds a text widget's string and resolves how it is drawn. getText gives the stored text, while
 * getDisplayText gives the displayed form that subclasses can mask. getFont and getColor
 * look their values up through the widget tree and cache them. resetStyle drops the cached font,
 * and a flag bit guards the cached colour.
 */
package unnamed;

/**
 * The superclass for items rendering text.
 */
public abstract class BaseTextItem extends Widget {
    
    /**
     * The cached font for the item.
     */
    private BitmapFont font;

    /**
     * Stores the text color in RGB format or <code>null</code> if the
     * default is not set.
     */
    private Integer color;
    
    /**
     * The local style flags.
     */
    private Integer styleFlags = null;
    
    /**
     * The text to display.
     */
    private String text;

    /**
     * Creates a new <code>BaseTextItem</code>.
     * 
     * @param style the style or <code>null</code> if no style is set
     */
    public BaseTextItem(String style) {
        super(style);
    }

    public boolean setAttribute(String key, String val) {

        // This goes through the overridable setText, so EditableTextItem's length limit applies to
        // "v" as well.
        if ("v".equals(key)) {

            // Set the text
            setText(val);

        } else {
            return super.setAttribute(key, val);
        }
        
        return true;
    }
    
    public Object getAttribute(String key) {
        if ("v".equals(key) || "t".equals(key)) {
            return text;
        } else {
            return super.getAttribute(key);
        }
    }
    
    public boolean isSelectable() {
        return false;
    }
    
    /**
     * Sets the local style flags offered as the "b" property.
     * 
     * @param flags the local style flags
     */
    public final void setStyleFlags(int flags) {
        // getDefaultProperty offers these flags as the "b" property; an already cached font is
        // left as it is.
        styleFlags = new Integer(flags);
    }
    
    /**
     * Returns the cached text.
     * 
     * @return the text or <code>null</code> if no text is set
     */
    public final String getText() {
        return text;
    }

    /**
     * Returns the text for display. Subclasses may mask the text.
     * 
     * @return the text or <code>null</code> if no text is set
     */
    protected String getDisplayText() {
        return text;
    }

    /**
     * Updates the text.
     * 
     * @param s the new text or <code>null</code>
     * @return the item for chaining
     */
    public BaseTextItem setText(String s) {
        text = s;
        markDirty();
        return this;
    }
    
    /**
     * Returns the font that should be used to display the text.
     * 
     * @return the font
     * @see BitmapFont#load(int)
     */
    public final BitmapFont getFont() {
        if (font == null) {
        
            // Traverse the parent tree to find the font
            int bits = 0;
            // The "b" values of this item and every ancestor are ORed, so flags 1 here and 4 on
            // the parent load font 5. The result is kept until resetStyle clears it.
            for (BaseWidget node = this; node != null; node = node.parent) {
                Object value;
                if ((value = node.lookupProperty("b", false)) != null) {
                    bits |= ((Integer) value).intValue();
                }
            }
            font = BitmapFont.load(bits);
        }
        return font;
    }
    
    protected final Object getDefaultProperty(String name) {
    
        // Return the local style flags if set
        return styleFlags != null && "b".equals(name)
            ? styleFlags : super.getDefaultProperty(name);
    }
    
    public final void resetStyle(boolean propagate) {
        
        // Invalidate the cached font
        font = null;

        super.resetStyle(propagate);
    }
    
    /**
     * Returns the color to use when rendering the text.
     * 
     * @return the active text color or <code>null</code> if nothing is set
     */
    public final Integer getColor() {
        // Bit 128 of flags marks the colour as resolved; while it is set, the cached value,
        // possibly null, is returned without another lookup.
        if ((flags & 128) == 0) {
            color = (Integer) lookupProperty("c", true);
            flags |= 128;
        }
        return color;
    }
}
