package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A row of a fibre device's table (sensor, port, node, ...), kept as its own record under the
 * device's FibreSystemData (the parent), which lists it by subType and key.
 */
abstract class FibreSubObject extends DataStoreEntry {

  FibreSystemData parent;
  Object key;
  String caption;
  int subType;
  boolean scanned;
  FieldType[] dBFields;

  FibreSubObject(char recordType) {
    super(recordType);
  }

  /** Registers with the parent once all records are loaded. */
  abstract void hookUp();

  /** Binary report line, null for objects that report in XML. */
  abstract byte[] report();

  /** XML report of the object, null for objects with binary reports. */
  String produceReport() {
    return null;
  }

  boolean store(int[] oid, String value) {
    return false;
  }

  boolean store(int[] oid, String value, int[] start) {
    return store(oid, value);
  }

  /** Stores value in the field of seq's column holding path; true unless none does or it is the last. */
  boolean storeIn(MibObj[] seq, int[] path, String value, int[] start) {
    int idx = MibObj.identify(path, seq, start);
    if (idx < 0) return false;
    scanned = true;
    dBFields[idx].set(value);
    return idx != seq[seq.length - 1].getFieldId();
  }

  int fieldNum(int idx) {
    return (int) dBFields[idx].toNumber();
  }

  String field(int idx) {
    return dBFields[idx].toString();
  }

  FieldView getFieldView(int idx) {
    return new FieldView(dBFields[idx].title(), field(idx));
  }

  /** A status whose rank is 3 is an error, rank 2 a warning; values without a name are not judged. */
  void compare(CompareReturn cr) {
    for (int i = 0; i < dBFields.length; i++) {
      if (!(dBFields[i] instanceof FieldEnum)) continue;
      FieldEnum f = (FieldEnum) dBFields[i];
      if (f.toString().equals(String.valueOf(f.toNumber()))) continue;
      if (f.rank() == 3) cr.bumpError(caption + " " + f);
      else if (f.rank() == 2) cr.bumpWarn(caption + " " + f);
    }
  }

  /** True when the object was seen by the last poll; clears the mark for the next one. */
  boolean resetScanned() {
    boolean s = scanned;
    scanned = false;
    return s;
  }

  void deleteNotScanned() {}

  void reWriteAll() {
    DataStore.writeRecord(this);
  }

  void showStorage() {
    LogEntry.add(202, "      " + showAddress() + " " + this);
  }

  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    FieldType.writeFields(dBFields, raf);
  }
}
