package unnamed;

/**
 * A list item widget that provides default styling for menu entries.
 */
public final class ListItem extends Item
{
	/**
	 * One layout instance is shared by all list items.
	 */
	private static final LayoutManager centeredLayout = new StackLayout(true, Alignment.MIDDLE_CENTER);

	/**
	 * Creates a new list item with default type "l".
	 */
	public ListItem()
	{
		super("l");
	}

	/**
	 * Creates a new list item with specified type.
	 * @param type Menu item type identifier
	 */
	public ListItem(String type)
	{
		super(type);
	}

	protected final Object getDefaultProperty(String name)
	{
		// Defaults: "o" is the shared centered stack layout, and "x" is MIDDLE_CENTER.
		if ("o".equals(name))
			return centeredLayout;
		else if ("x".equals(name))
			return Alignment.MIDDLE_CENTER;
		else
			return super.getDefaultProperty(name);
	}
}
