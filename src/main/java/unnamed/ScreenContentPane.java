/*
 * A content pane of a CountdownScreen that lays out its children with TableLayout and sits at
 * Anchor.CENTER.
 */
package unnamed;

final class ScreenContentPane extends BaseWidget {
	ScreenContentPane(CountdownScreen screen) {

	}

	public final LayoutManager getLayout() {
		return TableLayout.INSTANCE;
	}

	public final Object getExtra() {
		return Anchor.CENTER;
	}
}
