/*
 * Starts the whole monitor from a settings file written by TestSupport.cfg. It checks that the
 * HTTP and command-interface ports accept connections and that the log records the web service
 * start. It then checks that a ByteRecord and a SecurityList entry written after start can be read
 * back once the record file and the security store are reloaded.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor starts from a settings file, serves its ports and keeps what it stored. */
class CoreStartTest {
  @TempDir Path dir;

  @Test
  void startServesWebAndCommandPortsAndStoresReadBack() throws Exception {
    String records = dir.resolve("dfmon.dat").toString();
    String secrets = dir.resolve("secret.store").toString();
    HitDFmon.start(TestSupport.cfg(dir, "DFpollers = 2\nSnmpPollers = 2\nScanPeriod = 3600\n"));
    new Socket("127.0.0.1", Config.getPint("HTTPport")).close();
    new Socket("127.0.0.1", Config.getPint("CmdIfacePort")).close();
    assertEquals("1.0", Config.getPString("Version"));
    assertTrue(Files.readString(dir.resolve("dfmon.log")).contains("Web service started"));

    ByteRecord saved = new ByteRecord(new byte[] {4, 5});
    DataStore.open(records);
    assertArrayEquals(new byte[] {4, 5}, ((ByteRecord) DataStore.getSpecific(saved.getStartAddress())).getData());

    assertTrue(new File(secrets).length() > 4);
    SecurityList.add(6, "mailer");
    SecurityList.store();
    // The in-memory entry is deleted before initialise(), so getInstance can find "mailer" only if
    // initialise read it back from the stored file.
    SecurityList.delete("mailer");
    SecurityList.initialise();
    assertNotNull(SecurityList.getInstance("mailer"));
  }
}
