package unnamed;

/**
 * Panel that displays the selection list for the MenuItem.
 * This panel is added to the navigator layer when the menu is expanded.
 */
final class ContentPanel extends CountdownScreen
{
	/** Parent menu item */
	private final MenuItem menu;

	ContentPanel(MenuItem menu)
	{
		this.menu = menu;
	}

	protected final void onSelectionChanged(boolean primary)
	{
		if (primary)
		{
			UiController controller;

			if ((controller = getScreen()) != null)
				controller.handleKey((byte) 11, 16);

			menu.active = false;
		}
		else
		{
			// On deselection, the header takes the active value's children again.
			menu.header.adoptChildren(menu.activeValue);
		}
	}
}
