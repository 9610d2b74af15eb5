package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles transition animations between images.
 */
public class ImageTransition 
{
	/** Direction of transition slide */
	private Alignment direction;
	/** Current transition image */
	protected Image image;
	/** Current X offset for slide transition */
	private int offsetX;
	/** Current Y offset for slide transition */
	private int offsetY;

	/**
	 * Sets the transition image and initializes offsets based on direction.
	 */
	public void setImage(Image image)
	{
		// The slide starts one full image size off-screen. Without a direction the offsets stay 0,
		// so the first drawFrame reports completion.
		offsetX = offsetY = 0;
		this.image = image;

		if (direction != null)
		{
			if (direction.isLeft())
				offsetX = -image.getWidth();
			else if (direction.isRight())
				offsetX = image.getWidth();
			else if (direction.isBottom())
				offsetY = -image.getHeight();
			else if (direction.isTop())
				offsetY = image.getHeight();
		}
	}

	/**
	 * Returns true if there is a transition image set.
	 */
	public boolean hasImage()
	{
		return image != null;
	}

	/**
	 * Draws one frame of the transition animation.
	 * @param g Graphics to draw with
	 * @return true if transition is complete
	 */
	public boolean drawFrame(Graphics g)
	{
		// Each frame halves the offset: 240 gives 120, 60, 30, 15, 7, 3, 1, 0, so it ends on the
		// eighth frame. Integer division truncates toward zero, so negative offsets also reach 0.
		offsetX /= 2;
		offsetY /= 2;
		g.drawImage(image, offsetX, offsetY, 0);
		return offsetX == 0 && offsetY == 0;
	}

	/**
	 * Creates a new transition of the appropriate type.
	 */
	public ImageTransition forMode(int mode)
	{
		// Mode 0 gives no slide; any other mode slides from MIDDLE_LEFT, whatever this instance's
		// direction is.
		return new ImageTransition(mode == 0 ? null : Alignment.MIDDLE_LEFT);
	}

	/**
	 * Creates a transition with the given direction.
	 */
	public ImageTransition(Alignment dir)
	{
		direction = dir;
	}
}
