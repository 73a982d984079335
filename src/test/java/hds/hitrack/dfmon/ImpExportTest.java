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
    Config.load(CmdInterfaceTest.cfg(dir, ""));
    DataStore.open(dir.resolve("a.dat").toString());
    DeviceDF df = new DeviceDF("Array, 1", "Lab", "S1", "df700", "127.0.0.1:2000", "127.0.0.1:2001");
    df.getPort(2).setLocal("eth1");
    df.setField(2, "87012345");
    df.reWriteAll();
    Device sw = new DeviceFibre("Sw1", "Rack", "SN9", "S1", "127.0.0.1:1161", "", "public");
    sw.setStatus(0xff0, 0x10);
    sw.reWrite();
    new DeviceFibre("Sw2", "Rack", "", "S1", "127.0.0.1:1162", "", "v3admin");
    new DeviceSW_HiRsa("Rsa", "Office", "S1", "127.0.0.1:8080");
    Device nas = new DeviceSW_HiC2nas("Nas", "Office", "S1", "127.0.0.1:8081", "");
    nas.setStatus(15, 3);
    nas.reWrite();
    Path first = dir.resolve("first.csv");
    new ImpExport().exportDevices(first.toString());
    DataStore.close();

    DataStore.open(dir.resolve("b.dat").toString());
    assertNull(Device.getFirst());
    new ImpExport().importDevices(first.toString());
    Path second = dir.resolve("second.csv");
    new ImpExport().exportDevices(second.toString());
    String csv = Files.readString(first);
    assertEquals(csv, Files.readString(second));
    assertEquals(5, csv.split("\n").length, csv);
    assertTrue(csv.contains("\"Array, 1\",Lab,87012345,S1,127.0.0.1:2000,127.0.0.1:2001,,AMS,,eth1,,,\n"), csv);
    assertTrue(csv.contains("Sw1,Rack,SN9,S1,127.0.0.1:1161,,,Brocade,,,,,public\n"), csv);
    assertTrue(csv.contains(",v3admin\n") && csv.contains(",NMhic2nas,") && csv.contains(",hirsa,"), csv);
  }
}
