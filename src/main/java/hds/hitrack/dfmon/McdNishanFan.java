package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Object representing a McData/Nishan fan. The Index property is critical to identifying
* the data. Note the negative field Ids on the properties with Table (non-scalar) values.
*/
final class McdNishanFan extends FibreSubObject {

	/**
	 * Unused by the code shown.
	 */
	private static final int BASE_ID = 52000;
	
	static final int INDEX = 0;
	static final int PARENT = 1;
	static final int DESCRIPTION = 2;
	static final int OPERSTATUS = 3;			// translation
	static final int VALUE = 4;
	static final int FIELD_COUNT = 5;			// to size field array

	/**
	 * STATUS_NAMES and STATUS_VALUES both hold five entries; an entry added to one needs its
	 * partner at the same position in the other.
	 */
	private static final String STATUS_NAMES[] = { null, "Unknown", "Normal", "Critical", "Warning"},
								 TYPE_LABEL = "Fan";

	private static final int []STATUS_VALUES = { 2, 4, 1, 3, 2},
							  REPORT_FIELDS = { INDEX, DESCRIPTION, OPERSTATUS, VALUE };

						/**
						* mib objects for translating
						*/						
						static final MibObj
							// base table objects
							table = new MibObj(McdNishanSys.fans, 1),
							entry = new MibTree(table, 1),
							// negative ids name the column to skip to
							sequence[] = {
								new MibStore(entry, 1, -2),
								new MibStore(entry, 2, DESCRIPTION),
								new MibStore(entry, 3, -4),
								new MibStore(entry, 4, OPERSTATUS),
								new MibStore(entry, 5, VALUE) };

	/**
	* create new object for RAC
	*/
	McdNishanFan(int index, long parentId) {
		super('\u0092');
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
	McdNishanFan(RandomAccessFile db) throws IOException {
		super('\u0092');
		// The field array must exist before readFields fills it.
		createFields(); 		// this sort of order is very important
		FieldType.readFields(dBFields, db);		// should be same as fields[]
		initKeys();
	}

	private void initKeys() {
		caption = toString();
		key = ((FieldInt) dBFields[INDEX]).toKey();
		// Sub type 1 matches the slot hookUp passes to putSubObject.
		subType = 1;
	}

	/**
	* alloc the db fields;
	*/
	private void createFields() {
		// FIELD_COUNT must stay above the highest field constant; here 5 covers 0 to 4.
		dBFields = new FieldType[FIELD_COUNT];
		FieldInt fi = new FieldInt("Index");
		fi.setReadOffset(-1);
		dBFields[INDEX] = fi;
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[DESCRIPTION] = new FieldString("Description", 24);
		dBFields[OPERSTATUS] = new FieldEnum("Status", STATUS_NAMES, STATUS_VALUES);
		dBFields[VALUE] = new FieldInt("RPM");
	}

	/**
	* recover fan from Sys parent list
	*/
	void hookUp() {
		parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(1, this);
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
		McdNishanFan obj = null;
		try {
			// A null argument can only match the RandomAccessFile constructor; any exception
			// leaves obj null, and the fallback message is returned.
			obj = new McdNishanFan(null);
		} catch(Exception e) {
		}

		if (obj == null)
			return "<p>No McData/Nishan Fan (McdNishanFan) object!</p>\n";
		switch (type) {
			case 0:
				return FieldType.layoutDataStore(obj.dBFields, obj.storeType(), "McData/Nishan Fan");
			case 1:
				return FieldType.layoutXMLreport(obj.dBFields, REPORT_FIELDS, "Fan", "Report");
			default:
				return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	// ******************************** objmib api ********************************

	/**
	* Load a retrieved binding into its field. returns true if more bindings needed
	*/
	boolean store(int []objId, String val, int []ids) {
		// A non-negative result is the field to fill; a negative one is the column to skip to.
		// Scanning continues until VALUE, the last sequence entry, is stored.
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
		return "Fan [" + dBFields[INDEX] + "]";
	}
}
