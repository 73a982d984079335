/*
 * Builds a display row for one Device in the device list. The constructor copies the common
 * fields, then picks extra fields by the top four bits of the device status. Those bits select one
 * of the three device classes or leave the generic values. Sorting state is static and shared by
 * every entry. setSort or setSortDirect chooses a sort column and direction, compare uses them,
 * and getSortCode and getSortName report them back. fetch is the single read path, and it turns
 * null fields into empty strings.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
 * This class manages a single SummaryEntry in the DeviceUniverse.
 */
final class SummaryEntry {
    private static final int EVENT_BASE = 5000;
    
    /**
     * Indexes sortNames. compare uses sortIndex-1 as the field number, so "model" at 4 sorts on
     * field 3, FIELD_MODEL.
     */
    private static int sortIndex = 0;
    private static boolean sortAscending = true;
    private static final String[] sortNames =
        {"dummy","name","location","type","model","serial","s","l","siteid","ip1"};
    private static String lastSortName = null;
    
    /* Field numbers used to access elements of the entry (both ways) */
    public static final int FIELD_REFERENCE = -2;
    public static final int FIELD_POSITION = -1;
    public static final int FIELD_FULLSTATUS = -3;
    public static final int FIELD_NAME = 0;
    public static final int FIELD_LOCATION = 1;
    public static final int FIELD_TYPE = 2;
    public static final int FIELD_MODEL = 3;
    public static final int FIELD_SERIAL = 4;
    public static final int FIELD_STATUS = 5;
    public static final int FIELD_LASTCOMM = 6;
    public static final int FIELD_SITEID = 7;
    public static final int FIELD_IPADDRESS1 = 8;
    public static final int FIELD_IPADDRESS2 = 9;
    public static final int COUNT_FIELDS = 10;
    
    // Storage of the internals
    private long startAddress;
    private int number;
    private int type;
    private int fullStatus;
    private String[] fields;
    /**
     * Slot 0 is unused; getPortStatus only reads slots 1 and 2.
     */
    private boolean[] portStatus;
    
    SummaryEntry(Device entry) {
        fields = new String[COUNT_FIELDS];
        portStatus = new boolean[3];
        portStatus[0] = false;
        startAddress = entry.getStartAddress();
        // Standard fields from the summary
        Date lastComm = entry.getDate(7);
        fields[FIELD_NAME] = entry.getField(0);
        fields[FIELD_LOCATION] = entry.getField(1);
        fields[FIELD_TYPE] = "Generic Device";
        fields[FIELD_SITEID] = entry.getField(3);
        fields[FIELD_STATUS] = entry.getField(4);
        fields[FIELD_LASTCOMM] = Util.date2String(lastComm, Util.displayTimestamp);
        fullStatus = entry.getStatus();
        // Clears the low four status bits. For example, a full status of 0x1023 gives a type of
        // 0x1020, and its top bits 0x1000 (4096) select the case below.
        type = fullStatus & 0xfff0;
        // Fill in the fields specific to the major device class.
        switch (type & 0xf000) {
        case 4096:
           {
               DeviceDF device = (DeviceDF)entry;
               DevicePort workPort = device.getPort(1);
               fields[FIELD_TYPE] = "DF Storage";
               fields[FIELD_MODEL]		= device.getModelText();
               fields[FIELD_SERIAL]		= device.getField(2);
               fields[FIELD_IPADDRESS1] = workPort.getName();
               // A port flag is true only when bits 4-7 of the port status equal 0x10. A port
               // status of 0x15 gives true, and 0x25 gives false.
               portStatus[1] = (workPort.getStatus() & 0xf0) 
                   == 16;
               portStatus[2] = false;
               workPort = device.getPort(2);
               // A second port is optional. Without one, the second address stays null and fetch
               // returns "".
               if (workPort != null) {
                   fields[FIELD_IPADDRESS2] = workPort.getName(); 
                   portStatus[2] = (workPort.getStatus() & 0xf0) 
                       == 16;
               	}
               break;
            }
        case 8192:
           {
               DeviceFibre device = (DeviceFibre)entry;
               DevicePort workPort = device.getPort(1);
               fields[FIELD_IPADDRESS1] = workPort.getName();
               // Starts as "" in this class and is overwritten only when a second port exists.
               fields[FIELD_IPADDRESS2] = "";
               fields[FIELD_SERIAL] = device.getField(2);
               FibreSystemData workData = device.getDataRecord();
               // Without a data record, the type keeps "Generic Device" and the model stays null.
               if (workData != null) {
               	fields[FIELD_TYPE] = workData.field(-1);
               	fields[FIELD_MODEL] = workData.field(-2);
               	}
               portStatus[1] = (workPort.getStatus() & 0xf0) 
                   == 16;
               portStatus[2] = false;
               workPort = device.getPort(2);
               if (workPort != null) {
                   fields[FIELD_IPADDRESS2] = workPort.getName(); 
                   portStatus[2] = (workPort.getStatus() & 0xf0) 
                       == 16;
               	}
               break;
            }
        case 12288:
            {
                DeviceSoftware device = (DeviceSoftware)entry;
                DevicePort workPort = device.getPort(1);
                fields[FIELD_IPADDRESS1] = workPort.getName();
                portStatus[1] = (workPort.getStatus() & 0xf0) 
                    == 16;
                portStatus[2] = false;
                workPort = device.getPort(2);
				if (workPort != null) {
				   fields[FIELD_IPADDRESS2] = workPort.getName();
				   portStatus[2] = (workPort.getStatus() & 0xf0) 
				       == 16;
				   }
				fields[FIELD_MODEL] = entry.getField(-10);
				fields[FIELD_TYPE]  = entry.getField(-11);
				fields[FIELD_SERIAL] = device.getField(2);
				}
			break;
        // Any other class keeps the generic type and leaves model, serial and addresses null.
        default: LogEntry.add(5614,"LOGIC ERROR!");
        }
        if (Config.debug(4))
            LogEntry.add(
                5415,"Entry Name: "+
                fields[FIELD_NAME]+
                " Location: "+
                fields[FIELD_LOCATION]);
    }
        
    public int compare(SummaryEntry other) {
        // Fall back to the name field if the sort index is out of range.
        int idx = sortIndex-1;
        // Index 0 ("dummy") and out-of-range indexes sort by name.
        if (idx < 0 || idx >= COUNT_FIELDS) idx = FIELD_NAME;
        // Plain string compare of the selected field.
        int result = fetch(idx).compareTo(other.fetch(idx));
        if (sortAscending) return result;
        // Negation reverses the order for descending sorts.
        return result*-1;
    }

	/** Fetches a field from this entry. Always returns a string even for
	 *	numeric fields.
	 * @param fieldNum the field number, see FIELD_* list for valid fields.
	 * @return the field in String format.
	 */
	String fetch(int fieldNum) {
	    switch (fieldNum) {
	    case FIELD_REFERENCE: return String.valueOf(startAddress);
	    case FIELD_POSITION:
	        return String.valueOf(number);
	    case FIELD_FULLSTATUS: return String.valueOf(fullStatus);
	    default:
	        // Codes other than -1 to -3 outside 0-9 index past the array and throw
	        // ArrayIndexOutOfBoundsException.
	        String value = fields[fieldNum];
		    if (value == null) return "";
		    return value;
	        }
	}
	
	boolean getPortStatus(int index) {
	    if (index < 1 || index > 2) return false;
	    return portStatus[index];
	}
	
	/**
	 * Encodes direction as a sign. Index 4 descending gives -4, and setSortDirect(-4) restores it.
	 * Index 0 always reads back as ascending.
	 */
	static int getSortCode() {
	    if (sortAscending) return sortIndex;
	    return -sortIndex;
	}
	
	/** Returns the sort name for use in the next information message.
	 */
	static String getSortName() { return sortNames[sortIndex]; }
	
	int getType() { return type; }
	
	int getFullStatus() { return fullStatus; }

    /**
     * This is the value that fetch returns for FIELD_POSITION.
     */
    void setNumber(int number) { this.number = number; }

	static void setSort(String sortTitle,boolean ascending) {
	    // The direction is set even when the title matches no sort name, and in that case the
	    // previous column stays.
	    sortAscending = ascending;
	    // Strip a period if one is present
		int index = sortTitle.indexOf('.');
		// Keeps only the text before the first period, so "model.x" matches "model" (index 4). A
		// period at position 0 is not stripped.
		if (index > 0) sortTitle = sortTitle.substring(0, index);
		// Sort the valid names until we run out.
	    for (int i = 0; i < sortNames.length; i++)
	        if (sortNames[i].equalsIgnoreCase(sortTitle)) {
				sortIndex = i;
				break;
				}
	}
	
	/**
	 * There is no range check here; compare falls back to name for any index outside 1-10.
	 */
	static void setSortDirect(int index) {
	    if (index < 0) {
	        sortIndex = -index;
	        sortAscending = false;
	        }
	    else {
	        sortIndex = index;
	        sortAscending = true;
	        }
	}
}
