package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Hands the devices of one class to that class's pollers: every ScanPeriod seconds each device
 * of the class that is not retired (state 0) or inactive (state 3) is queued, unless it is still
 * queued or being polled, and a free poller takes it.
 */
final class PollControl {
  static final PollControl DF_CONTROL = new PollControl(0x1000);
  static final PollControl SNMP_CONTROL = new PollControl(0x2000);
  static final PollControl SW_CONTROL = new PollControl(0x3000);
  private static final PollControl[] CONTROLS = {DF_CONTROL, SNMP_CONTROL, SW_CONTROL};
  private static final long WATCHDOG_MS = 30 * 60 * 1000L;

  static int commsFailureDelay = 300;   // seconds

  String tuning = "";
  private int deviceClass;
  private LinkedList queue = new LinkedList();
  private Set active = new HashSet();     // addresses of the devices queued or being polled
  private List pollers = new ArrayList();

  private PollControl(int deviceClass) {
    this.deviceClass = deviceClass;
  }

  /** Creates the pollers and starts the scan. */
  static void initialise() {
    commsFailureDelay = Config.getPint("CommsFailureDelay", 300);
    String tuning = Config.getPString("PollTuning", "");
    for (int i = 0; i < CONTROLS.length; i++) CONTROLS[i].tuning = tuning;
    final int scanPeriod = Config.getPint("ScanPeriod", 60);
    SnmpPoll.setScanTime(scanPeriod);
    for (int i = 1; i <= Config.getPint("DFpollers", 2); i++) new DFpoll(i);
    for (int i = 1; i <= Config.getPint("SnmpPollers", 2); i++) new SnmpPoll(i);
    for (int i = 1; i <= Config.getPint("SoftPollers", 1); i++) new SoftPoll(i);
    Thread scanner = new Thread("PollScan") {
      public void run() {
        while (true) {
          scan();
          try {
            Thread.sleep(scanPeriod * 1000L);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    scanner.setDaemon(true);
    scanner.start();
    LogEntry.add(150, "Polling started, scan every " + scanPeriod + " seconds");
  }

  /** One scan over all devices, then a look at each poller's watchdog. */
  static void scan() {
    for (Device d = Device.getFirst(); d != null; d = d.getNextAny()) {
      int state = d.getStatus() & 0xf;
      if (state == 0 || state == 3) continue;
      for (int i = 0; i < CONTROLS.length; i++) {
        if ((d.getStatus() & 0xf000) == CONTROLS[i].deviceClass) CONTROLS[i].queue(d);
      }
    }
    for (int i = 0; i < CONTROLS.length; i++) CONTROLS[i].checkPollers();
  }

  private synchronized void queue(Device d) {
    if (pollers.isEmpty() || !active.add(Long.valueOf(d.getStartAddress()))) return;
    queue.add(d);
    notifyAll();
  }

  synchronized void addPoller(DevicePoll p) {
    if (!pollers.contains(p)) pollers.add(p);
  }

  /** Waits for the next device to poll. */
  synchronized Device next() {
    while (queue.isEmpty()) {
      try {
        wait();
      } catch (InterruptedException e) {
        throw new MonitorThreadTerminateException(true);
      }
    }
    return (Device) queue.removeFirst();
  }

  synchronized void done(Device d) {
    active.remove(Long.valueOf(d.getStartAddress()));
  }

  /** Interrupts a poller stuck on one device; restarts one whose thread has ended. */
  private synchronized void checkPollers() {
    long now = new Date().getTime();
    for (int i = 0; i < pollers.size(); i++) {
      DevicePoll p = (DevicePoll) pollers.get(i);
      if (!p.threadId.isAlive()) {
        LogEntry.add(251, "Restarting poller " + p.threadName);
        p.start();
      } else if (p.current != null && now - p.watchDog > WATCHDOG_MS) {
        LogEntry.add(252, "Poller " + p.threadName + " stuck on " + p.current + ", interrupted");
        p.threadId.interrupt();
      }
    }
  }
}
