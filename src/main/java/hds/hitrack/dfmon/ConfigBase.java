package hds.hitrack.dfmon;

/**
 * One setting: its value in memory (now), in the settings file (null when the file lacks it)
 * and its built-in default (null when it has none). Flag 0x100 keeps it off the base-config form.
 */
final class ConfigBase {
  private final String name;
  private final String dflt;
  private final int flags;
  private String now;
  private String file;

  ConfigBase(String name, String dflt, int flags) {
    this.name = name;
    this.dflt = dflt;
    this.flags = flags;
    now = dflt == null ? "" : dflt;
  }

  int getFlags() {
    return flags;
  }

  String getName() {
    return name;
  }

  String getNowValue() {
    return now;
  }

  String getFileValue() {
    return file != null ? file : getDefaultValue();
  }

  String getDefaultValue() {
    return dflt == null ? "" : dflt;
  }

  boolean hasDefault() {
    return dflt != null;
  }

  boolean inFile() {
    return file != null;
  }

  /** Back to the default, in memory and in the file. */
  void setDefault() {
    now = getDefaultValue();
    if (file != null) file = now;
    Config.changed(this);
  }

  /** Changes the value kept in the file only (used from the next start). */
  void setFileData(String v) {
    file = v;
    Config.changed(this);
  }

  /** Changes the value in use, and the file's. */
  void setNowData(String v) {
    now = v;
    file = v;
    Config.changed(this);
  }

  /** Changes the value in use only. */
  void setNow(String v) {
    now = v;
    Config.changed(this);
  }
}
