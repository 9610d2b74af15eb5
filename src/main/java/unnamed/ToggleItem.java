package unnamed;

/**
 * A toggle item that can be checked/unchecked and triggers actions on state change.
 */
public class ToggleItem extends Item
{
	private boolean checked = false;
	/** Action to perform when checked */
	private String checkedAction;
	/** Action to perform when unchecked */
	private String uncheckedAction;
	private static String[] states = {"hover", "disabled", "selected"};

	/**
	 * Creates a new toggle item with default type "m".
	 */
	public ToggleItem()
	{
		super("m");
	}

	/**
	 * Creates a new toggle item with specified type.
	 * @param type Item type identifier
	 */
	public ToggleItem(String type)
	{
		super(type);
	}

	public boolean setAttribute(String name, String value)
	{
		if ("s".equals(name))
		{
			// Goes through setChecked, so the matching action runs if the state changes.
			setChecked(DelimitedTokenizer.parseTrue(value));
			return true;
		}
		else if ("av".equals(name))
		{
			checkedAction = value;
			return true;
		}
		else if ("aw".equals(name))
		{
			uncheckedAction = value;
			return true;
		}
		else
		{
			return super.setAttribute(name, value);
		}
	}

	public Object getAttribute(String name)
	{
		return "s".equals(name) ? new Boolean(checked) : super.getAttribute(name);
	}

	public final boolean matchesStyle(String style)
	{
		return "selected".equals(style) ? checked : super.matchesStyle(style);
	}

	/**
	 * Returns the checked state of this item.
	 */
	public final boolean isChecked()
	{
		return checked;
	}

	/**
	 * Sets the checked state and triggers appropriate action.
	 * @param checked New checked state
	 */
	public void setChecked(boolean checked)
	{
		// Actions run only on a real change; setting the same state does nothing.
		if (this.checked != checked)
		{
			this.checked = checked;
			// The widget is invalidated before the action runs, so the action sees the new state.
			invalidate(true);
			if (checked && checkedAction != null)
				DelimitedTokenizer.execute(checkedAction, this);
			else if (!checked && uncheckedAction != null)
				DelimitedTokenizer.execute(uncheckedAction, this);
		}
	}

	public final boolean fire()
	{
		// Toggles, takes focus, then runs the item's data. It always returns true, even without
		// data.
		setChecked(!checked);
		requestFocus(true);
		super.fire();
		return true;
	}
}
