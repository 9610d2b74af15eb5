package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base class of the widgets organized as a tree. The widgets take
 *  their layout and painting values from the matching CSS-like
 *  style attributes. */
public class BaseWidget {
	/** The number of running ScrollAnimations */
	protected static int runningAnimations = 0;

	/* Default CSS-like values */
	
	/** The default layout */
	private static final LayoutManager defaultLayout = new StackLayout();
	
	/** Empty insets */
	protected static final Insets emptyInsets = new Insets();

	/** Default margin */
	protected static final Insets defaultMargin = emptyInsets;

	/** Default padding */
	protected static final Insets defaultPadding = emptyInsets;

	/** Default size */
	protected static final Spacing defaultSize = new Spacing();

	/** Default position */
	protected static final Spacing defaultPosition = defaultSize;
	
	/** Default alignment */
	protected static final Alignment defaultAlign = Alignment.BOTTOM_LEFT; 
	/**
	 * The align list used for background images when no "g" entry is set.
	 */
	private static Alignment defaultAligns[] = { Alignment.STRETCH };
	
	/** Setting which allows to define a visible
	 * name for an internal widget */
	public final String name;

	/** This counter defines the unique values of the
	 * tags assigned to the elements. */
	private static int idCounter = 0;

	/** An external tag associated with the widget */
	public Object tag;
	
	/** The style class, matched by the class part of a style selector */
	public String styleClass;

	/** Widgets build a doubly-linked tree structure */
	public BaseWidget parent;
	/** The left sibling */
	public BaseWidget prevSibling;
	/** The right sibling */
	public BaseWidget nextSibling;
	/** The first child */
	public BaseWidget firstChild;
	/** The last child */
	public BaseWidget lastChild;

	/** The offset from the parent's left edge */
	public int offsetX;
	/** The offset from the parent's top edge */
	public int offsetY;

	/** The computed width, set by the widget's layout */
	protected int width;
	/** The computed height, set by the widget's layout */
	protected int height;

	/** The widget's own style, tried before the matching style sheet bindings */
	private Attributes ownStyle;

	/* Internal caches */

	/** The last maximal width with which this widget has been measured */
	protected int lastMaxWidth = -1;
	/** The list of the approved style entries */
	private Attributes[] bindings = null;
	/** The last computed size, used to respond
	 * to <tt>measure()</tt> calls. */
	private Size measureBuffer = null;
	/** The flags: the lower 16 bits mark the cached values, 0x10000 is
	 * the visibility, 0x20000 marks a needed layout, 0x40000 and
	 * 0x80000 fix the x and y offsets */
	protected int flags = 0x30000;
	/** Cached: the "o" attribute (layout) */
	private LayoutManager layoutCache;
	/** Cached: the "p" attribute (extra) */
	private Object extraCache;	
	/** Cached: the "q" attribute */
	private Insets marginCache;
	/** Cached: the "r" attribute */
	private Insets paddingCache;
	/** Cached: the "s" attribute */
	private Insets borderCache;
	/** Cached: sum of the three above */
	private Insets totalInsets;
	/** Cached: the "w" attribute (size) */
	private Spacing sizeCache;
	/** Cached: the "j" attribute (border colors) */
	private Integer[] borderColors;
	/** Cached: the "l" attribute (border images) */
	private ImageRef[] borderImages;
	/** Cached: the "m" attribute, aligns for the extra {@link #borderImages} */
	private Alignment[] borderAligns;
	/** Cached: the "e" attribute (background color) */
	private Integer backgroundColorCache;
	/** Cached: the "k" attribute (background images) */
	private ImageRef[] backgroundImages;
	/** Cached: the "g" attribute, aligns for {@link #backgroundImages} */
	private Alignment[] backgroundAligns;
	/** Cached: the "t" attribute (position) */
	private Spacing positionCache;
	/** Cached: the "x" attribute (alignment) */
	private Alignment alignCache;

	/** Public constructor, sets the name to 'j' */
	public BaseWidget() {
		this("j");
	}

	/** Public constructor, sets the name */
	public BaseWidget(String name) {
		this.name = name;
		// Widgets that are not TextBlocks get a unique Integer tag, which an "id" attribute later
		// replaces.
		if(!(this instanceof TextBlock)) {
			this.tag = new Integer(idCounter++);
		}
	}
	
	/** Named lookup hook; the base implementation returns null */
	public BaseWidget findNamed(String id) {
		return null;
	}
	
	/* Primary reflection */
	
	/** The attribute setter, modifies the existing instances.
	 * @return True if the key was accepted */
	public boolean setAttribute(String key, String value) {
		if("id".equals(key)) {
			tag = value;
		} else if("c".equals(key)) {
			setStyleClass(value);
		} else if("ab".equals(key)) {
			setVisible(DelimitedTokenizer.parseTrue(value));
		} else {
			return false;
		}
		return true;
	}

	/** An object-based update */
	public boolean setObjectAttribute(String key, Object value) {
		return false;
	}

	/** The reflectional getter */
	public Object getAttribute(String key) {
		if("id".equals(key)) {
			return tag;
		} else if("id".equals(key)) {
			return parent.tag;
		} else if("t".equals(key) && firstChild != null) {
			// The "t" value comes from the first child when there is one.
			return firstChild.getAttribute("t");
		} else if("c".equals(key)) {
			return styleClass;
		} else {
			return null;
		}
	}
	/** Return the name of this element as
	 * a string identifier, or <tt>null</tt> */
	public String getName() {
		return name;
	}
	
	/** Sets the style class and resets the cached style
	 * values of the whole subtree. */
	public final void setStyleClass(String newStyleClass) {
		styleClass = newStyleClass;
		invalidate(true);
	}
	
	/** Return the list of the CSS-like style selectors, or <tt>null</tt> */
	public String[] getStyleNames() {
		return null;
	}

	/** Tests whether the style matches to assign the attributes,
	 * as an image for the {@link #getStyleNames()} */
	public boolean matchesStyle(String name) {
		return false;
	}

	/** Return the first child element of this widget */
	public final BaseWidget getFirstChild() {
		return firstChild;
	}
	
	/** Return the last child element of this widget */
	public final BaseWidget getLastChild() {
		return lastChild;
	}
	
	/** Compute the absolute X-offset of the widget in the root pane */
	public int getAbsoluteX() {
		// The sum of the offsets of this widget and all its ancestors.
		return (parent != null ? parent.getAbsoluteX(): 0) + offsetX;
	}

	/** Compute the absolute Y-offset of the widget in the root pane */
	public int getAbsoluteY() {
		return (parent != null ? parent.getAbsoluteY(): 0) + offsetY;
	}
	
	/** Return the width computed during the layout mechanism */
	public final int getWidth() {
		return width;
	}
	
	/** Return the height computed during the layout mechanism */
	public final int getHeight() {
		return height;
	}

	/** Return the computed width (see {@link #width}), excluding the total insets */
	public final int getInnerWidth() {
		Insets in = getTotalInsets();
		return width - in.left - in.right;
	}

	/** Return the computed height, excluding the total insets */
	public final int getInnerHeight() {
		Insets in = getTotalInsets();
		return height - in.top - in.bottom;
	}

	/** Assign the new bounding box for this widget. Offsets fixed by
	 * {@link #setOffsetX(int)} and {@link #setOffsetY(int)} are kept.
	 * @see #flags */
	public void setBounds(int x, int y, int w, int h) {
		// A pending layout forces refresh() even when the bounds have not changed.
		if((flags & 0x20000) != 0
				|| offsetX != x
				|| offsetY != y
				|| width != w
				|| height != h) {
			// An offset fixed through setOffsetX or setOffsetY is kept, while the size is always
			// taken.
			if((flags & 0x40000) == 0) {
				offsetX = x;
			}
			if((flags & 0x80000) == 0) {
				offsetY = y;
			}
			width = w;
			height = h;
			refresh();
		}
	}
	
	/** Return the widget's own style */
	public final Attributes getOwnStyle() {
		return ownStyle;
	}
	
	/** Sets the widget's own style */
	public final void setOwnStyle(Attributes style) {
		ownStyle = style;
	}

	/** Find out whether this node and all its ancestors are visible */
	public final boolean isVisibleInTree() {
		boolean visible;
		for(BaseWidget item = this;; item = item.parent) {
			// Climb until a hidden widget or the root is reached. The result is the visibility of
			// the last widget checked.
			if(!(visible = (item.flags & 0x10000) != 0) || item.parent == null) {
				break;
			}
		}
		return visible;
	}

	/** Whether the resource is visible */
	public final boolean isVisible() {
		return (flags & 0x10000) != 0;
	}
	
	/** Assigns the visibility flag of the node, also affects the tree
	 * @see #isVisibleInTree() */
	public void setVisible(boolean value) {
		if(value) {
			flags |= 0x10000;
			propagateVisibility(true);
		} else {
			flags &= ~0x10000;
			propagateVisibility(false);
		}
		// The visibility affects layout, so the branch is marked for a new layout.
		markDirty();
	}

	/** Propagate the visibility to the children
	 * @param value true to make the widget visible, false to hide */
	protected void propagateVisibility(boolean value) {
		if(value) {
			for(BaseWidget child = firstChild; child != null; child = child.nextSibling) {
				if(child.isVisible()) {
					child.propagateVisibility(true);
				}
			}
		} else {
			for(BaseWidget child = firstChild; child != null; child = child.nextSibling) {
				if(!child.isVisible()) {
					child.propagateVisibility(false);
				}
			}
		}
	}
	
	/** Whether this widget or an ancestor is the Navigator; the
	 * base implementation asks the parent */
	public boolean isInNavigator() {
		if(parent != null) {
			return parent.isInNavigator();
		} else {
			return false;
		}
	}
	
	/** Check if the widget is able to accept the focus. It may be
	 * hyperlink or a container. */
	public boolean isFocusable() {
		return false;
	}
	
	/** A control key event */
	public boolean onKeyCode(int keyCode) {
		return false;
	}
	
	/* The styling methods, each value is cached by a bit of the flags */

	/** Return the layout manager supporting this structure,
	 * or <tt>null</tt> if it has no layout at all */
	public LayoutManager getLayout() {
		if((flags & 1) == 0) {
			layoutCache = (LayoutManager)lookupProperty("o", false);
			flags |= 1;
		}
		return layoutCache;
	}

	/**  Extra attributes */
	public Object getExtra() {
		if((flags & 2) == 0) {
			extraCache = lookupProperty("p", false);
			flags |= 2;
		}
		return extraCache;
	}
	
	/** Return margin value according to CSS specification (ordering starts from top-left) */
	public Insets getMargin() {
		if((flags & 4) == 0) {
			marginCache = (Insets)lookupProperty("q", false);
			flags |= 4;
		}
		return marginCache;
	}
	
	/** Return padding value according to CSS specification (ordering starts from top-left) */
	public Insets getPadding() {
		if((flags & 8) == 0) {
			paddingCache = (Insets)lookupProperty("r", false);
			flags |= 8;
		}
		return paddingCache;
	}
	
	/** Return border value according to CSS specification (ordering starts from top-left) */
	public Insets getBorder() {
		if((flags & 0x10) == 0) {
			borderCache = (Insets)lookupProperty("s", false);
			flags |= 0x10;
		}
		return borderCache;
	}
	
	/** Return the fixed size of this resource */
	public Spacing getSize() {
		if((flags & 0x40) == 0) {
			sizeCache = (Spacing) lookupProperty("w", false);
			flags |= 0x40;
		}
		return sizeCache;
	}
	
	/** Return the summary inset (margin + padding + border).
	 * ATTENTION: This value should be refreshed, when one of the attributes changes! */
	public Insets getTotalInsets() {
		// The sum is cached under bit 0x20 and is rebuilt only after invalidate() clears the lower
		// flag bits. For example, margin 2, padding 3 and border 1 on one side give 6.
		if((flags & 0x20) == 0) {
			final Insets margin = getMargin();
			final Insets padding = getPadding();
			final Insets border = getBorder();

			this.totalInsets = new Insets();
			this.totalInsets.top = margin.top + padding.top + border.top;
			this.totalInsets.left = margin.left + padding.left + border.left;
			this.totalInsets.bottom = margin.bottom + padding.bottom + border.bottom;
			this.totalInsets.right = margin.right + padding.right + border.right;

			flags |= 0x20;
		}
		return totalInsets;
	}
			
	/** Return the background color, or <tt>null</tt> if there is none */
	public Integer getBackgroundColor() {
		if((flags & 0x1000) == 0) {
			backgroundColorCache = (Integer)lookupProperty("e", false);
			flags |= 0x1000;
		}
		return backgroundColorCache;
	}
	
	/** Return the list of images which should fill the background
	 * of the widget */
	public ImageRef[] getBackgroundImages() {
		if((flags & 0x2000) == 0) {
			backgroundImages = (ImageRef[])lookupProperty("k", false);
			flags |= 0x2000;
		}
		return backgroundImages;
	}

	/** Return the preliminary position */
	public Spacing getPosition() {
		if((flags & 0x4000) == 0) {
			positionCache = (Spacing)lookupProperty("t", false);
			flags |= 0x4000;
		}
		return positionCache;
	}

	/** Returns the preferred placement flags */
	public Alignment getAlign() {
		if((flags & 0x200) == 0) {
			alignCache = (Alignment)lookupProperty("x", false);
			flags |= 0x200;
		}
		return alignCache;
	}
	
	/** Walks up the parent chain (including this element) in order to find the element
	 * @param name The desired name of the element
	 * @return The pointer to the located element, or null if it is not found. */
	public final BaseWidget findByName(String name) {
		if(this.name.equals(name)) {
			return this;
		} else if(parent != null) {
			return parent.findByName(name);
		} else {
			return null;
		}
	}

	/** Traverses the trees in order to find the element by tag
	 * @param tagObject The desired tag of the element
	 * @return The pointer to the first element having such a tag, or null
	 * 	if not found. */
	public BaseWidget findByTag(Object tagObject) {
		BaseWidget result;
		if(tag != null && tag.equals(tagObject)) {
			return this;
		} else {
			for(BaseWidget child = firstChild; child != null; child = child.nextSibling) {
				if((result = child.findByTag(tagObject)) != null) {
					return result;
				}
			}
		}
		return null;
	}

	/** Find the deepest visible widget at the given point, given in
	 * the coordinates of the parent. The margin is not hit. */
	public BaseWidget findAt(int x, int y) {
		Insets margin = getMargin();
		// The hit region excludes the margin but includes the padding and the border.
		return hitTestRegion(x, y, offsetX + margin.left, offsetY + margin.top, width - margin.left - margin.right, height - margin.top - margin.bottom);
	}

	/** Housekeeping of the position respect to the hit area. If the
	 * x-y is wrong, promptly returns null
	 * @param x The x in the parent's space
	 * @param y The y in the parent's space
	 * @param rx The region's x
	 * @param ry The region's y
	 * @param rw The region's width
	 * @param rh The region's height
	 * @return The nested reference to itself or a deep child from one
	 * 	of the children below */
	public final BaseWidget hitTestRegion(int x, int y, int rx, int ry, int rw, int rh) {
		BaseWidget result;
		if((flags & 0x10000) != 0
				&& x >= rx && y >= ry
				&& x < rx + rw && y < ry + rh) {
			// Child coordinates are relative to this widget's offset. The first child in list
			// order that reports a hit wins.
			if((result = findChildAt(firstChild, x - offsetX, y - offsetY)) != null) {
				return result;
			} else {
				return this;
			}
		}
		return null;
	}

	/** The housekeeping for a single tree */
	private static BaseWidget findChildAt(BaseWidget child, int x, int y) {
		BaseWidget result;
		while(child != null) {
			if((result = child.findAt(x, y)) != null) {
				return result;
			}
			child = child.nextSibling;
		}
		return null;
	}

	/** Whether the widget can be selected by the focus navigation */
	public boolean isSelectable() {
		return false;
	}

	/** Whether the widget is in the hover state */
	public boolean isHovered() {
		return false;
	}
	
	/** Return the controller of the root, or <tt>null</tt> */
	public UiController getScreen() {
		return parent != null? parent.getScreen(): null;
	}
	
	/** The main measurement method, which computes the dependencies.
	 * The size of the widget is unknown yet, so the result must be
	 * stored into the internal buffer, which is recomputed only
	 * when the maximal width changes or a layout is needed.
	 * @param maxWidth The width available to the widget
	 * @return The measure buffer containing the width and height info. */
	public Size measure(int maxWidth) {
		Size buffer = getMeasureBuffer();
		if(needsRelayout(maxWidth)) {
			LayoutManager lm = getLayout();
			if(lm == null) {
				Insets in = getTotalInsets();
				
				int selfWidth;
				int selfHeight;
				
				final Spacing size = getSize();
				
				selfWidth = size.width;
				selfHeight = size.height;
				// A negative width is relative to maxWidth
				if(selfWidth < 0) {
					// Only a negative width is taken relative to maxWidth, with 256 as the unit.
					// For example, a width of -40 at maxWidth 512 gives 40 * 512 >> 8 = 80.
					selfWidth = -selfWidth * maxWidth >> 8;
				}
				
				// The measured size is the fixed size plus the total insets. For example, a width
				// of 50 with left and right insets of 6 each gives 62.
				buffer.width = in.left + selfWidth + in.right;
				buffer.height = in.top + selfHeight + in.bottom;
			} else {
				lm.measure(this, maxWidth, buffer);
			}
			// The width is remembered so that later calls with the same width, with no pending
			// layout, return the buffer unchanged.
			lastMaxWidth = maxWidth;
		}
		return buffer;
	}
	
	/** Check if the maximal width differs or it's marked as dirty */
	protected final boolean needsRelayout(int maxWidth) {
		return (flags & 0x20000) != 0 
				|| maxWidth != lastMaxWidth;
	}
	
	/** Returns the object storing the lastly computed size */
	protected final Size getMeasureBuffer() {
		if(measureBuffer == null) {
			measureBuffer = new Size(this);
		}
		// The chain link of the buffer is cleared on every call, whether or not the size is
		// recomputed, so the chain a layout builds ends at its last child.
		measureBuffer.next = null;
		return measureBuffer;
	}

	/* Tree logics */

	/** Append a new child after the last one
	 * @return this */
	public BaseWidget appendChild(BaseWidget newChild) {
		return insertChild(newChild, lastChild, true, true);
	}
	
	/** Insert a new child next to the given sibling, or as the last
	 * one if the sibling is null
	 * @return this; nothing is inserted if 'refChild' is not a child of this */
	public final BaseWidget insertChild(final BaseWidget newChild, final BaseWidget refChild, boolean after, boolean relayout) {
		// Here 'refChild' is the sibling to insert next to. If it belongs to another widget, nothing
		// happens.
		if(refChild != null && refChild.parent != this) {
			return this;
		}
		
		// Detach from the old place first, which also unregisters the subtree and marks the old
		// parent dirty.
		if(newChild.parent != null) {
			newChild.removeFromParent();
		}

		if(lastChild == null) {
			// First child in the row
			firstChild = newChild;
			lastChild = newChild;
		} else {
			// Insert between 'refChild' and 'refChild.next'
			BaseWidget sibling;
			// Without a reference sibling the child always goes last, whatever 'after' says.
			if(refChild == null) {
				sibling = lastChild;
				// Insert last
				after = true;
			} else {
				sibling = refChild;
			}
			if(after) {
				BaseWidget nextSibling = sibling.nextSibling;
				
				sibling.nextSibling = newChild;
				newChild.prevSibling = sibling;
				newChild.nextSibling = nextSibling;

				if(nextSibling != null) {
					nextSibling.prevSibling = newChild;
				} else {
					lastChild = newChild;
				}
			} else {
				BaseWidget prevSibling = sibling.prevSibling;
				
				sibling.prevSibling = newChild;
				newChild.prevSibling = prevSibling;
				newChild.nextSibling = sibling;

				if(prevSibling != null) {
					prevSibling.nextSibling = newChild;
				} else {
					firstChild = newChild;
				}
			}
		}
		newChild.parent = this;

		if(relayout) {
			markDirty();
		}

		// Screen registration happens only while this branch is under the Navigator.
		if(isInNavigator()) {
			newChild.registerWithScreen(this);
		}
		
		return this;
	}
	
	/** Move all child branches of the
	 * different tree into own children */
	public final void adoptChildren(BaseWidget source) {
		if(source != null) {
			BaseWidget node;
			// Reassign
			node = source.firstChild;
			while(node != null) {
				node.parent = this;
				node = node.nextSibling;
			}

			// Move
			firstChild = source.firstChild;
			lastChild = source.lastChild;
			source.firstChild = null;
			source.lastChild = null;
			resetStyle(true);		
		}
	}

	/** Put the replacement at the place of this widget in the parent's
	 * list of children and notify both about the change */
	public final void replaceWith(BaseWidget replacement) {
		if(replacement != null) {
			replacement.nextSibling = nextSibling;
			if(nextSibling != null) {
				nextSibling.prevSibling = replacement;
			}
			replacement.prevSibling = prevSibling;
			if(prevSibling != null) {
				prevSibling.nextSibling = replacement;
			}
			
			replacement.parent = parent;
			if(parent != null) {
				if(parent.firstChild == this) {
					parent.firstChild = replacement;
				}
				if(parent.lastChild == this) {
					parent.lastChild = replacement;
				}

				parent.onChildDetached(this);
				notifyDetached(parent);

				replacement.registerWithScreen(parent);
			
				parent.markDirty();
			}
			replacement.markDirty();
		}
	}
	
	/** Removes this widget from its parent */
	public void removeFromParent() {
		detachFromParent(true);
	}
	
	/* Internal removal mechanism */
	public final void detachFromParent(boolean relayout) {
		if(this.parent == null) {
			return;
		}
		
		if(this.parent.firstChild == this) {
			this.parent.firstChild = this.nextSibling;
		}
		if(this.parent.lastChild == this) {
			this.parent.lastChild = this.prevSibling;
		}
		
		if(this.prevSibling != null) {
			this.prevSibling.nextSibling = this.nextSibling;
		}
		if(this.nextSibling != null) {
			this.nextSibling.prevSibling = this.prevSibling;
			this.nextSibling = null;
		}
		this.prevSibling = null;

		// Unregister while the parent link still exists, because getScreen() walks up through the
		// parents.
		unregisterFromScreen(this.parent);

		// Keep the old parent for the notifications, since the link is cleared next.
		final BaseWidget oldParent = this.parent;
		this.parent = null;

		if(relayout) {
			oldParent.markDirty();			
			oldParent.onChildDetached(this);
			notifyDetached(oldParent);
			AppController.getCanvas().dirty = true;
		}
	}
	
	/** Removes all children */
	public void removeAllChildren() {
		clearChildren(true);	
	}

	/** Clear all children from the current branch */
	public final void clearChildren(boolean relayout) {
		if(firstChild != null) {
			BaseWidget node = firstChild;
			BaseWidget next = null;
			while(node != null) {
				// Unregister before the parent link is cleared, for the same reason as in
				// detachFromParent.
				node.unregisterFromScreen(this);
				
				// Save the next sibling before its links are cleared.
				next = node.nextSibling;

				node.parent = null;
				node.prevSibling = null;
				node.nextSibling = null;

				node.notifyDetached(this);

				node = next;
			}
			firstChild = null;
			lastChild = null;
	
			if(relayout) {
				markDirty();
				AppController.getCanvas().dirty = true;
			}
		}
	}

	/* Layout-related */

	/** Resets all caches of this widget and its subtree */
	public void resetCaches() {
		bindings = null;
		measureBuffer = null;
		// The next measure must compute the size again, not return the emptied buffer.
		lastMaxWidth = -1;
		
		layoutCache = null;
		extraCache = null;
		marginCache = null;
		paddingCache = null;
		borderCache = null;
		totalInsets = null;
		sizeCache = null;
		
		borderColors = null;
		borderImages = null;
		borderAligns = null;
		
		backgroundColorCache = null;
		backgroundImages = null;
		backgroundAligns = null;
		
		positionCache = null;
		alignCache = null;

		// Only the visibility flag is kept
		flags &= 0x10000;

		// Recursion
		BaseWidget node = firstChild;
		while(node != null) {
			node.resetCaches();
			node = node.nextSibling;
		}
		AppController.getCanvas().dirty = true;
	}
	
	/** Mark the widget and its ancestors as needing a layout.
	 * @see #flags */
	public void markDirty() {
		flags |= 0x20000;
		if(debug && parent != null) {
			System.out.println(parent.toString() + ">" + (parent.flags & 0x20000));
		}
		// Climbing stops at a parent that is already dirty. This relies on every dirty widget
		// having dirty ancestors.
		if(parent != null && (parent.flags & 0x20000) == 0) {
			parent.markDirty();
		}
	}

	/** Clear the dirty flag */
	protected final void clearDirty() {
		flags &= ~0x20000;
	}

	/** The main layout method, called when the bounds change */
	protected void refresh() {
		LayoutManager lm = getLayout();
		if(lm != null) {
			lm.layout(this);
		}
		// The layout mark is cleared only after the layout has run.
		clearDirty();
	}

	/** Request the area repaint in the screen */
	public final void repaintArea() {
		repaintRegion(0, 0, width, height);
	}

	/** Will send a notification to the parent, so it will eventually
	 * get to the screen
	 * @param left The offset of 'x' position in the space of this widget
	 * @param top The offset of 'y' position in the space of this widget
	 * @param width The width of the area
	 * @param height The height of the area */
	protected void repaintRegion(int left, int top, int width, int height) {
		if(parent != null) {
			// The offsets add up on the way to the root. A widget with no parent drops the
			// request.
			parent.repaintRegion(left + this.offsetX, top + this.offsetY, width, height);
		}
	}
	
	/* Paint-related */
	
	/** Paints the background and then the border of this widget */
	public void paintWidget(final Graphics graphics) {
		paintBackground(graphics);
		paintBorder(graphics);
	}
	
	/** Paints the background color and the background images inside
	 * the margin and the padding */
	public final void paintBackground(final Graphics graphics) {
		final Insets margin = getMargin();
		final Insets padding = getPadding();
		
		// The background covers the area inside both the margin and the padding. For example, a
		// width of 100 with margins 2/2 and padding 3/3 leaves 90.
		final int paddingLeft = margin.left + padding.left;
		final int paddingTop = margin.top + padding.top;
		final int paddingWidth = width - margin.left - padding.left - padding.right - margin.right;
		final int paddingHeight = height - margin.top - padding.top - padding.bottom - margin.bottom;

		Integer backgroundColor = getBackgroundColor();
		if(backgroundColor != null) {
			graphics.setColor(backgroundColor.intValue());
			graphics.fillRect(paddingLeft, paddingTop, paddingWidth, paddingHeight);
		}
		ImageRef[] backgroundImages = getBackgroundImages();
		if(backgroundImages != null) {
			if((flags & 0x8000) == 0) {
				Object lookup = lookupProperty("g", false);
				if(lookup != null) {
					backgroundAligns = (Alignment[])lookup;
				} else {
					// Without a "g" entry each image is stretched, using the shared defaultAligns
					// array.
					backgroundAligns = defaultAligns;
				}
				flags |= 0x8000;
			}
			Alignment[] backgroundAligns = this.backgroundAligns;
			
			int imagesCount = backgroundImages.length;
			int alignsCount = backgroundAligns.length;
			// The loop runs as many times as the longer of the two arrays, and the shorter array
			// is reused through the modulo. For example, 3 images with 1 align paint all 3 images
			// with that align.
			int maxCount = Math.max(imagesCount, alignsCount);
			
			for(int i = 0; i < maxCount; i++) {
				final Alignment align = backgroundAligns[i % alignsCount];
				// An axis that the align names gets exactly one tile. Any other axis is tiled
				// until the area is filled.
				int countX = Integer.MAX_VALUE;
				int countY = Integer.MAX_VALUE;
				if(align.hasHorizontal()) {
					countX = 1;
				}
				if(align.hasVertical()) {
					countY = 1;
				}
				paintImage(graphics, backgroundImages[i % imagesCount], paddingLeft, paddingTop, paddingWidth, paddingHeight, align, countX, countY);
			}
		}
	}

	/** Draw the border colors and the border images inside the margin */
	public final void paintBorder(final Graphics graphics) {
		final Insets margin = getMargin();
		final int left = margin.left;
		final int top = margin.top;
		final int width = this.width - margin.left - margin.right;
		final int height = this.height - margin.top - margin.bottom;
		
		// Safety
		if(width == 0 || height == 0) {
			return;
		}
		
		// Borders
		if((flags & 0x100) == 0) {
			borderColors = (Integer[])lookupProperty("j", false);
			flags |= 0x100;
		}
		Integer[] borderColors = this.borderColors;
		// The edge thickness is taken from the padding. The colors go in the order top, right,
		// bottom, left. Each edge owns exactly one corner, so no corner pixel is painted twice.
		if(borderColors != null) {
			// Grab the immediate padding
			final Insets padding = getPadding();
			
			// From top line
			graphics.setColor(borderColors[0]);
			// A thickness of 1 uses drawLine, because it includes its end point, while fillRect
			// does not.
			if(padding.top == 1) {
				graphics.drawLine(left, top, left + width - padding.right - 1, top);
			} else if(padding.top != 0) {
				graphics.fillRect(left, top, width - padding.right, padding.top);
			}
			// From right edge
			graphics.setColor(borderColors[1]);
			if(padding.right == 1) {
				graphics.drawLine(left + width - 1, top, left + width - 1, top + height - padding.bottom - 1);
			} else if(padding.right != 0) {
				graphics.fillRect(left + width - padding.right, top, padding.right, height - padding.bottom);
			}
			// From bottom edge
			graphics.setColor(borderColors[2]);
			if(padding.bottom == 1) {
				graphics.drawLine(left + padding.left, top + height - 1, left + width - 1, top + height - 1);
			} else if(padding.bottom != 0) {
				graphics.fillRect(left + padding.left, top + height - padding.bottom, width - padding.left, padding.bottom);
			}
			// From left edge
			graphics.setColor(borderColors[3]);
			if(padding.left == 1) {
				graphics.drawLine(left, top + padding.top, left, top + height - 1);
			} else if(padding.left != 0) {
				graphics.fillRect(left, top + padding.top, padding.left, height - padding.top);
			}
		}
		// Border images
		if((flags & 0x400) == 0) {
			borderImages = (ImageRef[])lookupProperty("l", false);
			flags |= 0x400;
		}
		ImageRef[] borderImages = this.borderImages;
		if(borderImages != null) {
			// Grab the immediate padding
			final Insets padding = getPadding();
			
			// The images go clockwise from the top edge: 0 top, 1 top-right, 2 right, 3
			// bottom-right, 4 bottom, 5 bottom-left, 6 left, 7 top-left. Each is tiled across its
			// cell.
			if(borderImages[0] != null) {
				paintImage(graphics, borderImages[0], left + padding.left, top, width - padding.left - padding.right, padding.top, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[1] != null) {
				paintImage(graphics, borderImages[1], left + width - padding.right, top, padding.right, padding.top, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[2] != null) {
				paintImage(graphics, borderImages[2], left + width - padding.right, top + padding.top, padding.right, height - padding.top - padding.bottom, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[3] != null) {
				paintImage(graphics, borderImages[3], left + width - padding.right, top + height - padding.bottom, padding.right, padding.bottom, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[4] != null) {
				paintImage(graphics, borderImages[4], left + padding.left, top + height - padding.bottom, width - padding.left - padding.right, padding.bottom, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[5] != null) {
				paintImage(graphics, borderImages[5], left, top + height - padding.bottom, padding.left, padding.bottom, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[6] != null) {
				paintImage(graphics, borderImages[6], left, top + padding.top, padding.left, height - padding.top - padding.bottom, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			if(borderImages[7] != null) {
				paintImage(graphics, borderImages[7], left, top, padding.left, padding.top, Alignment.BOTTOM_LEFT, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			
			// Extended edge images
			if(borderImages.length > 8) {
				if((flags & 0x800) == 0) {
					borderAligns = (Alignment[])lookupProperty("m", false);
					flags |= 0x800;
				}
				Alignment[] borderAligns = this.borderAligns;
				// Images from index 8 onward cover the whole area inside the margin. Each draws
				// one tile placed by the "m" align at index i - 8, or stretched without an "m" entry.
				for(int i = 8; i < borderImages.length; i++) {
					paintImage(graphics, borderImages[i], left, top, width, height,
							borderAligns == null ? Alignment.STRETCH : borderAligns[i - 8], 1, 1);
				}
			}
		}
	}

	/** Draw an image of the tile
	 * @param graphics The target rendering context
	 * @param imageRef The tiled image reference
	 * @param left The left offset of the tile, not necessarily the painting left offset
	 * @param top The top offset of the tile
	 * @param width The width
	 * @param height The height
	 * @param align The alignment which allows to define the painting method
	 * @param maxTileX The maximal amount of tiles to fill
	 * @param maxTileY The maximal amount of tiles to fill */
	private void paintImage(final Graphics graphics, final ImageRef imageRef, int left, int top, int width, int height, final Alignment align, int maxTileX, int maxTileY) {
		if(width == 0 || height == 0) {
			return;
		}

		final Image image = imageRef.getImage();
		if(image == null) {
			return;
		}

		// Step 1. Safe clipping
		final int clipLeft = graphics.getClipX();
		final int clipRight = clipLeft + graphics.getClipWidth();
		final int clipTop = graphics.getClipY();
		final int clipBottom = clipTop + graphics.getClipHeight();
		
		final int areaLeft = left;
		final int areaRight = left + width;
		final int areaTop = top;
		final int areaBottom = top + height;

		int minLeft = areaLeft;
		int minTop = areaTop;
		int minRight = areaRight;
		int minBottom = areaBottom;
		
		if(areaLeft < clipLeft) {
			minLeft = clipLeft;
		}
		if(areaTop < clipTop) {
			minTop = clipTop;
		}
		if(areaRight > clipRight) {
			minRight = clipRight;
		}
		if(areaBottom > clipBottom) {
			minBottom = clipBottom;
		}
		// Narrow the clip to the intersection of the current clip and the target area, so
		// overhanging tiles never paint outside the area.
		graphics.setClip(minLeft, minTop, minRight - minLeft, minBottom - minTop);

		// Both catch blocks swallow drawing errors, so the clip restore below always runs.
		try {
			// Step 2. Draw the area
			int imageWidth = imageRef.width;
			int imageHeight = imageRef.height;
			
			// MAX_VALUE means "fill the area", so the count is capped by the number of tiles that
			// cover it. For example, width 100 with 30-pixel tiles gives at most 4 tiles, and the
			// clip cuts off the last one.
			maxTileX = Math.min(maxTileX, ceilDiv(width, imageWidth));
			maxTileY = Math.min(maxTileY, ceilDiv(height, imageHeight));

			int stepX = 1;
			int stepY = 1;
			
			if(align.isCenterY()) {
				// Center the whole tile block. For example, height 50 with one 20-pixel tile moves
				// it down by 15.
				top += (height - imageHeight * maxTileY) / 2;
			} else if(align.isTop()) {
				// Tiles start at the far edge and step back with stepY = -1, so any partial tile
				// falls at the opposite edge, where the clip cuts it.
				top += height - imageHeight;
				stepY = -1;
			}

			if(align.isCenterX()) {
				left += (width - imageWidth * maxTileX) / 2;
			} else if(align.isRight()) {
				left += width - imageWidth;
				stepX = -1;
			}

			for(int i = 0; i < maxTileX; i++) {
				for(int j = 0; j < maxTileY; j++) {
					graphics.drawRegion(image, imageRef.x, imageRef.y, imageWidth, imageHeight, imageRef.flags, left + i * imageWidth * stepX, top + j * imageHeight * stepY, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (IllegalArgumentException e) {
			// Do not fill the area
		} catch (Exception e) {
		}

		// Step 3. Restore the old clip
		graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
	}

	/** Ceiling integer division, for rounding up */
	private static int ceilDiv(int a, int b) {
		// Round the quotient up. For example, 10 / 4 gives 2, and 2 * 4 < 10, so the result is 3.
		// Both arguments are expected to be positive; a zero divisor throws ArithmeticException.
		int result = a / b;
		if(result * b < a) {
			return result + 1;
		} else {
			return result;
		}
	}
	
	/** Tree drawing, paint the local area and then relocate
	 * the position and go to the subtree. The widget itself is
	 * clipped inside the margin, the children inside the total insets. */
	public void paintTree(final Graphics graphics) {
		if((flags & 0x10000) == 0) {
			return;
		}
		
		// Step 0: Check rectangle
		final int areaWidth = graphics.getClipWidth();
		final int areaHeight = graphics.getClipHeight();
		final int areaX = graphics.getClipX();
		final int areaY = graphics.getClipY();

		// Skip this widget when its bounds lie entirely outside the clip. A widget with zero width
		// or height is never skipped here.
		if(width > 0 && height > 0
				&& (areaX + areaWidth <= offsetX
						|| areaX >= offsetX + width
						|| areaY + areaHeight <= offsetY
						|| areaY >= offsetY + height)) {

			// Outside of the clip area
			return;
		}
		
		// 1. Move into the space of this widget
		graphics.translate(offsetX, offsetY);
		
		// 2. Clip the area inside the margin
		if(width > 0 && height > 0) {
			final Insets margin = getMargin();
			// The clip is narrowed only for a positive size, so a zero-size widget keeps the clip
			// of its parent.
			graphics.clipRect(margin.left, margin.top, width - margin.left - margin.right, height - margin.top - margin.bottom);
		}
		
		// 3. Background and border paint
		paintWidget(graphics);

		// 4. Clip the inner-inner bounds
		final Insets in = getTotalInsets();
		// The children are clipped to the area inside the margin, the padding and the border.
		graphics.clipRect(in.left, in.top, width - in.left - in.right, height - in.top - in.bottom);

		// 5. Paint the children
		paintChildren(graphics);

		// 6. Restore the translation and the clip
		graphics.translate(-offsetX, -offsetY);
		// Restoring the saved clip undoes both clipRect calls above, which can only narrow the
		// clip.
		graphics.setClip(areaX, areaY, areaWidth, areaHeight);
	}
	
	/** Paints the subtrees of the children */
	protected void paintChildren(final Graphics graphics) {
		BaseWidget node = firstChild;
		while(node != null) {
			node.paintTree(graphics);
			node = node.nextSibling;
		}
	}
	
	/* Builder accessors */
	
	/** Return the style bindings of this widget */
	protected Attributes[] getBindings() {
		// The bindings are built lazily and rebuilt after any reset sets them back to null.
		if(bindings == null) {
			bindings = AppController.buildBindings(this);
		}
		return bindings;
	}

	/* Stylesheet functions */
	
	/** Reset style (e.g. for updating the classes of a widget */
	public void resetStyle(boolean deep) {
		bindings = null;
		if(deep) {
			BaseWidget child = firstChild;
			while(child != null) {
				child.resetStyle(deep);
				child = child.nextSibling;
			}
		}
		// With deep set, the loop above has already reset the children, so no recursion is needed
		// here. Without it, the invalidation still walks the whole subtree.
		invalidate(!deep);
		markDirty();
	}
	
	/** Mark cached values as invalid and recursively call sub items */
	public final void invalidate(boolean recursive) {
		bindings = null;
		// Clear only the cache bits. Visibility, the layout mark and the fixed-offset bits
		// survive.
		flags &= 0xFFFF0000;
		markDirty();
		if(recursive) {
			BaseWidget child = firstChild;
			while(child != null) {
				child.invalidate(recursive);
				child = child.nextSibling;
			}
		}
	}

	/** Lookup the value of an attribute in the matching style bindings.
	 *
	 * @param attributeKey The key of the one attribute
	 * @param inherit Whether the parent is asked if no binding matches
	 * @return The found value, or the default one from {@link #getDefaultProperty(String)} */
	protected Object lookupProperty(final String attributeKey, boolean inherit) {
		// Each binding is tried in order, and the first approved one that holds the key decides
		// the value. The parent is asked only when no binding supplied the key.
		Attributes[] selected;

		if((selected = getBindings()) != null) {
			int j = 0;
			while(j < selected.length) {
				final Attributes binding = selected[j++];
	
				// Walk the selector chain as the linked list
				Selector anchor = binding.selector;
				BaseWidget node = this;
				boolean approved;
	
				// Walk the selector parts from the last one back through anchor.parent. The first
				// part must match this widget itself. Each later part may match the widget found
				// so far or any of its ancestors. The whole selector is approved only when every
				// part finds a widget.
				while(true) {
					// NULL anchor (e.g. global styles) approves immediately
					if(anchor == null) {
						approved = true;
						break;
					}
					// After the first part, the ancestors may match too
					final boolean parentInherit = anchor != binding.selector;
	
					BaseWidget localNode = node;
					while(localNode != null) {
						// A part that rejects the widget moves the search to the parent only for
						// ancestor parts. For the first part the search ends at once.
						if((localAnchorMismatch(anchor, localNode))) {
							localNode = parentInherit? localNode.parent: null;
							continue;
						}
						if(anchor.hasStyleNames) {
							String[] styleNames = anchor.styleNames;
							// Counting backwards
							int k = styleNames.length - 1;
							while(k >= 0 && localNode.matchesStyle(styleNames[k])) {
								--k;
							}
							if(k != -1) {
								localNode = parentInherit? localNode.parent: null;
								continue;
							}
						}
						break;
					}
					// The next part starts its search at the widget just matched, not at its
					// parent.
					node = localNode;
					if(node == null) {
						approved = false;
						break;
					}
					anchor = anchor.parent;
				}
				Attribute found;
				if(approved && (found = binding.find(attributeKey)) != null) {
					// This is one useful case when null is stored in the map
					Object value;
					// A binding that stores null for the key yields the default value. Later
					// bindings and the parent are not consulted.
					if((value = found.value) != null) {
						return value;
					} else {
						return getDefaultProperty(attributeKey);
					}
				}
			}
		}
		Object value;
		if(inherit && parent != null) {
			if((value = parent.lookupProperty(attributeKey, inherit)) != null) {
				return value;
			}
		}
		return getDefaultProperty(attributeKey);
	}

	/** Whether the name, tag or class part of the selector rejects the node */
	private static boolean localAnchorMismatch(Selector anchor, BaseWidget node) {
		// The name part is compared with both the field and getName(), so a subclass that
		// overrides getName() can still match. A null style class always rejects a class part.
		return (anchor.hasName && !anchor.name.equals(node.name) && !anchor.name.equals(node.getName()))
				|| (anchor.hasTag && !anchor.tag.equals(node.tag))
				|| (anchor.hasStyleClass && (node.styleClass == null || !anchor.styleClass.equals(node.styleClass)));
	}

	/** Return the default property of the attribute, or <tt>null</tt> if not found */
	protected Object getDefaultProperty(String attributeKey) {
		// The returned defaults are shared static instances, and several keys return the same
		// object. They must never be modified in place.
		if("o".equals(attributeKey)) {
			return defaultLayout;
		} else if("q".equals(attributeKey)) {
			return emptyInsets;
		} else if("r".equals(attributeKey)) {
			return defaultMargin;
		} else if("s".equals(attributeKey)) {
			return defaultPadding;
		} else if("w".equals(attributeKey)) {
			return defaultSize;
		} else if("t".equals(attributeKey)) {
			return defaultPosition;
		} else if("x".equals(attributeKey)) {
			return defaultAlign;
		} else if("c".equals(attributeKey)) {
			return Constants.DEFAULT_TEXT_COLOR;
		} else {
			return null;
		}
	}
	
	/* Event loop assistance */

	/** Requests the focus for this widget, does nothing by default */
	public void requestFocus(boolean skipScroll) {
	}
	
	/** Receive the input, but do not ask the parent, just sink it
	 * @return <tt>false</tt> if the parent must be asked also */
	public boolean onInput(byte type, int keyCode) {
		return false;
	}
	
	/** Receive the input, but do not ask the parent, just sink it
	 * @return <tt>false</tt> if the parent must be asked also */
	public boolean onInputLate(byte type, int keyCode) {
		return false;
	}

	/** Receive the pointer input at x, y; by default it is passed to the parent
	 * @return <tt>false</tt> if nobody handled it */
	public boolean onInputRange(byte type, int x, int y) {
		if(parent != null) {
			return parent.onInputRange(type, x, y);
		} else {
			return false;
		}
	}
	
	/** The same as {@link #onInput(byte, int)}, but for the single byte key
	 * @return <tt>false</tt> if the parent must be asked also */
	public boolean onInputByte(byte type) {
		return false;
	}
	
	/** Runs the widget's action; returns true if handled. Nothing by default */
	public boolean fire() {
		return false;
	}

	/** The focus notification, it forwards the notification through the
	 * tree until it reaches the destination */
	protected final void notifyFocus(BaseWidget node, boolean focused) {
		if(node == this) {
			if(focused) {
				onFocusGained(node);
			} else {
				onFocusLost(node);
			}
		}
		BaseWidget child = firstChild;
		while(child != null) {
			child.notifyFocus(node, focused);
			child = child.nextSibling;
		}
	}

	/** Implements the unregistering from the specific screen.
	 * Method is responsible for the recursive removal from the
	 * controller elements of the whole subtree. */
	protected void unregisterFromScreen(BaseWidget oldParent) {
		UiController screen;
		if(isFocusable() && (screen = getScreen()) != null) {
			screen.removeFocusable(this);
		}
		
		BaseWidget child = firstChild;
		while(child != null) {
			child.unregisterFromScreen(this);
			child = child.nextSibling;
		}
	}

	/** Notify the parent about the attachment and register the
	 * focusable widgets of the subtree with the screen */
	protected void registerWithScreen(BaseWidget newParent) {
		// The parent hook runs first. Then this widget and its subtree register with the screen,
		// top down.
		newParent.onChildAttached(this);
		
		UiController screen;
		if(isFocusable() && (screen = getScreen()) != null) {
			screen.addFocusable(this);
		}
		
		BaseWidget child = firstChild;
		while(child != null) {
			child.registerWithScreen(this);
			child = child.nextSibling;
		}
	}
	
	/** Recursive sweeping of the notifyDetached
	 * on the whole subtree */
	protected void notifyDetached(BaseWidget oldParent) {
		// Each descendant is reported to its own parent, not to the top widget that was detached.
		oldParent.onChildDetached(this);
		
		BaseWidget child = firstChild;
		while(child != null) {
			child.notifyDetached(this);
			child = child.nextSibling;
		}
	}

	/** Hook called on a widget when the given widget
	 * is attached below it; does nothing by default */
	protected void onChildAttached(BaseWidget child) {}

	/** Hook called on a widget when the given widget
	 * is detached from below it; does nothing by default */
	protected void onChildDetached(BaseWidget child) {}

	/** Subclass hook for responding to focus gaining by defined
	 * widget <u>within this branch only</u> */
	protected void onFocusGained(BaseWidget node) {
	}
	
	/** Subclass hook for responding to focus losing by defined
	 * widget <u>within this branch only</u> */
	protected void onFocusLost(BaseWidget node) {
	}

	/* Controller interface */

	/** Return the nearest ancestor which is a {@link FocusManager} */
	public final FocusManager getFocusManager() {
		// The search starts at the parent, so this widget is never returned even when it is a
		// FocusManager.
		BaseWidget node = parent;
		while(node != null) {
			if(node instanceof FocusManager) {
				return (FocusManager)node;
			}
			node = node.parent;
		}
		return null;
	}
	
	/** Searches the branch of the given child; subclasses may redirect the search */
	protected BaseWidget findNavigationTarget(BaseWidget child, Alignment align, BaseWidget originatingChild, boolean forward) {
		// The child search does not climb back to the parent.
		return child.findFocusTarget(align, originatingChild, forward, false, true, true, true);
	}
	
	/* Navigation operations */

	/** Discern the widget to pass the focus to, judging from the
	 * actual focus child (originatingChild)
	 * @param forward Whether to search towards the next siblings and the
	 * 	first child, or towards the previous siblings and the last child
	 * @param searchParent Whether the search continues in the parent
	 * @param searchChildren Whether the children are searched
	 * @param searchSiblings Whether the siblings are searched
	 * @param includeSelf Whether this widget itself may be returned */
	public BaseWidget findFocusTarget(Alignment align, BaseWidget originatingChild, boolean forward, boolean searchParent, boolean searchChildren, boolean searchSiblings, boolean includeSelf) {
		BaseWidget node;

		final boolean visible = isVisibleInTree();
		
		// A widget that is selectable, not hovered and visible in the tree ends the search at
		// once.
		if(includeSelf && isSelectable()
				&& !isHovered() && visible) {
			return this;
		}
		
		if(!forward) {
			// Backward: Do children
			if(searchChildren && lastChild != null && visible
					&& (node = findNavigationTarget(lastChild, align, originatingChild, forward)) != null) {
				return node;
			}
			
			// Backward: Do the siblings
			if(searchSiblings) {
				// Inside a grid, move by the columns
				if(originatingChild == this && (parent != null && parent.getLayout() instanceof GridLayout)) {
					final Insets margin = getMargin();
					
					// The column is this widget's absolute x range without its margins. For
					// example, x 100, width 50 and margins 5/5 give 105..145. A sibling whose
					// midpoint falls inside this range is in the same column.
					int myminx = getAbsoluteX();
					
					int mymaxx = myminx + width - margin.right;
					
					myminx += margin.left;
					
					BaseWidget next = prevSibling;
					while(next != null) {
						if(next.isSelectable() && next.isVisibleInTree()) {
							if(align == null || align.isLeft()) {
								return next;
							} else if(align.isBottom()) {
								int midpointX = next.getAbsoluteX() + (next.width) / 2;
								if(midpointX >= myminx && midpointX <= mymaxx) {
									// Only the first
									return next;
								}
							}
						}
						next = next.prevSibling;
					}
				} else {
					BaseWidget next = prevSibling;
					while(next != null) {
						if(next.isVisibleInTree()
								&& (node = next.findFocusTarget(align, originatingChild, forward, false, true, false, true)) != null) {
							return node;
						}
						next = next.prevSibling;
					}
				}
			}
		} else {
			// Forward: Do children
			if(searchChildren && firstChild != null && visible
					&& (node = findNavigationTarget(firstChild, align, originatingChild, forward)) != null) {
				return node;
			}

			// Forward: Do the siblings
			if(searchSiblings) {
				if(originatingChild == this && (parent != null && parent.getLayout() instanceof GridLayout)) {
					final Insets margin = getMargin();
					
					int myminx = getAbsoluteX();
					
					int mymaxx = myminx + width - margin.right;
					
					myminx += margin.left;
					
					BaseWidget next = nextSibling;
					
					while(next != null) {
						if(next.isSelectable() && next.isVisibleInTree()) {
							if(align == null || align.isRight()) {
								return next;
							} else if(align.isTop()) {
								int midpointX = next.getAbsoluteX() + (next.width) / 2;
								if(midpointX >= myminx && midpointX <= mymaxx) {
									return next;
								}								
							}
						}
						next = next.nextSibling;
					}
				} else {
					BaseWidget next = nextSibling;
					while(next != null) {
						if(next.isVisibleInTree()
								&& (node = next.findFocusTarget(align, originatingChild, forward, false, true, false, true)) != null) {
							return node;
						}
						next = next.nextSibling;
					}
				}
			}
		}
		// Trying final round
		if(searchParent && parent != null) {
			// Climb with the child search turned off, so the branch just searched is not entered
			// again.
			return parent.findFocusTarget(align, originatingChild, forward, true, false, true, true);
		} else {
			return null;
		}
	}

	/* Utility methods */
	
	/** Set the x offset of the object and keep
	 * it on later calls of setBounds. */
	public final void setOffsetX(int newOffsetX) {
		offsetX = newOffsetX;
		// Bit 0x40000 makes setBounds keep this x offset until resetCaches clears it.
		flags |= 0x40000;
	}
	
	/** Set the y offset of the object and keep
	 * it on later calls of setBounds. */
	public final void setOffsetY(int newOffsetY) {
		offsetY = newOffsetY;
		// Bit 0x80000 makes setBounds keep this y offset until resetCaches clears it.
		flags |= 0x80000;
	}

	/** Concerns the debugging state */
	static boolean debug = false;
}
