/*
 * Polling runs poll, which fetches the document, then either records success and may queue a
 * periodic report, or passes the error to commsFailure, which may queue an incident report and
 * send an EmailUser report; both paths end in reWriteAll. Subclasses supply only the model text
 * and report name.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.TooManyListenersException;

import ipworksssl.Https;
import ipworksssl.IPWorksSSLException;

/**
 * A software agent. Each poll fetches the agent's document from its port 1 address (https when
 * that port is 443, else http), keeps a copy in FileStore and every SoftMonDays days queues it as
 * a software report. A failed fetch is a comms failure, reported as NotifyCommError says.
 */
abstract class DeviceSoftware extends Device {
  /**
   * One day in milliseconds, scaled by SoftPoll.dayCount.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  protected DeviceSoftware(char recordType, int status, String name, String location,
                           String siteId, String ip1, String ip2) {
    super(recordType, status, name, location, "", siteId, ip1, ip2);
  }

  protected DeviceSoftware(char recordType, RandomAccessFile raf) throws IOException {
    super(recordType, raf);
  }

  abstract String getModelText();

  abstract String getReportName();

  String getField(int n) {
    // Field numbers -10 and -11 are answered here from the subclass.
    if (n == -10) return getModelText();
    if (n == -11) return "Software";
    return super.getField(n);
  }

  void poll() {
    DevicePort port = getPort(1);
    setDate(7);
    try {
      byte[] doc = fetch(port.getName());
      // Named from field -4 and the report name, so each poll replaces the last copy.
      try (FileOutputStream copy = new FileOutputStream(new File(SoftPoll.fileStore,
          getField(-4) + '.' + getReportName()))) {
        copy.write(doc);
      }
      // Clearing 0x1f0 also clears the 0x100 notified bit set by commsFailure, so the next outage
      // can notify again.
      port.setStatus(0x1f0, 0x20);
      setStatus(15, 1);
      setField(4, "Okay");
      setField(5, "");
      setDate(8);
      // Sends a periodic report once dayCount days have passed since date 11; e.g. dayCount 7
      // gives a report at most every 7 days.
      if (new Date().getTime() - getDate(11).getTime() >= SoftPoll.dayCount * DAY) {
        setDate(11);
        report(ReportFile.PERIODIC, doc);
      }
    } catch (InterruptedIOException e) {
      // Caught before its superclass IOException: an interrupted read stops the poller thread
      // instead of counting as a comms failure.
      throw new MonitorThreadTerminateException(true);
    } catch (IOException e) {
      LogEntry.add(54602, "FETCH FAILED " + getField(-2) + ": " + e);
      commsFailure(port, e.toString());
    }
    reWriteAll();
  }

  /** Fetches the document with ipworksssl's Https; the attached HttpsListener's status decides. */
  private static byte[] fetch(String address) throws IOException {
    Https https = new Https();
    HttpsListener listener = new HttpsListener(54000, 2);
    try {
      https.addHttpsEventListener(listener);
      https.get((address.endsWith(":443") ? "https://" : "http://") + address + '/');
    } catch (IPWorksSSLException | TooManyListenersException e) {
      throw new IOException(e.getMessage());
    }
    if (listener.getStatus() != 200) throw new IOException("HTTP status " + listener.getStatus());
    return https.getTransferredData();
  }

  private void commsFailure(DevicePort port, String detail) {
    String text = "Comms Failure";
    // Within commsFailureDelay seconds of the last success (date 8) the failure is marked
    // (NoReport) and never notified.
    if (new Date().getTime() - getDate(8).getTime() < PollControl.commsFailureDelay * 1000L)
      text += "(NoReport)";
    port.setStatus(0xf0, 0x10);
    setStatus(15, 2);
    setField(4, text);
    setField(5, detail);
    if (SoftPoll.notifyCommError.equalsIgnoreCase("no") || text.endsWith("(NoReport)")
        || (port.getStatus() & 0x100) != 0) return;
    // Set before the throttle check, so a throttled outage is not retried on later polls either.
    port.setStatus(0, 0x100);
    List throttle = getThrottle();
    CallHomeControl control = new CallHomeControl(false);
    if (!control.isAllowed(throttle)) {
      LogEntry.add(54118, "Call Home Throttled ! " + getField(-2));
      return;
    }
    throttle.add(control);
    // With NotifyCommError local only the email goes out; otherwise an incident report is queued
    // too.
    if (!SoftPoll.notifyCommError.equalsIgnoreCase("local")) {
      setDate(11);
      report(ReportFile.INCIDENT, (text + ": " + detail + "\r\n").getBytes());
    }
    new EmailUser(this).report();
  }

  private void report(char type, byte[] data) {
    ReportFile report = new ReportFile(this, getReportName(), type);
    try {
      report.write(data);
      report.close(true);
    } catch (IOException e) {
      LogEntry.add(54603, "FAILED TO WRITE REPORT FILE - " + e);
      report.close(false);
    }
  }
}
