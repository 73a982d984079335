/*
 * A timestamp stored as 8 bytes of epoch milliseconds, with 0 meaning no date; text is parsed and
 * shown through a SimpleDateFormat, which is Util.displayTimestamp unless setFormat replaces it.
 */
package hds.hitrack.dfmon;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A date stored as 8 bytes of milliseconds (0 = none), shown in its format. */
final class FieldDate extends FieldType {
  private long time;
  private SimpleDateFormat format = Util.displayTimestamp;

  FieldDate(String title) {
    super(title);
  }

  void setFormat(SimpleDateFormat f) {
    format = f;
  }

  void set(Date d) {
    time = d == null ? 0 : d.getTime();
  }

  void set(String v) {
    if (v.trim().length() < 1) {
      time = 0;
      return;
    }
    try {
      // SimpleDateFormat keeps parse state, and the default instance is shared by every field, so
      // parsing locks on it.
      synchronized (format) {
        time = format.parse(v.trim()).getTime();
      }
    } catch (ParseException e) {
      LogEntry.add(295, title + ": not a date: " + v);
    }
  }

  public String toString() {
    // Zero shows as empty text, matching set("").
    return time == 0 ? "" : Util.date2String(new Date(time), format);
  }

  long toNumber() {
    return time;
  }

  void read(DataInput in) throws IOException {
    time = in.readLong();
  }

  void write(DataOutput out) throws IOException {
    out.writeLong(time);
  }

  int width() {
    return 8;
  }
}
