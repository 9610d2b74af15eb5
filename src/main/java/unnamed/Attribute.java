/*
 * A key/value node of a doubly linked ChainList. The key is lowercased on construction, so
 * exact-match lookups must pass lowercase text.
 */
package unnamed;

public final class Attribute implements ChainNode {
  public final String key;
  public final Object value;

  private Attribute prev;
  private Attribute next;

  public Attribute(String key, Object value) {
    this.key = key.toLowerCase();
    this.value = value;
  }

  public final ChainNode getNext() {
    return next;
  }

  public final ChainNode getPrev() {
    return prev;
  }

  public final void setNext(ChainNode next) {
    // The cast means only an Attribute or null may be linked here.
    this.next = (Attribute)next;
  }

  public final void setPrev(ChainNode prev) {
    this.prev = (Attribute)prev;
  }

  /**
   * The copy keeps the key and the same value reference but has no links, so it can be appended to
   * another list.
   */
  public final Attribute copy() {
    return new Attribute(key, value);  // new Attribute, not the same Attribute
  }
}
