/*
 * Holds a monitored device as a DataStore record of fixed layout: string fields, the status word,
 * the addresses of its port records and twelve dates. A new device claims a slot and writes itself
 * with its port addresses filled in. A device read from the file gets its port objects back in
 * hookUp once all records are loaded. The selected port, the call-home throttle list and the trace
 * date live only in memory.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A monitored device as stored in the DataStore: names and status texts, the status word, the
 * dates and the addresses of its one or two port records.
 */
abstract class Device extends DataStoreEntry {
  static final int STATUS = 16;
  static final int PORT1 = 17;
  static final int PORT2 = 18;
  static final int DATE0 = 19;                  // dates 0..11 follow
  /**
   * Fields 6 to 14 stay null, and getField, setField and getByName skip them. The dates take
   * indices 19 to 30, for 31 fields in all.
   */
  private static final int FIELD_COUNT = DATE0 + 12;

  FieldType[] dBFields;
  int selected = 1;                              // port in use, 1 or 2
  private DevicePort[] ports = new DevicePort[2];
  /**
   * CallHomeControl.isAllowed locks this list while it iterates and removes entries, as iteration
   * over a synchronized list requires.
   */
  private List throttle = Collections.synchronizedList(new LinkedList());
  private Date traceDate;                        // date -10, kept in memory only

  protected Device(char recordType, int status, String name, String location, String serial,
                   String siteId, String ip1, String ip2) {
    super(recordType);
    synchronized (DataStore.lock) {
      initFields();
      ports[0] = new DevicePort(ip1);
      if (ip2 != null && ip2.length() > 0) ports[1] = new DevicePort(ip2);
      startAddress = DataStore.findSpace(type);
      setField(0, name);
      setField(1, location);
      setField(2, serial);
      setField(3, siteId);
      ((FieldInt) dBFields[STATUS]).set(status);
      // The port records' addresses are copied in before the first write, with 0 for a missing
      // second port.
      linkPorts();
      DataStore.writeRecord(this);
    }
  }

  protected Device(char recordType, RandomAccessFile raf) throws IOException {
    super(recordType);
    initFields();
    FieldType.readFields(dBFields, raf);
  }

  private void initFields() {
    String[] titles = {"Name", "Location", "Serial", "Site Id", "Status Text", "Detail"};
    int[] widths = {64, 64, 32, 32, 80, 255};
    dBFields = new FieldType[FIELD_COUNT];
    for (int i = 0; i < titles.length; i++) dBFields[i] = new FieldString(titles[i], widths[i]);
    dBFields[15] = new FieldString("Type", 64);
    dBFields[STATUS] = new FieldInt("Status");
    dBFields[PORT1] = new FieldLong("Port 1 Address");
    dBFields[PORT2] = new FieldLong("Port 2 Address");
    for (int i = 0; i < 12; i++) dBFields[DATE0 + i] = new FieldLong("Date " + i);
  }

  private void linkPorts() {
    ((FieldLong) dBFields[PORT1]).set(ports[0] == null ? 0L : ports[0].getStartAddress());
    ((FieldLong) dBFields[PORT2]).set(ports[1] == null ? 0L : ports[1].getStartAddress());
  }

  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    FieldType.writeFields(dBFields, raf);
  }

  /** Second load pass: re-links the port records. */
  void hookUp() {
    // A stored address of 0 yields null, because records start at address 12. So a device with one
    // port keeps ports[1] null.
    ports[0] = (DevicePort) DataStore.getSpecific(dBFields[PORT1].toNumber());
    ports[1] = (DevicePort) DataStore.getSpecific(dBFields[PORT2].toNumber());
  }

  String getField(int n) {
    // -2 gives "name/location" and -4 gives the record address, which Cgi uses as the ref of the
    // modify link. Any other number outside 0..15, or an unused field, gives "".
    switch (n) {
      case -2:
        return getField(0) + '/' + getField(1);
      case -4:
        return String.valueOf(getStartAddress());
      default:
        if (n >= 0 && n < 16 && dBFields[n] != null) return dBFields[n].toString();
        return "";
    }
  }

  void setField(int n, String v) {
    if (n >= 0 && n < 16 && dBFields[n] != null) dBFields[n].set(v == null ? "" : v);
  }

  String getByName(String fieldName) {
    for (int i = 0; i < 16; i++) {
      if (dBFields[i] != null && dBFields[i].title().equalsIgnoreCase(fieldName)) return getField(i);
    }
    return "";
  }

  int getStatus() {
    return (int) dBFields[STATUS].toNumber();
  }

  /** Clears the bits of clearMask, then sets setBits. */
  void setStatus(int clearMask, int setBits) {
    ((FieldInt) dBFields[STATUS]).set((getStatus() & ~clearMask) | setBits);
  }

  Date getDate(int slot) {
    if (slot == -10) return traceDate;
    // Slot -10 can return null until a trace date is set. Any other slot outside 0..11 gives the
    // epoch instead of failing.
    if (slot < 0 || slot >= 12) return new Date(0);
    return new Date(dBFields[DATE0 + slot].toNumber());
  }

  void setDate(int slot) {
    setDate(slot, new Date());
  }

  void setDate(int slot, Date d) {
    if (slot == -10) traceDate = d;
    else if (slot >= 0 && slot < 12) ((FieldLong) dBFields[DATE0 + slot]).set(d.getTime());
  }

  /** 1 and 2 = port A and B, 0 = the port in use, -1 = the other one. */
  DevicePort getPort(int n) {
    // Case 0 with selected 2 and no port B falls back to port A. Case -1 gives port B when
    // selected is 1, port A when selected is 2, and null when there is only one port.
    switch (n) {
      case 0:
        return ports[selected - 1] != null ? ports[selected - 1] : ports[0];
      case -1:
        return ports[1] == null ? null : ports[2 - selected];
      case 1:
      case 2:
        return ports[n - 1];
      default:
        return null;
    }
  }

  /** Adds, renames or (with an empty name) removes the second port. */
  void addPort(String ip2) {
    if (ip2 == null || ip2.length() == 0) {
      if (ports[1] != null) ports[1].delete();
      ports[1] = null;
      // Port A is the only port left.
      selected = 1;
    } else if (ports[1] == null) {
      ports[1] = new DevicePort(ip2);
    } else {
      ports[1].setName(ip2);
    }
    // The device record is rewritten so the new second-port address, or 0, survives a reload.
    linkPorts();
    reWrite();
  }

  List getThrottle() {
    return throttle;
  }

  long reWrite() {
    DataStore.writeRecord(this);
    return startAddress;
  }

  void reWriteAll() {
    reWrite();
    for (int i = 0; i < ports.length; i++) {
      if (ports[i] != null) DataStore.writeRecord(ports[i]);
    }
  }

  void delete() {
    for (int i = 0; i < ports.length; i++) {
      if (ports[i] != null) ports[i].delete();
    }
    super.delete();
  }

  /** HTML table of this device's log fetches. */
  String showLogFetchTable() {
    return Script.logFetchTable(this);
  }

  static Device getFirst() {
    return nextDevice(0);
  }

  Device getNextAny() {
    return nextDevice(getStartAddress());
  }

  private static Device nextDevice(long addr) {
    DataStoreEntry e = DataStore.getNext(addr);
    while (e != null && !(e instanceof Device)) e = DataStore.getNext(e.getStartAddress());
    return (Device) e;
  }

  public String toString() {
    return getField(-2);
  }
}
