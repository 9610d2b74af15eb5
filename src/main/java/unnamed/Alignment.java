/*
 * Encodes a placement as bits of one byte: 1, 2 and 4 pick left, center or right, 8, 16 and 32
 * pick bottom, middle or top, and 64 marks stretching. The constructor is private, so the sixteen
 * constants are the only instances and can be compared by reference; combine maps its result back
 * onto one of them. The query methods test single bits or the horizontal and vertical masks, and
 * the offset methods turn a choice into a pixel offset inside a container.
 */
package unnamed;

public final class Alignment {
   
    public static final Alignment BOTTOM_LEFT = new Alignment( (byte) (8 | 1) );
    public static final Alignment BOTTOM_CENTER = new Alignment( (byte) (8 | 2) );
    public static final Alignment BOTTOM_RIGHT = new Alignment( (byte) (8 | 4) );
    public static final Alignment MIDDLE_LEFT = new Alignment( (byte) (16 | 1) );
    public static final Alignment MIDDLE_CENTER = new Alignment( (byte) (16 | 2) );
    public static final Alignment MIDDLE_RIGHT = new Alignment( (byte) (16 | 4) );
    public static final Alignment TOP_LEFT = new Alignment( (byte) (32 | 1) );
    public static final Alignment TOP_CENTER = new Alignment( (byte) (32 | 2) );
    public static final Alignment TOP_RIGHT = new Alignment( (byte) (32 | 4) );
    public static final Alignment STRETCH = new Alignment( (byte) (64) );
    public static final Alignment STRETCH_BOTTOM = new Alignment( (byte) (64 | 8) );
    public static final Alignment STRETCH_LEFT = new Alignment( (byte) (64 | 1) );
    public static final Alignment STRETCH_RIGHT = new Alignment( (byte) (64 | 4) );
    public static final Alignment STRETCH_CENTER = new Alignment( (byte) (64 | 2) );
    public static final Alignment STRETCH_TOP = new Alignment( (byte) (64 | 32) );
    public static final Alignment STRETCH_MIDDLE = new Alignment( (byte) (64 | 16) );


    /**
     * Set once in the constructor; the stretch constants other than STRETCH also carry a position
     * bit, so isStretch and isBottom are both true for STRETCH_BOTTOM.
     */
    private byte flags;


    private Alignment( byte flags ) {
        this.flags = flags;
    }


    public final boolean isBottom() {
        if( (this.flags & 8) == 8 ) return true;
        return false;
    }


    public final boolean isTop() {
        if( (this.flags & 32) == 32 ) return true;
        return false;
    }


    public final boolean isLeft() {
        if( (this.flags & 1) == 1 ) return true;
        return false;
    }


    public final boolean isRight() {
        if( (this.flags & 4) == 4 ) return true;
        return false;
    }


    /**
     * Mask 7 covers the left, center and right bits; the 56 in hasVertical covers bottom, middle
     * and top.
     */
    public final boolean hasHorizontal() {
        if( (this.flags & 7) != 0 ) return true;
        return false;
    }


    public final boolean hasVertical() {
        if( (this.flags & 56) != 0 ) return true;
        return false;
    }


    public final boolean isCenterX() {
    	if( (this.flags & 2) == 2 ) return true;
    	return false;
    }


    public final boolean isCenterY() {
    	if( (this.flags & 16) == 16 ) return true;
    	return false;
    }    


    public final boolean isStretch() {
    	if( (this.flags & 64) == 64 ) return true;
    	return false;
    }


    /**
     * Center wins over right, and anything else gives 0; with canvas 100 and content 31, center
     * gives 69 / 2 = 34 and right gives 69. Content wider than the canvas yields a negative
     * offset.
     */
    public final int horizontalOffset( int canvasWidth, int contentWidth ) {
        if( isCenterX() ) return (canvasWidth - contentWidth) / 2;
        if( isRight() )   return canvasWidth - contentWidth;
        return 0;
    }


    /**
     * Only center and top move the content, so bottom or no vertical bit gives 0 and the offset
     * counts from the bottom edge; canvas 80, content 20 and top gives 60.
     */
    public final int verticalOffset( int canvasHeight, int contentHeight ) {
        if( isCenterY() ) return (canvasHeight - contentHeight) / 2;
        if( isTop() )     return canvasHeight - contentHeight;
        return 0;
    }


    public static Alignment combine( Alignment verticalSource, Alignment horizontalSource ) {
        if( verticalSource == null || horizontalSource == null ) return null;

        // Vertical bits come from verticalSource and horizontal bits from horizontalSource. The
        // stretch bit of either one is dropped.
        int newFlags = verticalSource.flags & 56 | horizontalSource.flags & 7;

        // Combinations matching no constant fall back to STRETCH: combine(TOP_RIGHT, BOTTOM_LEFT)
        // gives 32 | 1 = 33, which is TOP_LEFT, while combine(STRETCH_LEFT, TOP_CENTER) has no
        // vertical bits, gives 2 and returns STRETCH.
        Alignment result = STRETCH;
        if( newFlags == BOTTOM_LEFT.flags ) result = BOTTOM_LEFT;
        else if( newFlags == BOTTOM_CENTER.flags ) result = BOTTOM_CENTER;
        else if( newFlags == BOTTOM_RIGHT.flags ) result = BOTTOM_RIGHT;
        else if( newFlags == MIDDLE_LEFT.flags ) result = MIDDLE_LEFT;
        else if( newFlags == MIDDLE_CENTER.flags ) result = MIDDLE_CENTER;
        else if( newFlags == MIDDLE_RIGHT.flags ) result = MIDDLE_RIGHT;
        else if( newFlags == TOP_LEFT.flags ) result = TOP_LEFT;
        else if( newFlags == TOP_CENTER.flags ) result = TOP_CENTER;
        else if( newFlags == TOP_RIGHT.flags ) result = TOP_RIGHT;

        return result;
    }
    
}
