package hds.hitrack.dfmon;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formatting and byte helpers shared by the monitor. */
final class Util {
  static final SimpleDateFormat fileTimeName = new SimpleDateFormat("yyMMddHHmmss");
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
  static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  static final SimpleDateFormat dateTimedfst = new SimpleDateFormat("yyyyMMdd HHmmss");
  static final SimpleDateFormat fullTimestamp = new SimpleDateFormat("yyyyMMddHHmmss");
  static final SimpleDateFormat displayTimestamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  static final SimpleDateFormat dayTime = new SimpleDateFormat("EEE HH:mm:ss");
  static final SimpleDateFormat dateFormatReport = new SimpleDateFormat("yyMMddHHmmss");

  private Util() {}

  /** The low 4*digits bits of v as exactly digits upper-case hex digits. */
  static String fmtHexValue(long v, int digits) {
    StringBuilder sb = new StringBuilder();
    for (int i = digits - 1; i >= 0; i--)
      sb.append(Character.toUpperCase(Character.forDigit((int) (v >>> (4 * i)) & 15, 16)));
    return sb.toString();
  }

  /** The date in the given format, "" for null. */
  static String date2String(Date d, SimpleDateFormat fmt) {
    if (d == null) return "";
    synchronized (fmt) {
      return fmt.format(d);
    }
  }

  /** Copies s into dst[off..off+len), truncated, padded with spaces. */
  static void storeBytes(String s, byte[] dst, int off, int len) {
    if (s == null) s = "";
    for (int i = 0; i < len; i++)
      dst[off + i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
  }

  /** Unsigned big-endian number of len bytes from b[off]. */
  static long byteArrayToNumber(byte[] b, int off, int len) {
    long v = 0;
    for (int i = 0; i < len; i++)
      v = (v << 8) | (b[off + i] & 0xff);
    return v;
  }

  static String noSpaces(String s) {
    return s == null ? "" : s.replace(" ", "");
  }

  /** One XML element line: the field title as tag, its value escaped. */
  static String xmlField(FieldType f) {
    String tag = xmlTag(f.title());
    return '<' + tag + '>' + HTTPService.encode(f.toString()) + "</" + tag + ">\r\n";
  }

  static String xmlTag(String title) {
    String tag = title.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
    return tag.length() == 0 || Character.isDigit(tag.charAt(0)) ? '_' + tag : tag;
  }

  /** Sleeps; an interrupt ends the calling monitor thread. */
  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new MonitorThreadTerminateException(true);
    }
  }
}
