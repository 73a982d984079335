/*
 * Keeps the type, value, status and threshold of one Cisco entity's sensor as a type 's' record
 * tied to its EntityMib owner. A new record is written at once with the owner's address and the
 * entity index. A loaded record is read from the file and re-linked in hookUp. Values come from
 * two tables: columns 1 to 3 of the sensor entry go through store, and column 2 of the threshold
 * entry goes through storeThreshold.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** The sensor of a Cisco entity and its threshold, kept for its EntityMib (the owner). */
final class CiscoMdsSensor extends FibreSubObject {

  static final int OWNER = 0, INDEX = 1, TYPE = 2, VALUE = 3, STATUS = 4, THRESHOLD = 5;
  static final int FIELD_COUNT = THRESHOLD + 1;

  private static final String[] TYPE_NAMES = {null, "Other", "Unknown", "Volts", "Amperes", "Watts",
    "Celsius", "RPM"};
  private static final String[] STATUS_NAMES = {null, "Ok", "Unavailable", "Non Operational"};
  /**
   * Ranks are matched to STATUS_NAMES by index: "Ok" 1, "Unavailable" 4, "Non Operational" 3.
   */
  private static final int[] STATUS_RANKS = {0, 1, 4, 3};

  /** Sensor (9.9001.1.1) and threshold (9.9001.2.1) table entries of the Cisco MIB used by this monitor. */
  static final MibObj sensorGroup = new MibObj(new MibObj(MibObj.enterprises, SnmpMon.enterprises_cisco), 9001);
  static final MibObj sensorSeq = new MibTree(new MibObj(sensorGroup, 1), 1);
  static final MibObj thresholdSeq = new MibTree(new MibObj(sensorGroup, 2), 1);
  static final MibObj[] sequence = {
    new MibStore(sensorSeq, 1, TYPE),
    new MibStore(sensorSeq, 2, VALUE),
    new MibStore(sensorSeq, 3, STATUS)
  };
  /**
   * The threshold comes from a separate table, so it has its own list and its own store method.
   */
  static final MibObj[] thresholds = {new MibStore(thresholdSeq, 2, THRESHOLD)};

  private EntityMib owner;

  CiscoMdsSensor(int entityIndex, EntityMib owner) {
    super('s');
    this.owner = owner;
    parent = owner.parent;
    synchronized (DataStore.lock) {
      // Records of one type share a slot size, so this record takes a freed 's' slot or a new one
      // at the file's end.
      startAddress = DataStore.findSpace(type);
      createFields();
      ((FieldLong) dBFields[OWNER]).set(owner.getStartAddress());
      ((FieldInt) dBFields[INDEX]).set(entityIndex);
      DataStore.writeRecord(this);
    }
    initKeys();
  }

  CiscoMdsSensor(RandomAccessFile raf) throws IOException {
    super('s');
    createFields();
    // The body is read into the fields createFields just built, so the layout must be the same for
    // reading and writing.
    FieldType.readFields(dBFields, raf);
    initKeys();
  }

  private void createFields() {
    dBFields = new FieldType[FIELD_COUNT];
    dBFields[OWNER] = new FieldLong("Owner DataStore Address");
    dBFields[INDEX] = new FieldInt("Index");
    dBFields[TYPE] = new FieldEnum("Type", TYPE_NAMES);
    dBFields[VALUE] = new FieldInt("Value");
    dBFields[STATUS] = new FieldEnum("Status", STATUS_NAMES, STATUS_RANKS);
    dBFields[THRESHOLD] = new FieldInt("Threshold");
  }

  private void initKeys() {
    key = Integer.valueOf(fieldNum(INDEX));
    caption = toString();
  }

  void hookUp() {
    // An address with no entry leaves owner null. Then delete frees only this record's slot.
    owner = (EntityMib) DataStore.getSpecific(dBFields[OWNER].toNumber());
    if (owner != null) owner.setSensor(this);
  }

  byte[] report() {
    return null;
  }

  boolean store(int[] path, String value, int[] start) {
    return storeIn(sequence, path, value, start);
  }

  boolean storeThreshold(int[] path, String value, int[] start) {
    // The value is stored from the same OID path that store uses, matched against the threshold
    // column.
    return storeIn(thresholds, path, value, start);
  }

  void delete() {
    if (owner != null) owner.deleteSensor();
    super.delete();
  }

  public String toString() {
    return "Sensor [" + dBFields[INDEX] + "]";
  }
}
