package hds.hitrack.dfmon;

import java.io.DataOutput;
import java.io.IOException;

/**
 * An index into a list of names (null entries have no name). The optional classes rank each
 * value: 1 normal, 2 degraded, 3 failed, 4 unknown or absent, 0 unnamed.
 */
final class FieldEnum extends FieldInt {
  private final String[] names;
  private final int[] classes;

  FieldEnum(String title, String[] names) {
    this(title, names, null);
  }

  FieldEnum(String title, String[] names, int[] classes) {
    super(title);
    this.names = names;
    this.classes = classes;
  }

  /** Takes a number or one of the names. */
  void set(String v) {
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null && names[i].equalsIgnoreCase(v.trim())) {
        value = i;
        return;
      }
    }
    super.set(v);
  }

  /** The class of the current value, 0 when it has none. */
  int rank() {
    return classes != null && value >= 0 && value < classes.length ? classes[value] : 0;
  }

  public String toString() {
    if (value >= 0 && value < names.length && names[value] != null) return names[value];
    return String.valueOf(value);
  }

  void report(DataOutput out) throws IOException {
    out.writeByte(value);
  }

  int reportWidth() {
    return 1;
  }

  String displayString() {
    StringBuilder sb = new StringBuilder("<tr><td>" + HTTPService.encode(title) + "</td><td><select name=\""
        + formName() + "\">");
    for (int i = 0; i < names.length; i++) {
      if (names[i] == null) continue;
      sb.append("<option" + (i == value ? " selected" : "") + ">" + HTTPService.encode(names[i]) + "</option>");
    }
    return sb.append("</select></td></tr>\n").toString();
  }
}
