/*
 * Drives the command interface of a running monitor over one socket, opened once and shared by
 * both tests together with the device list. The monitor starts with SoftPollers = 0 and an
 * hour-long scan period. ask() sends one command line and gathers the reply. Lines starting with a
 * space are list entries, joined with '|'. The first line without a leading space is the status
 * and ends the reply.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.TestSupport.cfg;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command interface of the running monitor: a session, then parameter parsing and errors. */
class CmdInterfaceTest {
  @TempDir static Path dir;
  static int cmdPort;
  static BufferedReader in;
  static PrintWriter out;

  @BeforeAll
  static void start() throws Exception {
    HitDFmon.start(cfg(dir, "SoftPollers = 0\nScanPeriod = 3600\n"));
    // With no CmdIfacePort set, the socket goes to port 0.
    Socket s = new Socket("127.0.0.1", Config.getPint("CmdIfacePort", 0));
    in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    out = new PrintWriter(s.getOutputStream(), true);
  }

  private static String ask(String line) throws Exception {
    out.println(line);
    StringBuilder b = new StringBuilder();
    String r;
    while ((r = in.readLine()).startsWith(" ")) b.append(r).append('|');
    return b.append(r).toString();
  }

  /**
   * Walks every device from the first, matching field 0 against the name.
   */
  private static Device find(String name) {
    for (Device d = Device.getFirst(); d != null; d = d.getNextAny())
      if (d.getField(0).equals(name)) return d;
    return null;
  }

  @Test
  void sessionAddsListsModifiesDeletesAndStores() throws Exception {
    assertEquals("200 OK", ask("add type=storage name=A ip1=127.0.0.1:2000"));
    assertEquals("200 OK", ask("add type=switch name='B C' ip1=127.0.0.1:1161"));
    // A name containing a space is listed quoted.
    assertEquals(" A=A| B C='B C'|200 OK", ask("list"));
    assertEquals("200 OK", ask("modify name=A location=Lab ip2=127.0.0.1:2001 enabled=no"));
    assertEquals(" A=Lab| B C=|200 OK", ask("list field=1"));
    assertEquals("200 OK", ask("modify name=A enabled=yes"));
    // Enabling a disabled device shows "Re-Enabled" in field 4.
    assertEquals(" A=Re-Enabled| B C=|200 OK", ask("list field=4"));
    // Closing and reopening the data store checks that the changes were written to the record
    // file, not just held in memory.
    DataStore.close();
    DataStore.open(Config.getPString("RecordFile"));
    Device a = find("A");
    assertEquals("Lab", a.getField(1));
    assertEquals("127.0.0.1:2001", a.getPort(2).getName());
    assertEquals(5, a.getStatus() & 0xf);
    assertEquals(0x2000, find("B C").getStatus() & 0xf000);
    assertEquals("200 OK", ask("delete name=A"));
    assertEquals(" B C='B C'|200 OK", ask("list"));
    assertNull(find("A"));
  }

  @Test
  void parametersAndErrors() throws Exception {
    // Extra spaces, an upper-case type and backslash-escaped quotes are accepted, both inside and
    // outside single quotes.
    assertEquals("200 OK", ask("add   type=SWITCH name='O\\'Neil x' location=it\\'s enabled=no ip1=h:1"));
    Device d = find("O'Neil x");
    assertEquals("it's", d.getField(1));
    assertEquals("SITE9", d.getField(3));
    assertEquals(3, d.getStatus() & 0xf);
    assertTrue(ask("list").contains(" O'Neil x='O\\'Neil x'|"));
    // A command with its required parameter missing gets 501.
    assertEquals("501 parameter error", ask("add name=X"));
    assertEquals("402 parameter 'type' must be [storage|switch]", ask("add type=disk ip1=h:1"));
    assertEquals("501 command 'frob' not recognised", ask("frob"));
    assertEquals("501 parameter error", ask("delete"));
    assertEquals("404 device 'Z' not found", ask("modify name=Z location=Q"));
    // A field index that is not a number is refused with the valid range 0 to 36.
    assertEquals("402 parameter 'field' must be 0 to 36", ask("list field=x"));
    assertNull(find("X"));
    assertEquals("200 OK", ask("delete name='O\\'Neil x'"));
    assertNull(find("O'Neil x"));
  }
}
