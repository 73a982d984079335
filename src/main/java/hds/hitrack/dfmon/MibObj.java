package hds.hitrack.dfmon;

/**
 * A node of the MIB tree: its object id is the parent's id plus one sub-id.
 * MibStore leaves name the record field a column is stored in.
 */
class MibObj {

  /** iso.org.dod.internet, per SnmpMon. */
  static final MibObj internet = new MibObj(new int[] {SnmpMon.iso, SnmpMon.iso_org, SnmpMon.org_dod,
      SnmpMon.dod_internet});
  static final MibObj mib2 = new MibObj(new MibObj(internet, SnmpMon.internet_mgmt), SnmpMon.mgmt_mib2);
  static final MibObj enterprises = new MibObj(new MibObj(internet, SnmpMon.internet_private),
      SnmpMon.private_enterprises);
  static final MibObj fcmgmt = new MibObj(new MibObj(internet, SnmpMon.internet_experimental),
      SnmpMon.experimental_fcmgmt);

  private final int[] ids;

  MibObj(MibObj parent, int subId) {
    ids = new int[parent.ids.length + 1];
    System.arraycopy(parent.ids, 0, ids, 0, parent.ids.length);
    ids[parent.ids.length] = subId;
  }

  private MibObj(int[] ids) {
    this.ids = ids;
  }

  /** Field the value of this object goes to; -1 when it holds none. */
  int getFieldId() {
    return -1;
  }

  /** Number of sub-ids in this object's id. */
  int getLevel() {
    return ids.length;
  }

  String getIdString() {
    return SnmpMon.pathToString(ids);
  }

  /** True when oid lies in this object's subtree. */
  boolean contains(int[] oid) {
    if (oid.length < ids.length) return false;
    for (int i = 0; i < ids.length; i++)
      if (oid[i] != ids[i]) return false;
    return true;
  }

  static int identify(int[] oid, MibObj[] seq) {
    return identify(oid, seq, null);
  }

  /**
   * Field id of the first entry of seq whose subtree holds oid, -1 when none does.
   * start[0] gets the index of the first instance sub-id in oid.
   */
  static int identify(int[] oid, MibObj[] seq, int[] start) {
    for (int i = 0; i < seq.length; i++) {
      if (seq[i].contains(oid)) {
        if (start != null && start.length > 0) start[0] = seq[i].getLevel();
        return seq[i].getFieldId();
      }
    }
    return -1;
  }

  public String toString() {
    return getIdString();
  }
}
