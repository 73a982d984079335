/*
 * Builds pc33 pages whose component 4 holds one row of 16-bit cells, then checks what
 * PageCode33.compare returns against the device's stored page. A first page with a failing cell
 * returns true. An identical page returns false yet still reports the failure. Changed cells plus
 * different pc48 bytes return true and list each change. A page with no failing cell returns
 * false. A page cut off just after the cells is not store-good.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PageCode33.compare: what counts as a failure, a new failure and a change. */
class DfPageCode33Test {
  /** A pc33 whose component 4 has one row of these cells. */
  static byte[] pc33(int... cells) {
    // The byte at DIRECTORY+8 is set to 1 and the one at DIRECTORY+9 to the cell count. Each cell
    // is written big-endian from CELLS, so 0x221 becomes the bytes 0x02, 0x21.
    byte[] b = new byte[4100];
    b[PageCode33.DIRECTORY + 8] = 1;
    b[PageCode33.DIRECTORY + 9] = (byte) cells.length;
    for (int i = 0; i < cells.length; i++) {
      b[PageCode33.CELLS + 2 * i] = (byte) (cells[i] >> 8);
      b[PageCode33.CELLS + 2 * i + 1] = (byte) cells[i];
    }
    return b;
  }

  @TempDir Path dir;

  @Test
  void compareRules() {
    DataStore.open(dir.resolve("dfmon.dat").toString());
    DeviceDF dev = new DeviceDF("a", "b", "c", "DF800", "127.0.0.1", "");
    DevicePort port = dev.getPort(1);
    PageCode33 first = new PageCode33(dev, pc33(0x21, 0x22, 0x221));
    // With no previous page, the one failing cell, cell 2 holding 0x22, is reported against an old
    // value of 0x000.
    assertTrue(first.compare(null, port, new byte[0], new byte[0]));
    assertEquals("1 Error", first.getFailText());
    assertEquals("4[1,2] 0x000->0x022 Port A", first.getTriggerText());

    PageCode33 same = new PageCode33(dev, pc33(0x21, 0x22, 0x221));
    assertFalse(same.compare(dev.getPageCode33(), port, new byte[] {1}, new byte[] {1}));
    assertEquals("1 Error", same.getFailText());
    assertEquals("", same.getTriggerText());

    PageCode33 red = new PageCode33(dev, pc33(0x261, 0x21, 0x221));
    red.fromPort = 'B';
    assertTrue(red.compare(dev.getPageCode33(), port, new byte[] {1}, new byte[] {2}));
    assertEquals("1 Error", red.getFailText());
    assertEquals("4[1,1] 0x021->0x261 4[1,2] 0x022->0x021 pc48 changed Port B", red.getTriggerText());

    PageCode33 healed = new PageCode33(dev, pc33(0x21, 0x21, 0x221));
    assertFalse(healed.compare(dev.getPageCode33(), port, new byte[0], new byte[0]));
    assertEquals("No Error", healed.getFailText());

    assertFalse(new PageCode33(dev, Arrays.copyOf(pc33(0x21, 0x21, 0x21), PageCode33.CELLS + 4)).isStoreGood());
  }
}
