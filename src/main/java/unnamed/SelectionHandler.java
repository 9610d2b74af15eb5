package unnamed;

/**
 * Handler for managing selection state in MenuItem.
 * Manages the selection state of the ValueItem and ContentPanel and handles state transitions.
 */

final class SelectionHandler extends ChoiceGroup
{
	/** Parent menu item */
	private final MenuItem menu;

	SelectionHandler(MenuItem menu, String id)
	{
		super(id);
		this.menu = menu;
	}

	public final void select(ValueItem item, boolean notify)
	{
		if (item != menu.activeValue)
		{
			// The previous value gets its children back from the header only if it has none of its
			// own.
			if (menu.activeValue != null && menu.activeValue.getFirstChild() == null)
				menu.activeValue.adoptChildren(menu.header);
		
			menu.activeValue = item;
		}
        
        menu.header.markDirty();
		super.select(item, notify);
		menu.active = false;
		// Every select, including of the current value, collapses the menu and detaches the panel.
		menu.body.removeFromParent();
	}
}
