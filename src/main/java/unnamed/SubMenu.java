/*
 * A menu item whose PopupMenu is created lazily when findNamed("an") is asked for it. Opening
 * places the popup at this item's bottom-right corner. A top-level item first removes every "an"
 * child from the canvas navigator. closePopupChain climbs through the enclosing popups to the
 * outermost SubMenu and closes from there; closeAll then closes the nested popups.
 */
package unnamed;

public class SubMenu extends ListMenu
{
	protected PopupMenu popup;


	public SubMenu() {
		this( "am" );
	}

	public SubMenu( final String name ) {
		super( name );
	}

	public final BaseWidget findNamed( final String name ) {
		if( "an".equals( name ) ) {
			if( popup == null ) {
				popup = new PopupMenu( this );
			}
			return popup;
		} else {
			return super.findNamed( name );
		}
	}

	/**
	 * Returns 0 for an item outside any popup, and 1 for an item in a popup owned by a top-level
	 * item. Each further level adds 1.
	 */
	private int getNestingDepth() {
		final BaseWidget up = parent.parent;
		if( up instanceof PopupMenu ) {
			return ((PopupMenu) up).getOwner().getNestingDepth() + 1;
		}
		return 0;
	}


	public void showPopupIfNeeded() {
		// Shows the popup only after it has been created and while it is not already attached.
		if( popup != null && popup.parent == null ) {
			openPopupAt( getAbsoluteX() + getWidth(), getAbsoluteY() + getHeight() );
		}
	}

	public final void openPopupAt( final int x, final int y ) {
		if( getNestingDepth() == 0 ) {
			closeRootPopups();
		}

		if( popup != null ) {
			popup.showAt( (Navigator) findByName( "o" ), x, y );
		}
	}

	public final void closePopup() {
		if( popup != null ) {
			popup.closeAll();
		}
	}

	public void closePopupChain() {
		if( parent != null && parent.parent instanceof PopupMenu ) {
			((PopupMenu) parent.parent).getOwner().closePopupChain();
		} else {
			closePopup();
		}
	}

	protected static void closeRootPopups() {
		AppController.getCanvas().getNavigator().removeChildrenNamed( "an" );
	}


	public final void resetCaches() {
		super.resetCaches();
		closePopup();
		if( popup != null ) {
			popup.resetCaches();
		}
	}

	public final void removeAllChildren() {
		super.removeAllChildren();
		if( popup != null ) {
			popup.removeAllChildren();
		}
	}

	/**
	 * With data, the item runs ListMenu.fire; without data, it opens its popup.
	 */
	public boolean fire() {
		if( getData() != null ) {
			// Action URL.
			return super.fire();
		} else {
			// Open in popup.
			showPopupIfNeeded();
			return true;
		}
	}

	/**
	 * Also searches the popup's contents, which are not children of this item.
	 */
	public final BaseWidget findByTag( final Object key ) {
		BaseWidget found = super.findByTag( key );

		if( found == null ) {
			if( popup != null ) {
				found = popup.findByTag( key );
			}
		}
		return found;
	}
}
