/*
 * Runs DFpoll.pollOverview once per test against a DfArray server, or against a socket that never
 * answers, on a local port. All three tests share the one poller and record file set up once in
 * setUp. Each test reads the outcome from the device's fields and status. The outcomes are a
 * complete poll after the server's padding retry, a poll ended by a check condition, and a read
 * timeout.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DfArray;

/** The SVP protocol branches DFpoll rests on, one poll each, run by a poller directly. */
class DfProtocolTest {
  @TempDir
  static Path tmp;
  static DFpoll poller;

  @BeforeAll
  static void setUp() {
    Config.set("FTPdirectory", tmp.resolve("ftp").toString());
    DataStore.open(tmp.resolve("dfmon.dat").toString());
    poller = new DFpoll(1);
  }

  @Test
  void paddingRetryAfterIllegalRequestOneCommandPerSession() throws Exception {
    File pages = tmp.resolve("pad").toFile();
    DfArray.sample(pages);
    // This server is built with 6 as its last argument, where the other tests pass 0, and the poll
    // is still expected to finish with the model, serial and page 62 read.
    DfArray array = new DfArray(0, pages, 6);
    DeviceDF dev = new DeviceDF("pad", "lab", "SITE1", "", "127.0.0.1:" + array.getPort(), "");
    poller.pollOverview(dev);
    array.close();
    assertEquals("Okay", dev.getField(4));
    assertEquals(192, dev.getModel());
    assertEquals("87012345", dev.getField(2));
    assertEquals("0870/A-M", new String(dev.getPageCodeXX(62)));
  }

  @Test
  void checkConditionFailsThePollAfterTheSense() throws Exception {
    File pages = tmp.resolve("attention").toFile();
    DfArray.sample(pages);
    DfArray array = new DfArray(0, pages, 0);
    new File(pages, "pc58").setLastModified(System.currentTimeMillis() + 60000);   // a changed page: unit attention
    DeviceDF dev = new DeviceDF("attn", "lab", "SITE1", "DF800", "127.0.0.1:" + array.getPort(), "");
    dev.setField(15, "DF800");
    poller.pollOverview(dev);
    array.close();
    assertEquals(2, dev.getStatus() & 0xf);
    // The poll still fetches the sense data, but it ends in a comms status, and the field texts
    // name the pending sense.
    assertEquals("Sense Set", dev.getField(4));
    assertEquals("Sense Codes Required", dev.getField(5));
  }

  @Test
  void readTimeoutIsCommsFailure() throws Exception {
    ServerSocket silent = new ServerSocket(0);
    // The accepting thread keeps the connection open for 8 seconds without writing, so the poll's
    // read times out first and the socket is closed only afterwards.
    Thread t = new Thread(() -> {
      try {
        Socket s = silent.accept();
        Thread.sleep(8000);
        s.close();
      } catch (Exception e) {
      }
    });
    t.start();
    DeviceDF dev = new DeviceDF("mute", "lab", "SITE1", "DF800", "127.0.0.1:" + silent.getLocalPort(), "");
    dev.setField(15, "DF800");
    poller.pollOverview(dev);
    silent.close();
    assertEquals(2, dev.getStatus() & 0xf);
    assertTrue(dev.getField(4).startsWith("Read Failure"), dev.getField(4));
    assertEquals("Read Timed Out", dev.getField(5));
    // Besides the device failure, the timeout also marks port 1, setting 0x10 in bits 4 to 7 of
    // its status.
    assertEquals(0x10, dev.getPort(1).getStatus() & 0xf0);
  }
}
