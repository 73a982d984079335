package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One entry of a device's call-home throttle list. A report is not allowed while an entry that
 * holds the lock (a non-comms report) is younger than ThrottleMinutes.
 */
final class CallHomeControl {
  private long created = new Date().getTime();
  private boolean lock;

  CallHomeControl(boolean grantLock) {
    lock = grantLock;
  }

  boolean isAllowed(List throttle) {
    long window = Config.getPint("ThrottleMinutes", 60) * 60000L;
    boolean allowed = true;
    synchronized (throttle) {
      for (Iterator i = throttle.iterator(); i.hasNext();) {
        CallHomeControl c = (CallHomeControl) i.next();
        if (created - c.created >= window) {
          i.remove();
        } else if (c.lock) {
          allowed = false;
        }
      }
    }
    return allowed;
  }
}
