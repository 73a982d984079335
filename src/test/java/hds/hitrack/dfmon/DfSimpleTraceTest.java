/*
 * Runs CGI_DFSimpleTrace for a DF600 device whose address is a bare host name. The JVM's HTTP
 * proxy properties point at DfArray's web port, so the trace's page requests reach the sample
 * pages. The test waits until the device's date -10 reads zero again. It then expects exactly one
 * .dfst_df600 report in the FTP directory, holding the trace header with the serial.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DfArray;

/** The DF600 simple trace walking DfArray's sample web pages, reached as a proxy instead of on port 80. */
class DfSimpleTraceTest {
  @TempDir
  Path tmp;

  @Test
  void df600TraceSavedAsReport() throws Exception {
    File pages = tmp.resolve("df600").toFile();
    DfArray.sample(pages, "DF600");
    DfArray array = new DfArray(new InetSocketAddress("127.0.0.1", 0), pages, 0, 0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(array.getWebPort()));
    File ftp = tmp.resolve("ftp").toFile();
    Config.set("FTPdirectory", ftp.toString());
    DataStore.open(tmp.resolve("dfmon.dat").toString());
    ReportFile.initialise();
    DeviceDF dev = new DeviceDF("t600", "lab", "SITE1", "DF600", "array600", "");
    dev.getPort(1).setStatus(0, 0x20);
    CGI_DFSimpleTrace trace = new CGI_DFSimpleTrace(new StringBuffer(), dev);
    trace.setIncident(true);
    trace.process();
    TestSupport.waitFor(() -> dev.getDate(-10).getTime() == 0);   // the walk has ended
    // The proxy properties are cleared once the walk has ended, so later tests in the same JVM
    // connect directly again.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    array.close();
    String[] reports = ftp.list((d, n) -> n.endsWith(".dfst_df600"));
    assertEquals(1, reports.length);
    assertEquals("SIMPLE TRACE DF600 87012345\n", Files.readString(new File(ftp, reports[0]).toPath()));
  }
}
