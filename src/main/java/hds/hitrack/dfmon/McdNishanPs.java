package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Object representing the core operational state of a McData/Nishan PS.
*/
final class McdNishanPs extends FibreSubObject {

	private static final int BASE_ID = 52000;
	
	static final int INDEX = 0;
	static final int PARENT = 1;
	static final int OPERSTATUS = 2;			// translation
	static final int PARTNR = 3;
	static final int FIELD_COUNT = 4;

	private static final String STATUS_NAMES[] = { null, "Unknown", "Empty", "Up", "Down" },
								TYPE_LABEL = "PS";

	/**
	 * STATUS_NAMES and STATUS_VALUES both hold five entries; an entry added to one needs its
	 * partner at the same position in the other.
	 */
	private static final int STATUS_VALUES[] = { 2, 4, 2, 1, 3},
							REPORT_FIELDS[] = { INDEX, OPERSTATUS, PARTNR };
	
						/**
						* mib objects for translating
						*/						
						static final MibObj
							// base table objects
							table = new MibObj(McdNishanSys.ps, 1),
							entry = new MibTree(table, 1),
							sequence[] = {
								new MibStore(entry, 2, OPERSTATUS ),
								new MibStore(entry, 4, PARTNR ) };

	/**
	* create new object for RAC
	*/
	McdNishanPs(int index, long parentId) {
		super('\u0093');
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
	McdNishanPs(RandomAccessFile db) throws IOException {
		super('\u0093');
		// The field array must exist before readFields fills it.
		createFields(); 		// this sort of order is very important
		FieldType.readFields(dBFields, db);		// should be same as fields[]
		initKeys();
	}

	private void initKeys() {
		caption = toString();
		key = ((FieldInt) dBFields[INDEX]).toKey();
		// Sub type 2 matches the slot hookUp passes to putSubObject.
		subType = 2;
	}

	/**
	* alloc the db fields;
	*/
	private void createFields() {
		// FIELD_COUNT must stay above the highest field constant; here 4 covers 0 to 3.
		dBFields = new FieldType[FIELD_COUNT];
		FieldInt fi = new FieldInt("Index");
		fi.setReadOffset(-1);
		dBFields[INDEX] = fi;
		dBFields[PARENT] = new FieldLong("Parent");
		dBFields[OPERSTATUS] = new FieldEnum("Status", STATUS_NAMES, STATUS_VALUES);
		dBFields[PARTNR] = new FieldString("Part Number", 24);
	}

	/**
	* recover PS from Sys parent list
	*/
	void hookUp() {
		parent = (McdNishanSys) DataStore.getSpecific(dBFields[PARENT].toNumber());
		parent.putSubObject(2, this);		
	}

	/**
	* builds an xml report on this object
	*/
	String produceReport() {
		StringBuffer sb = new StringBuffer(1000);
		sb.append("<"+ TYPE_LABEL + ">\r\n");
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
	* Return a layout object.
	* 
	* @param type 0 for the data store layout, 1 for the XML report layout
	* @return string representing the layout
	*/
	static String showLayout(int type) {
		McdNishanPs obj = null;
		try {
			// A null argument can only match the RandomAccessFile constructor; any exception
			// leaves obj null, and the fallback message is returned.
			obj = new McdNishanPs(null);
		} catch(Exception e) {
		}

		if (obj == null)
			return "<p>No McData/Nishan PS (McdNishanPs) object!</p>\n";

		switch (type) {
			case 0:
				return FieldType.layoutDataStore(obj.dBFields, obj.storeType(), "McData/Nishan PS");
			case 1:
				return FieldType.layoutXMLreport(obj.dBFields, REPORT_FIELDS, "Ps", "Report");
			default:
				return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	// ******************************** objmib api ********************************

	/**
	* Load a retrieved binding into its field. returns true if more bindings needed
	*/
	boolean store(int []objId, String val, int []ids) {
		int index = MibObj.identify(objId, sequence, ids);
		// A negative result only ends the bindings here; no skip column is set on the parent.
		if (index < 0) {
			return false;
		}
		// Scanning continues until PARTNR, the last sequence entry, is stored.
		scanned = true;
		dBFields[index].set(val);
		// indicate another objId needed
		// determine last index without if
		return index != sequence[sequence.length - 1].getFieldId();
	}

	// ******************************** standard object api ********************************

	public String toString() {
		return "PS [" + dBFields[INDEX] + "]";
	}
}
