package unnamed;

final class ScreenKeyHandler extends UiController {
	private final CountdownScreen screen;

	ScreenKeyHandler(CountdownScreen screen, Widget2 widget) {
		super(widget);
		this.screen = screen;
	}

	/**
	 * Always returns true, so no key passes beyond this screen. Keys 11 and 12 with mode 32 or 64
	 * activate the matching visible button.
	 */
	public final boolean handleKey(byte key, int mode) {
		if (!super.handleKey(key, mode)) {
			switch (key) {
				case 11:
				case 12: {
					if (mode != 32 && mode != 64) {
						break;
					}
					ListMenu button;
					if ((button = screen.getButtonByKey(mode)) != null && button.isVisibleInTree()) {
						button.fire();
					}
					return true;
				}
				default:
					break;
			}
		}
		return true;
	}
}
