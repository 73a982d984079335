/*
 * A 16-bit flag mask kept as a short: setBits and resetBits OR in or clear masks, set parses
 * decimal text, and toString lists the names of the set bits.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A 2-byte mask of flags; bits[i] is named names[i]. */
final class FieldBitField extends FieldType {
  private final short[] bits;
  private final String[] names;
  private short value;

  FieldBitField(String title, short[] bits, String[] names) {
    super(title);
    this.bits = bits;
    this.names = names;
  }

  void setBits(short b) {
    value |= b;
  }

  void resetBits(short b) {
    value &= ~b;
  }

  void set(String v) {
    try {
      // Only the low 16 bits survive the cast; text that is not a number keeps the old value.
      value = (short) Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      LogEntry.add(295, title + ": not a number: " + v);
    }
  }

  /** The names of the bits set. */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // For example, value 5 with bits {1,2,4} and names {a,b,c} gives "a, c".
    for (int i = 0; i < bits.length && i < names.length; i++) {
      if ((value & bits[i]) != 0) sb.append(sb.length() > 0 ? ", " : "").append(names[i]);
    }
    return sb.toString();
  }

  long toNumber() {
    // Masked so that a stored -1 reads as 65535.
    return value & 0xffff;
  }

  void read(DataInput in) throws IOException {
    value = in.readShort();
  }

  void write(DataOutput out) throws IOException {
    out.writeShort(value);
  }

  int width() {
    return 2;
  }

  String displayString() {
    return "<tr><td>" + HTTPService.encode(title) + "</td><td>" + HTTPService.encode(toString()) + "</td></tr>\n";
  }

  boolean checkHTTPForm(HTTPService req) {
    // Posted values are never taken, so the form cannot change this field.
    return false;
  }
}
