/*
 * Holds text as TextBlock children laid out by one flow layout shared by all labels. Reading
 * attribute "t" joins the text of the children and adds a line break for each child named "k".
 * Both reset methods clear the lazily created position so that it is built again.
 */
package unnamed;

public final class TextLabel extends Widget {
    /**
     * One instance shared by every label; getLayout never returns a per-label layout.
     */
    private static final LayoutManager sharedLayout = new FlowLayout(Alignment.STRETCH_BOTTOM);
    
    private Spacing gap;
    
    public TextLabel(String name) {
        super(name);
    }
    
    public TextLabel() {
        super("g");
    }
    
    public final LayoutManager getLayout() {
        return sharedLayout;
    }
    
    public final Spacing getPosition() {
        // Created lazily as (0, 0); after either reset clears it, the next call creates a fresh
        // zero spacing.
        if(gap == null) {
            gap = new Spacing(0, 0);
        }
        
        return gap;
    }
    
    /**
     * Replaces all children with a single text block with style flags 0.
     */
    public final void setText(String text) {
        removeAllChildren();
        appendText(text, BitmapFont.ZERO);
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public final TextLabel appendText(String text, Integer styleFlags) {
        TextBlock block = new TextBlock();
        block.text = text;
        block.markDirty();
        // Null style flags leave the block's own default.
        if(styleFlags != null) {
            block.setStyleFlags(styleFlags);
        }
        appendChild(block);
        return this;
    }
    
    public final Object getAttribute(String key) {
        if("t".equals(key)) {
            StringBuffer text = new StringBuffer();    
            for(BaseWidget child = firstChild; child != null; child = child.nextSibling) {
                if(child instanceof TextBlock) {
                    text.append(((TextBlock) child).text);
                } else if(child.name == "k") {
                    text.append('\n');
                }
            }
            
            return text.toString();
        } else {
            return super.getAttribute(key);
        }
    }
    
    public final void resetStyle(boolean recursive) {
        gap = null;
        super.resetStyle(recursive);
    }
    
    public final void resetCaches() {
        gap = null;
        super.resetCaches();
    }
}
