package unnamed;

public class ArrowMenu extends Item
{
	private static final LayoutManager stretchLayout = new StackLayout( true, Alignment.STRETCH );


	public ArrowMenu() {
		this( "r" );
	}

	public ArrowMenu( final String name ) {
		super( name );
	}

	protected final Object getDefaultProperty( final String name ) {
		if( "o".equals( name ) ) {
			return stretchLayout;
		} else {
			return super.getDefaultProperty( name );
		}
	}

	protected final void onFocusGained( final BaseWidget node ) {
		// The style is set before the superclass handler runs.
		resetStyle( Constants.STYLE_FOCUSED );
		super.onFocusGained( node );
		// Only an item of style class "arrow" drives its siblings. On focus they show arrow classes;
		// on loss they show separators.
		if( hasArrowClass() ) {
			// We're associated with arrows, turn them on.
			if( prevSibling != null ) {
				prevSibling.setStyleClass( "prev-arrow" );
			}
			if( nextSibling != null ) {
				nextSibling.setStyleClass( "next-arrow" );
			}
		}
	}

	protected final void onFocusLost( final BaseWidget node ) {
		resetStyle( Constants.STYLE_NORMAL );
		super.onFocusLost( node );
		if( hasArrowClass() ) {
			// We're associated with arrows, turn them off.
			if( prevSibling != null ) {
				prevSibling.setStyleClass( "separator-arrow" );
			}
			if( nextSibling != null ) {
				nextSibling.setStyleClass( "separator-arrow" );
			}
		}
	}

	private boolean hasArrowClass() {
		return "arrow".equals( styleClass );
	}


	public final void updateArrowVisibility( final Boolean visible ) {
		// Acts only when the data is "#". A null argument flips the next sibling's current
		// visibility.
		if( "#".equals( getData() ) && nextSibling != null ) {
			nextSibling.setVisible( visible == null ? !nextSibling.isVisibleInTree() : visible.booleanValue() );
		}
	}
}
