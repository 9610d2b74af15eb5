package unnamed;

/**
 * Interactive item widget that can respond to focus and input events.
 * Can contain nested content and trigger actions when selected.
 */
public class Item extends Widget 
{
	private String centerKeyLabel;
	private String value;
	private Object data;

	public Item(String name)
	{
		super(name);
	}

	public boolean setAttribute(String name, String value)
	{
		// Both names set the data that fire executes.
		if ("ao".equals(name) || "az".equals(name))
		{
			data = value;
		}
		else if ("ac".equals(name))
		{
			centerKeyLabel = value;
		}
		else if ("v".equals(name))
		{
			this.value = value;
		}
		else
		{
			return super.setAttribute(name, value);
		}

		return true;
	}

	public Object getAttribute(String name)
	{
		if ("v".equals(name))
			return value;
		else if ("ac".equals(name))
			return centerKeyLabel;
		else
			return super.getAttribute(name);
	}

	/**
	 * Gets the raw data associated with this item.
	 */
	public final Object getData()
	{
		return data;
	}

	/**
	 * Sets the raw data for this item.
	 */
	public final void setData(Object data)
	{
		this.data = data;
	}

	public final boolean onInput(byte type, int keys)
	{
		// Consumed only while focused for keys 16 with type 11 or 12, and then only if the item
		// has data to run.
		return isFocused() && keys == 16 && (type == 11 || type == 12) && fire();
	}

	public final boolean onInputLate(byte type, int keys)
	{
		// Takes only input the parent left unhandled: type 11 runs the action, and any other type
		// is consumed without one.
		if (isFocused() && !super.onInputLate(type, keys))
		{
			if (type == 11)
				return fire();
			else
				return true;
		}

		return false;
	}

	public boolean onInputRange(byte type, int x, int y)
	{
		if (isFocused())
			if (type == 20)
			{
				requestFocus(true);
				// Focus is taken x; the input then goes on to the parent as type 24.
				type = 24;
			}
			else if (type == 21 && (isHovered() || !isSelectable()))
			{
				// the item action runs even when the parent already handled the input
				boolean handled = super.onInputRange(type, x, y);
				return fire() || handled;
			}

		return super.onInputRange(type, x, y);
	}

	public boolean fire()
	{
		if (data != null)
		{
			// For "lazy" tags, a loading row is appended to the next sibling (to the parent when
			// there is none) and this item is hidden before the data runs.
			if (tag instanceof String && ((String) tag).startsWith("lazy"))
			{                
                BaseWidget parentNode = nextSibling != null ? nextSibling : parent;

                ListItem loadItem = new ListItem();
                loadItem.setAttribute("id", "ld");
                AnimatedImage anim = new AnimatedImage();
				
				ImageRef pauseIcon = ImageCache.getInstance().getPauseIcon();
				anim.setFrameHeight(pauseIcon.getImage().getWidth());
				anim.setImage(pauseIcon);
				loadItem.appendChild(anim);
				loadItem.appendChild((new TextItem()).setText(Constants.LOADING_TEXT));
				((Item) loadItem).centerKeyLabel = Constants.CANCEL_LABEL;
				loadItem.setData(new Invocation(loadItem, "cancel", new Object[] {this}));
				

				parentNode.appendChild(loadItem);

				Attributes a = new Attributes(new Selector(loadItem.name));
				// Width is the parent width less 15 on each side, e.g. 240 gives 210, with height
				// 16.
				a.add(new Attribute("w", new Spacing(parentNode.getWidth() - 2 * 15, 16)));
				loadItem.setOwnStyle(a);

				// Focus moves to the row before hiding, which would end this item's hover.
				if (isHovered())
					loadItem.requestFocus(false);

				setVisible(false);
				ImageCache.getInstance().addObserver(this);
			}

			DelimitedTokenizer.execute(data, this);                      
			return true;
		}
		else
		{
			return false;
		}
	}

	protected void onFocusGained(BaseWidget node)
	{
		// Focus gain assigns centerKeyLabel with data, and focus loss clears it; both are then forwarded
		// to every child.
		if (centerKeyLabel != null)
			DelimitedTokenizer.assignValue(centerKeyLabel, data, this);

		BaseWidget child = getFirstChild();

		while (child != null)
		{
			child.onFocusGained(node);
			child = child.nextSibling;
		}
	}

	protected void onFocusLost(BaseWidget node)
	{
		if (centerKeyLabel != null)
			DelimitedTokenizer.assignValue(null, null, this);

		BaseWidget child = getFirstChild();

		while (child != null)
		{
			child.onFocusLost(node);
			child = child.nextSibling;
		}
	}
}
