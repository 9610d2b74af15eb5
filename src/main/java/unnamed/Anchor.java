/*
 * Five fixed region markers. BorderLayout switches on the kind of a child's Anchor extra value,
 * and kind 0 or any kind it does not match means center.
 */
package unnamed;

public final class Anchor {
  public static final Anchor CENTER = new Anchor((byte)0);
  public static final Anchor NORTH = new Anchor((byte)1);
  public static final Anchor EAST = new Anchor((byte)2);
  public static final Anchor WEST = new Anchor((byte)3);
  public static final Anchor SOUTH = new Anchor((byte)4);
  public byte kind;

  private Anchor(byte kind) {
    this.kind = kind;
  }
}
