/*
 * One FlowLayout row: a singly linked list of child Sizes in append order, with last allowing
 * constant-time appends, plus the row's width and height.
 */
package unnamed;

final class Line {
  public Line next;
  public Size first;
  private Size last;
  public int width;
  public int height;

  Line() {}

  public final void append(Size size) {
    if (first == null) {
      last = size;
      first = size;
      return;
    }
    last.next = size;
    last = size;
  }
}
