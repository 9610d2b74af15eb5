package unnamed;

final class TimeoutCheck implements Expirable {

  private final AppCanvas canvas;

  TimeoutCheck(AppCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * A zero expiresAt means no deadline; on expiry width and height become -1.
   */
  public final boolean isExpired() {
    if (canvas.expiresAt != 0L && canvas.expiresAt < System.currentTimeMillis()) {
      canvas.pendingTask = null;
      if (canvas.width != 0 || canvas.height != 0) {
        canvas.setBounds(canvas.x, canvas.y, canvas.width + 1, canvas.height + 1);
      }
      canvas.height = canvas.width = -1;
      return true;
    }
    else {
      return false;
    }
  }
}
