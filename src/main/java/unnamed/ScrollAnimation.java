package unnamed;

/**
 * Slides the incoming child to rest. The outgoing child trails exactly one width behind it.
 */
final class ScrollAnimation implements Expirable
{
	private final Widget2 source;
	private final Widget2 target;

	private final int step;
	private final SelectionGroup owner;
	private long deadline;


	ScrollAnimation( final SelectionGroup grp, final Widget2 incoming, final Widget2 outgoing, final int width ) {
		owner = grp;
		source = incoming;
		target = outgoing;
		step = width;
		// Caps the slide at five seconds, whatever the tick rate.
		deadline = System.currentTimeMillis() + 5000;
	}

	public final boolean isExpired() {
		// Halve the incoming child's offset each tick.
		source.offsetX = source.offsetX / 2;

		// Snap to rest when close enough or when the deadline has passed.
		if( Math.abs( source.offsetX ) < 6 || System.currentTimeMillis() > deadline ) {
			source.offsetX = 0;
		}

		// Finished?
		if( source.offsetX == 0 ) {
			// Clean up and detach.
			Widget2.runningAnimations--;
			target.setVisible( false );
			target.offsetX = 0;
			owner.repaintArea();
			owner.applyOwnerTag( source );

			return true;
		} else {
			if( source.offsetX > 0 ) {
				// Keeps the outgoing child adjacent. An offset of 120 with step 240 puts the
				// target at -120.
				target.offsetX = source.offsetX - step;
			} else {
				target.offsetX = source.offsetX + step;
			}

			owner.repaintArea();
			return false;
		}
	}
}
