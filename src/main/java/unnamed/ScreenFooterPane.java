/*
 * A footer pane for a screen's buttons, laid out with TableLayout at Anchor.SOUTH. It is always
 * named "aq", whatever name it is built with.
 */
package unnamed;

final class ScreenFooterPane extends BaseWidget {

	ScreenFooterPane(CountdownScreen screen, String name) {
		super(name);
	}

	public final String getName() {
		return "aq";
	}

	public final LayoutManager getLayout() {
		return TableLayout.INSTANCE;
	}

	public final Object getExtra() {
		return Anchor.SOUTH;
	}
}
