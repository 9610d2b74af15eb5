/*
 * A menu item that, when fired inside a PopupMenu, closes the whole popup chain before running the
 * base action. It caps its measured width at the canvas width and forwards "v" to a leading
 * TextItem.
 */
package unnamed;

public class ListMenu extends ArrowMenu
{
	public ListMenu() {
		this( "s" );
	}

	public ListMenu( final String name ) {
		super( name );
	}

	public boolean fire() {
		// fire reads parent.parent, so it expects this item to have a parent.
		final BaseWidget grand = parent.parent;

		if( grand instanceof PopupMenu ) {
			((PopupMenu) grand).getOwner().closePopupChain();
		}
		super.fire();
		return true;
	}


	public final Size measure( final int maxWidth ) {
		final Size size = super.measure( maxWidth );

		// Do not let the item run off of the screen.
		size.width = Math.min( size.width, AppController.getCanvas().getWidth() );
		return size;
	}

	public final boolean setAttribute( final String name, final String value ) {
		if( "v".equals( name ) ) {
			if( firstChild instanceof TextItem ) {
				return firstChild.setAttribute( name, value );
			} else {
				// Without a TextItem child, "v" is reported as handled and dropped.
				return true;
			}
		} else {
			return super.setAttribute( name, value );
		}
	}
}
