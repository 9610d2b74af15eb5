package unnamed;

/**
 * Base class for all UI widgets that can respond to focus and user input.
 * Supports selection, focus states, and basic widget interactions.
 */
public class Widget extends BaseWidget implements Expirable
{
	/** Widget flags: 1 selectable, 2 hovered, 4 enabled, 8 focus request pending */
	private int stateFlags = 5;
	private static String[] states = {"hover", "disabled", "first", "last"};
	private String hoverInAction;
	private String hoverOutAction;

	public Widget() {}

	public Widget(String tag)
	{
		super(tag);
	}

	/**
	 * Sets widget state based on attribute name-value pairs.
	 * Handles the hover actions, the enabled bit, the selectable bit and a focus request.
	 */
	public boolean setAttribute(String name, String value)
	{
		if ("am".equals(name))
			hoverInAction = value;
		else if ("an".equals(name))
			hoverOutAction = value;
		else if ("ba".equals(name))
			setFocused(DelimitedTokenizer.parseTrue(value));
		else if ("aq".equals(name))
		{
			if (DelimitedTokenizer.parseTrue(value))
			{
				stateFlags |= 1;
			}
			else
			{
				stateFlags &= ~1;
				// Turning bit 1 off also ends any hover on this widget.
				releaseHover();
			}
		}
		else if ("w".equals(name))
		{
			if (DelimitedTokenizer.parseTrue(value))
				requestFocus(false);
		}
		else
			return super.setAttribute(name, value);

		return true;
	}

	public Object getAttribute(String name)
	{
		// Reading "w" reports bit 2 (hover), while writing "w" true calls requestFocus instead.
		return "w".equals(name) ? (isHovered() ? "true" : "false") : super.getAttribute(name);
	}

	public boolean isSelectable()
	{
		// Needs both bit 1 and bit 4. The initial value 5 sets both, so a new widget is
		// selectable.
		return (stateFlags & 5) == 5;
	}

	public final boolean isHovered()
	{
		return (stateFlags & 2) != 0;
	}

	public final boolean isFocused()
	{
		return (stateFlags & 4) != 0;
	}

	/**
	 * Sets bit 4, the enabled state; the "disabled" style matches while it is off.
	 * Updates widget appearance and manages current widget reference.
	 */
	public final void setFocused(boolean focused)
	{
		if (focused)
		{
			stateFlags |= 4;
			invalidate(true);
		}
		else
		{
			stateFlags &= ~4;
			invalidate(true);

			UiController controller;
			// On being disabled, the screen's current widget is also cleared if it is this one.
			if ((controller = getScreen()) != null && controller.getCurrent() == this)
				controller.setCurrent(null);
		}
	}

	public final String[] getStyleNames()
	{
		return states;
	}

	public boolean matchesStyle(String constraint)
	{
		if ("hover".equals(constraint))
		{
			return isHovered();
		}
		else if ("disabled".equals(constraint))
		{
			return !isFocused();
		}
		else if ("first".equals(constraint))
		{
			// A ScrollArrow neighbour counts as a boundary for first and last.
			return prevSibling == null || prevSibling instanceof ScrollArrow;
		}
		else if ("last".equals(constraint))
		{
			return nextSibling == null || nextSibling instanceof ScrollArrow;
		}

		return false;
	}

	/**
	 * Releases hover state by triggering hover out actions.
	 */
	private void releaseHover()
	{
		UiController controller;

		if (isHovered() && (controller = getScreen()) != null)
		{
			// Focus is moved forward, then back if it is still here. Current is cleared only if
			// this widget is still current after both.
			controller.moveFocus(true, null);

			if (controller.getCurrent() == this)
			{
				controller.moveFocus(false, null);

				if (controller.getCurrent() == this)
					controller.setCurrent(null);
			}
		}
	}

	public final void removeFromParent()
	{
		// Hover is released while getScreen still resolves, before the widget leaves its parent.
		releaseHover();
		super.removeFromParent();
	}

	public final void requestFocus(boolean skipScroll)
	{
		if (isSelectable())
		{
			UiController controller;

			if ((controller = getScreen()) != null)
			{
				FocusManager fm;

				// When skipScroll is false, the focus manager first scrolls this widget into view.
				if (!skipScroll && (fm = getFocusManager()) != null)
					fm.scrollToChild(this, false);

				controller.setCurrent(this);
			}
			else
			{
				// With no screen, bit 8 records the request. It is flushed on registration or on
				// refresh.
				stateFlags |= 8;
			}
		}
	}

	public final boolean onInputByte(byte type)
	{
		switch (type)
		{
			case 30:
				// Bit 2 is set before the hover action runs, so the action sees isHovered
				// true.
				stateFlags |= 2;
				invalidate(true);

				if (hoverInAction != null)
					DelimitedTokenizer.execute(hoverInAction, this);

				notifyFocus(this, true);
				break;

			case 31:
				stateFlags &= ~2;
				invalidate(true);

				if (hoverOutAction != null)
					DelimitedTokenizer.execute(hoverOutAction, this);

				notifyFocus(this, false);
				break;

			default:
				return super.onInputByte(type);
		}

		return true;
	}

	public boolean onInputRange(byte type, int x, int y)
	{
		// Type 21 on a selectable widget takes focus and is consumed.
		if (isSelectable() && type == 21)
		{
			requestFocus(true);
			return true;
		}
		else
			return super.onInputRange(type, x, y);
	}

	/**
	 * Called when registered with a screen.
	 * Handles a focus request made while no screen was available.
	 */
	protected void registerWithScreen(BaseWidget parent)
	{
		super.registerWithScreen(parent);
		flushPendingFocus();
	}

	/**
	 * If a focus request is pending, clears it and schedules this widget
	 * so that it takes the focus.
	 */
	private void flushPendingFocus()
	{
		if ((stateFlags & 8) != 0)
		{
			// Masking with 7 clears bit 8 and keeps bits 1, 2 and 4. The task then takes focus
			// once on the scheduler thread.
			stateFlags &= 7;
			Scheduler.instance.addTask(this);
		}
	}

	public boolean isExpired()
	{
		if (isInNavigator())
			requestFocus(false);

		// Always true, so the scheduler runs this task exactly once.
		return true;
	}

	/**
	 * Refreshes widget state and processes a pending focus request.
	 */
	protected void refresh()
	{
		super.refresh();
		flushPendingFocus();
	}

	protected final void unregisterFromScreen(BaseWidget parent)
	{
		UiController controller;

		// Current is cleared before unregistering, while getScreen still resolves.
		if ((controller = getScreen()) != null && controller.getCurrent() == this)
			controller.setCurrent(null);

		super.unregisterFromScreen(parent);
	}

	public void setVisible(boolean visible)
	{
		UiController controller;

		// Only hiding touches the screen's current widget; showing leaves it as is.
		if (!visible && (controller = getScreen()) != null && controller.getCurrent() == this)
			controller.setCurrent(null);

		super.setVisible(visible);
	}
}
