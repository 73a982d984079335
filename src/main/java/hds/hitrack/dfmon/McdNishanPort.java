package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Object representing the state of a McData/Nishan Port.
* Note the negative field Ids on the properties with Table (non-scalar) values.
*/
final class McdNishanPort extends FibreSubObject {

	private static final int BASE_ID = 52000;
	
	static final int INDEX = 0;
	static final int PARENT = 1;
	static final int TYPE = 2;						// translation
	static final int CONNECTOR = 3;					// translation
	static final int ADMINSTATUS = 4;				// translation
	static final int OPERSTATUS = 5;				// translation
	static final int OPERATION = 6;					// translation
	static final int NAME = 7;
	static final int NEGOT = 8;						// translation
	static final int AGGRET = 9;					// translation
	static final int CONFIGSPEED = 10;
	static final int ACTUALSPEED = 11;
	static final int FIELD_COUNT = 12;			// to size field array

	private static final String TYPE_NAMES[] = { "Other", "Gigabit Ethernet Trunk",
															"Gigabit Ethernet Port", "FC Auto",
															"FC FL", "FC F", "FC ISL", "Gigabit Ethernet L3",
															"Gigabit Ethernet Trunk with COS",
															"Gigabit Ethernet with COD", "R_Port Inter-FC switch",
															"iFCP WAN Link", "iSCSI", "iFCP and iSCSI", "iFCP L3",
															"ISCSI L3", "iFCP and iSCSI L3", "FC Private Loop",
															"reserved", "reserved", "reserved", "Fast E'net Trunk",
															"Fast E'net", "Fast E'net L3",
															"Fast E'net Trunk with COS", "Fast E'net with COS",
															"Fast E'net with iFCP WAN", "Fast E'net with iSCSI",
															"Fast E'net with iFCP and iSCSI",
															"Fast E'net with iFCP L3", "Fast E'net with iSCSI L3",
															"Fast E'net with iFCP and iSCSI L3" },
								CONNECTOR_NAMES[] = {"Empty", "Fibre SW",
															"Fibre LW", "High Speed Serial", "RJ45", "Other",
															"High Speed Serial 2" },
								ADMIN_STATUS_NAMES[] = { null, "Enable", "Disable" },
								OPER_STATUS_NAMES[] = { null, "Up", "Down", "No Signal", "Waiting For Reset",
																"In Transition", "Down (Disabled)" },
								OPERATION_NAMES[] = { null, "Reset", "LIP Enable", "Fair Enable",
																"Fair Disable" },
							  	ENABLE_NAMES[] = { "Not Available", "Enable", "Disable" },
							  	TYPE_LABEL = "Port";

	/**
	 * Seven entries, one per OPER_STATUS_NAMES entry at the same position, including "Down
	 * (Disabled)" at 6, which compare sets.
	 */
	private static final int OPER_STATUS_VALUES[] = { 2, 1, 3, 4, 2, 4, 4};

	private static final int REPORT_FIELDS[] = { INDEX, TYPE, CONNECTOR, ADMINSTATUS,
													 		OPERSTATUS, OPERATION, NAME,
													 		NEGOT, AGGRET,
													 		CONFIGSPEED, ACTUALSPEED };

						/**
						* mib objects for translating
						*/						
						static final MibObj
							// base table objects
							table = new MibObj(McdNishanSys.port, 1),
							entry = new MibTree(table, 1),
							// negative ids name the column to skip to
							sequence[] = {
								new MibStore(entry, 1, -2),
								new MibStore(entry, 2, TYPE),
								new MibStore(entry, 3, CONNECTOR),
								new MibStore(entry, 4, ADMINSTATUS ),
								new MibStore(entry, 5, OPERSTATUS ),
								new MibStore(entry, 6, OPERATION ),
								new MibStore(entry, 7, -8 ),
								new MibStore(entry, 8, NAME ),
								new MibStore(entry, 9, -10 ),
								new MibStore(entry, 10, NEGOT ),
								new MibStore(entry, 11, AGGRET ),
								new MibStore(entry, 12, CONFIGSPEED ),
								new MibStore(entry, 13, -14 ),
								new MibStore(entry, 14, ACTUALSPEED ) };

	/**
	* create new object for RAC
	*/
	McdNishanPort(int index, long parentId) {
		super('\u0095');
		// Holding DataStore.lock from findSpace through writeRecord keeps the found space from
		// being claimed by another writer before this record is stored in it.
		synchronized(DataStore.lock) {
			startAddress = DataStore.findSpace(type);
							// this sort of order is very important
			createFields();
			((FieldLong) dBFields[PARENT]).set(parentId);
			((FieldInt) dBFields[INDEX]).set(index);
			// Parent and index are set before this write, so the stored record carries both.
			DataStore.writeRecord(this);
		}
		// Runs after INDEX is set, because the caption and key are built from it.
		initKeys();
		parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
	}

	/**
	* read from existing RAC
	*/
	McdNishanPort(RandomAccessFile db) throws IOException {
		super('\u0095');
		// The field array must exist before readFields fills it.
		createFields(); 		// this sort of order is very important
		FieldType.readFields(dBFields, db);		// should be same as fields[]
		initKeys();
	}
	
	private void initKeys() {
		caption = toString();
		key = ((FieldInt) dBFields[INDEX]).toKey();
		// Sub type 4 matches the slot hookUp passes to putSubObject.
		subType = 4;
	}
	
	/**
	* alloc the db fields;
	*/
	private void createFields() {
		// FIELD_COUNT must stay above the highest field constant; here 12 covers 0 to 11.
		dBFields = new FieldType[FIELD_COUNT];
		FieldInt fi = new FieldInt("Index");
		fi.setReadOffset(-1);
		dBFields[INDEX] = fi;
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[TYPE] = new FieldEnum("Type", TYPE_NAMES);
		dBFields[CONNECTOR] = new FieldEnum("Connector", CONNECTOR_NAMES);
		dBFields[ADMINSTATUS] = new FieldEnum("Admin Status", ADMIN_STATUS_NAMES);
		dBFields[OPERSTATUS] = new FieldEnum("Oper Status", OPER_STATUS_NAMES, OPER_STATUS_VALUES);
		dBFields[OPERATION] = new FieldEnum("Operation", OPERATION_NAMES);
		dBFields[NAME] = new FieldString("Name", 32);
		dBFields[NEGOT] = new FieldEnum("Negotiation", ENABLE_NAMES);
		dBFields[AGGRET] = new FieldEnum("Auto Aggregation", ENABLE_NAMES);
		dBFields[CONFIGSPEED] = new FieldInt("Configured Speed");
		dBFields[ACTUALSPEED] = new FieldInt("Actual Speed");
	}

	/**
	* compares these objects
	*/
	void compare(CompareReturn report) {
		// a port that is down while administratively disabled is shown as "Down (Disabled)"
		if ((dBFields[OPERSTATUS].toNumber() == 2L))
			if (dBFields[ADMINSTATUS].toNumber() == 2L)
				((FieldEnum) dBFields[OPERSTATUS]).set(6);
		// The status is adjusted before the superclass compares, so the comparison sees "Down
		// (Disabled)" rather than "Down".
		super.compare(report);
	}

	/**
	* recover port from Sys parent list
	*/
	void hookUp() {
		parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(4, this);		
	}

	/**
	* builds an xml report on this object
	*/
	String produceReport() {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<"+ TYPE_LABEL + ">\r\n");
		// Elements come out in REPORT_FIELDS order, and PARENT is never reported.
		for (int i = 0; i < REPORT_FIELDS.length; i++)
			sb.append(Util.xmlField(dBFields[REPORT_FIELDS[i]]));
		sb.append("</" + TYPE_LABEL + ">\r\n");
		return sb.toString();
	}

	/**
	* build mini xml obj
	*/
	byte []report() {
		return null;
	}

	// ******************************** static section ********************************

	/**
	* Return layout information in desired format
	*
	* @param type 0 for the data store layout, 1 for the XML report layout
	*/
	static String showLayout(int type) {
		McdNishanPort obj = null;
		try {
			// A null argument can only match the RandomAccessFile constructor; any exception
			// leaves obj null, and the fallback message is returned.
			obj = new McdNishanPort(null);
		} catch(Exception e) {
		}
		
		if (obj == null)
			return "<p>No McData/Nishan Port (McdNishanPort) object!</p>\n";

		switch (type) {
			case 0:
				return FieldType.layoutDataStore(obj.dBFields, obj.storeType(),
												 "McData/Nishan Port");
			case 1:
				return FieldType.layoutXMLreport(obj.dBFields, REPORT_FIELDS, "Port", "Report");
			default:
				return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	// ******************************** objmib api ********************************

	/**
	* Load a retrieved binding into its field. returns true if more bindings needed
	*/
	boolean store(int []objId, String val, int []ids) {
		// A non-negative result is the field to fill; a negative one is the column to skip to. The
		// sequence skips to columns 2, 8, 10 and 14. Scanning continues until ACTUALSPEED, the
		// last sequence entry, is stored, so reordering the sequence moves that stop.
		int index = MibObj.identify(objId, sequence, ids);
		if (index < 0) {
			// set for next scan: the table entry plus the column to skip to
			parent.objId = entry.getIdString() +'.'+ (index * -1);
			return false;
		}
		scanned = true;
		dBFields[index].set(val);
		// indicate another objId needed
		// determine last index without if
		return index != sequence[sequence.length - 1].getFieldId();
	}

	// ******************************** standard object api ********************************

	public String toString() {
		return "Port [" + dBFields[INDEX] + "]";
	}
}
