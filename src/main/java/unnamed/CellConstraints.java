/*
 * Per-child settings that TableLayout reads: an alignment, a pixel offset and width and height
 * hints. DEFAULT fills the cell with hints of Fixed.ONE, while the one-argument constructor passes
 * -1 so the child is measured.
 */
package unnamed;

public final class CellConstraints {
    public static final CellConstraints DEFAULT = new CellConstraints(Alignment.BOTTOM_LEFT, Fixed.ONE, Fixed.ONE);
    public int offsetX,
            offsetY;
    public Alignment alignment;
    public int widthHint,
            heightHint;

    public CellConstraints(Alignment alignment) {
        this(alignment, -1, -1);
    }

    public CellConstraints(Alignment alignment, int widthHint, int heightHint) {
        this.alignment = alignment;
        this.widthHint = widthHint;
        this.heightHint = heightHint;
    }
}
