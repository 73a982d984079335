package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A DF storage array. Besides the device record it keeps the last pc33 and the pages 48, 58 and
 * 62 read from it, each in a ByteRecord whose address is stored after the device fields.
 */
final class DeviceDF extends Device {
  private static final int[] PAGES = {0x33, 48, 58, 62};
  private static final String[] TYPES = {"DF800", "DF700", "DF600H", "DF600", "DF500"};
  private static final int[] CODES = {192, 176, 160, 144, 64};
  private static final String[] NAME_KEYS = {"DF800name", "DF700name", "DF600hname", "DF600name", "DF500name"};
  private static final String[] NAME_DEFAULTS = {"SMS", "AMS", "9580", "9500", "9200"};

  private long[] pageAddress = new long[PAGES.length];
  private ByteRecord[] pages = new ByteRecord[PAGES.length];

  DeviceDF(String name, String location, String siteId, String model, String ip1, String ip2) {
    super('D', 0x1001, name, location, "", siteId, ip1, ip2);
    setField(15, "*unknown");
    if (getPort(2) != null) setStatus(0, 0x40000);
    if (model != null && model.length() > 0) setType(model);
    reWrite();
  }

  DeviceDF(RandomAccessFile raf) throws IOException {
    super('D', raf);
    for (int i = 0; i < PAGES.length; i++) pageAddress[i] = raf.readLong();
  }

  // pageAddress is still null while Device's constructor writes the first record
  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    super.dataStoreWrite(raf);
    for (int i = 0; i < PAGES.length; i++) raf.writeLong(pageAddress == null ? 0 : pageAddress[i]);
  }

  void hookUp() {
    super.hookUp();
    for (int i = 0; i < PAGES.length; i++) pages[i] = (ByteRecord) DataStore.getSpecific(pageAddress[i]);
  }

  void addPort(String ip2) {
    super.addPort(ip2);
    setStatus(0x40000, getPort(2) == null ? 0 : 0x40000);
    reWrite();
  }

  int portSelect() {
    return getPort(2) == null ? 1 : selected;
  }

  /** Alternates between the ports when there are two. */
  void switchPort() {
    selected = getPort(2) == null ? 1 : 3 - selected;
  }

  int getModel() {
    return getStatus() & 0xff0;
  }

  /** The configured name of the model, as the export writes and the import reads it. */
  String getModelText() {
    for (int i = 0; i < CODES.length; i++) {
      if (CODES[i] == getModel()) return Config.getPString(NAME_KEYS[i], NAME_DEFAULTS[i]);
    }
    return "unknown";
  }

  /** Sets the type code from a type name, a configured model name or an inquiry product id. */
  void setType(String text) {
    String t = text.trim();
    int code = 0;
    for (int i = 0; code == 0 && i < TYPES.length; i++) {
      if (t.equalsIgnoreCase(Config.getPString(NAME_KEYS[i], NAME_DEFAULTS[i]))
          || t.toUpperCase().startsWith(TYPES[i])) code = CODES[i];
    }
    setStatus(0xff0, code);
  }

  private int pageIndex(int page) {
    for (int i = 0; i < PAGES.length; i++) {
      if (PAGES[i] == page) return i;
    }
    return -1;
  }

  ByteRecord getPageRecord(int page) {
    int i = pageIndex(page);
    return i < 0 ? null : pages[i];
  }

  /** Stores the data of a page read from the array, replacing the page kept before. */
  void storePage(int page, byte[] data) {
    int i = pageIndex(page);
    if (i < 0) return;
    synchronized (DataStore.lock) {
      if (pages[i] != null && pages[i].getLength() == data.length) {
        pages[i].storeRecord(data, 0);
        return;
      }
      if (pages[i] != null) pages[i].delete();
      pages[i] = new ByteRecord(data.clone());
      pageAddress[i] = pages[i].getStartAddress();
      reWrite();
    }
  }

  /** The page data kept from the last poll, empty when none. */
  byte[] getPageCodeXX(int page) {
    ByteRecord br = getPageRecord(page);
    return br == null ? new byte[0] : br.getData();
  }

  /** The pc33 kept from the last poll, null when none. */
  PageCode33 getPageCode33() {
    return pages[0] == null ? null : new PageCode33(this, pages[0].getData());
  }

  void deletePc33() {
    synchronized (DataStore.lock) {
      if (pages[0] != null) pages[0].delete();
      pages[0] = null;
      pageAddress[0] = 0;
      reWrite();
    }
  }

  /** Writes a report of the stored pages: per page its number, length and data. */
  void produceReport(char type) {
    ReportFile rf = new ReportFile(this, getReportName(), type);
    boolean complete = false;
    try {
      for (int i = 0; i < PAGES.length; i++) {
        byte[] b = getPageCodeXX(PAGES[i]);
        rf.write(new byte[] {(byte) PAGES[i], (byte) (b.length >> 24), (byte) (b.length >> 16),
                             (byte) (b.length >> 8), (byte) b.length});
        rf.write(b);
      }
      complete = true;
    } catch (IOException e) {
      LogEntry.add(6622, "FAILED TO WRITE REPORT - " + e);
    }
    rf.close(complete);
  }

  private String getReportName() {
    for (int i = 0; i < CODES.length; i++) {
      if (CODES[i] == getModel()) return TYPES[i].toLowerCase();
    }
    return "dfunknown";
  }

  /** The type text of a DF report name, e.g. "df700" or "dfst_df700" gives "DF700". */
  static String xlateNameToType(String reportName) {
    String t = reportName.toUpperCase();
    if (t.startsWith("DFST_")) t = t.substring(5);
    for (int i = 0; i < TYPES.length; i++) {
      if (t.equals(TYPES[i])) return TYPES[i];
    }
    return "DF";
  }

  void startFetch(String what) {
    new Script(this, what, "Incident").start();
  }

  void delete() {
    for (int i = 0; i < PAGES.length; i++) {
      if (pages[i] != null) pages[i].delete();
    }
    super.delete();
  }
}
