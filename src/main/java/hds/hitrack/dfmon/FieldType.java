package hds.hitrack.dfmon;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A titled, typed value of a record or a form. Each subclass reads and writes a fixed number of
 * bytes, so the field order and widths of a record define its stored layout.
 */
abstract class FieldType {
  protected String title;

  FieldType(String title) {
    this.title = title;
  }

  String title() {
    return title;
  }

  abstract void set(String v);

  abstract long toNumber();

  abstract void read(DataInput in) throws IOException;

  abstract void write(DataOutput out) throws IOException;

  /** Bytes the field takes in a record. */
  abstract int width();

  /** The field in a report line: by default as stored. */
  void report(DataOutput out) throws IOException {
    write(out);
  }

  int reportWidth() {
    return width();
  }

  String typeName() {
    return getClass().getSimpleName().substring(5);
  }

  /** Form parameter name of the field. */
  String formName() {
    return "fld_" + title.replaceAll("[^A-Za-z0-9]", "");
  }

  /** A form table row with an input holding the value. */
  String displayString() {
    return "<tr><td>" + HTTPService.encode(title) + "</td><td><input type=\"text\" name=\"" + formName()
        + "\" value=\"" + HTTPService.encode(toString()) + "\"></td></tr>\n";
  }

  /** Takes the posted value of this field; true only when the value changed. */
  boolean checkHTTPForm(HTTPService req) {
    String v = req.getParam(formName());
    if (v == null || v.equals(toString())) return false;
    set(v);
    return true;
  }

  /** Reads the non-null fields in order; nothing when there is no file. */
  static void readFields(FieldType[] f, RandomAccessFile raf) throws IOException {
    if (raf == null) return;
    for (int i = 0; i < f.length; i++)
      if (f[i] != null) f[i].read(raf);
  }

  static void writeFields(FieldType[] f, RandomAccessFile raf) throws IOException {
    for (int i = 0; i < f.length; i++)
      if (f[i] != null) f[i].write(raf);
  }

  /** The tag followed by the fixed-width columns named by order. */
  static byte[] reportLine(String tag, FieldType[] f, short[] order) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buf);
    try {
      out.writeBytes(tag);
      for (int i = 0; i < order.length; i++)
        if (order[i] < f.length && f[order[i]] != null) f[order[i]].report(out);
    } catch (IOException e) {
      LogEntry.add(596, "Report line " + tag + " failed: " + e);
    }
    return buf.toByteArray();
  }

  private static String layoutRow(int offset, int width, String type, String title) {
    return "<tr><td>" + offset + "</td><td>" + width + "</td><td>" + type + "</td><td>"
        + HTTPService.encode(title) + "</td></tr>\n";
  }

  /** The stored record layout as an HTML table. */
  static String layoutDataStore(FieldType[] f, char type, String title) {
    StringBuilder sb = new StringBuilder("<h3>" + HTTPService.encode(title) + " (record type 0x"
        + Util.fmtHexValue(type, 2) + ")</h3>\n<table border><tr><th>Offset</th><th>Length</th><th>Type</th><th>Field</th></tr>\n");
    int offset = 0;
    for (int i = 0; i < f.length; i++) {
      if (f[i] == null) continue;
      sb.append(layoutRow(offset, f[i].width(), f[i].typeName(), f[i].title()));
      offset += f[i].width();
    }
    return sb.append("</table>\n").toString();
  }

  /** The report line layout as an HTML table; order entries past the fields are skipped. */
  static String layoutReport(FieldType[] f, short[] order, String tag, String title) {
    StringBuilder sb = new StringBuilder("<h3>" + HTTPService.encode(title) + " report</h3>\n"
        + "<table border><tr><th>Offset</th><th>Length</th><th>Type</th><th>Field</th></tr>\n");
    sb.append(layoutRow(0, tag.length(), "Tag", tag));
    int offset = tag.length();
    for (int i = 0; i < order.length; i++) {
      if (order[i] >= f.length || f[order[i]] == null) continue;
      FieldType t = f[order[i]];
      sb.append(layoutRow(offset, t.reportWidth(), t.typeName(), t.title()));
      offset += t.reportWidth();
    }
    return sb.append("</table>\n").toString();
  }

  /** The XML report structure as an HTML fragment. */
  static String layoutXMLreport(FieldType[] f, int[] cols, String rootTag, String listTag) {
    StringBuilder sb = new StringBuilder("<pre>\n&lt;" + listTag + "&gt;\n  &lt;" + rootTag + "&gt;\n");
    for (int i = 0; i < cols.length; i++) {
      if (cols[i] >= f.length || f[cols[i]] == null) continue;
      String tag = Util.xmlTag(f[cols[i]].title());
      sb.append("    &lt;" + tag + "&gt;" + f[cols[i]].typeName() + "&lt;/" + tag + "&gt;\n");
    }
    return sb.append("  &lt;/" + rootTag + "&gt;\n&lt;/" + listTag + "&gt;\n</pre>\n").toString();
  }
}
