package unnamed;

final class ScreenBodyPane extends Widget2 {
	private Object cachedValue;
	private final CountdownScreen screen;

	ScreenBodyPane(CountdownScreen screen) {
		this.screen = screen;
	}

	/**
	 * Property lookups go to the screen, so the body takes the screen's styles.
	 */
	protected final Object lookupProperty(String name, boolean other) {
		return screen.lookupProperty(name, other);
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Once taller than the screen, the body switches to default constraints and keeps them
		// from then on.
		if (height > screen.getHeight()) {
			cachedValue = CellConstraints.DEFAULT;
		}
	}

	public final Object getExtra() {
		if (cachedValue == null) {
			cachedValue = super.getExtra();
		}
		return cachedValue;
	}
}
