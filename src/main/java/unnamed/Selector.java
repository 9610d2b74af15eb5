package unnamed;

import java.util.Vector;

/**
 * Parses a spec such as name#tag.class:style:style, where each marker chooses which part the
 * following characters go to.
 */
public final class Selector {
  private String spec;
  public Selector parent;

  public boolean hasName = false;
  public boolean hasTag = false;
  public boolean hasStyleClass = false;
  public boolean hasStyleNames = false;

  public String name;
  public String tag;
  public String styleClass;
  public String[] styleNames;

  public Selector(String spec) {
    int i;

    this.spec = spec;

    StringBuffer nameBuf = new StringBuffer();
    StringBuffer tagBuf = new StringBuffer();
    StringBuffer classBuf = new StringBuffer();
    Vector<StringBuffer> styleBufs = new Vector<StringBuffer>();
    StringBuffer current = nameBuf;

    char c;
    // Markers may repeat in any order. A repeated # or . appends to the same buffer, while each :
    // starts a new argument.
    for (i = 0; i < spec.length(); i++)
      switch (c = spec.charAt(i)) {
        case '#':
          current = tagBuf;
          break;
        case '.':
          current = classBuf;
          break;
        case ':':
          current = new StringBuffer();
          styleBufs.addElement(current);
          break;
        default:
          current.append(c);
      }

    if (hasName = nameBuf.length() != 0)
      name = nameBuf.toString();

    if (hasTag = tagBuf.length() != 0)
      tag = tagBuf.toString();

    if (hasStyleClass = classBuf.length() != 0)
      styleClass = classBuf.toString();

    int size;
    // styleNames stays null when the spec has no ':'. An empty argument, as in "a::b", becomes an
    // empty string.
    if (hasStyleNames = (size = styleBufs.size()) != 0) {
      styleNames = new String[size];
      for (i = 0; i < size; i++)
        styleNames[i] = styleBufs.elementAt(i).toString();
    }
  }

  /**
   * Equality compares only the spec text and the parent chain, not the parsed fields.
   */
  public final boolean equals(Object that) {
    if (that == this) return true;

    Selector another;
    if ((another = that instanceof Selector ? (Selector)that : null) != null) {
      boolean equal = another.parent == null;
      if (parent != null)
        equal = parent.equals(another.parent);

      return equal && spec.equals(another.spec);
    }

    return false;
  }

  public final String toString() {
    // For spec "A#m" with no parent this gives ">m+A#m+A". A missing tag prints as "null",
    // and the parents' strings come first.
    String s = ">" + tag + "+" + spec + "+" + name;
    if (parent != null)
      s = parent.toString() + s;
    return s;
  }
}
