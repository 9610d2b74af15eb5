package unnamed;

/**
 * This class represents a menu widget that combines a value header with a selection list.
 * It manages the display and interaction between two components:
 * - A header (value display)
 * - A selection list (available options)
 * 
 * When active, the menu shows the selection list in the navigator's overlay layer,
 * and when a selection is made or the list is closed, it returns to showing just
 * the value header.
 *
 * @see ContentPanel The panel that handles the selection UI
 * @see SelectionHandler The handler managing menu selection
 */
public final class MenuItem extends Item
{
	/** Header widget that displays the menu header content */
	final BaseWidget header;
	/** Panel that contains the selection list */
	final CountdownScreen body;
	/** Handler managing the selection list */
	private final ChoiceGroup choiceGroup;
	/** Currently active value item */
	ValueItem activeValue = null;
	/** Placeholder for pending content */
	BaseWidget placeholder;
	/** Whether the menu is currently expanded */
	boolean active = false;

	/**
	 * Creates a new menu widget with empty header and selection handler.
	 * Initializes a new panel for displaying the selection list.
	 */
	public MenuItem()
	{
		super("bd");
		header = new Header(this, "bf");
		// super is needed because this class's appendChild drops children.
		super.appendChild(header);
		body = new ContentPanel(this);
		
		body.deadline = -1;

		ListMenu lm = body.getPrimaryButton();
		lm.appendChild(new TextItem().setText(Constants.SELECT_LABEL));

		lm = body.getSecondaryButton();
		lm.appendChild(new TextItem().setText(Constants.CANCEL_LABEL));

		FocusManager fm = new FocusManager();
		// The panel holds a FocusManager, which holds the SelectionHandler.
		body.appendChild(fm);
		choiceGroup = new SelectionHandler(this, "bh");
		fm.appendChild(choiceGroup);
	}

	public final Object getAttribute(String name)
	{
		if ("t".equals(name))
			return header.getAttribute("t");
		else
			return super.getAttribute(name);
	}

	public final BaseWidget findNamed(String id)
	{
		if ("bf".equals(id))
			return header;
		else if ("bh".equals(id))
			return choiceGroup;
		else
			return super.findNamed(id);
	}

	/**
	 * Returns the grid layout handler for positioning menu components.
	 */
	public final LayoutManager getLayout()
	{
		return GridLayout.SINGLE_COLUMN;
	}

	public final BaseWidget findByTag(Object tag)
	{
		// The panel is searched first, so tags in the list are found even while it is not in the
		// tree.
		BaseWidget found = body.findByTag(tag);
		return found == null ? super.findByTag(tag) : found;
	}

	/**
	 * Disabled due to internal children management.
	 */
	public final BaseWidget appendChild(BaseWidget child)
	{
		// The child is dropped; returning this keeps chained calls working.
		return this;
	}

	public final void resetCaches()
	{
		super.resetCaches();
		// The panel is not a child, so it needs its own reset.
		body.resetCaches();
	}

	/**
	 * Expands the menu by moving the selection panel to the navigator's
	 * overlay layer, if a navigator is available.
	 */
	public final boolean fire()
	{
		Navigator navigator;

		if ((navigator = AppController.getCanvas().getNavigator()) != null)
		{
			// The active value takes back its children from the header before the list is shown.
			if (activeValue != null)
				activeValue.adoptChildren(header);

			active = true;
			navigator.addToLayer(body);
		}

		// The item data still runs when no navigator is available.
		return super.fire();
	}
}
