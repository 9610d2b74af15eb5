package unnamed;

/** A widget's measured size; layouts chain them through next. */
public final class Size {
	public int width, height;
	public Size next;
	public final Widget2 widget;

	public Size(Widget2 widget) {
		this.widget = widget;
	}
}
