/*
 * Checks how DataStore places records in its file. A deleted DevicePort's slot goes to the next
 * DevicePort. A deleted ByteRecord's slot goes to a smaller ByteRecord but not to a larger one.
 * Freed slots are still known after the file is reopened. After empty() no records remain, even
 * after reopening, and the next record starts at HEADER.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The record file: freed slots reused, also after a reload; empty. */
class CoreDataStoreTest {
  @TempDir Path dir;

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
    // r held 10 bytes, so a ByteRecord of 8 fits its freed slot, while one of 20 does not and is
    // placed elsewhere.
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
    assertEquals(DataStore.HEADER, new DevicePort("e").getStartAddress());
  }
}
