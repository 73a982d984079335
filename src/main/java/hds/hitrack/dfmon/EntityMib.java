package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *	The Entity Physical Mib
 *	  1.47: ENTITY-MIB#1.3.6.1.2.1.47
 *	  1.47.1: Objects#2
 *	  1.47.1.1: Tables#1
 *	* 1.47.1.1.1: entPhySequence
 */

final class EntityMib extends FibreSubObject {
/**
 * Offset added to every log code written by this class.
 */
private static final int	LOG_BASE = 90000;
	/**
	 *	Field indices.  Note that the first FIELD_COUNT items
	 *	also make up the report.  The last REPORT_COUNT-FIELD_COUNT
	 *	items are filled in at report time.
	 */
static final int	PARENT = 0;			// Parent DataStore address
static final int	PARNR = 1;			// Parent number
static final int	INDEX = 2;			// entPhysicalIndex
static final int	CLASS = 3;			// entPhysicalClass
static final int	ISFRU = 4;			// entPhysicalIsFRU
static final int	STATUS = 5;
static final int	REL_POSITION = 6;	// entPhysicalParentRelPos
static final int	DESCRIPTION = 7;	// entPhysicalDescr
static final int	NAME = 8;			// entPhysicalName
static final int	HARDWARE_REV = 9;	// entPhysicalHardwareRev
static final int	FIRMWARE_REV = 10;	// entPhysicalFirmwareRev
static final int	SOFTWARE_REV = 11;	// entPhysicalSoftwareRev
static final int	SERIAL_NUMBER = 12;	// entPhysicalSerialNum
static final int	MFG_NAME = 13;		// entPhysicalMfgName
static final int	MODEL_NAME = 14;	// entPhysicalModelName
static final int	ASSET_ID = 15;		// entPhysicalAssetID
/**
 * Size of dBFields, both in the data store and on reading.
 */
static final int	FIELD_COUNT = 16;
static final int	PADTO80 = 16;
/**
 * reportFields() holds one more field than dBFields: the 61-character pad at index 16 (PADTO80).
 * REPORT_ORDER indexes that array and never lists PARENT.
 */
static final int	REPORT_COUNT = 17;	// Includes the padding field.
	/**
	 *	REPORT_NAME - put on each line of the report.
	 */
private static final String	REPORT_NAME = "CEMA";
static final String chassisName = "Chassis";
	/**
	 *	The order in which to report the fields, including
	 *	the PADTO80 field.
	 */
private static final short[]	REPORT_ORDER = {
		INDEX, PARNR,			// Index, PARNR.
		REL_POSITION, CLASS, ISFRU, STATUS,		// Position,  Class, is FRU, status
		PADTO80, DESCRIPTION,		// pad To len 80, Description
		NAME, HARDWARE_REV, FIRMWARE_REV, SOFTWARE_REV,	// Name, hardware revision, firmware and software revisons.
		SERIAL_NUMBER,				// Serial number.
		MFG_NAME,				// Manufacturer name
		MODEL_NAME, ASSET_ID			// Model name, asset Id.
		};
/**
 *	Static MIB objects.
 */
	/**
	 *	Enums for display.
	 */

	private static final String	CLASS_NAMES[] = {
		null, "Other", "Unknown",
		chassisName,	// 3.
		"Backplane", "Container",
		"Power Supply", "Fan", "Sensor", "Module", "Port", "Stack" };
	/**
	 * Index 0 is null, so stored values index these arrays directly from 1.
	 */
	private static final String	YES_NO_NAMES[] = {
		null, "yes", "no" };
	private static final String	STATE_NAMES[] = {
		null, "Unknown", "Up", "Down" };
	/**
	 *	STRUCTURE:
	 *	1.3.6.1.2.1.47	Entity Mib (above) 	=> EntityMib.entityMib
	 *	1.3.6.1.2.1.47.1  Objects		=> EntityMib.entityObjects
	 *	1.3.6.1.2.1.47.1.1   Physical	=> EntityMib.physical
	 *	1.3.6.1.2.1.47.1.1.1   Table		=> EntityMib.phyTable
	 *	1.3.6.1.2.1.47.1.1.1.1 Sequence 	=> EntityMib.phySequence
	 */

static final int[] enumStateReport = {2, 2, 1, 3};

	static final MibObj		entityMib = new MibObj(MibObj.mib2, 47),
							entityObjects = new MibTree(entityMib, 1),	/* 1 */
							physical = new MibTree(entityObjects, 1),
							phyTable = new MibObj(physical, 1),
							phySequence = new MibTree(phyTable, 1);
	/**
	 * The field id of the last entry ends an object in store(), so reordering this table changes
	 * where a scan moves to the next object.
	 */
	static final MibObj[]	sequence = {
				new MibStore(phySequence,  2,  DESCRIPTION,  2),		// Entry s==> Description.
				new MibStore(phySequence,  4,  PARNR,  2),	// ContainedIn => parnr.
				new MibStore(phySequence,  5,  CLASS,  2),	// Class
				new MibStore(phySequence,  6,  REL_POSITION,  2),	// Relative Position
				new MibStore(phySequence,  7,  NAME,  2),	// Name
				new MibStore(phySequence,  8,  HARDWARE_REV,  2),	// Hardware Revision
				new MibStore(phySequence,  9, FIRMWARE_REV,  2),	// Firmware Revision
				new MibStore(phySequence, 10, SOFTWARE_REV,  2),	// Software Revision
				new MibStore(phySequence, 11, SERIAL_NUMBER,  2),	// Serial Number
				new MibStore(phySequence, 12, MFG_NAME,  2),	// Manufacturer Name
				new MibStore(phySequence, 13, MODEL_NAME,  2),	// Model Name
				new MibStore(phySequence, 15, ASSET_ID,  2),	// Asset ID
				new MibStore(phySequence, 16,  ISFRU,  2),	// Is FRU
				new MibStore(CiscoMdsFru.physicalSeq,  1,  STATUS)
				};

	/**
	 *	INSTANCE variables.
	 */

	private CiscoMdsSensor mdsSensor;
	private CiscoMdsFru mdsFru;

	/**
	 * Reserving space and the first write happen together under DataStore.lock. The PARENT field
	 * stores the parent's data store address for hookUp().
	 */
	EntityMib (int index, CiscoSys sys) {
		super ('R');

		parent = sys;
		synchronized (DataStore.lock) {
		startAddress = DataStore.findSpace(type);

		defineFields();

		((FieldLong)dBFields[PARENT]).set(parent.getStartAddress());
		((FieldInt)dBFields[INDEX]).set(index);
		DataStore.writeRecord(this);
		}
		initCommon();
		}

	/**
	 * Fields are read in the order defineFields() creates them, which must match the order
	 * written. The parent is left for hookUp() to resolve.
	 */
	EntityMib (RandomAccessFile ds) throws IOException {
		super ('R');

		defineFields();
		FieldType.readFields(dBFields, ds);
		initCommon();
		}

	private void initCommon() {
		mdsSensor = null;
		mdsFru = null;
		caption = "Entity ["+field(INDEX)+']';
		// The key is the entity index.
		key = new Integer(field(INDEX));
		subType = 0;
		}

	private void defineFields() {
		dBFields = new FieldType[FIELD_COUNT];
		dBFields[PARENT] = new FieldLong  ("Parent DataStore Address");
		dBFields[PARNR] = new FieldInt  ("Parent Number");
		dBFields[INDEX] = new FieldInt  ("Index");
		dBFields[CLASS] = new FieldEnum  ("Class", CLASS_NAMES);
		dBFields[ISFRU] = new FieldEnum  ("Is FRU", YES_NO_NAMES);
		dBFields[STATUS] = new FieldEnum  ("Status", STATE_NAMES, enumStateReport);
		dBFields[REL_POSITION] = new FieldInt  ("Relative Position");
		dBFields[DESCRIPTION] = new FieldString  ("Description", 40);
		dBFields[NAME] = new FieldString  ("Name", 40);
		dBFields[HARDWARE_REV] = new FieldString  ("Hardware Revision", 40);
		dBFields[FIRMWARE_REV] = new FieldString  ("Firmware Revision", 40);
		dBFields[SOFTWARE_REV] = new FieldString  ("Software Revision", 40);
		dBFields[SERIAL_NUMBER] = new FieldString  ("Serial Number", 40);
		dBFields[MFG_NAME] = new FieldString  ("Manufacturer", 40);
		dBFields[MODEL_NAME] = new FieldString  ("Model Name", 40);
		dBFields[ASSET_ID] = new FieldString  ("Asset Id.", 40);
		}

	private FieldType[] reportFields() {
		FieldType[] rf = new FieldType[REPORT_COUNT];
		for (int i = 0; i < FIELD_COUNT; i++)
			rf[i] = dBFields[i];
		rf[FIELD_COUNT] = new FieldString("pad", 61);
		return rf;
		}

	void compare (CompareReturn cr) {
		// Compare the EntityMib Object.
		super.compare(cr);
		// Compare any object we may have thath hangs of the entity.
		if (mdsSensor != null)
			mdsSensor.compare(cr);
		}

	/**
	 * Child objects are deleted before this record.
	 */
	void delete() {
				// Delete and sub objects stored.
			if (mdsFru != null)
				mdsFru.delete();
			if (mdsSensor != null)
				mdsSensor.delete();
				// Now delete oneself.
			super.delete();
		}

	void deleteFru() {
		mdsFru = null;
		}

	void deleteSensor() {
		mdsSensor = null;
		}

	/**
	 * A child whose resetScanned() returns false is deleted. A kept sensor prunes its own
	 * children. This record is rewritten only when something was deleted.
	 */
	void deleteNotScanned() {
		 boolean changed = false;

		if (mdsFru != null) {
			if (!mdsFru.resetScanned()) {
				LogEntry.add(LOG_BASE+103,
					"Delete "+mdsFru+": Not Scanned");
				mdsFru.delete();
				changed = true;
				}
			}
		if (mdsSensor != null) {
			if (!mdsSensor.resetScanned()) {
				LogEntry.add(LOG_BASE+103,
					"Delete "+mdsSensor+": Not Scanned");
				mdsSensor.delete();
				changed = true;
				}
			else
				mdsSensor.deleteNotScanned();
			}
		if (changed)
			DataStore.writeRecord(this);
		}

	/**
	 * With false, this returns the current FRU, which may be null. With true, it creates one when
	 * none exists.
	 */
	CiscoMdsFru getFru(boolean ifExists) {
		if (!ifExists)
			return mdsFru;
		if (mdsFru != null)
			return mdsFru;
		mdsFru = new CiscoMdsFru(fieldNum(INDEX), this);
		return mdsFru;
		}

	CiscoMdsSensor getSensor(boolean ifExists) {
		if (!ifExists)
			return mdsSensor;
		if (mdsSensor != null)
			return mdsSensor;
		mdsSensor = new CiscoMdsSensor(fieldNum(INDEX), this);
		return mdsSensor;
		}

	/**
	 * The PARENT field must address a CiscoSys, or the cast throws.
	 */
	void hookUp() {
			// Find our parent Cisco Switch
		parent = (CiscoSys)DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(subType, this);
		}

	byte[] report() {
		return FieldType.reportLine(REPORT_NAME, reportFields(), REPORT_ORDER);
		}

	void reWriteAll() {
		DataStore.writeRecord(this);
		if (mdsSensor != null)
			mdsSensor.reWriteAll();
		// The FRU is written directly, while the sensor rewrites itself and its children.
		if (mdsFru != null)
			DataStore.writeRecord(mdsFru);
		}

	void setFru(CiscoMdsFru fru) {
		mdsFru = fru;
		}

	void setSensor(CiscoMdsSensor sensor) {
		mdsSensor = sensor;
		}

	void setScanned() {
		scanned = true;
		}

	static String showLayout(int type) {
		EntityMib	mib = null;
		// Any exception while building the sample object from a null file leaves mib null, and a
		// message is returned instead.
		try { mib = new EntityMib(null); }
		 catch (Exception x) { }
		if (mib == null)
			return "<p>No EntityMib object!</p>\n";
		switch (type) {
			case 0:
				return  FieldType.layoutDataStore(mib.dBFields,
					mib.storeType(), "Entity MIB");
			case 1:
				return FieldType.layoutReport(mib.reportFields(), REPORT_ORDER,
					REPORT_NAME, "Entity MIB");
			default:
				return "<p>Bad Type: "+type+"</p>\n";
			}
		}

	void showStorage() {
		if (mdsFru != null)
			LogEntry.add(202, "      "+mdsFru.showAddress()+" "+mdsFru);
		if (mdsSensor != null) {
			mdsSensor.showStorage();
			}
		}

	/**
	 *	Store Status information in the appropriate field by this object.
	 *
	 *	@param	path	Non-null path to be used, constructed by
	 *		collecting integers from the original MIB object.
	 *	@param	value - string status received.
	 *	@param	start - index of the first significant integer in
	 *		the path array.
	 *	@return <code>true</code> Further information may be stored, so
	 *		this is not the final object.  Call the child with
	 *		the new path but with the same start index.
	 */

	boolean store(int[] path, String value, int[] start) {
		// A negative index means the path matches no sequence entry. Returning false stops the
		// caller from descending further.
		int inx = MibObj.identify(path, sequence, start);
		// Now store the field value.
		if (inx < 0) {
			if (Config.debug(64))
				LogEntry.add(LOG_BASE+401,
					"Invalid Object: "+SnmpMon.pathToString(path));
			return false;
			}
		// Every accepted value marks this object as scanned.
		dBFields[inx].set(value);
		scanned = true;
			// Storing the field of the last sequence entry ends this object.
		return (inx != sequence[sequence.length - 1].getFieldId());
		}

	/**
	 * The FRU child is created on first use with this entity's index.
	 */
	boolean storeFru (int[] path, String value, int[] start) {

		if (mdsFru == null)
			mdsFru = new CiscoMdsFru((int)dBFields[INDEX].toNumber(), this);
		return mdsFru.store(path, value, start);
		}

	boolean storeSensor (int[] path, String value, int[] start) {

		if (mdsSensor == null)
			mdsSensor = new CiscoMdsSensor((int)dBFields[INDEX].toNumber(), this);
		return mdsSensor.store(path, value, start);
		}

	boolean storeThreshold (int[] path, String value, int[] start) {

		if (mdsSensor != null)
			return mdsSensor.storeThreshold(path, value, start);
		// Without a sensor the threshold is only logged, and true is returned.
		LogEntry.add(LOG_BASE+602, "NO SENSOR OBJECT: "+SnmpMon.pathToString(path));
		return true;
		}

	public String toString() {
		return "EntityMib["+dBFields[INDEX]+"] = "+dBFields[DESCRIPTION];
		}
}
