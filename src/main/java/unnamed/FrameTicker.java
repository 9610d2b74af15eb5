/*
 * Advances the owning AnimatedImage's frameCursor once its nextFrameTime passes, wrapping to zero
 * after the last frame, and repaints it. While the owner is hidden, it clears owner.ticker and
 * returns true.
 */
package unnamed;

final class FrameTicker implements Expirable
{
	private final AnimatedImage owner;


	FrameTicker( final AnimatedImage img ) {
		owner = img;
	}

	public final boolean isExpired() {
		final boolean visible = owner.isVisibleInTree();

		if( visible ) {
			if( System.currentTimeMillis() > owner.nextFrameTime ) {
				final int frameCount = owner.frameIndices == null ? owner.getImage().getImage().getHeight() / owner.frameHeight : owner.frameIndices.length;
				owner.frameCursor++;

				if( owner.frameCursor >= frameCount ) {
					owner.frameCursor = 0;
				}

				owner.nextFrameTime = System.currentTimeMillis() + owner.frameDelay;
				owner.repaintArea();
			}
		} else {
			owner.ticker = null;
		}

		return !visible;
	}
}
