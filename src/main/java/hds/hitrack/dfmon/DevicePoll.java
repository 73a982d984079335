package hds.hitrack.dfmon;

import java.util.Date;

/**
 * A poller: its own thread takes the next device of its class from the controller and polls it,
 * until the thread is interrupted. watchDog tells the controller the poller is still moving.
 */
abstract class DevicePoll implements Runnable {
  int index;
  String threadName;
  PollControl controller;
  Thread threadId;
  volatile long watchDog;         // both read by PollControl's scan thread
  volatile Device current;        // device being polled, null while idle

  DevicePoll(int index) {
    this.index = index;
  }

  /** Starts the poller's thread. */
  void start() {
    watchDog = new Date().getTime();
    threadId = new Thread(this, threadName);
    threadId.setDaemon(true);
    threadId.start();
    controller.addPoller(this);
  }

  public void run() {
    LogEntry.add(143, "Poller " + threadName + " started");
    try {
      while (!threadId.isInterrupted()) {
        current = controller.next();
        watchDog = new Date().getTime();
        try {
          pollOverview(current);
        } catch (MonitorThreadTerminateException e) {
          throw e;
        } catch (RuntimeException e) {
          LogEntry.add(641, "POLL FAILED " + current + ": " + e);
        } finally {
          controller.done(current);
          current = null;
        }
      }
    } catch (MonitorThreadTerminateException e) {
      LogEntry.add(142, "Poller " + threadName + " ending");
    }
  }

  public abstract void pollOverview(Device device);
}
