package hds.hitrack.dfmon;

import java.util.Arrays;

/**
 * The pc33 data of a DF array: a header (byte 3 the sub-model), the serial number at the
 * model's offset, a directory of 32 components at DIRECTORY (rows and columns, a byte each) and
 * from CELLS their status cells, component by component, row by row, two bytes each.
 */
final class PageCode33 {
  static final int DIRECTORY = 464;
  static final int CELLS = DIRECTORY + 64;

  char fromPort = 'A';
  private DeviceDF device;
  private byte[] data;
  private int deviceType;
  private String failText = "No Error";
  private String triggerText = "";

  PageCode33(DeviceDF device, byte[] data) {
    this.device = device;
    this.data = data;
  }

  void setDeviceType(int model) {
    deviceType = model;
  }

  byte[] getData() {
    return data;
  }

  String getFailText() {
    return failText;
  }

  String getTriggerText() {
    return triggerText;
  }

  /** True when the data holds the directory and every cell it declares. */
  boolean isStoreGood() {
    return data.length >= cellOffset(32);   // CELLS at least, as short data has no directory
  }

  Metrics getComponentMetrics(int component) {
    if (component < 0 || component >= 32 || data.length < CELLS) return new Metrics(0, 0);
    return new Metrics(data[DIRECTORY + 2 * component] & 0xff, data[DIRECTORY + 2 * component + 1] & 0xff);
  }

  private int cellOffset(int component) {
    int offset = CELLS;
    for (int c = 0; c < component; c++) {
      Metrics m = getComponentMetrics(c);
      offset += 2 * m.row * m.col;
    }
    return offset;
  }

  /** The cell at row and column (from 1), 0 outside the component. */
  int getComponent(int component, int row, int col) {
    Metrics m = getComponentMetrics(component);
    if (row < 1 || row > m.row || col < 1 || col > m.col) return 0;
    int i = cellOffset(component) + 2 * ((row - 1) * m.col + col - 1);
    return i + 1 < data.length ? ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff) : 0;
  }

  int getComponent(int component, int row, int col, byte[] cfg) {
    return getComponent(component, row, col);
  }

  ByteRecord getPageCodePointer(int page) {
    return device.getPageRecord(page);
  }

  /** A cell the status pages draw crossed (bit 0x02) or red-framed (0x261). */
  private static boolean failed(int cell) {
    return (cell & 0x02) != 0 || (cell & 0x240) == 0x240;
  }

  /**
   * Compares with the pc33 of the last poll (null on the first): the trigger text lists the
   * changed cells, the fail text counts the failed ones. True when a cell has newly failed.
   * This pc33 then becomes the device's saved one.
   */
  boolean compare(PageCode33 saved, DevicePort port, byte[] savedPc48, byte[] pc48) {
    StringBuffer changes = new StringBuffer();
    boolean newFailure = false;
    int failures = 0;
    for (int c = 0; c < 32; c++) {
      Metrics m = getComponentMetrics(c);
      for (int r = 1; r <= m.row; r++) {
        for (int k = 1; k <= m.col; k++) {
          int now = getComponent(c, r, k);
          int before = saved == null ? 0 : saved.getComponent(c, r, k);
          if (failed(now)) failures++;
          if (failed(now) && (saved == null || !failed(before))) newFailure = true;
          if (saved == null ? failed(now) : now != before) {
            changes.append(c + "[" + r + ',' + k + "] 0x" + Util.fmtHexValue(before, 3)
                + "->0x" + Util.fmtHexValue(now, 3) + ' ');
          }
        }
      }
    }
    if (savedPc48 != null && savedPc48.length > 0 && !Arrays.equals(savedPc48, pc48)) {
      changes.append("pc48 changed ");
    }
    if (changes.length() > 0) changes.append("Port " + fromPort);
    triggerText = changes.toString();
    failText = failures == 0 ? "No Error" : failures == 1 ? "1 Error" : failures + " Errors";
    device.storePage(0x33, data);
    return newFailure;
  }
}
