package unnamed;

/** Margin, padding or border widths of a widget, in pixels. */
public final class Insets {
	public int top, left, bottom, right;

	public Insets() {
	}

	/** Takes the values in the order of the style sheet: top, right, bottom, left. */
	public Insets(int top, int right, int bottom, int left) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}
}
