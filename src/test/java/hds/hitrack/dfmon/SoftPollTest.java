/*
 * Polls two software devices against a local HTTP agent that answers every request with the same
 * status document. The monitor runs one soft poller with a one-second scan period. The test waits
 * for both devices to show Okay, checks the stored copy and that each device has produced exactly
 * one report, then stops the agent and expects Comms Failure without a further report.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Software devices polled by the monitor's SoftPoll against an agent's HTTP server. */
class SoftPollTest {
  @TempDir Path dir;

  /**
   * Waits up to 15 s for field 4 to show the text, then asserts it, using field 5 as the failure
   * message. It also checks the low four bits of the status: a status of 0x21, for example, gives
   * state 1.
   */
  private static void waitFor(Device d, int state, String text) throws Exception {
    for (int i = 0; i < 150 && !d.getField(4).equals(text); i++) Thread.sleep(100);
    assertEquals(text, d.getField(4), d.getField(5));
    assertEquals(state, d.getStatus() & 0xf);
  }

  private static long reports(String suffix) {
    return Arrays.stream(ReportFile.getList()).filter(r -> r.toString().contains(suffix)).count();
  }

  @Test
  void pollFetchesStoresAndReportsThenFailsWhenAgentStops() throws Exception {
    HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    agent.createContext("/", x -> {
      byte[] doc = "<status>all well</status>".getBytes();
      x.sendResponseHeaders(200, doc.length);
      x.getResponseBody().write(doc);
      x.close();
    });
    agent.start();
    HitDFmon.start(TestSupport.cfg(dir, "SoftPollers = 1\nScanPeriod = 1\nNotifyCommError = local\n"
        + "CommsFailureDelay = 0\nSoftMonDays = 1\n"));
    String ip = "127.0.0.1:" + agent.getAddress().getPort();
    Device rsa = new DeviceSW_HiRsa("R1", "Lab", "S1", ip);
    Device nas = new DeviceSW_HiC2nas("N1", "Lab", "S1", ip, "");
    waitFor(rsa, 1, "Okay");
    waitFor(nas, 1, "Okay");
    assertTrue(rsa.getDate(8).getTime() > 0);
    File copy = new File(dir.toFile(), "FileStore/" + nas.getField(-4) + ".c2nas");
    assertEquals("<status>all well</status>", Files.readString(copy.toPath()));
    assertEquals(1, reports(".c2nas"));
    assertEquals(1, reports(".hirsaxxxy"));
    Thread.sleep(1500);
    assertEquals(1, reports(".hirsaxxxy"), "one report a SoftMonDays period");

    agent.stop(0);
    waitFor(rsa, 2, "Comms Failure");
    assertEquals(1, reports(".hirsaxxxy"), "NotifyCommError local: mail only");
  }
}
