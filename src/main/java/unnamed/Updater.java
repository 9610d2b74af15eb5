/*
 * Reports expiry when the owner has no current widget, or when that widget has any nonzero offset
 * or size, in which case input byte 30 is sent to the widget first.
 */
package unnamed;

final class Updater implements Expirable {
  private final UiController owner;

  Updater(UiController owner) {
    this.owner = owner;
  }

  public final boolean isExpired() {
    if (owner.current == null) return true;

    if ((owner.current.offsetX | owner.current.offsetY | owner.current.getWidth() | owner.current.getHeight()) != 0) {
      owner.current.onInputByte((byte)30);
      return true;
    }

    return false;
  }
}
