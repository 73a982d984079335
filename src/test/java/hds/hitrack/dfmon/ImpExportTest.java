/*
 * Fills one record file with devices of each kind, exports them as CSV, imports that CSV into a
 * second, empty record file and exports again, expecting identical text. The devices include a
 * name with a comma, a field with a quote mark, a DF array never polled, and devices with status
 * bits set. A separate JVM then runs HitDFmon -import on a one-line CSV carrying an SNMP v3 user
 * and password. The test reads back the security entry that run saved.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The device list exported as CSV, imported into an empty record file and exported again. */
class ImpExportTest {
  @TempDir Path dir;

  @Test
  void exportImportExportGivesTheSameCsv() throws Exception {
    String cfg = TestSupport.cfg(dir, "");
    Config.load(cfg);
    DataStore.open(dir.resolve("a.dat").toString());
    DeviceDF df = new DeviceDF("Array, 1", "Lab", "S1", "df700", "127.0.0.1:2000", "127.0.0.1:2001");
    df.getPort(2).setLocal("eth1");
    df.setField(2, "87012345");
    df.reWriteAll();
    new DeviceDF("Q", "Rack 19\"", "S1", "df700", "127.0.0.1:2003", "");  // a quote mark in a field
    Device sw = new DeviceFibre("Sw1", "Rack", "SN9", "S1", "127.0.0.1:1161", "", "public");
    sw.setStatus(0xff0, 0x10);
    sw.reWrite();
    new DeviceFibre("Sw2", "Rack", "", "S1", "127.0.0.1:1162", "", "v3admin");
    new DeviceDF("Fresh", "Lab", "S1", "", "127.0.0.1:2002", "");      // never polled: no model yet
    new DeviceSW_HiRsa("Rsa", "Office", "S1", "127.0.0.1:8080");
    Device nas = new DeviceSW_HiC2nas("Nas", "Office", "S1", "127.0.0.1:8081", "");
    nas.setStatus(15, 3);
    nas.reWrite();
    Path first = dir.resolve("first.csv");
    new ImpExport().exportDevices(first.toString());
    // The first file is closed before b.dat is opened, and getFirst returning null confirms the
    // import starts from no devices.
    DataStore.close();

    DataStore.open(dir.resolve("b.dat").toString());
    assertNull(Device.getFirst());
    new ImpExport().importDevices(first.toString());
    new ImpExport().importDevices(dir.resolve("no-such.csv").toString());   // a mistyped name changes nothing
    Path second = dir.resolve("second.csv");
    new ImpExport().exportDevices(second.toString());
    String csv = Files.readString(first);
    assertEquals(csv, Files.readString(second));
    // Seven lines, one for each device created above, with no header line.
    assertEquals(7, csv.split("\n").length, csv);
    assertTrue(csv.contains("Fresh,Lab,,S1,127.0.0.1:2002,,,unknown,,,,,\n"), csv);
    // A field holding a comma is written in double quotes, and the port's local interface set on
    // port 2 appears in its own column.
    assertTrue(csv.contains("\"Array, 1\",Lab,87012345,S1,127.0.0.1:2000,127.0.0.1:2001,,AMS,,eth1,,,\n"), csv);
    assertTrue(csv.contains("Sw1,Rack,SN9,S1,127.0.0.1:1161,,,Brocade,,,,,public\n"), csv);
    assertTrue(csv.contains(",v3admin\n") && csv.contains(",NMhic2nas,") && csv.contains(",hirsa,"), csv);

    // the start option: a line with SNMP v3 user and password adds a security item to the saved store
    Path v3 = dir.resolve("v3.csv");
    Files.writeString(v3, "Sw3,Rack,,S1,127.0.0.1:1163,,,fc,,,user3,pass3word\n");
    // A child JVM with the same class path runs the -import start option with the settings file,
    // and its exit code must be 0 before the store is read.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "hds.hitrack.dfmon.HitDFmon", "-import", v3.toString(), cfg).inheritIO().start();
    assertEquals(0, p.waitFor());
    // initialise reloads the security store saved by the child process, so the password is read
    // from the file.
    SecurityList.initialise();
    assertEquals("pass3word", SecurityList.getInstance("user3").field(SecuritySnmpV3.AUTHPASS));
  }
}
