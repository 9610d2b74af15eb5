/*
 * Splits a string into tokens on a set of delimiter characters, and also holds static helpers:
 * string escaping and replacement, length-prefixed string I/O, record-store persistence keyed by a
 * marker byte, and parsing of command strings into chained Invocation objects whose arguments are
 * literals or widget paths resolved by resolveValue. Tokenizing keeps a cursor in position.
 * hasMoreTokens caches the start of the next token in peekPos, so a following nextToken does not
 * scan the delimiters again. maxDelimiter, the highest delimiter character, lets each scan reject
 * most characters without searching the delimiter string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DelimitedTokenizer {

  private int position;
  private String delimiters;
  private boolean tokenPending;
  private char maxDelimiter;
  private int textLength;
  /**
   * Holds -1 when no lookahead is cached. hasMoreTokens sets it and nextToken clears it, so either
   * call order gives the same tokens.
   */
  private int peekPos;
  private boolean returnDelims;
  private String text;

  public DelimitedTokenizer(String str) {
    this(str, " \t\n\r\f", false);
  }

  public DelimitedTokenizer(String str, String delims) {
    this(str, delims, false);
  }

  /**
   * A null str fails here on length(), while null delims only fail later, when a scan runs.
   */
  private DelimitedTokenizer(String str, String delims, boolean flag) {
    position = 0;
    peekPos = -1;
    tokenPending = false;
    text = str;
    textLength = str.length();
    delimiters = delims;
    returnDelims = false;
    computeMaxDelimiter();
  }

  /**
   * Counts from the cursor without moving it. For "a  b" with the default delimiters, "a" ends at
   * 1, the scan skips to 3, and "b" ends at 4, giving 2; text of only delimiters gives 0.
   */
  public final int countTokens() {
    int cnt = 0;
    for (int i = position; i < textLength;) {
      i = skipDelimiters(i);
      if (i < textLength) {
        i = findTokenEnd(i);
        ++cnt;
      }
    }

    return cnt;
  }

  public final boolean hasMoreTokens() {
    // A true result means nextToken will not throw, as long as nothing moves position between the
    // two calls.
    peekPos = skipDelimiters(position);
    return peekPos < textLength;
  }

  public final String nextToken() {
    // Uses the cached start when there is one. Text left with only trailing delimiters puts
    // position at textLength and throws.
    position = peekPos >= 0 ? peekPos : skipDelimiters(position);
    tokenPending = false;
    peekPos = -1;
    if (position >= textLength) {
      throw new NoSuchElementException();
    }
    else {
      int start = position;
      position = findTokenEnd(position);
      return text.substring(start, position);
    }
  }

  /**
   * Returns the index of the first delimiter at or after pos, or textLength; that end is
   * exclusive, so substring(start, end) is the token.
   */
  private int findTokenEnd(int pos) {
    int i;
    for (i = pos; i < textLength; ++i) {
      char ch = text.charAt(i);
      // The maxDelimiter test short-circuits, so characters above every delimiter skip the indexOf
      // search.
      if (ch <= maxDelimiter && delimiters.indexOf(ch) >= 0) {
        break;
      }
    }

    if (returnDelims && pos == i) {
      char ch1 = text.charAt(i);
      if (ch1 <= maxDelimiter && delimiters.indexOf(ch1) >= 0) {
        ++i;
      }
    }
    return i;
  }

  /**
   * Null delimiters give '\0'. An empty set also leaves 0, and since indexOf then fails for every
   * character, the whole text becomes one token.
   */
  private void computeMaxDelimiter() {
    if (delimiters == null) {
      maxDelimiter = '\0';
    }
    else {
      char max = 0;
      for (int i = 0; i < delimiters.length(); ++i) {
        char ch = delimiters.charAt(i);
        if (max < ch) {
          max = ch;
        }
      }

      maxDelimiter = max;
    }
  }

  /**
   * Returns the first index at or after pos that is not a delimiter, or textLength. Null
   * delimiters throw NullPointerException here.
   */
  private int skipDelimiters(int pos) {
    if (delimiters == null) {
      throw new NullPointerException();
    }
    else {
      int i = pos;
      do {
        if (returnDelims || i >= textLength) {
          break;
        }
        char ch = text.charAt(i);
        if (ch > maxDelimiter || delimiters.indexOf(ch) < 0) {
          break;
        }
        ++i;
      } while (true);
      return i;
    }
  }

  /**
   * Leaves every field at its Java default: text and delimiters null, and peekPos 0 rather than
   * -1.
   */
  public DelimitedTokenizer() {}

  /**
   * Trims, then compares case-sensitively: " true " gives true, while "True" and null give false.
   */
  public static boolean parseTrue(String value) {
    if (value == null || !"true".equals(value.trim())) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Puts a backslash before every apostrophe; e.g. it's becomes it\'s. Text without one
   * is returned as the same object.
   */
  public static String escapeSingleQuotes(String value, char quote) {
    int i;
    if ((i = value.indexOf('\'')) == -1) {
      return value;
    }
    else {
      StringBuffer buf = new StringBuffer(value.length() + 4);
      int start;
      for (start = 0; i != -1; i = value.indexOf('\'', start + 1)) {
        buf.append(value.substring(start, i));
        buf.append('\\');
        // Setting start to i keeps the apostrophe at the head of the next chunk, and the next
        // search begins one past it.
        start = i;
      }

      buf.append(value.substring(start));
      return buf.toString();
    }
  }

  /**
   * For a value starting with name, returns the text between "name(" and the first ")"; e.g. name "f"
   * and value "f(x,y)" give "x,y". Null when value lacks the prefix or either parenthesis, or ")"
   * comes first.
   */
  public static String extractArgument(String name, String value) {
    if (value.startsWith(name)) {
      int i = value.indexOf(name + "(");
      int j = value.indexOf(")");
      if (i != -1 && j != -1 && i < j) {
        return value.substring(i + name.length() + 1, j);
      }
    }
    return null;
  }

  /**
   * Hands the value to the root widget of the widget's screen: as its clock binding's text and data
   * for a Container, as input text for a CountdownScreen. Other roots and widgets without a screen are ignored.
   */
  public static void assignValue(String value, Object data, BaseWidget widget) {
    BaseWidget owner = ownerOf(widget);
    if (owner != null) {
      if (owner instanceof Container) {
        ((Container) owner).setClockValue(value, data);
      }
      else if (owner instanceof CountdownScreen) {
        ((CountdownScreen) owner).setInputText(value, data);
      }
    }
  }

  /**
   * Returns the root of the widget's screen, or null when it has none; the widget itself must be
   * non-null.
   */
  public static BaseWidget ownerOf(BaseWidget widget) {
    if (widget.getScreen() != null) {
      return widget.getScreen().root;
    }
    else {
      return null;
    }
  }

  /**
   * Replaces every non-overlapping occurrence from left to right, so ("a-b-c", "-", "+") gives
   * "a+b+c". When find is absent, the same object is returned.
   */
  public static String replaceAll(String value, String find, String replace) {
    int i;
    if ((i = value.indexOf(find)) >= 0) {
      return replaceFrom(value, find, replace, i);
    }
    else {
      return value;
    }
  }

  /**
   * pos must be the index of a match of search. Each round copies the text since the last match,
   * appends replace, and searches again just past the matched text.
   */
  public static String replaceFrom(
      String value, String search, String replace, int pos) {
    int start = 0;
    StringBuffer buf = new StringBuffer();
    while (true) {
      buf.append(value.substring(start, pos)).append(replace);
      start = pos + search.length();
      if ((pos = value.indexOf(search, start)) < 0) {
        break;
      }
    }
    buf.append(value.substring(start));
    return buf.toString();
  }

  /**
   * Reads one unsigned length byte and then that many bytes, decoded with the platform default
   * charset. A length byte of 255 stands for null, matching writeString.
   */
  public static String readString(DataInputStream stream) throws IOException {
    int length;
    if ((length = stream.read()) == 255) {
      return null;
    }
    byte bytes[] = new byte[length];
    stream.readFully(bytes);
    return new String(bytes);
  }

  public static void writeString(OutputStream stream, String value) throws IOException {
    if (value == null) {
      stream.write(255);
      return;
    }
    byte bytes[] = value.getBytes();
    // write(int) keeps only the low eight bits of the length, so readString restores byte lengths
    // 0 to 254; 255 is taken by null.
    stream.write(bytes.length);
    stream.write(bytes);
  }

  // Resolves a '/'-separated path of widget references, optionally followed by ".attribute".
  private static Object resolveValue(BaseWidget context, String value) {
    if ("null".equals(value)) {
      return null;
    }
    if ("%".equals(value)) {
      return Constants.PERCENT;
    }
    // The text after the first dot names an attribute of the widget the path reaches. The literals
    // true and false are recognized only when there is no dot.
    String pathname = null;
    Object result = null;
    int dot = 0;
    int start = 0;
    boolean more = true;
    if ((dot = value.indexOf(".")) != -1) {
      pathname = value.substring(start, dot);
    }
    else if ("true".equals(value)) {
      return Constants.TRUE;
    }
    else if ("false".equals(value)) {
      return Constants.FALSE;
    }
    else {
      pathname = value;
    }
    BaseWidget found = null;
    // Relative tokens (+, ^, p, n, cN, #tag) start from node, while $ and @ ignore it. For
    // example, "#list/c2.text" finds tag list under the root, takes that widget's third child, and
    // reads its attribute text.
    BaseWidget node = AppController.getCanvas().getRootWidget();
    do {
      int slash;
      String token;
      if ((slash = pathname.indexOf('/', start)) != -1) {
        token = pathname.substring(start, slash);
        start = slash + 1;
      }
      else {
        token = pathname.substring(start);
        more = false;
      }
      if ("$".equals(token)) {
        found = context;
      }
      else if ("@".equals(token)) {
        UiController screen;
        if ((screen = context.getScreen()) != null) {
          found = screen.peekCurrent();
        }
      }
      else if (token.startsWith("#")) {
        if (node == null) {
          return null;
        }
        found = node.findByTag(token.substring(1));
      }
      else if (token.startsWith("~")) {
        // A ~name token ends the walk at once and returns the cookie value, ignoring the rest of
        // the path and any attribute.
        return AppController.getInstance().readCookie(token.substring(1));
      }
      else if (token.equals("+")) {
        if (node == null) {
          return null;
        }
        found = node.getFirstChild();
      }
      else if (token.equals("^")) {
        if (node == null) {
          return null;
        }
        found = node.parent;
      }
      else if (token.equals("p")) {
        if (node == null) {
          return null;
        }
        found = node.prevSibling;
      }
      else if (token.equals("n")) {
        if (node == null) {
          return null;
        }
        found = node.nextSibling;
      }
      else if (token.startsWith("c")) {
        // cN takes the N-th child, counting from 0. A non-numeric suffix, a null node or stepping
        // past the last child all end in null, either through the catch clauses or through a null
        // node.
        try {
          int index = Integer.parseInt(token.substring(1));
          found = node.getFirstChild();
          for (int j = 0; j < index; j++) {
            found = found.nextSibling;
          }
        }
        catch (NumberFormatException ex) {
          return null;
        }
        catch (Exception ex) {
          return null;
        }
      }
      else {
        // Any other token, including an empty one from a doubled or trailing slash, makes the
        // whole value null.
        return null;
      }
      node = found;
    } while (more);
    // A null node at the end of the path, such as a missing parent or tag, gives null rather than
    // an attribute.
    if (node != null) {
      if (dot != -1) {
        result = node.getAttribute(value.substring(dot + 1));
      }
      else {
        result = node;
      }
    }
    return result;
  }

  public static void execute(Object cmd, BaseWidget widget) {
    AppController.dispatchCommand(parseCommand(cmd, widget));
  }

  /**
   * A ready Invocation is reused with its target set. A string with no "(", or with a "?" after
   * its first character and before the first "(", becomes an "open" call with the whole string as
   * its argument, plus "b" for tel: strings. Otherwise the text before "(" is the method, and the
   * arguments are quoted strings, integers, or other tokens resolved by resolveValue; ";" chains
   * the next call through next. For example, show('a\'b', -12, $.x) gives show with "a'b", Integer
   * -12 and the widget's attribute x.
   */
  public static Invocation parseCommand(Object value, BaseWidget widget) {
    if (value instanceof Invocation) {
      Invocation invocation = (Invocation) value;
      invocation.target = widget;
      return invocation;
    }
    BaseWidget focus = null;

    // For a ListMenu, or a widget whose parent is a PopupMenu, the command acts on the canvas
    // root's top widget when there is one.
    if ((widget instanceof ListMenu || widget.parent instanceof PopupMenu)
        && (focus = AppController.getCanvas().getRootWidget().getTopWidget()) != null) {
      widget = focus;
    }
    String cmd;
    // A null or empty string gives null; any value other than a String or an Invocation fails the
    // cast.
    if ((cmd = (String) value) != null && cmd.length() != 0) {
      Invocation invocation;
      if ("#".equals(cmd)) {
        invocation = new Invocation(widget, "#");
      }
      else {
        int pos;
        // The "> 0" test means a '?' at index 0 does not count; "page?id=f(1)" is opened as a
        // whole rather than parsed as a call.
        if ((pos = cmd.indexOf("(")) >= 0 && cmd.lastIndexOf('?', pos) > 0) {
          pos = -1;
        }
        if (pos < 0) {
          invocation = new Invocation(widget, "open");
          if (cmd.startsWith("tel:")) {
            invocation.setArgs(new Object[] { cmd, "b"});
          }
          else {
            invocation.setArgs(new Object[] { cmd});
          }
        }
        else {
          String method = cmd.substring(0, pos);
          invocation = new Invocation(widget, method);
          int length;
          if ((length = cmd.length()) > pos) {
            Vector vector = new Vector();
            Invocation last = invocation;
            int start = ++pos;
            boolean inToken = false;
            while (pos < length) {
              char ch;
              switch (ch = cmd.charAt(pos)) {
                case '"':
                case '\'':
                  String token;
                  // Text gathered before the quote is flushed first as its own resolved argument.
                  if (start < pos && (token = cmd.substring(start, pos).trim()).length() > 0) {
                    vector.addElement(resolveValue(widget, token));
                  }
                  ++pos;
                  boolean escaped = false;
                  StringBuffer strValue = new StringBuffer();
                  while (pos < length) {
                    char ch1 = cmd.charAt(pos);
                    ++pos;
                    // A backslash makes the next character literal, including the quote or another
                    // backslash. An unterminated string runs to the end of the command.
                    if (ch1 == '\\' && !escaped) {
                      escaped = true;
                      continue;
                    }
                    if (ch1 == ch && !escaped) {
                      break;
                    }
                    strValue.append(ch1);
                    escaped = false;
                  }
                  vector.addElement(strValue.toString());
                  start = pos;
                  inToken = false;
                  break;
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                  // A digit or minus starts a number only outside a token, so "c2" or "a-b" stay
                  // whole for resolveValue.
                  if (!inToken) {
                    ++pos;
                    int previous = 0;
                    int number;
                    int sign;
                    if (ch == '-') {
                      number = 0;
                      sign = -1;
                    }
                    else {
                      sign = 1;
                      number = ch - 48;
                    }
                    if (pos < length) {
                      char ch2 = cmd.charAt(pos);
                      while (pos < length && ch2 >= '0' && ch2 <= '9') {
                        ++pos;
                        previous = number;
                        // (p<<3)+(p<<1) is p*10. For "-42", number starts at 0 with sign -1, then
                        // becomes 4 and then 42, so Integer -42 is added. A lone "-" gives 0, and
                        // large values wrap as int arithmetic.
                        number = (previous << 3) + (previous << 1);
                        number = number + (ch2 - 48);
                        ch2 = cmd.charAt(pos);
                      }
                    }
                    vector.addElement(new Integer(number * sign));
                    start = pos;
                    inToken = false;
                    break;
                  }
                  ++pos;
                  inToken = true;
                  break;
                case ';':
                  ++pos;
                  // The next method name runs from after ";" to the next "(". If no "(" is left,
                  // parsing stops and the chain built so far is returned.
                  if ((start = cmd.indexOf('(', pos)) == -1) {
                    return invocation;
                  }
                  method = cmd.substring(pos, start).trim();
                  Invocation next = new Invocation(widget, method);
                  last.next = next;
                  last = next;
                  // The previous call's arguments were already copied into an array at its ")", so
                  // clearing the vector leaves them intact.
                  vector.removeAllElements();
                  pos = ++start;
                  inToken = false;
                  break;
                case ',':
                  if (pos > start
                      && (token = cmd.substring(start, pos).trim()).length() > 0) {
                    vector.addElement(resolveValue(widget, token));
                  }
                  start = ++pos;
                  inToken = false;
                  break;
                case ')':
                  inToken = false;
                  if (pos > start
                      && (token = cmd.substring(start, pos).trim()).length() > 0) {
                    vector.addElement(resolveValue(widget, token));
                  }
                  // Empty parentheses set no arguments.
                  if (vector.size() > 0) {
                    Object args[] = new Object[vector.size()];
                    vector.copyInto(args);
                    last.setArgs(args);
                  }
                  ++pos;
                  break;
                // White space before a token does not start it, so ", 2" is still the number 2.
                default:
                  ++pos;
                  inToken = ch > ' ';
              }
            }
          }
        }
      }
      return invocation;
    }
    else {
      return null;
    }
  }

  /**
   * Overwrites data[0] with marker, so callers leave the first byte for it and pass a non-empty
   * array. The first record in store "AInfo" accepted by a FirstByteFilter for that marker is
   * replaced; otherwise the data is added. Record-store errors are ignored, and the store is
   * closed in every case.
   */
  public static void saveRecord(byte marker, byte data[]) {
    data[0] = marker;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("AInfo", true);
      RecordEnumeration enm;
      if ((enm = store.enumerateRecords(new FirstByteFilter(marker), null, false)).hasNextElement()) {
        int rec = enm.nextRecordId();
        enm.destroy();
        store.setRecord(rec, data, 0, data.length);
      }
      else {
        store.addRecord(data, 0, data.length);
      }
    }
    catch (RecordStoreException ex) {
    }
    finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
      }
    }
  }

  /**
   * Returns the first matching record as stored, marker byte included. It returns null when the
   * store does not exist (it is opened without creating it), when no record matches, or when a
   * record-store error occurs.
   */
  public static byte[] loadRecord(byte marker) {
    RecordStore store = null;
    byte data[] = null;
    try {
      store = RecordStore.openRecordStore("AInfo", false);
      RecordEnumeration enm;
      if ((enm = store.enumerateRecords(new FirstByteFilter(marker), null, false)).hasNextElement()) {
        data = enm.nextRecord();
      }
    }
    catch (RecordStoreException ex) {
    }
    finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
      }
    }
    return data;
  }
}
