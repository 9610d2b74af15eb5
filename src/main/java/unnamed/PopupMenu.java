/*
 * A focusable popup owned by a SubMenu. Its children go into the viewport, its position on the
 * layer is held in the CellConstraints returned by getExtra, and a PopupKeyHandler returned by
 * getScreen handles its keys. showAt runs the optional "ao" command, measures the popup, places it
 * above the anchor point and adds it to the anchor's layer. closeAll closes child SubMenu popups
 * before removing itself, and detaching does the same.
 */
package unnamed;

public final class PopupMenu extends FocusManager
{
	private final SubMenu owner;
	private final CellConstraints constraints;
	private final UiController keyHandler;

	/**
	 * The command run each time showAt shows the menu, before it is measured.
	 */
	private String showCommand;


	/**
	 * Returns the popup rather than the child, and places the child in the viewport.
	 */
	public final BaseWidget appendChild( final BaseWidget child ) {
		this.viewport.appendChild( child );
		return this;
	}

	public final boolean setAttribute( final String name, final String value ) {
		if( "ao".equals( name ) ) {
			showCommand = value;
			return true;
		} else {
			return super.setAttribute( name, value );
		}
	}


	public PopupMenu( final SubMenu menu ) {
		super( "an" );

		owner = menu;
		// Offsets are set by showAt just before the popup is added to a layer.
		constraints = new CellConstraints( null, -1, -1 );
		keyHandler = new PopupKeyHandler( this, this, menu );
	}

	public final SubMenu getOwner() {
		return owner;
	}

	public final UiController getScreen() {
		return keyHandler;
	}

	public final Object getExtra() {
		return constraints;
	}

	public final Size measure( final int maxWidth ) {
		final Size s = super.measure( maxWidth );

		// Do not let the popup run off of the screen.
		s.height = Math.min( s.height, AppController.getCanvas().getHeight() );
		return s;
	}

	public final BaseWidget findFocusTarget( final Alignment align, final BaseWidget origin, final boolean forward, final boolean searchParent, final boolean searchChildren, final boolean searchSiblings, final boolean includeSelf ) {
		// Forces searchParent, searchSiblings and includeSelf to false for every search in a popup.
		return super.findFocusTarget( align, origin, forward, false, searchChildren, false, false );
	}

	public final void showAt( final Navigator popupAnchor, final int popupX, final int popupY ) {
		if( popupAnchor != null ) {
			if( showCommand != null ) {
				AppController.dispatchCommand( DelimitedTokenizer.parseCommand( showCommand, viewport ), true );
			}

			final int anchorWidth = popupAnchor.getWidth();
			final Size s = measure( AppController.getCanvas().getWidth() );
			final int popupWidth = s.width;
			final int popupHeight = s.height;

			// The popup's bottom edge sits at popupY: with popupY 200 and a height of 80, the top
			// is at 120. With a height of 250 it would be -50, so it clamps to 0.
			int top = popupY - popupHeight;
			int left = popupX;

			if( top < 0 ) {
				// Clamp to the top edge.
				top = 0;
			}
			// With an anchor 240 wide, a popup 100 wide and popupX 180, the popup moves left to
			// 140. A popup wider than the anchor gets a negative left edge.
			if( left + popupWidth > anchorWidth ) {
				// Shift left to stay within the anchor.
				left = anchorWidth - popupWidth;
			}

			constraints.offsetX = left;
			constraints.offsetY = top;
			popupAnchor.addToLayer( this );
		}
	}

	public final void closeAll() {
		// A popup that is not attached has nothing to close, so repeated calls do nothing.
		if( parent == null ) {
			return;
		}

		BaseWidget item = viewport.firstChild;
		while( item != null ) {
			if( item instanceof SubMenu ) {
				((SubMenu) item).closePopup();
			}

			item = item.nextSibling;
		}

		removeFromParent();
	}

	protected final void notifyDetached( final BaseWidget oldParent ) {
		closeAll();
		super.notifyDetached( oldParent );
		// Runs after closeAll, so no focus is left pointing at the detached popup's items.
		keyHandler.clearCurrent();
	}
}
