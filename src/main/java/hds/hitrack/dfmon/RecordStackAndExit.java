package hds.hitrack.dfmon;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Logs a fatal exception with its stack trace, flushes the log and ends the program. */
final class RecordStackAndExit {
  RecordStackAndExit(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    LogEntry.add(799, "FATAL EXCEPTION - " + sw);
    LogEntry.writeOut();
    System.exit(1);
  }
}
