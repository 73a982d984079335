package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The data polled from one fibre device by SNMP: its system group and, in the subclasses, its
 * tables as FibreSubObjects. This class serves the types that have no sub-object classes.
 * <p>A poll walks groups of MIB columns side by side with get-next requests, one block of
 * columns per request; store() routes each reply object to a field or to a sub-object.
 */
class FibreSystemData extends DataStoreEntry {

  /** The first get-next from here yields sysObjectID (MIB-II system group). */
  static final String START_OBJECT = "1.3.6.1.2.1.1.2";

  enum storeRtn { carryOn, allDone, error }

  static final int DEVICE = 0, CODE = 1, OBJECTID = 2, DESCR = 3, UPTIME = 4, NAME = 5, LOCATION = 6;
  static final int FIELD_COUNT = LOCATION + 1;

  /** MIB-II system group. */
  static final MibObj sysGroup = new MibTree(MibObj.mib2, 1);
  static final MibObj[] sysSequence = {
    new MibStore(sysGroup, 1, DESCR),
    new MibStore(sysGroup, 2, OBJECTID),
    new MibStore(sysGroup, 3, UPTIME),
    new MibStore(sysGroup, 5, NAME),
    new MibStore(sysGroup, 6, LOCATION)
  };

  /*
   * sysObjectID (below enterprises) -> device type code (ImpExport's codes) and record class.
   * Cisco 9, McData 289 and NetApp 789 are SnmpMon's enterprise numbers; the others are this monitor's.
   */
  private static final String[] PREFIX = {"9", "289.1", "289.2", "289.3", "789", "65016.1", "65016.2",
    "65048", "65096", "65112", "65128"};
  private static final int[] CODES = {32, 64, 320, 576, 80, 16, 272, 48, 96, 112, 128};
  private static final String CLASSES = "ceengbffgag";
  private static final String[] TYPE_NAMES = {"Cisco", "McData", "McData EOS", "McData/Nishan",
    "NetApp", "Brocade", "Brocade Generic", "CNT / Inrange", "ADIC", "Archivas", "Titan"};
  private static final String[] REPORT_NAMES = {"Cisco", "McData", "McdEOS", "McdNishan", "NetApp",
    "Brocade", "BrocadeGen", "Inrange", "Adic", "Archivas", "Titan"};
  private static final String VENDORS = "CMMMNBBIAHT";

  private static final int MAX_BLOCK = 16;

  FieldType[] dBFields;
  DeviceFibre device;
  /** Set by the McData/Nishan rows (a column to skip to); the poll walks by its cursors instead. */
  String objId;
  /** Sub-objects by subType (0-4), each ordered by key; the web reads them while a poll runs. */
  private final ArrayList<ConcurrentSkipListMap<Object, FibreSubObject>> subs =
      new ArrayList<ConcurrentSkipListMap<Object, FibreSubObject>>();
  private final ArrayList<String> lost = new ArrayList<String>();
  private MibObj[][] tables = new MibObj[0][];
  private int group;
  private MibObj[] columns = new MibObj[0];
  private String[] cursor;
  private boolean[] done;
  private int[] asked = new int[0];
  private int answered;
  private int blockSize = 8;

  FibreSystemData(char recordType, DeviceFibre dev, int code) {
    super(recordType);
    init();
    synchronized (DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      ((FieldLong) dBFields[DEVICE]).set(dev.getStartAddress());
      ((FieldInt) dBFields[CODE]).set(code);
      DataStore.writeRecord(this);
    }
    device = dev;
  }

  FibreSystemData(char recordType, RandomAccessFile raf) throws IOException {
    super(recordType);
    init();
    FieldType.readFields(dBFields, raf);
  }

  FibreSystemData(RandomAccessFile raf) throws IOException {
    this('g', raf);
  }

  private void init() {
    for (int i = 0; i < 5; i++) subs.add(new ConcurrentSkipListMap<Object, FibreSubObject>());
    dBFields = new FieldType[FIELD_COUNT];
    dBFields[DEVICE] = new FieldLong("Device DataStore Address");
    dBFields[CODE] = new FieldInt("Type Code");
    dBFields[OBJECTID] = new FieldString("Object Id", 64);
    dBFields[DESCR] = new FieldString("Description", 128);
    dBFields[UPTIME] = new FieldLong("Up Time");
    dBFields[NAME] = new FieldString("System Name", 64);
    dBFields[LOCATION] = new FieldString("System Location", 64);
  }

  /** Index into the type tables of a sysObjectID value, -1 if unknown. */
  private static int typeIndex(String v) {
    String root = MibObj.enterprises.getIdString() + '.';
    v = v.trim();
    if (v.startsWith(".")) v = v.substring(1);
    if (!v.startsWith(root)) return -1;
    v = v.substring(root.length());
    for (int i = 0; i < PREFIX.length; i++)
      if (v.equals(PREFIX[i]) || v.startsWith(PREFIX[i] + '.')) return i;
    return -1;
  }

  private int row() {
    int code = fieldNum(CODE);
    for (int i = 0; i < CODES.length; i++)
      if (CODES[i] == code) return i;
    return -1;
  }

  /** Builds the record for the device's sysObjectID value and sets its type code; null if unknown. */
  static FibreSystemData create(DeviceFibre dev, String v) {
    int i = typeIndex(v);
    if (i < 0) {
      LogEntry.add(90201, "Unknown Device Type, sysObjectID: " + v.trim());
      return null;
    }
    dev.setStatus(0xff0, CODES[i]);
    FibreSystemData d;
    switch (CLASSES.charAt(i)) {
      case 'a': d = new ArchivasSys(dev, CODES[i]); break;
      case 'b': d = new BrocadeSys(dev, CODES[i]); break;
      case 'c': d = new CiscoSys(dev, CODES[i]); break;
      case 'e': d = new Ef6000Sys(dev, CODES[i]); break;
      case 'f': d = new FcConnUnit(dev, CODES[i]); break;
      case 'n': d = new McdNishanSys(dev, CODES[i]); break;
      default: d = new FibreSystemData('g', dev, CODES[i]);
    }
    d.dBFields[OBJECTID].set(v.trim());
    DataStore.writeRecord(d);
    LogEntry.add(90102, "Device " + dev + " is of type " + TYPE_NAMES[i]);
    return d;
  }

  /** Groups of columns polled side by side, in order; the first is the system group. */
  MibObj[][] groups() {
    return new MibObj[][] {sysSequence};
  }

  /** Stores a table value (group > 0); oid is the object's full id. */
  void storeRow(int group, MibObj column, int[] oid, String value) {}

  /** True where the report is binary (FCreport and report() lines), else XML. */
  boolean binaryReport() {
    return false;
  }

  void hookUp() {
    device = (DeviceFibre) DataStore.getSpecific(dBFields[DEVICE].toNumber());
    if (device != null) device.dataRecord = this;
  }

  int fieldNum(int n) {
    return (int) dBFields[n].toNumber();
  }

  /** -1 type name, -2 model, -4 report name; 0 and up the record's fields. */
  String field(int n) {
    int r = row();
    switch (n) {
      case -1: return r < 0 ? "unknown" : TYPE_NAMES[r];
      case -2:
        String d = dBFields[DESCR].toString().trim();
        if (d.length() == 0) return field(-1);
        return d.length() > 15 ? d.substring(0, 15) : d;
      case -4: return r < 0 ? "FibreC" : REPORT_NAMES[r];
      default: return n >= 0 && n < dBFields.length ? dBFields[n].toString() : "";
    }
  }

  int getSnmpV1V2() {
    return fieldNum(CODE) == 32 ? 2 : 1;
  }

  byte getManufacturerType() {
    int r = row();
    return (byte) (r < 0 ? ' ' : VENDORS.charAt(r));
  }

  void putSubObject(int subType, FibreSubObject o) {
    subs.get(subType).put(o.key, o);
  }

  FibreSubObject getSubObject(int subType, int index) {
    return subs.get(subType).get(Integer.valueOf(index));
  }

  /** The sub-objects of one table, ordered by key; never null. */
  List getSubObjects(int subType) {
    if (subType < 0 || subType >= subs.size()) return new ArrayList();
    return new ArrayList<FibreSubObject>(subs.get(subType).values());
  }

  void startPoll() {
    tables = groups();
    setGroup(0);
  }

  private void setGroup(int g) {
    group = g;
    ArrayList<MibObj> c = new ArrayList<MibObj>();
    for (int i = 0; g < tables.length && i < tables[g].length; i++)
      if (tables[g][i].getFieldId() >= 0) c.add(tables[g][i]);
    columns = c.toArray(new MibObj[c.size()]);
    cursor = new String[columns.length];
    done = new boolean[columns.length];
    for (int i = 0; i < columns.length; i++) cursor[i] = columns[i].getIdString();
  }

  /** Sends one get-next for the next block of columns of the current group. */
  void performPoll(Snmpmgr snmp) throws IPWorksException {
    int[] ask = new int[blockSize];
    int n = 0;
    for (int i = 0; i < columns.length && n < blockSize; i++)
      if (!done[i]) ask[n++] = i;
    asked = Arrays.copyOf(ask, n);
    answered = 0;
    snmp.setObjCount(n);
    for (int i = 0; i < n; i++) snmp.setObjId(i + 1, cursor[asked[i]]);
    snmp.sendGetNextRequest();
  }

  /** Takes the reply objects in order; a column ends when the reply leaves it. */
  storeRtn store(String oid, byte[] value) {
    if (answered >= asked.length) return asked.length == 0 ? storeRtn.allDone : storeRtn.error;
    int c = asked[answered++];
    int[] ids;
    try {
      ids = SnmpMon.decodeIndex(oid);
    } catch (NumberFormatException e) {
      LogEntry.add(90503, "Invalid Object Id: " + oid);
      return storeRtn.error;
    }
    if (columns[c].contains(ids) && ids.length > columns[c].getLevel()
        && compareIds(ids, SnmpMon.decodeIndex(cursor[c])) > 0) {
      cursor[c] = oid;
      String v = new String(value);
      if (group == 0) dBFields[columns[c].getFieldId()].set(v);
      else storeRow(group, columns[c], ids, v);
    } else done[c] = true;
    if (answered < asked.length) return storeRtn.carryOn;
    for (int i = 0; i < done.length; i++)
      if (!done[i]) return storeRtn.carryOn;
    while (group + 1 < tables.length) {
      setGroup(group + 1);
      if (columns.length > 0) return storeRtn.carryOn;
    }
    asked = new int[0];
    return storeRtn.allDone;
  }

  private static int compareIds(int[] a, int[] b) {
    for (int i = 0; i < a.length && i < b.length; i++)
      if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return a.length - b.length;
  }

  /** Grows the block while replies stay small, shrinks it when they get large. */
  void adjustBlockSize(int objCount, int approxReplyBytes) {
    if (approxReplyBytes > 1400 && blockSize > 1) blockSize--;
    else if (objCount >= blockSize && approxReplyBytes < 1000 && blockSize < MAX_BLOCK) blockSize++;
  }

  /** A reply too big for the agent or the packet: halve the block. */
  void adjustBlockSize(int badPacketErrorCode) {
    blockSize = Math.max(1, blockSize / 2);
  }

  void additionalPoll(DeviceFibre fibre) {}

  /** Deletes the sub-objects the poll did not see, and remembers them for compare. */
  void deleteNotScanned() {
    for (int t = 0; t < subs.size(); t++) {
      for (Iterator<FibreSubObject> it = subs.get(t).values().iterator(); it.hasNext();) {
        FibreSubObject o = it.next();
        if (o.resetScanned()) {
          o.deleteNotScanned();
        } else {
          LogEntry.add(90103, "Delete " + o + ": Not Scanned");
          lost.add(o.caption);
          o.delete();
          it.remove();
        }
      }
    }
  }

  /** False when the device now reports a sysObjectID of another type. */
  boolean validate(DeviceFibre fibre) {
    int i = typeIndex(dBFields[OBJECTID].toString());
    return i >= 0 && CODES[i] == fieldNum(CODE);
  }

  /** Bad-ranked statuses of the sub-objects (see FibreSubObject.compare); vanished ones warn. */
  CompareReturn compare(DeviceFibre fibre) {
    CompareReturn cr = new CompareReturn();
    for (int t = 0; t < subs.size(); t++)
      for (FibreSubObject o : subs.get(t).values()) o.compare(cr);
    for (int i = 0; i < lost.size(); i++) cr.bumpWarn(lost.get(i) + " Missing");
    lost.clear();
    cr.report = cr.errorCount > 0;
    cr.setTextLimit(80);  // the device's status text width
    return cr;
  }

  /** Writes a report file: binary (FCreport then report() lines) or XML (produceReport()). */
  void produceReport(DeviceFibre fibre, char type) throws IOException {
    ReportFile rf = new ReportFile(fibre, type);
    if (binaryReport()) {
      rf.setXferTypeOffset(FCreport.XFERTYPE);
      rf.write(new FCreport(fibre).getRecord());
      for (int t = 0; t < subs.size(); t++)
        for (FibreSubObject o : subs.get(t).values()) rf.write(o.report());
    } else {
      StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?>\r\n<FibreReport>\r\n");
      rf.setXferTypeOffset(sb.length());
      sb.append(ReportFile.XML_FTP_TRANSFER).append("\r\n<System>\r\n");
      for (int i = CODE; i < dBFields.length; i++) sb.append(Util.xmlField(dBFields[i]));
      sb.append("</System>\r\n");
      for (int t = 0; t < subs.size(); t++)
        for (FibreSubObject o : subs.get(t).values()) {
          String x = o.produceReport();
          if (x != null) sb.append(x);
        }
      rf.write(sb.append("</FibreReport>\r\n").toString());
    }
    rf.close(true);
  }

  void reWriteAll() {
    DataStore.writeRecord(this);
    for (int t = 0; t < subs.size(); t++)
      for (FibreSubObject o : subs.get(t).values()) o.reWriteAll();
  }

  void delete() {
    for (int t = 0; t < subs.size(); t++) {
      for (FibreSubObject o : subs.get(t).values()) o.delete();
      subs.get(t).clear();
    }
    super.delete();
  }

  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    FieldType.writeFields(dBFields, raf);
  }

  public String toString() {
    return field(-1) + " " + dBFields[NAME];
  }
}
