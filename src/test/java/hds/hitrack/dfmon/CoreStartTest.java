package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor starts from a settings file, serves its ports and keeps what it stored. */
class CoreStartTest {
  @TempDir Path dir;

  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @Test
  void startServesWebAndCommandPortsAndStoresReadBack() throws Exception {
    int web = freePort();
    int cmd = freePort();
    String records = dir.resolve("dfmon.dat").toString();
    String secrets = dir.resolve("secret.store").toString();
    Path cfg = dir.resolve("dfmon.cfg");
    Files.writeString(cfg, "HTTPport = " + web + "\nCmdIfacePort = " + cmd + "\nRecordFile = " + records
        + "\nSecretStore = " + secrets + "\nLogFile = " + dir.resolve("dfmon.log")
        + "\nFTPdirectory = " + dir.resolve("ftpDir") + "\nFileStore = " + dir.resolve("FileStore")
        + "\nscriptDirectory = " + dir.resolve("scripts") + "\nHTMLDocRoot = " + new File("htdocs").getAbsolutePath()
        + "\nDefaultIFace = No Local IF\nScanPeriod = 3600\n");
    HitDFmon.start(cfg.toString());
    new Socket("127.0.0.1", web).close();
    new Socket("127.0.0.1", cmd).close();
    assertEquals("1.0", Config.getPString("Version"));
    assertTrue(Files.readString(dir.resolve("dfmon.log")).contains("Web service started"));

    ByteRecord saved = new ByteRecord(new byte[] {4, 5});
    DataStore.open(records);
    assertArrayEquals(new byte[] {4, 5}, ((ByteRecord) DataStore.getSpecific(saved.getStartAddress())).getData());

    assertTrue(new File(secrets).length() > 4);
    SecurityList.add(6, "mailer");
    SecurityList.store();
    SecurityList.delete("mailer");
    SecurityList.initialise();
    assertNotNull(SecurityList.getInstance("mailer"));
  }
}
