package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * The Navigator class manages the navigation flow and content presentation in the application.
 * It maintains a history stack of screens and controls the transitions between them.
 * Widgets shown on top of the content are kept in a separate overlay layer.
 */
public final class Navigator extends BaseWidget implements Expirable
{
	/** Stack storing navigation history */
	private final Stack history;
	/** Default screen shown when history is empty */
	private UiController defaultScreen;
	/** Main content layer */
	private Container content;

	/**
	 * Get the current size of the navigation history stack
	 */
	public final int getHistorySize()
	{
		return history.size();
	}

	/** Layer used for overlays */
	private final NavigatorLayer layer;

	public Navigator()
	{
		super("o");
		history = new Stack();
		defaultScreen = null;
		// The layer is not a child; setBounds keeps its bounds in step with the navigator.
		layer = new NavigatorLayer(this);
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		layer.setBounds(x, y, width, height);
	}

	public final boolean isInNavigator()
	{
		return true;
	}

	/** Returns the current content frame */
	public final Container getContent()
	{
		return content;
	}

	/**
	 * Sets the content of the Navigator, detaching the previous content and
	 * removing all overlay widgets. If the new content provides a transition,
	 * it is passed to the canvas.
	 * @param container The new content frame.
	 */
	public final void setContent(Container container)
	{
		if (content == container)
			return;
		
		Container oldContent = content;
		content = container;
		AppCanvas canvas = AppController.getCanvas();
		// Stays true only when there was no previous content; the first content never slides.
		boolean firstUpdate = true;
		ImageTransition t;
		if (oldContent != null)
		{
			oldContent.removeFromParent();
			firstUpdate = false;
		}
		// Every content change removes all overlay widgets.
		removeChildrenNamed(null);
		if (content != null)
		{
			// Without a transition, the content is shown at once and a layout is flagged. With
			// one, the canvas drives it and activate is not called here.
			if ((t = content.getImageTransition()) == null)
			{
				canvas.pendingLayout = true;
				content.activate();
			}
			else 
			{
				// Without effects, or on the first content, the slide is dropped. Content restored
				// from history gets the slide. Otherwise the content's own transition is used.
				if (firstUpdate || !AppController.effectsOn)
					t = t.forMode(0);
				else if (content.fromHistory)
					t = t.forMode(1);

				canvas.setTransition(t);
			}
            
			// super is needed because this class's appendChild ignores children.
			super.appendChild(content);
			canvas.refresh(true);
		}
	}

	public final BaseWidget findByTag(Object tag)
	{
		BaseWidget t;
		// Content is searched before the overlay layer.
		if ((t = super.findByTag(tag)) == null)
			t = layer.findByTag(tag);
		return t;
	}

	/**
	 * Always null for the navigator.
	 */
	public final UiController getScreen()
	{
		return null;
	}

	/**
	 * Returns the top screen of the history, or the default screen when
	 * the history is empty.
	 */
	public final UiController currentScreen()
	{
		// defaultScreen is null before attach to a screen and after detach.
		return history.isEmpty() ? defaultScreen : (UiController) history.lastElement();
	}

	/**
	 * Adds a screen to navigation history.
	 * If screen is null or already in stack, it is ignored. If screen 
	 * has no current widget, {@link UiController#reset()} moves the focus to its first one.
	 * @param screen The screen to add to history
	 */
	public final void pushScreen(UiController screen)
	{
		// Duplicates are ignored, so a screen appears in the history at most once.
		if (screen != null && !history.contains(screen))
		{
			history.push(screen);

			if (screen.getCurrent() == null)
				screen.reset();
		}
	}

	/**
	 * Removes a screen from history if present.
	 * @param screen The screen to remove
	 */
	public final void removeScreen(UiController screen)
	{
		history.removeElement(screen);
	}

	/** 
	 * Table layout manager 
	 * @see TableLayout
	 */
	public final LayoutManager getLayout()
	{
		return TableLayout.INSTANCE;
	}

	/** @return null */
	public final Object getExtra()
	{
		return null;
	}

	/** @return The shared default margin insets */
	public final Insets getMargin()
	{
		return emptyInsets;
	}

	/** @return The shared default padding insets */
	public final Insets getPadding()
	{
		return defaultMargin;
	}

	/** @return The shared default border insets */
	public final Insets getBorder()
	{
		return defaultPadding;
	}

	/** No style bindings, so every property lookup goes to the parent or the defaults */
	protected final Attributes[] getBindings()
	{
		return null;
	}

	/**
	 * Adds a widget to the overlay layer. Use to show temporary
	 * messages, alerts, dialogs in addition to the main content.
	 * @param item Widget to overlay on content
	 * @see NavigatorLayer
	 */
	public final void addToLayer(BaseWidget item)
	{
		layer.appendChild(item);
	}

	/**
	 * Note: Navigator children collections should never be manipulated directly. 
     * Use {@link #setContent} to replace or {@link #addToLayer} to append / removed
     * child widgets from Navigator.
	 */
	public final BaseWidget appendChild(BaseWidget childNode) { return null; }	

    /**
     * Clears the current screen, the history and the content. */
    public final void removeAllChildren()
	{
		// Runs before the history is emptied, since currentScreen reads the history top.
		if (currentScreen() != null)
			currentScreen().clearCurrent();
		history.removeAllElements();
		setContent(null);
	}        

	/**
	 * Returns the current widget of the topmost countdown screen in the
	 * overlay layer, or of the content's screen if there is none.
     * @see #addToLayer
	 * @return Top widget
	 */
	public final BaseWidget getTopWidget()
	{
		// Walks the overlay from the topmost (last) child down.
		BaseWidget last = layer.lastChild;
		BaseWidget current = null;

		while (last != null)
		{
			if (last instanceof CountdownScreen)
			{
				current = last.getScreen().getCurrent();
				break;
			}

			last = last.prevSibling;
		}

		if (current == null)
			current = content.getScreen().getCurrent();

		return current;
	}

	/**
	 * Removes widgets by name from the overlay layer.
	 * @param name Widget name to remove, null to remove all overlay widgets
	 * @see NavigatorLayer
	 */
	public final void removeChildrenNamed(String name)
	{
		BaseWidget child = layer.getFirstChild();

		while (child != null)
		{
			if (name == null || name.equals(child.getName()))
			{
				// nextSibling is read before removal so the walk continues past the removed child.
				BaseWidget next = child.nextSibling;
				child.removeFromParent();
				child = next;
			}
			else
				child = child.nextSibling;
		}
	}

	/**
	 * Marks layout as dirty and requests relayout.
	 * This method invalidates the current layout and schedules a layout update,
	 * which will be processed in the next frame.
	 */
	public final void markDirty()
	{
		super.markDirty();
		System.out.println("mark revalidate next frame");
		AppController.getCanvas().requestRelayout();
	}

	/**
	 * Refresh navigator and overlay layer
	 */
	public final void refresh()
	{
		super.refresh();
		layer.refresh();
	}

	/**
	 * Forwards the repaint request to the canvas.
	 */
	protected final void repaintRegion(int x, int y, int width, int height)
	{
		AppController.getCanvas().repaintRegion(x, y, width, height);
	}

	public final void paintTree(Graphics g)
	{
        // Without content nothing is painted, not even the overlay.
        if (content != null)
		{
			if (getBackgroundColor() == null)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			super.paintTree(g);
			layer.paintTree(g);
		}
	}

	/**
	 * Paints only the background.
	 */
	public final void paintWidget(Graphics g)
	{
		paintBackground(g);
	}

	protected final void onChildAttached(BaseWidget child)
	{
		super.onChildAttached(child);
		UiController controller;

		// Registers only when the attached child has a screen. isExpired returns true, so the task
		// runs once on the scheduler thread.
		if ((controller = child.getScreen()) != null)
		{
			defaultScreen = controller;
			Scheduler.instance.addTask(this);
		}
	}

	public final boolean isExpired()
	{
		// Resets the default screen's focus if it has no current widget by the first poll.
		if (defaultScreen != null && defaultScreen.getCurrent() == null)
			defaultScreen.reset();

		return true;
	}

	protected final void onChildDetached(BaseWidget child)
	{
		// With no default screen, currentScreen returns null once the history is empty.
		defaultScreen = null;
	}
}
