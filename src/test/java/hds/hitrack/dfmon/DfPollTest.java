package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DfArray;

/** A DF array polled by the running pollers: a good poll, then a failed component. */
class DfPollTest {
  @TempDir
  Path tmp;

  @Test
  void pollThenComponentFailure() throws Exception {
    File pages = tmp.resolve("df800").toFile();
    DfArray.sample(pages);
    DfArray array = new DfArray(0, pages, 0);
    File ftp = tmp.resolve("ftpDir").toFile();
    Config.load(TestSupport.cfg(tmp, "DFport = " + array.getPort()
        + "\nScanPeriod = 1\nDFpollers = 1\nSoftPollers = 0\nAutoSimpleTrace = no\n"));
    LogEntry.open();
    DataStore.open(Config.getPString("RecordFile", "dfmon.dat"));
    ReportFile.initialise();
    DeviceDF dev = new DeviceDF("array1", "lab", "SITE1", "", "127.0.0.1", "");
    DeviceDF inactive = new DeviceDF("array2", "lab", "SITE1", "", "127.0.0.1", "");
    inactive.setStatus(0xf, 3);
    PollControl.initialise();

    waitFor(() -> "Okay".equals(dev.getField(4)));
    assertEquals("Okay", dev.getField(4));
    assertEquals(0x1000 | 192 | 1, dev.getStatus() & 0xffff);
    assertEquals("87012345", dev.getField(2));
    assertTrue(dev.getDate(8).getTime() > 0 && dev.getDate(7).getTime() >= dev.getDate(8).getTime());

    // power unit 1 of 2 crossed: component 4 follows the 2 x 6 battery cells; the changed file
    // also makes the array ask for a REQUEST SENSE (unit attention) before it answers
    byte[] pc33 = Files.readAllBytes(new File(pages, "pc33").toPath());
    pc33[PageCode33.CELLS + 2 * 12 + 1] = 0x22;
    Files.write(new File(pages, "pc33").toPath(), pc33);

    waitFor(() -> (dev.getStatus() & 0xf) == 4);
    assertEquals(4, dev.getStatus() & 0xf);
    assertEquals("1 Error", dev.getField(4));
    assertTrue(dev.getField(5).startsWith("4[1,1] 0x021->0x022"), dev.getField(5));
    String[] reports = ftp.list((d, n) -> n.startsWith("CHAI") && n.endsWith(".df800"));
    assertEquals(1, reports.length);
    assertTrue(new String(Files.readAllBytes(new File(ftp, "Report.Store").toPath())).contains(reports[0]));
    StringBuffer shown = new StringBuffer();          // the DF page as mailed, then the history page
    new CGI_DevDetail(shown, dev).process();
    new CGI_CallHomeHistory(shown).process();
    assertTrue(shown.toString().contains("<th>Failures</th><td>1 Error") && shown.toString().contains("<td>SMS</td>"));
    assertEquals(0, inactive.getDate(7).getTime());
    DataStore.open(Config.getPString("RecordFile"));          // the pages are re-linked after a reopen
    assertArrayEquals(pc33, ((DeviceDF) DataStore.getSpecific(dev.getStartAddress())).getPageCodeXX(0x33));
    // the next start after a store write was cut short: the blank and the short line are left out
    Path store = new File(ftp, "Report.Store").toPath();
    Files.writeString(store, "\n" + reports[0] + ",I,17\n" + Files.readString(store));
    ReportFile.initialise();
    assertTrue(new File(ftp, reports[0]).exists());
    array.close();
  }
}
