/*
 * Holds a group of Attribute nodes for one Selector, and the group is itself a ChainNode, so
 * groups can be chained. find scans the group's list in append order.
 */
package unnamed;

public final class Attributes implements ChainNode {
  public int level = 0;

  public final Selector selector;

  private final ChainList list;
  private Attributes prev;
  private Attributes next;

  public Attributes(Selector selector) {
    this.selector = selector;
    list = new ChainList();
  }

  public final ChainNode getNext() {
    return next;
  }

  public final ChainNode getPrev() {
    return prev;
  }

  public final void setNext(ChainNode attributes) {
    next = (Attributes)attributes;
  }

  public final void setPrev(ChainNode attributes) {
    prev = (Attributes)attributes;
  }

  public final ChainList getList() {
    return list;
  }

  /**
   * The match is exact, so key must be lowercase to equal a stored key. If a key was added twice,
   * the earliest appended wins. Returns null when the list is empty or nothing matches.
   */
  public final Attribute find(String key) {
    if (list.getHead() != null)
      for (Attribute attr = (Attribute)list.getHead(); attr != null; attr = (Attribute)attr.getNext())
        if (attr.key.equals(key)) return attr;
    return null;
  }

  public final void add(Attribute attr) {
    list.append(attr);
  }
}
