package unnamed;

/**
 * This class represents the header section of a MenuItem, managing
 * the display of the currently selected value and transitions when
 * the menu is expanding/collapsing.
 */
final class Header extends BaseWidget
{
	private final MenuItem menu;

	Header(MenuItem menu, String id)
	{
		super(id);
		this.menu = menu;
	}

	public final Spacing getPosition()
	{
		// The header takes its position from the active value while one is set.
		if (menu.activeValue != null)
			return menu.activeValue.getPosition();
		else
			return super.getPosition();
	}

	public final LayoutManager getLayout()
	{
		if (!menu.active)
		{
			if (menu.activeValue != null)
			{
				// Children are taken from the active value only when the header is empty or holds
				// only the placeholder. This happens while layout is computed, and only while the
				// menu is collapsed.
				if (getFirstChild() == null || getFirstChild() == menu.placeholder)
				{
					adoptChildren(menu.activeValue);
					menu.placeholder = null;
				}

				return menu.activeValue.getLayout();
			}
			else if (getFirstChild() == null)
			{
				// A placeholder is shown while no value is selected; it is replaced once one is.
				menu.placeholder = (new TextItem()).setText(Constants.CHOOSE_PLACEHOLDER);
				appendChild(menu.placeholder);
			}
		}

		return super.getLayout();
	}
}
