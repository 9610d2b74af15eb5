/*
 * Checks a deadline on the canvas. Once expiresAt has passed, it drops the pending task, repaints
 * the old thumb area if that area had a size, and marks the thumb size -1.
 */
package unnamed;

final class TimeoutCheck implements Expirable {

  private final AppCanvas canvas;

  TimeoutCheck(AppCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * A zero expiresAt means no deadline; on expiry thumbWidth and thumbHeight become -1.
   */
  public final boolean isExpired() {
    if (canvas.expiresAt != 0L && canvas.expiresAt < System.currentTimeMillis()) {
      canvas.pendingTask = null;
      if (canvas.thumbWidth != 0 || canvas.thumbHeight != 0) {
        // The extra pixel in each dimension covers the thumb's right and bottom edges.
        canvas.repaintRegion(canvas.thumbX, canvas.thumbY,
            canvas.thumbWidth + 1, canvas.thumbHeight + 1);
      }
      canvas.thumbHeight = canvas.thumbWidth = -1;
      return true;
    }
    else {
      return false;
    }
  }
}
