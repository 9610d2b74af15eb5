package unnamed;

final class ScreenKeyHandler extends UiController {
	private final CountdownScreen screen;

	ScreenKeyHandler(CountdownScreen screen, BaseWidget widget) {
		super(widget);
		this.screen = screen;
	}

	/**
	 * Always returns true, so no key passes beyond this screen. Types 11 and 12 with key code 32 or 64
	 * activate the matching visible button.
	 */
	public final boolean handleKey(byte type, int keyCode) {
		if (!super.handleKey(type, keyCode)) {
			switch (type) {
				case 11:
				case 12: {
					if (keyCode != 32 && keyCode != 64) {
						break;
					}
					ListMenu button;
					if ((button = screen.getButtonByKey(keyCode)) != null && button.isVisibleInTree()) {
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
