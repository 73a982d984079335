/*
 * Keeps the admin and operational FRU state of one Cisco entity as a type 'm' record tied to its
 * EntityMib owner. A new record takes a slot and is written at once with the owner's address and
 * the entity index. A record read from the file is linked back to its owner in hookUp, after every
 * record is loaded. Polled values come in through store, which maps columns 2 and 3 of the FRU
 * table entry into ADMIN and OPER.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** The FRU state of a Cisco entity, kept for its EntityMib (the owner), not listed by the switch. */
final class CiscoMdsFru extends FibreSubObject {

  static final int OWNER = 0, INDEX = 1, ADMIN = 2, OPER = 3;
  static final int FIELD_COUNT = OPER + 1;

  private static final String[] ADMIN_NAMES = {null, "On", "Off"};
  private static final String[] OPER_NAMES = {null, "Unknown", "On", "Off", "Failed"};
  /**
   * Ranks line up with OPER_NAMES by index: "Unknown" and "Off" share 4, "On" is 1 and "Failed" is
   * 3.
   */
  private static final int[] OPER_RANKS = {0, 4, 1, 4, 3};

  /** Entry of the Cisco FRU table used by this monitor (enterprise 9, subtree 9000.1.1). */
  static final MibObj physicalSeq = new MibTree(new MibObj(new MibObj(new MibObj(MibObj.enterprises,
      SnmpMon.enterprises_cisco), 9000), 1), 1);
  /** Column 1 (the status) is EntityMib's. */
  static final MibObj[] sequence = {
    new MibStore(physicalSeq, 2, ADMIN),
    new MibStore(physicalSeq, 3, OPER)
  };

  private EntityMib owner;

  CiscoMdsFru(int entityIndex, EntityMib owner) {
    super('m');
    this.owner = owner;
    parent = owner.parent;
    // The lock is held from claiming the slot to the first write, so no other record can claim or
    // write the slot in between.
    synchronized (DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      createFields();
      ((FieldLong) dBFields[OWNER]).set(owner.getStartAddress());
      ((FieldInt) dBFields[INDEX]).set(entityIndex);
      DataStore.writeRecord(this);
    }
    initKeys();
  }

  CiscoMdsFru(RandomAccessFile raf) throws IOException {
    super('m');
    createFields();
    FieldType.readFields(dBFields, raf);
    initKeys();
  }

  private void createFields() {
    dBFields = new FieldType[FIELD_COUNT];
    dBFields[OWNER] = new FieldLong("Owner DataStore Address");
    dBFields[INDEX] = new FieldInt("Index");
    dBFields[ADMIN] = new FieldEnum("Admin Status", ADMIN_NAMES);
    dBFields[OPER] = new FieldEnum("Oper Status", OPER_NAMES, OPER_RANKS);
  }

  private void initKeys() {
    key = Integer.valueOf(fieldNum(INDEX));
    caption = toString();
  }

  void hookUp() {
    // The stored owner address finds the owner again after a reload. A missing entry leaves owner
    // null, so delete then skips the owner.
    owner = (EntityMib) DataStore.getSpecific(dBFields[OWNER].toNumber());
    if (owner != null) owner.setFru(this);
  }

  byte[] report() {
    return null;
  }

  boolean store(int[] path, String value, int[] start) {
    return storeIn(sequence, path, value, start);
  }

  void delete() {
    if (owner != null) owner.deleteFru();
    super.delete();
  }

  public String toString() {
    return "FRU [" + dBFields[INDEX] + "]";
  }
}
