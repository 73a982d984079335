/*
 * A world wide name kept as len/2 raw bytes: set takes either exactly that many characters as the
 * octets, or hex text; toString prints hex, and toNumber uses the last 8 bytes at most.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A world wide name of len hex digits, stored as len/2 bytes. Set from the raw octets or from
 * hex text (separators ignored).
 */
final class FieldWWN extends FieldType {
  private final byte[] value;

  FieldWWN(String title, int len) {
    super(title);
    value = new byte[len / 2];
  }

  void set(String v) {
    // A string whose length equals the byte count is always taken as raw octets, one char per
    // byte; for example, len 16 gives 8-char octet strings, while 16 hex digits are parsed.
    if (v.length() == value.length) {
      for (int i = 0; i < value.length; i++) value[i] = (byte) v.charAt(i);
      return;
    }
    String hex = v.replaceAll("[^0-9A-Fa-f]", "");
    // A wrong digit count is logged and leaves the value unchanged.
    if (hex.length() != value.length * 2) {
      LogEntry.add(295, title + ": not a WWN: " + v);
      return;
    }
    for (int i = 0; i < value.length; i++)
      value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length; i++) sb.append(Util.fmtHexValue(value[i], 2));
    return sb.toString();
  }

  long toNumber() {
    return Util.byteArrayToNumber(value, Math.max(0, value.length - 8), Math.min(8, value.length));
  }

  void read(DataInput in) throws IOException {
    in.readFully(value);
  }

  void write(DataOutput out) throws IOException {
    out.write(value);
  }

  int width() {
    return value.length;
  }
}
