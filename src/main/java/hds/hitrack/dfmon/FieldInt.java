package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A 4-byte integer. The read offset is added to a value set from text (an SNMP index counted
 * from 1 stored from 0); the stored value itself is never shifted.
 */
class FieldInt extends FieldType {
  protected int value;
  private int readOffset;

  FieldInt(String title) {
    super(title);
  }

  FieldInt(String title, int initial) {
    super(title);
    value = initial;
  }

  void set(int v) {
    value = v;
  }

  void set(String v) {
    try {
      set(Integer.parseInt(v.trim()) + readOffset);
    } catch (NumberFormatException e) {
      LogEntry.add(295, title + ": not a number: " + v);
    }
  }

  void setReadOffset(int offset) {
    readOffset = offset;
  }

  Integer toKey() {
    return Integer.valueOf(value);
  }

  public String toString() {
    return String.valueOf(value);
  }

  long toNumber() {
    return value;
  }

  void read(DataInput in) throws IOException {
    value = in.readInt();
  }

  void write(DataOutput out) throws IOException {
    out.writeInt(value);
  }

  int width() {
    return 4;
  }
}
