package unnamed;

/**
 * Default alignment is STRETCH_BOTTOM.
 */
public class Panel extends BaseWidget
{
	private static Alignment defaultAlignment = Alignment.STRETCH_BOTTOM;
	/**
	 * One static layout instance, shared by every Panel.
	 */
	private static LayoutManager defaultLayout = new StackLayout( false, Alignment.STRETCH );


	public Panel() {
		this( "q" );
	}

	public Panel( final String name ) {
		super( name );
	}

	/**
	 * Supplies defaults: "o" gives the shared stack layout, "x" gives the STRETCH_BOTTOM alignment.
	 */
	protected final Object getDefaultProperty( final String name ) {
		if( "o".equals( name ) ) {
			return defaultLayout;
		} else if( "x".equals( name ) ) {
			return defaultAlignment;
		} else {
			return super.getDefaultProperty( name );
		}
	}
}
