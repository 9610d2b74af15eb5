/*
 * Shows an image, or one frame of a vertical strip of equal-height frames, inside the widget's
 * insets, with a gray box and the loading icon while the image is not yet decoded. measure and
 * registerWithScreen take the display size from the decoded image; while it is still undecoded
 * they add this widget to the Scheduler, and isExpired picks the size up later. paintChildren
 * draws the current frame and starts or stops a FrameTicker. The ticker advances the shared
 * frameCursor and nextFrameTime. notifyDetached removes both scheduled tasks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animated images will retain state between repaints.
 */
public final class AnimatedImage extends BaseWidget implements Expirable
{
	/**
	 * Returned for the "x" default property, so the image is centred unless a style overrides it.
	 */
	private static final Alignment centerAlign = Alignment.MIDDLE_CENTER;

	private int displayWidth;
	private int displayHeight;
	private ImageRef image;
	/**
	 * Row numbers to show in order; when null, paintChildren and FrameTicker step through every
	 * row of the strip from top to bottom.
	 */
	int[] frameIndices;
	/**
	 * Written by FrameTicker, which advances only after the current time passes this value.
	 */
	protected long nextFrameTime;
	int frameDelay;
	int frameHeight;
	/**
	 * Position in the frame sequence; FrameTicker wraps it to zero at the frame count.
	 */
	int frameCursor;
	/**
	 * Non-null only while a FrameTicker is scheduled for this image; FrameTicker clears it itself
	 * when the image is hidden.
	 */
	Expirable ticker;


	public AnimatedImage() {
		super("t");
	}

	public final LayoutManager getLayout() {
		return null;
	}

	/**
	 * The numeric keys use Integer.parseInt, so a non-numeric value throws NumberFormatException.
	 * A null or empty "b", or a load that returns null, keeps the current image.
	 */
	public final boolean setAttribute( final String name, final String value ) {
		if( "d".equals( name ) ) {
			// Ignored.
			return true;

		} else if( "b".equals( name ) ) {
			if( value != null && value.length() > 0 ) {
				final ImageRef img = ImageCache.getInstance().loadImage( value );

				if( img != null ) {
					setImage( img );
				}
			}
			return true;

		} else if( "f".equals( name ) ) {
			setFrameHeight( Integer.parseInt( value ) );
			return true;

		} else if( "g".equals( name ) ) {
			frameIndices = RefreshTask.parseIntList( value, 1, "," );
			markDirty();
			return true;

		} else if( "h".equals( name ) ) {
			// setImage resets this to zero, so a delay given before "b" is lost.
			frameDelay = Integer.parseInt( value );
			return true;

		} else if( "i".equals( name ) ) {
			displayWidth = Integer.parseInt( value );
			return true;

		} else if( "j".equals( name ) ) {
			displayHeight = Integer.parseInt( value );
			return true;

		} else {
			return super.setAttribute( name, value );
		}
	}

	/**
	 * Accepts only "b" and returns false for every other name without asking the base class. A
	 * value that is not an ImageRef throws ClassCastException.
	 */
	public final boolean setObjectAttribute( final String name, final Object value ) {
		if( "b".equals( name ) ) {
			setImage( (ImageRef) value );
			return true;
		}
		return false;
	}

	public final void setImage( final ImageRef ref ) {
		// Resets the delay so the new image starts with no leftover timing.
		frameDelay = 0;
		image = ref;
		markDirty();
	}

	public final ImageRef getImage() {
		return image;
	}

	public final void setFrameHeight( final int h ) {
		frameHeight = h;
		markDirty();
	}

	public final Size measure( final int maxWidth ) {
		final Size s;

		// When no relayout is needed, the buffer is returned as last filled.
		if( needsRelayout( maxWidth ) ) {
			s = getMeasureBuffer();

			// Keep track of insets.
			final Insets insets = getTotalInsets();
			s.width = insets.left + insets.right;
			s.height = insets.top + insets.bottom;

			boolean repeatMeasure = true;
			if( image != null ) {
				final Image img = image.getImage();

				if( img != null ) {
					// Zero on the ImageRef means the size is unknown, so it is filled once from
					// the decoded image.
					if( image.width == 0 ) {
						image.width = img.getWidth();
					}
					if( image.height == 0 ) {
						image.height = img.getHeight();
					}
					repeatMeasure = false;
				}
				displayWidth = image.width;
				// With frames, only one frame's height counts: a 120-pixel strip of 30-pixel
				// frames measures 30 tall.
				displayHeight = frameHeight == 0 ? image.height : frameHeight;

				s.width += displayWidth;
				s.height += displayHeight;
			}

			// With no known size, the loading icon's size reserves room.
			if( displayWidth == 0 && displayHeight == 0 ) {
				final ImageRef loadingIcon = ImageCache.getInstance().getLoadingIcon();

				s.width += loadingIcon.width;
				s.height += loadingIcon.height;
			}

			// The image is not decoded yet, so this registers for ticks and isExpired() picks up the
			// size later.
			if( repeatMeasure ) {
				Scheduler.instance.addTask( this );
			}
		} else {
			s = getMeasureBuffer();
		}
		return s;
	}

	protected final Object getDefaultProperty( final String name ) {
		if( "x".equals( name ) ) {
			return centerAlign;
		} else {
			return super.getDefaultProperty( name );
		}
	}

	public final BaseWidget appendChild( final BaseWidget child ) {
		return null;
	}

	protected final void refresh() {
		clearDirty();
	}


	protected final void paintChildren( final Graphics g ) {
		int x = 0;
		int y = 0;

		if( image != null && image.getImage() != null ) {
			final Insets insets = getTotalInsets();
			final Alignment align = getAlign();
			x = insets.left;
			y = insets.top;

			if( align != null ) {
				// Offsets are taken within the inner area, using the image size while no display
				// size is set.
				x += align.horizontalOffset( getWidth() - insets.left - insets.right, displayWidth == 0 ? image.width : displayWidth );
				y += align.verticalOffset( getHeight() - insets.top - insets.bottom,
						displayHeight == 0 ? (frameHeight == 0 ? image.height : frameHeight) : displayHeight );
			}

			final Image img = image.getImage();

			if( frameHeight != 0 ) {
				final int frameCount;
				final int frameYPos;

				if( frameIndices == null ) {
					// Integer division drops a partial last row: a 100-pixel strip with 30-pixel
					// frames has 3 frames.
					frameCount = img.getHeight() / frameHeight;
					frameYPos = frameCursor;
				} else {
					frameCount = frameIndices.length;
					frameYPos = frameIndices[frameCursor];
				}

				// Only keep a ticker while there is more than one frame.
				if( frameCount > 1 ) {
					// The ticker is only created during a paint, so an image that is never painted
					// never animates.
					if( ticker == null ) {
						ticker = new FrameTicker( this );
						Scheduler.instance.addTask( ticker );
					}
				} else {
					if( ticker != null ) {
						Scheduler.instance.removeTask( ticker );
						ticker = null;
					}
				}
				// Copies one row. Row 2 of 30-pixel frames starts at y = 60.
				g.drawRegion( img, 0, frameYPos * frameHeight, img.getWidth(), frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
			} else {
				g.drawImage( img, x, y, Graphics.TOP | Graphics.LEFT );
			}
		} else {
			final ImageRef loadingIcon = ImageCache.getInstance().getLoadingIcon();

			// Centres the icon in the display box; for example, a 100 by 60 box with a 16-pixel
			// icon puts it at (42, 22).
			x = ((displayWidth - loadingIcon.width) / 2);
			y = ((displayHeight - loadingIcon.height) / 2);

			g.setColor( 0x7C7C7C );
			g.fillRect( 0, 0, displayWidth - 1, displayHeight - 1 );
			g.drawImage( loadingIcon.getImage(), x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	protected final void notifyDetached( final BaseWidget oldParent ) {
		if( ticker != null ) {
			Scheduler.instance.removeTask( ticker );
			ticker = null;
		}
		Scheduler.instance.removeTask( this );
	}

	/**
	 * Uses the same sizing as measure, without insets, so the display size is known as soon as the
	 * widget is attached.
	 */
	protected final void registerWithScreen( final BaseWidget newParent ) {
		newParent.onChildAttached( this );

		boolean repeatMeasure = true;
		if( image != null ) {
			final Image img = image.getImage();

			if( img != null ) {
				if( image.width == 0 ) {
					image.width = img.getWidth();
				}
				if( image.height == 0 ) {
					image.height = img.getHeight();
				}
				repeatMeasure = false;
			}
			displayWidth = image.width;
			displayHeight = frameHeight == 0 ? image.height : frameHeight;
		}

		if( repeatMeasure ) {
			Scheduler.instance.addTask( this );
		}
	}

	/**
	 * Returns false while the image is undecoded, so the check repeats. Once decoded, the first
	 * call copies the full image size, not the frame height, and marks the widget dirty; later
	 * calls only repaint.
	 */
	public final boolean isExpired() {
		if( (image == null) || image.getImage() == null ) {
			return false;
		}

		if( displayWidth == 0 && displayHeight == 0 ) {
			final Image img = image.getImage();
			displayWidth = img.getWidth();
			displayHeight = img.getHeight();
			markDirty(); // will end up measuring
		} else {
			// Might need to progress the animation.
			repaintArea();
		}

		return true;
	}
}
