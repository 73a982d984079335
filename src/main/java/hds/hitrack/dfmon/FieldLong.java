/*
 * An 8-byte signed long field; set(String) parses trimmed decimal text, and on bad text it logs
 * and keeps the previous value.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An 8-byte integer. */
final class FieldLong extends FieldType {
  private long value;

  FieldLong(String title) {
    super(title);
  }

  void set(long v) {
    value = v;
  }

  void set(String v) {
    try {
      value = Long.parseLong(v.trim());
    } catch (NumberFormatException e) {
      LogEntry.add(295, title + ": not a number: " + v);
    }
  }

  public String toString() {
    return String.valueOf(value);
  }

  long toNumber() {
    return value;
  }

  void read(DataInput in) throws IOException {
    value = in.readLong();
  }

  void write(DataOutput out) throws IOException {
    out.writeLong(value);
  }

  int width() {
    // Width 8 matches readLong and writeLong, so the offsets of later fields hold.
    return 8;
  }
}
