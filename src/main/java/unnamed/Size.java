package unnamed;

/** A widget's measured size; layouts chain them through next. */
public final class Size {
	public int width, height;
	public Size next;
	public final BaseWidget widget;

	public Size(BaseWidget widget) {
		this.widget = widget;
	}
}
