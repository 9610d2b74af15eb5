package unnamed;

final class TimeoutCheck implements Expirable {

  private final AppCanvas timeout;

  TimeoutCheck(AppCanvas cv) {
    timeout = cv;
  }

  /**
   * A zero expiresAt means no deadline; on expiry width and height become -1.
   */
  public final boolean isExpired() {
    if (timeout.expiresAt != 0L && timeout.expiresAt < System.currentTimeMillis()) {
      timeout.pendingTask = null;
      if (timeout.width != 0 || timeout.height != 0) {
        timeout.setBounds(timeout.x, timeout.y, timeout.width + 1, timeout.height + 1);
      }
      timeout.height = timeout.width = -1;
      return true;
    }
    else {
      return false;
    }
  }
}
