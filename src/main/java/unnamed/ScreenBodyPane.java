/*
 * A body pane that takes every property lookup from its screen and caches its layout extra. Once
 * it is given a height above the screen's height, the extra becomes CellConstraints.DEFAULT, and
 * the cache keeps that value.
 */
package unnamed;

final class ScreenBodyPane extends BaseWidget {
	private Object cachedExtra;
	private final CountdownScreen screen;

	ScreenBodyPane(CountdownScreen screen) {
		this.screen = screen;
	}

	protected final Object lookupProperty(String name, boolean inherit) {
		return screen.lookupProperty(name, inherit);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (height > screen.getHeight()) {
			cachedExtra = CellConstraints.DEFAULT;
		}
	}

	public final Object getExtra() {
		if (cachedExtra == null) {
			cachedExtra = super.getExtra();
		}
		return cachedExtra;
	}
}
