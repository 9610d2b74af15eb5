/*
 * Resolves an image lazily from a chained ImageRef, an Image, a resource path or encoded bytes.
 * The source is replaced with the loaded Image, so later calls return it directly. A failed load
 * sets the source to null, so later calls return null. getImage does not use the region fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageRef {
  // an ImageRef, an Image, a resource path or encoded image bytes
  public Object source;

  public int x;
  public int  y;
  public int width;
  public int height;

  public int flags;

  public final Image getImage() {
    if (source == null) return null;
    Image image;
    if (source instanceof ImageRef)
      source = image = ((ImageRef)source).getImage();
    else if (source instanceof Image)
      image = (Image)source;
    else if (source instanceof String) {
      try {
        source = image = Image.createImage((String)source);
      } catch (IOException e) {
        // Prints the path that failed to load before it is cleared.
        System.out.println(source);
        image = null;
        source = null;
      }
    } else {
      // Any other source must be a byte array, or the cast throws.
      byte[] data = (byte[])source;
      try {
        source = image = Image.createImage(data, 0, data.length);
      } catch (IllegalArgumentException e) {
        image = null;
        source = null;
      }
    }
    return image;
  }

  public ImageRef(ImageRef from, int xOffset, int yOffset,
                  int width, int height, int flags) {
    // Offsets add up along the chain; a parent at x 16 with xOffset 8 gives 24.
    x = from.x + xOffset;
    y = from.y + yOffset;
    this.width = width;
    this.height = height;
    this.flags = flags;
    source = from;
  }

  public ImageRef(Object source, int width, int height) {
    this.source = source;
    this.width = width;
    this.height = height;
  }

  public ImageRef(Image image) {
    source = image;
    width = image.getWidth();
    height = image.getHeight();
  }
}
