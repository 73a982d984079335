package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Store and manage Es1000 Port data.
 */
final class Es1000Port extends FibreSubObject {

    /**
     *  Log message ID Base.
     */
    private static final int LOG_ID_BASE = 28000;

    /**
     * Combined Indexes for all Es1000Port fields.  (For DataSelector).
     */
    final static int INDEX = 0;
    final static int PARENT = INDEX+1;
    final static int FLAGS = PARENT+1;
    final static int NUMBER = FLAGS+1;
    final static int PHY_STATUS = NUMBER+1;
    final static int OP_STATUS = PHY_STATUS+1;
    final static int ADMIN_STATUS = OP_STATUS+1;
    final static int NAME = ADMIN_STATUS+1;
    final static int FIELD_COUNT = NAME+1;

    /**
     * Indexes only used by this class.
     */
    final static int PORT_TYPE = FIELD_COUNT;
    final static int BLOCKED = PORT_TYPE+1;
    final static int BYPASSED = BLOCKED+1;
    final static int VALIDATION = BYPASSED+1;
    final static int LIP_ONINSERTION = VALIDATION+1;
    final static int REPORT_NUMBER = LIP_ONINSERTION+1;
    final static int REPORT_COUNT = REPORT_NUMBER+1;

    final static int IGNORE = 100;      //  MUST be too large for a field #

    final static int BPORT_INDEX =  256,    //  'B' Port marker bit.
        MASK_INDEX = 255;               //  Bits used as index.

    /**
     * Port (Field) flag constants.
     */
    private final static short H_PORT_FLAG = 1,
        B_PORT_FLAG = 2,
        BLOCKED_FLAG = 4,
        BYPASSED_FLAG = 8,
        VALIDATION_FLAG = 0x10,
        LIP_FLAG = 0x20;

    /**
      * Marker for MIB variables that set a bit in the flags field.
      */
    private final static short FLAG_MARK = 0x1000;

    /**
     * Map of the order of the fields in the report record.
     */
    private static short[]
        REPORT_ORDER = {PORT_TYPE, REPORT_NUMBER, NAME, PHY_STATUS, OP_STATUS, ADMIN_STATUS,
        BLOCKED, BYPASSED,
        VALIDATION, LIP_ONINSERTION};

    /**
     * Field containing bit flags that contain port identifying flags.
     */
    private static short FLAG_BITS[] = {
        H_PORT_FLAG, B_PORT_FLAG, BLOCKED_FLAG, BYPASSED_FLAG,
        VALIDATION_FLAG, LIP_FLAG};

    /**
     * Record tag of the report line.
     */
    private final static String REPORT_NAME = "E10P";

    /**
     * Names for the port flags in the flags field.
     */
    private final static String FLAG_NAMES[] = {
        "H-Port", "B-Port", "Blocked", "Bypassed", "Validation",
        "LIP On Insertion"};

    /**
     * Names of port operation status.
     */
    private final static String STATUS_NAMES[] = {
        null, "Not Installed", "Available", "Blocked",
        "Unavailable", "Link Failure", "Link Fail LOL",
        "Internal Diagnostics", "External Loop", "Port Fail",
        "SR", "LR", "Bypassed LIP F7", "Bypassed LIP F8",
        "Bypassed OS error", "Bypassed CRC Error", "Link Fail LO Sync",
        "Link Fail LO Signal", "Tx Fault", "Timeout",
        "Protocol Error", "Rx OLS", "Rx NOS", "Rx LR",
        "BBCredit", "Fatal Error"};

    /**
     * Length of port fields.
     */
    private static short FIELD_WIDTHS[] = {1, 1, 1, 4,
        4, 4, 4, 4, 1, 4, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};

    /**
     * Counters and pointers used to address Es1000 port data.
     */
    static final MibObj  bCount = new MibStore(Ef6000Sys.e1Port, 1, 0, 1),
        hCount = new MibStore(Ef6000Sys.e1Port, 2, 0, 1),
        bTable = new MibObj(Ef6000Sys.e1Port, 3),
        hTable = new MibObj(Ef6000Sys.e1Port, 4),
        bSequence = new MibTree(Es1000Port.bTable, 1),
        hSequence = new MibTree(Es1000Port.hTable, 1),
        bPort[] = {new MibStore(Es1000Port.bSequence, 1, IGNORE, 1),
            new MibStore(Es1000Port.bSequence, 2, NUMBER, 1),
            new MibStore(Es1000Port.bSequence, 3, PHY_STATUS, 1),
            new MibStore(Es1000Port.bSequence, 4, OP_STATUS, 1),
            new MibStore(Es1000Port.bSequence, 5, ADMIN_STATUS, 1),
            new MibStore(Es1000Port.bSequence, 6, NAME, 1),
            new MibStore(Es1000Port.bSequence, 7, BLOCKED_FLAG+FLAG_MARK, 1)},
        hPort[] = {new MibStore(Es1000Port.hSequence, 1, IGNORE, 1),
            new MibStore(Es1000Port.hSequence, 2, NUMBER, 1),
            new MibStore(Es1000Port.hSequence, 3, PHY_STATUS, 1),
            new MibStore(Es1000Port.hSequence, 4, OP_STATUS, 1),
            new MibStore(Es1000Port.hSequence, 5, ADMIN_STATUS, 1),
            new MibStore(Es1000Port.hSequence, 6, NAME, 1),
            new MibStore(Es1000Port.hSequence, 7, BYPASSED_FLAG+FLAG_MARK, 1),
            new MibStore(Es1000Port.hSequence, 8, VALIDATION_FLAG+FLAG_MARK, 1),
            new MibStore(Es1000Port.hSequence, 9, LIP_FLAG+FLAG_MARK, 1)};

    /* "Constructors" */

    /**
     * Create a new DB Es1000Port object for the specified system.
     * @param ef6k system to which this new Es1000Port is attached.
     */
    Es1000Port(int index, Ef6000Sys ef6k) {
        // The constructor's argument is the record type character; it is passed unchanged for both
        // new and loaded ports.
        super('#');
        // Space is reserved and the record written under one lock, so no other record can claim
        // the same start address in between.
        synchronized (DataStore.lock) {
            startAddress = DataStore.findSpace(type);
            initFields();
            // The parent must be set before its start address is copied into the PARENT field.
            parent = ef6k;
            ((FieldLong) dBFields[PARENT]).set(parent.getStartAddress());
            ((FieldShort) dBFields[INDEX]).set((short) index);
            DataStore.writeRecord(this);
        }
        // The H/B flag bit is derived from INDEX here, after the record is written, and again on
        // every load.
        finishSetup();
    }

    /**
     * Construct a port object from an open database file.
     */
    Es1000Port(RandomAccessFile dbFile) throws IOException {
        super('#');
        initFields();
        // Fields are read in the array order set up by initFields, so that order must match the
        // stored layout.
        FieldType.readFields(dBFields, dbFile);
        finishSetup();
    }

    /**
     * Finish new port setup.
     */
    void finishSetup() {
        // Bit 256 of INDEX marks a B port. For example, index 257 gives a B port and index 1 gives
        // an H port.
        if ((dBFields[INDEX].toNumber() & BPORT_INDEX) == 0) {
            ((FieldBitField) dBFields[FLAGS]).setBits(H_PORT_FLAG);
        } else {
            ((FieldBitField) dBFields[FLAGS]).setBits(B_PORT_FLAG);
        }
        // The caption shows the port number less one. For example, NUMBER 1 with the B bit set
        // gives "B_Port [0]".
        caption = "Port [" + (fieldNum(NUMBER) - 1) + ']';
        if (isBport()) {
            caption = "B_" + caption;
        } else {
            caption = "H_" + caption;
        }
        // The key is the full INDEX, including the B bit, so B and H ports with the same number
        // get different keys.
        key = new Integer(field(INDEX));
        // hookUp uses this subtype when registering with the parent.
        subType = 2;
    }

    /**
     * Initialize Es1000Port DataBase field objects.
     */
    private void initFields() {
        // The size is FIELD_COUNT (8); the report-only indexes from PORT_TYPE up are never stored.
        dBFields = new FieldType[FIELD_COUNT];
        dBFields[INDEX] = new FieldShort("Index");
        dBFields[PARENT] = new FieldLong("Parent Ef6000Sys Address");
        dBFields[FLAGS] = new FieldBitField("Flags", FLAG_BITS, FLAG_NAMES);
        dBFields[NUMBER] = new FieldByte("Port Number");
        dBFields[PHY_STATUS] = new FieldEnum("Physical State", Ef6000Port.portPhyState,
            Ef6000Port.portStateReport);
        dBFields[OP_STATUS] = new FieldEnum("Op. Status", Ef6000Port.portOpStatus,
            Ef6000Port.opStatusReport);
        dBFields[ADMIN_STATUS] = new FieldEnum("Admin. Status", Ef6000Port.portAdminStatus,
            Ef6000Port.adminStatusReport);
        dBFields[NAME] = new FieldString("Name", 64);
    }

    /**
     * Returns report FieldTypes for an Es1000Port.
     */
    private FieldType[] reportFields() {
        FieldType rFields[] = new FieldType[REPORT_COUNT];
        // The stored field objects fill slots 0..7 as they are; slots 8..13
        // (PORT_TYPE..LIP_ONINSERTION) are built fresh for each report.
        for (int i = 0; i < dBFields.length; i++) {
            rFields[i] = dBFields[i];
        }
        rFields[REPORT_NUMBER] = new FieldByte("Port Number");
        rFields[PORT_TYPE] = new FieldByte("Port Type (H or B)");
        rFields[BLOCKED] = new FieldByte("B = Blocked");
        rFields[BYPASSED] = new FieldByte("Y = Bypassed");
        rFields[VALIDATION] = new FieldByte("V = Validation");
        rFields[LIP_ONINSERTION] = new FieldByte("L = LIP on Insertion");
        ((FieldByte) rFields[REPORT_NUMBER]).set(fieldNum(NUMBER) - 1);
        ((FieldByte) rFields[PORT_TYPE]).set(isBport() ? 'B' : 'H');
        ((FieldByte) rFields[BLOCKED]).set(isBlocked() ? 'B' : ' ');
        ((FieldByte) rFields[BYPASSED]).set(isBypassed() ? 'Y' : ' ');
        ((FieldByte) rFields[VALIDATION]).set(isValidation() ? 'V' : ' ');
        ((FieldByte) rFields[LIP_ONINSERTION]).set(isLipOnInsertion() ? 'L' : ' ');
        return rFields;
    }

    /* Public Methods
     */

    /**
     *  Returns the value of the specified field as a String.
     *  For REPORT_NUMBER the port number less one is returned.
     */
    String field(int fieldNo) {
        if (fieldNo != REPORT_NUMBER) {
            return super.field(fieldNo);
        }
        return String.valueOf(super.fieldNum(NUMBER) - 1);
    }

    /**
     *  Returns the numeric value of the specified field.
     *  For REPORT_NUMBER the port number less one is returned.
     */
    int fieldNum(int fieldNo) {
        if (fieldNo != REPORT_NUMBER) {
            return super.fieldNum(fieldNo);
        }
        return super.fieldNum(NUMBER) - 1;
    }

    /**
     *  Returns the field view for the specified field number.
     *  For REPORT_NUMBER the view of the port number field, with the number less one, is returned.
     */
    FieldView getFieldView(int fieldNo) {
        if (fieldNo != REPORT_NUMBER) {
            return super.getFieldView(fieldNo);
        }
        FieldView view = super.getFieldView(NUMBER);
        view.value = field(fieldNo);
        return view;
    }

    /**
     * Get the MibObj[] for an Es1000 H or B Port.
     */
    static MibObj[] getPortMib(boolean isH) {
        if (isH) return hPort;
        return bPort;
    }

    /**
     * Resolve hookups, links, for a Es1000Port after it is created.
     */
    void hookUp() {
        // This must run after the parent record is in DataStore, because the parent is looked up
        // from its stored address.
        parent = (Ef6000Sys) DataStore.getSpecific(dBFields[PARENT].toNumber());
        parent.putSubObject(subType, this);
    }

    /**
     * Returns true if B-Port is blocked.
     */
    boolean isBlocked() {
        // Both bits must be set. Flags 6 (B port plus Blocked) gives true; flags 5 (H port plus
        // Blocked) gives false.
        return (((int) dBFields[FLAGS].toNumber() & (BLOCKED_FLAG | B_PORT_FLAG)) == BLOCKED_FLAG + B_PORT_FLAG);
    }

    /**
     * Returns true if Port is a B (trunking) Port.
     */
    boolean isBport() {
        return (((int) dBFields[FLAGS].toNumber() & B_PORT_FLAG) != 0);
    }

    /**
     * Returns true if H-Port is bypassed.
     */
    boolean isBypassed() {
        // Only H ports count as bypassed. Flags 9 gives true; flags 10 gives false.
        return (((int) dBFields[FLAGS].toNumber() & (BYPASSED_FLAG | H_PORT_FLAG)) == BYPASSED_FLAG + H_PORT_FLAG);
    }

    /**
     * Returns true if Port is a H-Port.
     */
    boolean isHport() {
        return (((int) dBFields[FLAGS].toNumber() & H_PORT_FLAG) != 0);
    }

    /**
     * Returns true if H-Port has LIP on insertion enabled.
     */
    boolean isLipOnInsertion() {
        // Only H ports report LIP on insertion. Flags 0x21 gives true.
        return (((int) dBFields[FLAGS].toNumber() & (H_PORT_FLAG | LIP_FLAG)) == H_PORT_FLAG + LIP_FLAG);
    }

    /**
     * Returns true if H-Port has validation enabled.
     */
    boolean isValidation() {
        // Only H ports report validation. Flags 0x11 gives true.
        return (((int) dBFields[FLAGS].toNumber() & (H_PORT_FLAG | VALIDATION_FLAG)) == H_PORT_FLAG + VALIDATION_FLAG);
    }

    /**
     * Returns Es1000Port report as a LogEntry compatible entry.
     */
    byte[] report() {
        return FieldType.reportLine(REPORT_NAME, reportFields(), REPORT_ORDER);
    }

    /**
     * Display description of field layout of Es1000Port.
     * @param forType data or report
     * @return a String describing the field layout.
     */
    static String showLayout(int forType) {
        Es1000Port sample = null;
        try {
            // If reading throws, sample stays null and the "No Es1000Port object" text is returned.
            sample = new Es1000Port(null);
        }
        catch(Exception e) {
            //  ok
        }
        if (sample == null) {
            return("<p>No Es1000Port object!</p>\n");
        }
        // 0 selects the stored record layout and 1 the report layout.
        switch(forType) {
        case 0:
            return FieldType.layoutDataStore(sample.dBFields, sample.storeType(), "McData Es1000 Port");
        case 1:
            return FieldType.layoutReport(sample.reportFields(), REPORT_ORDER, REPORT_NAME, "McData Es1000 Port");
        default:
            return "<p>Bad Type: " + forType + "</p>\n";
        }
    }

    /**
     *  Sets a Flag bit in the Flags field according to supplied value.
     * @param valStr "1" for bit on, anything else for bit off.
     */
    private void setFlagBit(String valStr, short bit) {
        FieldBitField bitField = (FieldBitField) dBFields[FLAGS];
        // Only the exact text "1" sets the bit; null, "0" or any other text clears it.
        if ("1".equals(valStr)) {
            bitField.setBits(bit);
        } else {
            bitField.resetBits(bit);
        }
    }

    /**
     * Store new data for a port.
     * @param compIds aray of obj ID[]
     * @param value new object value
     * @return always true.
     */
    boolean store(int[] compIds, String value) {
        int index = compIds[compIds.length - 1];
        MibObj oIds[] = hPort;
        // H ports match against the 9-column hPort table and B ports against the 7-column bPort
        // table.
        if (isBport()) oIds = bPort;
        // The caller's array is changed: its last component is zeroed before matching.
        compIds[compIds.length-1] = 0;
        index = MibObj.identify(compIds, oIds);
        // Column 1 is matched but ignored, and it does not mark the port as scanned.
        if (index == IGNORE) {
            return true;
        } else if (index >= 0) {
            scanned = true;
            // Flag columns carry FLAG_MARK (0x1000), which no field index (0..7) or IGNORE (100)
            // has. For example, 0x1004 sets or clears BLOCKED_FLAG (4).
            if ((index & FLAG_MARK) != 0) {
                setFlagBit(value, (short) (index & ~FLAG_MARK));
            } else {
                dBFields[index].set(value);
            }
        }
        return true;
    }

    /**
     * Display short description of Es1000Port
     * @return description of Es1000Port as String
     */
    public String toString() {
        return "ES1000 " + caption;
    }


}
