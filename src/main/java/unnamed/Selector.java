package unnamed;

import java.util.Vector;

/**
 * Parses a spec such as name#method.field:arg:arg, where each marker chooses which part the
 * following characters go to.
 */
public final class Selector {
  private String spec;
  public Selector parent;

  public boolean hasName = false;
  public boolean hasMethod = false;
  public boolean hasField = false;
  public boolean hasArgs = false;

  public String className;
  public String methodName;
  public String fieldName;
  public String[] argTypes;

  public Selector(String spec) {
    int i;

    this.spec = spec;

    StringBuffer nameBuf = new StringBuffer();
    StringBuffer methodBuf = new StringBuffer();
    StringBuffer fieldBuf = new StringBuffer();
    Vector<StringBuffer> argBufs = new Vector<StringBuffer>();
    StringBuffer current = nameBuf;

    char c;
    // Markers may repeat in any order. A repeated # or . appends to the same buffer, while each :
    // starts a new argument.
    for (i = 0; i < spec.length(); i++)
      switch (c = spec.charAt(i)) {
        case '#':
          current = methodBuf;
          break;
        case '.':
          current = fieldBuf;
          break;
        case ':':
          current = new StringBuffer();
          argBufs.addElement(current);
          break;
        default:
          current.append(c);
      }

    if (hasName = nameBuf.length() != 0)
      className = nameBuf.toString();

    if (hasMethod = methodBuf.length() != 0)
      methodName = methodBuf.toString();

    if (hasField = fieldBuf.length() != 0)
      fieldName = fieldBuf.toString();

    int size;
    // argTypes stays null when the spec has no ':'. An empty argument, as in "a::b", becomes an
    // empty string.
    if (hasArgs = (size = argBufs.size()) != 0) {
      argTypes = new String[size];
      for (i = 0; i < size; i++)
        argTypes[i] = ((StringBuffer)argBufs.elementAt(i)).toString();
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
    // For spec "A#m" with no parent this gives ">m+A#m+A". A missing method name prints as "null",
    // and the parents' strings come first.
    String s = ">" + methodName + "+" + spec + "+" + className;
    if (parent != null)
      s = parent.toString() + s;
    return s;
  }
}
