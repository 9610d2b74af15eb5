package unnamed;

/**
 * Slides the incoming child to rest. The outgoing child trails exactly one width behind it.
 */
final class ScrollAnimation implements Expirable
{
	private final BaseWidget incoming;
	private final BaseWidget outgoing;

	private final int width;
	private final SelectionGroup owner;
	private long deadline;


	ScrollAnimation( final SelectionGroup group, final BaseWidget incoming, final BaseWidget outgoing, final int width ) {
		owner = group;
		this.incoming = incoming;
		this.outgoing = outgoing;
		this.width = width;
		// Caps the slide at five seconds, whatever the tick rate.
		deadline = System.currentTimeMillis() + 5000;
	}

	public final boolean isExpired() {
		// Halve the incoming child's offset each tick.
		incoming.offsetX = incoming.offsetX / 2;

		// Snap to rest when close enough or when the deadline has passed.
		if( Math.abs( incoming.offsetX ) < 6 || System.currentTimeMillis() > deadline ) {
			incoming.offsetX = 0;
		}

		// Finished?
		if( incoming.offsetX == 0 ) {
			// Clean up and detach.
			BaseWidget.runningAnimations--;
			outgoing.setVisible( false );
			outgoing.offsetX = 0;
			owner.repaintArea();
			owner.runTagCommand( incoming );

			return true;
		} else {
			if( incoming.offsetX > 0 ) {
				// Keeps the outgoing child adjacent. An offset of 120 with width 240 puts the
				// outgoing child at -120.
				outgoing.offsetX = incoming.offsetX - width;
			} else {
				outgoing.offsetX = incoming.offsetX + width;
			}

			owner.repaintArea();
			return false;
		}
	}
}
