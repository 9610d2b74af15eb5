package unnamed;

/**
 * This class represents the overlay layer of the Navigator.
 * It uses a table layout to arrange its children.
 * 
 * When widgets are added or removed from this layer, it automatically
 * manages the navigation stack in the parent Navigator.
 */
final class NavigatorLayer extends BaseWidget
{
	/** Reference to parent navigator */
	private final Navigator navigator;

	/**
	 * Creates a new NavigatorLayer attached to the given navigator.
	 * @param navigator Parent navigator that owns this layer
	 */
	public NavigatorLayer(Navigator navigator)
	{
		this.navigator = navigator;
		// parent is set directly, so the layer reaches the navigator without being in its
		// children.
		this.parent = navigator;
	}

	/**
	 * Returns table layout handler for positioning overlay widgets.
	 * @see TableLayout
	 */
	public final LayoutManager getLayout()
	{
		return TableLayout.INSTANCE;
	}

	protected final void onChildAttached(BaseWidget child)
	{
		super.onChildAttached(child);

		UiController controller;
		// A screen found on the child enters the navigator history; detaching removes it, keeping
		// the history in step with the overlay.
		if ((controller = child.getScreen()) != null)
			navigator.pushScreen(controller);
	}

	protected final void onChildDetached(BaseWidget child)
	{
		UiController controller;
		if ((controller = child.getScreen()) != null)
			navigator.removeScreen(controller);
	}
}
