/*
 * Checks configuration lookup and write-back using small files in a temp directory. Keys match
 * without regard to case. The forms that take a default fall back on missing or non-numeric
 * values; the others throw DF_Exception. Writing back keeps unknown keys, applies changed file
 * values, omits Version, and writes an agent's host key once.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings: lookup rules and writing the file back. */
class CoreConfigTest {
  @TempDir Path dir;

  /**
   * Each call overwrites the same test.cfg.
   */
  private String cfg(String text) throws Exception {
    Path p = dir.resolve("test.cfg");
    Files.writeString(p, text);
    return p.toString();
  }

  /**
   * Finds an item by name ignoring case, or returns null.
   */
  private static ConfigBase item(String name) {
    for (Enumeration e = Config.getItemEnumerator(); Config.checkForEnd(e);) {
      ConfigBase c = Config.getNextItem(e);
      if (c.getName().equalsIgnoreCase(name)) return c;
    }
    return null;
  }

  @Test
  void lookupIgnoresCaseAndFallsBackOrThrows() throws Exception {
    // Comment lines and lines without '=' do not stop the load.
    Config.load(cfg("# comment\nSiteID = S1\nHTTPport = 81\nBad = x1\nno line here\n"));
    assertEquals("S1", Config.getPString("siteid"));
    assertEquals("S1", Config.getPString("SiteId", "dflt"));
    assertEquals(81, Config.getPint("httpPORT"));
    assertEquals(7, Config.getPint("Bad", 7));
    assertEquals("dflt", Config.getPString("Missing", "dflt"));
    assertThrows(DF_Exception.class, () -> Config.getPString("Missing"));
    assertThrows(DF_Exception.class, () -> Config.getPint("Bad"));
    // SiteId has no built-in default, so getDefault throws, while FTPPORT defaults to "21".
    assertThrows(DF_Exception.class, () -> Config.getDefault("SiteId"));
    assertEquals("21", Config.getDefault("FTPPORT"));
    assertEquals("NOT_SET", Config.getPString("FTPuserName"));
  }

  @Test
  void writeFileKeepsSettingsUnknownKeysAndEachAgentOnce() throws Exception {
    String file = cfg("Custom = keep me\nSiteId = A\nHTTPport = 80\nFTPport = 2121\nFTPhost = 127.0.0.1\n");
    Config.load(file);
    // setNowData changes the live value. setFileData changes only what is written, so HTTPport
    // stays 80 until the reload reads 9999.
    item("siteid").setNowData("B");
    item("HTTPport").setFileData("9999");
    assertEquals(80, Config.getPint("httpport"));
    Config.set("Version", "not saved");
    Config.writeFile();
    String text = Files.readString(Path.of(file));
    // Counts FTPhost lines at line start, ignoring case, across the whole file; exactly one is
    // expected.
    assertEquals(1, text.split("(?im)^FTPhost\\s*=").length - 1, text);
    assertFalse(text.contains("not saved"));
    Config.load(file);
    assertEquals("B", Config.getPString("siteid"));
    assertEquals("keep me", Config.getPString("CUSTOM"));
    assertEquals(9999, Config.getPint("httpport"));
    assertEquals(2121, Config.getPint("ftpPort"));
  }
}
