package unnamed;

/** A pair of values: a widget's size, or its position and the gaps between children. */
public final class Spacing {
	public int width, height;

	public Spacing() {
	}

	public Spacing(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
