package hds.hitrack.dfmon;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The monitor log: each entry is a time, a code and a text, written to the file named by the
 * LogFile setting (once open() has run) and echoed to standard output. Never throws.
 */
final class LogEntry {
  private static PrintWriter log;

  private LogEntry() {}

  /** (Re)opens the log file named by the LogFile setting, appending to it. */
  static synchronized void open() {
    String path = Config.getPString("LogFile", "dfmon.log");
    close();
    try {
      log = new PrintWriter(new FileWriter(path, true));
    } catch (Exception e) {
      System.out.println("Unable to open log file " + path + ": " + e);
    }
  }

  static synchronized void close() {
    if (log != null) log.close();
    log = null;
  }

  static synchronized void add(int code, String text) {
    try {
      String line = Util.date2String(new Date(), Util.displayTimestamp) + ' ' + code + ' ' + text;
      System.out.println(line);
      if (log != null) {
        log.println(line);
        log.flush();
      }
    } catch (Throwable t) {
      // a log entry must never stop its caller
    }
  }

  static synchronized void writeOut() {
    if (log != null) log.flush();
    System.out.flush();
  }
}
