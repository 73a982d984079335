package hds.hitrack.dfmon;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** What the tests share: a free port, waiting for a condition, a settings file keeping everything in one folder. */
final class TestSupport {
  private TestSupport() {}

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Waits up to 15 s for done; its last answer. */
  static boolean waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
    return done.getAsBoolean();
  }

  /** Writes dir/dfmon.cfg with free ports and no pollers; the extra lines, appended, override. */
  static String cfg(Path dir, String extra) throws Exception {
    Path cfg = dir.resolve("dfmon.cfg");
    Files.writeString(cfg, "HTTPport = " + freePort() + "\nCmdIfacePort = " + freePort()
        + "\nRecordFile = " + dir.resolve("dfmon.dat") + "\nSecretStore = " + dir.resolve("secret.store")
        + "\nLogFile = " + dir.resolve("dfmon.log") + "\nFTPdirectory = " + dir.resolve("ftpDir")
        + "\nFileStore = " + dir.resolve("FileStore") + "\nscriptDirectory = " + dir.resolve("scripts")
        + "\nscriptIndex = scriptOut.index\nHTMLDocRoot = " + new File("htdocs").getAbsolutePath()
        + "\nDefaultIFace = No Local IF\nSiteId = SITE9\nDFpollers = 0\nSnmpPollers = 0\n" + extra);
    Files.createDirectories(dir.resolve("scripts"));
    return cfg.toString();
  }
}
