package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Devices, their ports and pages survive a restart of the record file. */
class DeviceStoreTest {
  @TempDir
  Path tmp;

  @Test
  void reloadRelinksPortsAndPages() {
    String file = tmp.resolve("dfmon.dat").toString();
    DataStore.open(file);
    DeviceDF df = new DeviceDF("array1", "lab", "SITE1", "df700", "127.0.0.1:2001", "127.0.0.1:2002");
    df.storePage(48, new byte[] {1, 2, 3});
    df.setField(2, "87012345");
    df.setDate(8);
    df.getPort(2).setLocal("NOT_SET");
    df.reWriteAll();
    DeviceDF gone = new DeviceDF("gone", "lab", "SITE1", "", "127.0.0.1:2003", "");
    gone.delete();

    DataStore.open(file);
    DeviceDF back = (DeviceDF) Device.getFirst();
    assertEquals("array1/lab", back.getField(-2));
    assertEquals("87012345", back.getField(2));
    assertEquals(0x1000 | 176 | 0x40000 | 1, back.getStatus());
    assertEquals(df.getDate(8), back.getDate(8));
    assertEquals("127.0.0.1:2002", back.getPort(2).getName());
    assertEquals("NOT_SET", back.getPort(2).getLocal());
    assertArrayEquals(new byte[] {1, 2, 3}, back.getPageCodeXX(48));
    assertNull(back.getNextAny());
  }
}
