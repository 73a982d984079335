/*
 * Models one row of a revisions table owned by an FcConnUnit, held as a fixed set of typed fields
 * in a DataStore record of type 0x11. A row is either created for a parent, which reserves space
 * and writes the record at once, or read back from a file, after which hookUp links it to the
 * parent by its stored address. SNMP values arrive through store, which maps instance IDs to
 * fields through the MibStore sequence, while report and showLayout render the fields.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

//                     CNT UNIT TABLE : revisions
//                     ==========================
//  Type 17  -  0x11
final class FcConnRevision extends FibreSubObject {  // SYS:ConnUnitRevsTable

private static final int timeOutMS = 90000;

  static final int INDEX       = 0;
  static final int PARENT      = 1;
  static final int UNIT_ID     = 2;
  static final int REV_ID      = 3;
  static final int DESCRIPTION = 4;

  static final int FIELD_COUNT = DESCRIPTION + 1;

  /**
   * Columns printed by report after the index, which the format renders as, for example, R003 for
   * index 3.
   */
  private static final short [] reportColumns =
               {UNIT_ID, REV_ID, DESCRIPTION};
  private static final DecimalFormat reportFormat = new DecimalFormat("R000");

  static final MibObj        entry    = new MibTree(FcConnUnit.revisions, 1);
  /**
   * Each MibStore ties a column number under entry to the field that store fills.
   */
  static final MibObj []     sequence = {new MibStore(entry, 1,  UNIT_ID),                      // Unit ID
                                         new MibStore(entry, 3,  REV_ID),                      // Rev ID
                                         new MibStore(entry, 4,  DESCRIPTION)};                     // Description



  FcConnRevision(int index, FcConnUnit myParent) {
  //----------------------------------------------
    super('\u0011');
    // Reserving space, setting fields and writing the record stay together under DataStore.lock.
    synchronized (DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      initFields();
      ((FieldLong) dBFields[PARENT]).set(myParent.getStartAddress());
      ((FieldInt) dBFields[INDEX]).set(index);
      DataStore.writeRecord(this);
    }
    parent = myParent;
    initIdentity();
  }


  FcConnRevision(RandomAccessFile input) throws IOException {
  //----------------------------------------------------
    super('\u0011');
    initFields();
    // Fields are read in the order initFields lays them out; parent stays unset until hookUp.
    FieldType.readFields(dBFields, input);
    initIdentity();
  }


  private void initIdentity() {
  //-------------------------------
    caption = "Revs ["+field(INDEX)+']';
    // Keyed by row index; index 2 gives the caption Revs [2].
    key     = new Integer(fieldNum(INDEX));
    subType = 0;
  }


  private void initFields() {
  //-------------------------
    dBFields = new FieldType[FIELD_COUNT];
    
    dBFields[INDEX]       = new FieldInt("Index");
    dBFields[PARENT]      = new FieldLong("FcConnUnit Parent Address");
    dBFields[UNIT_ID]     = new FieldWWN("Unit ID.", 16);
    dBFields[REV_ID]      = new FieldString("Revision ID.", 12);
    dBFields[DESCRIPTION] = new FieldString("Description", 40);
  }


  void hookUp() {
  //-------------
    parent = (FcConnUnit) DataStore.getSpecific(dBFields[PARENT].toNumber());
    // Registers under subType 0, which initIdentity sets.
    parent.putSubObject(subType, this);
  }


  byte [] report() {
  //----------------
    return FieldType.reportLine(reportFormat.format(dBFields[INDEX].toNumber()),
                                dBFields,
                                reportColumns);
  }


  static String showLayout(int type) {
  //--------------------------------
    FcConnRevision object = null;
    try {object = new FcConnRevision(null);} catch (Exception e) {}

    // If construction failed, a message paragraph is returned instead of a layout.
    if (object == null) {
      return "<p>No FcConnrevision object!</p>\n";
    }

    switch (type) {
    case 0:
      return FieldType.layoutDataStore(object.dBFields, object.storeType(), "CNT / Inrange Revision");
    case 1:
      return FieldType.layoutReport(object.dBFields, reportColumns,
                                    reportFormat.format(object.dBFields[INDEX].toNumber()), "CNT / Inrange Revision");
    default:
      return "<p>Bad Type: "+type+"</p>\n";
    } // switch (type)

  }


  // Store SNMP values in the database
  boolean store(int [] instanceId, String value)
  //-----------------------------
  {
    // reduce instance_id to 0 for fixed instances
    for (int index = entry.getLevel() + 1; index < instanceId.length; index++)
       instanceId[index] = 0;

    // The zeroing above changes the caller's array in place. An ID with no matching MibStore
    // leaves the fields untouched, and true is returned either way.
    int storeField = MibObj.identify(instanceId, sequence);
    if (storeField >= 0) {
      scanned = true;
      dBFields[storeField].set(value);
    }
    return true;

  }


} // end of class FcConnRevision
