/*
 * A FieldInt stored in 2 bytes: values are narrowed to signed shorts, so set(40000) stores -25536,
 * and text outside -32768..32767 is logged and rejected.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A 2-byte integer. */
final class FieldShort extends FieldInt {
  FieldShort(String title) {
    super(title);
  }

  void set(int v) {
    value = (short) v;
  }

  void set(String v) {
    try {
      value = Short.parseShort(v.trim());
    } catch (NumberFormatException e) {
      LogEntry.add(295, title + ": not a number: " + v);
    }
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
}
