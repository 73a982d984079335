/*
 * Runs the monitor's polling loop for real. SnmpAgent serves a copy of brocade.oids, Config is
 * loaded with one SNMP poller and one-second scans, and PollControl polls a reachable switch and a
 * v3 switch whose password is wrong. The test waits for both outcomes. It then edits the copied
 * OID file so sensor 2 reads Faulty and checks the report written for it. It closes the agents for
 * the timeout path, and finally reopens the record file.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SnmpAgent;

/** A Brocade switch polled by the running SNMP poller: found, stored, a faulty sensor, then silence. */
class FibreSnmpPollTest {
  @TempDir
  Path tmp;

  /**
   * Binding port 0 lets the system choose a free UDP port; the socket is closed again and only the
   * number is returned.
   */
  static int freeUdp() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Returns "" when the file cannot be read, so a waitFor condition can test the log before it
   * exists.
   */
  static String text(Path p) {
    try {
      return new String(Files.readAllBytes(p));
    } catch (java.io.IOException e) {
      return "";
    }
  }

  @Test
  void pollStoresSensorsThenReportsFault() throws Exception {
    Path oids = tmp.resolve("brocade.oids");
    // The OID file is copied into the temp directory so the edit below changes only this test's
    // copy.
    Files.copy(Paths.get("stubs/standin/brocade.oids"), oids);
    int port = freeUdp();
    SnmpAgent agent = new SnmpAgent(port, oids.toString(), "public", null, null);
    File ftp = tmp.resolve("ftpDir").toFile();
    Config.load(TestSupport.cfg(tmp, "SnmpPollPort = " + (freeUdp() - 1) + "\nSnmpTimeout = 1\nScanPeriod = 1"
        + "\nCommsFailureDelay = 0\nSnmpPollers = 1\nSoftPollers = 0\nNotifyCommError = yes\n"));
    LogEntry.open();
    String records = Config.getPString("RecordFile", "dfmon.dat");
    DataStore.open(records);
    SecurityList.initialise();
    ReportFile.initialise();
    DeviceFibre dev = new DeviceFibre("sw1", "lab", "", "SITE1", "127.0.0.1:" + port, "", "public");
    // a v3 item whose password the switch refuses: timeouts, retried, end in a comms failure
    int v3port = freeUdp();
    SnmpAgent v3 = new SnmpAgent(v3port, oids.toString(), "public", "user3", "rightpass");
    SecurityList.add(new SecuritySnmpV3("user3"));
    ((SecuritySnmpV3) SecurityList.getInstance("user3")).setField(SecuritySnmpV3.AUTHPASS, "wrongpass");
    DeviceFibre refused = new DeviceFibre("sw3", "lab", "", "SITE1", "127.0.0.1:" + v3port, "", "user3");
    PollControl.initialise();

    waitFor(() -> "Okay".equals(dev.getField(4)));
    assertEquals("Okay", dev.getField(4));
    waitFor(() -> "No Response".equals(refused.getField(4)));
    // The field text is passed as the failure message, so a wrong status shows what the device
    // reported.
    assertEquals(0x2000 | 2, refused.getStatus() & 0xf00f, refused.getField(4));
    // its type never known: no data record to write a report from, yet the mail is still tried
    Path log = tmp.resolve("dfmon.log");
    assertTrue(waitFor(() -> text(log).contains("(EmailUser) FAILED TO CONFIGURE")), text(log));
    assertFalse(text(log).contains("FAILED TO WRITE REPORT FILE"));
    assertEquals(0x2000 | 16 | 1, dev.getStatus() & 0xffff);
    FibreSystemData data = dev.getDataRecord();
    assertTrue(data instanceof BrocadeSys);
    assertEquals("sw1", data.field(FibreSystemData.NAME));
    assertEquals(2, data.getSubObjects(0).size());
    assertEquals("Fan 1", ((FibreSubObject) data.getSubObjects(0).get(1)).field(BrocadeSensor.INFO));

    // sensor 2 turns Faulty
    String text = new String(Files.readAllBytes(oids)).replace("22.1.3.2 = 4", "22.1.3.2 = 2");
    Files.write(oids, text.getBytes());
    oids.toFile().setLastModified(System.currentTimeMillis() + 2000);
    File reports = new File(ftp, "Report.Store");
    waitFor(() -> reports.length() > 0);
    assertEquals(4, dev.getStatus() & 0xf);
    assertEquals("Fan 1 Faulty", dev.getField(4));
    String store = new String(Files.readAllBytes(reports.toPath()));
    // A Report.Store line starts with the report file's path before its first comma, so the text
    // up to that comma opens the XML report.
    String report = store.substring(0, store.indexOf(','));
    String xml = new String(Files.readAllBytes(new File(report).toPath()));
    assertTrue(xml.contains(ReportFile.XML_FTP_TRANSFER) && xml.contains("<Status>Faulty</Status>"), xml);
    // With both agents closed, sw1 stops answering, which the next step waits for as "No Path".
    agent.close();
    v3.close();

    // a silent agent: each "Timeout." is retried, then the comms failure
    waitFor(() -> "No Path".equals(dev.getField(4)));
    assertEquals(2, dev.getStatus() & 0xf);
    // The log is written out before dfmon.log is read once without waitFor, so the retry entry is
    // in the file.
    LogEntry.writeOut();
    assertTrue(text(tmp.resolve("dfmon.log")).contains("Timeout. #2, sw1"));

    // the sub-objects come back from the record file
    DataStore.open(records);
    DeviceFibre again = (DeviceFibre) DataStore.getSpecific(dev.getStartAddress());
    assertEquals(2, again.getDataRecord().getSubObjects(0).size());
  }
}
