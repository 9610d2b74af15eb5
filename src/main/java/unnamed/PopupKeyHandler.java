/*
 * Handles keys and pointer events inside a popup menu. Keys 4, 64 and 256, and a type-21 pointer
 * event nothing else handled, close the popup. Keys 8 and 32 open a SubMenu's popup, and 32 also
 * fires other items. Any remaining input goes to UiController, then to soft-key handling.
 */
package unnamed;

final class PopupKeyHandler extends UiController
{
	private final PopupMenu owner;


	PopupKeyHandler( final PopupMenu popup, final BaseWidget rootWidget, final SubMenu menu ) {
		super( rootWidget );
		owner = popup;
	}

	protected final BaseWidget findFallback( final BaseWidget start, final boolean forward ) {
		// Searches only the children of the popup root, starting from start in the given
		// direction.
		return root.findFocusTarget( forward ? Alignment.STRETCH_TOP : Alignment.STRETCH_BOTTOM, start, forward, false, true, false, false );
	}

	public final boolean handleKey( final byte type, final int keyCode ) {
		switch( type ) {
			case 11:
			case 12:
				switch( keyCode ) {
					case 4:
					case 64:
					case 256:
						closeOrBack();
						return true;

					case 8:
					case 32:
						if( current instanceof SubMenu ) {
							((SubMenu) current).showPopupIfNeeded();
						} else {
							if( keyCode == 32 ) {
								current.fire();
							}
						}
						return true;
				}
		}
		if( !super.handleKey( type, keyCode ) ) {
			return handleSoftKey( type, keyCode );
		} else {
			return true;
		}
	}

	public final boolean handlePointer( final byte type, final int x, final int y ) {
		boolean handled = super.handlePointer( type, x, y );
		if( type == 21 && !handled ) {
			closeOrBack();
			handled = true;
		}
		return handled;
	}

	/**
	 * If the owning SubMenu sits outside any popup, this closes the chain from it. Otherwise it
	 * closes only this popup and its descendants, leaving the enclosing popup open.
	 */
	private void closeOrBack() {
		final PopupMenu popup = (PopupMenu) root;
		if( (owner.getOwner() != null) && !(owner.getOwner().parent.parent instanceof PopupMenu) ) {
			owner.getOwner().closePopupChain();
		} else {
			popup.closeAll();
		}
	}
}
