package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The record file: reload in two passes, freed slots reused, empty. */
class CoreDataStoreTest {
  @TempDir Path dir;

  @Test
  void recordsReloadAndAreLinkedAgain() {
    String file = dir.resolve("t.dat").toString();
    DataStore.open(file);
    DeviceDF dev = new DeviceDF("array1", "lab", "site", "df700", "127.0.0.1:2000", "");
    ByteRecord bytes = new ByteRecord(new byte[] {1, 2, 3});
    long devAddr = dev.getStartAddress();
    assertTrue(devAddr >= 12 && bytes.getStartAddress() >= 12);
    assertSame(dev, DataStore.getSpecific(devAddr));
    DataStore.open(file);
    Device again = (Device) DataStore.getSpecific(devAddr);
    assertNotSame(dev, again);
    assertEquals("array1", again.getField(0));
    assertEquals("127.0.0.1:2000", again.getPort(1).getName());
    assertSame(again.getPort(1), DataStore.getNext(0));
    assertArrayEquals(new byte[] {1, 2, 3}, ((ByteRecord) DataStore.getSpecific(bytes.getStartAddress())).getData());
    assertNull(DataStore.getSpecific(5));
  }

  @Test
  void freedSlotsAreReusedAcrossReloadAndEmptyClearsAll() {
    String file = dir.resolve("r.dat").toString();
    DataStore.open(file);
    DevicePort a = new DevicePort("a");
    DevicePort b = new DevicePort("b");
    ByteRecord r = new ByteRecord(10);
    long slot = a.getStartAddress();
    a.delete();
    assertNull(DataStore.getSpecific(slot));
    assertEquals(slot, new DevicePort("c").getStartAddress());
    r.delete();
    assertEquals(r.getStartAddress(), new ByteRecord(8).getStartAddress());
    assertNotEquals(r.getStartAddress(), new ByteRecord(20).getStartAddress());
    b.delete();
    DataStore.open(file);
    assertNull(DataStore.getSpecific(b.getStartAddress()));
    assertEquals(b.getStartAddress(), new DevicePort("d").getStartAddress());
    DataStore.empty();
    assertNull(DataStore.getNext(0));
    DataStore.open(file);
    assertNull(DataStore.getNext(0));
    assertEquals(12, new DevicePort("e").getStartAddress());
  }
}
