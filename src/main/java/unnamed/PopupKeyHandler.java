package unnamed;

final class PopupKeyHandler extends UiController
{
	private final PopupMenu owner;


	PopupKeyHandler( final PopupMenu container, final Widget2 rootWidget, final SubMenu menu ) {
		super( rootWidget );
		owner = container;
	}

	protected final Widget2 findFallback( final Widget2 start, final boolean forward ) {
		return root.findFocusTarget( forward ? Alignment.STRETCH_TOP : Alignment.STRETCH_BOTTOM, start, forward, false, true, false, false );
	}

	/**
	 * For events 11 and 12, codes 4, 64 and 256 close. Codes 8 and 32 open a submenu, and only 32
	 * activates a plain item. Everything else falls to the superclass, then to soft keys.
	 */
	public final boolean handleKey( final byte caret, final int code ) {
		switch( caret ) {
			case 11:
			case 12:
				switch( code ) {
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
							if( code == 32 ) {
								current.fire();
							}
						}
						return true;
				}
		}
		if( super.handleKey( caret, code ) == false ) {
			return handleSoftKey( caret, code );
		} else {
			return true;
		}
	}

	public final boolean handlePointer( final byte type, final int x, final int y ) {
		boolean happened = super.handlePointer( type, x, y );
		// An unhandled type 21 pointer event closes the popup.
		if( type == 21 && !happened ) {
			closeOrBack();
			happened = true;
		}
		return happened;
	}

	private void closeOrBack() {
		final PopupMenu popup = (PopupMenu) root;
		// A popup owned by a top-level SubMenu closes through that menu. A nested popup closes
		// only itself, going back one level.
		if( (owner.getOwner() != null) && !(owner.getOwner().parent.parent instanceof PopupMenu) ) {
			owner.getOwner().closeParent();
		} else {
			popup.closeAll();
		}
	}
}
