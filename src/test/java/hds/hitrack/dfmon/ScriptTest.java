/*
 * Runs a log-fetch script against a local peer that answers like a command prompt: it sends 'DF>
 * ', then replies 'ran <line>' and a new prompt for each line it reads. The monitor is started
 * with its telnet port set to that peer, the SIMPLETRACE script is written into the scripts
 * folder, and the fetch is started on a device. The index entry appears only later, so the test
 * polls the script index before checking its fields and the saved screen text.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A DF log fetch runs its script over telnet against a line-based peer and is indexed. */
class ScriptTest {
  @TempDir Path dir;

  @Test
  void fetchRunsScriptSavesScreenAndIndexesIt() throws Exception {
    ServerSocket peer = new ServerSocket(0);
    Thread t = new Thread(() -> {
      try (Socket s = peer.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        out.write("DF> ".getBytes());
        String line;
        while ((line = in.readLine()) != null) out.write(("ran " + line.trim() + "\r\nDF> ").getBytes());
      } catch (Exception e) {
        // peer ends with the session
      }
    });
    // The thread is a daemon so that, while blocked in accept or readLine, it cannot keep the JVM
    // alive.
    t.setDaemon(true);
    t.start();
    HitDFmon.start(TestSupport.cfg(dir, "ScanPeriod = 3600\nTelnetPort = " + peer.getLocalPort() + "\n"));
    Files.writeString(dir.resolve("scripts/SIMPLETRACE"), "show log\nshow trace\n");
    DeviceDF df = new DeviceDF("D7", "R&D <lab>", "S1", "df700", "127.0.0.1:2000", "");

    df.startFetch("SIMPLETRACE");
    LinkedList entries = ScriptIndex.read();
    // Polls up to 100 times at 100 ms, about 10 s in all.
    for (int i = 0; i < 100 && entries.isEmpty(); i++, entries = ScriptIndex.read()) Thread.sleep(100);
    assertEquals(1, entries.size());
    ScriptIndex e = (ScriptIndex) entries.getFirst();
    assertEquals("D7", e.fetch(ScriptIndex.FIELD_NAME));
    assertEquals("R&D <lab>", e.fetch(ScriptIndex.FIELD_LOCATION));   // markup in a field keeps the index readable
    assertEquals("SIMPLETRACE", e.fetch(ScriptIndex.FIELD_SCRIPTTYPE));
    assertEquals("Incident", e.fetch(ScriptIndex.FIELD_RUNREASON));
    assertEquals("Completed", e.fetch(ScriptIndex.FIELD_RESULT));
    assertTrue(e.fetch(ScriptIndex.FIELD_TIMESTAMP).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    String screen = Files.readString(dir.resolve("scripts").resolve(e.fetch(ScriptIndex.FIELD_REFERENCE)));
    assertEquals("DF> ran show log\nDF> ran show trace\nDF> \n", screen);
    assertTrue(df.showLogFetchTable().contains("<td>Completed</td>"));
  }
}
