/*
 * Fixed-width text: set truncates to maxLen characters, write stores ISO-8859-1 bytes zero-padded
 * to maxLen, and read stops at the first zero byte.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Text of at most maxLen characters, stored as maxLen bytes padded with zeros. */
class FieldString extends FieldType {
  protected final int maxLen;
  protected String value = "";

  FieldString(String title, int maxLen) {
    super(title);
    this.maxLen = maxLen;
  }

  void set(String v) {
    if (v == null) v = "";
    // Null is stored as empty; for example, maxLen 4 turns "abcdef" into "abcd".
    value = v.length() > maxLen ? v.substring(0, maxLen) : v;
  }

  public String toString() {
    return value;
  }

  long toNumber() {
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      // Text that is not a whole number, including empty text, counts as 0.
      return 0;
    }
  }

  void read(DataInput in) throws IOException {
    byte[] b = new byte[maxLen];
    in.readFully(b);
    int n = 0;
    while (n < maxLen && b[n] != 0) n++;
    value = new String(b, 0, n, "ISO-8859-1");
  }

  void write(DataOutput out) throws IOException {
    byte[] b = new byte[maxLen];
    byte[] v = value.getBytes("ISO-8859-1");
    // ISO-8859-1 gives one byte per character; the unused tail of b stays zero and marks the end
    // for read.
    System.arraycopy(v, 0, b, 0, Math.min(v.length, maxLen));
    out.write(b);
  }

  /** In a report the text is padded with spaces. */
  void report(DataOutput out) throws IOException {
    byte[] b = new byte[maxLen];
    Util.storeBytes(value, b, 0, maxLen);
    out.write(b);
  }

  int width() {
    return maxLen;
  }

  /** A read-only table row. */
  String displayStringFixed() {
    return "<tr><td>" + HTTPService.encode(title) + "</td><td>" + HTTPService.encode(toString()) + "</td></tr>\n";
  }
}
