/*
 * A FieldInt stored in one byte: set(int) keeps the low 8 bits, so 300 becomes 44, and reads give
 * 0 to 255.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One unsigned byte; set(int) also takes a character. */
final class FieldByte extends FieldInt {
  FieldByte(String title) {
    super(title);
  }

  void set(int v) {
    value = v & 0xff;
  }

  void read(DataInput in) throws IOException {
    value = in.readUnsignedByte();
  }

  void write(DataOutput out) throws IOException {
    out.writeByte(value);
  }

  int width() {
    return 1;
  }
}
