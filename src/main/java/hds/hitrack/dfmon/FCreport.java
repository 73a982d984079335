package hds.hitrack.dfmon;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Monitor Fibre devices (SAN switches) for errors.<P>
 * Stores a byte buffer containing a characters that make up a
 * Fibre Channel Call-Home report.
 */
final class FCreport {

    private static final int LOG_ID_BASE = 90000;

    /**
     * Written at offset 0 of each built record; the stream constructor expects the caller to have
     * already read these 4 bytes.
     */
    private static final String RECORD_TAG = "HTKA";

    private byte[] record;

    /**
     * True if report information is valid.
     */
    boolean valid;

    //  Define fields for FC Report
    final static int NAME_LENGTH = 40,
        LOCATION_LENGTH = 40,
        IPADDRESS_LENGTH = 40,
        SERIAL_LENGTH = 20,
        MODEL_LENGTH = 15,
        RECORDID_LENGTH = 4,
        COMMSTIMESTAMP_LENGTH = 14,
        RECORDID = 0,
        DATE = RECORDID + RECORDID_LENGTH,
        TIME = DATE + 6,
        SITEID = TIME + 6,
        NAME = SITEID + 7,
        LOCATION = NAME + NAME_LENGTH,
        IPADDRESS = LOCATION + LOCATION_LENGTH,
        XFERTYPE = IPADDRESS + IPADDRESS_LENGTH,
        COMMSFLAG = XFERTYPE + 1,
        COMMSTIMESTAMP = COMMSFLAG + 1,
        SERIAL = COMMSTIMESTAMP + COMMSTIMESTAMP_LENGTH,
        VENDOR = SERIAL + SERIAL_LENGTH,
        MODELCODE = VENDOR + 1,
        reserved1 = MODELCODE + MODEL_LENGTH,
        CRLF = reserved1 + 24,
        TOTAL_LENGTH = CRLF + 2;

    /**
     * Create a report record.
     * Extract data from DeviceFibre and fill a record with
     * the data.
     */
    FCreport(DeviceFibre fibreDev) {

        boolean hideIP = "yes".equalsIgnoreCase(Config.getPString("HideIPaddresses", "no"));
        DevicePort fsPort = fibreDev.getPort(1);   //  Port whose name is stored as the IP address

        record = new byte[TOTAL_LENGTH];
        // Space fill leaves any field not set below as blanks, such as the IP address when there
        // is no port 1, or the vendor and model when there is no data record.
        Arrays.fill(record, (byte) (' '));
        Util.storeBytes(RECORD_TAG, record, RECORDID, RECORDID_LENGTH);
        // DATE (offset 4) and TIME (offset 10) are adjacent, so one 12-character string fills
        // both.
        Util.storeBytes(Util.date2String(new Date(), Util.dateFormatReport), record, DATE, 6 * 2);
        Util.storeBytes(fibreDev.getField(3), record, SITEID, 7);
        Util.storeBytes(fibreDev.getField(0), record, NAME, NAME_LENGTH);
        Util.storeBytes(fibreDev.getField(1), record, LOCATION, LOCATION_LENGTH);
        Util.storeBytes(fibreDev.getField(2), record, SERIAL, SERIAL_LENGTH);
        fibreDev.getStatus();
        //  Vendor and model code come from the device's FibreSystemData, if any.
        FibreSystemData fsd = fibreDev.getDataRecord();
        if (fsd != null) {
            // The vendor is a single byte at offset 179.
            record[VENDOR] = fsd.getManufacturerType();
            Util.storeBytes(fsd.field(-2), record, MODELCODE, MODEL_LENGTH);
        }
        if (fsPort != null) {
            if (hideIP) {
                Util.storeBytes(Config.getPString("HiddenIPtext", "hidden"), record, IPADDRESS, IPADDRESS_LENGTH);
            } else {
                Util.storeBytes(fsPort.getName(), record, IPADDRESS, IPADDRESS_LENGTH);
            }
        }
        // 'F' is the default; setTransferType and setCallHomeType overwrite this same byte, and
        // the last call wins.
        record[XFERTYPE] = (byte) 'F';
        // The last two bytes of the 221-byte record (offsets 219 and 220) end the line.
        record[CRLF] = (byte) '\r';
        record[CRLF+1] = (byte) '\n';
        valid = true;
    }

    /**
     * Create a FCreport object from input stream.
     * Read data out of stream until a record is complete.
     * Should be called when stream is expected to
     * supply a complete record.
     *
     * @param recordStart first part of record.
     * @param aStream stream to read data from.
     */
    FCreport(byte[] recordStart, FileInputStream aStream) {
        byte[] initial = new byte[TOTAL_LENGTH];
        // recordStart must not be longer than 221 bytes. Anything it holds past the first 4 bytes is
        // overwritten by the read.
        for (int i = 0; i < recordStart.length; i++) {
            initial[i] = recordStart[i];
        }
        record = initial;
        //  Fill out the initial record
        int moreNeeded = initial.length - RECORDID_LENGTH;
        try {
            // A single read is not retried; a short read or end of stream (-1) leaves the record
            // invalid.
            valid = ( aStream.read(initial, RECORDID_LENGTH, moreNeeded) == moreNeeded);
        }
        catch(IOException e) {
            LogEntry.add(LOG_ID_BASE + 601, "FCreport READ FAILED: "+e);
            valid = false;
        }
    }

    //  === Public Methods ===
    /**
     * Retrieve data from the supplied fieldNo.
     * @param fieldNo desired field number
     */
    String getField(int fieldNo) {
        String result = "Invalid Field Number: "+fieldNo;
        // Only these six offsets are accepted as field numbers; any other field gets the error
        // text.
        switch (fieldNo) {
            case DATE:
                result = new String(record, DATE, 6);
                break;
            case TIME:
                result = new String(record, TIME, 6);
                break;
            case SITEID:
                result = new String(record, SITEID, 7);
                break;
            case NAME:
                result = new String(record, NAME, NAME_LENGTH);
                break;
            case LOCATION:
                result = new String(record, LOCATION, LOCATION_LENGTH);
                break;
            case SERIAL:
                result = new String(record, SERIAL, SERIAL_LENGTH);
                break;
        }
        return result;
    }

    /** The record's bytes, as written to a report file. */
    byte[] getRecord() {
        return record;
    }

    /**
     * Set the TransferType.
     * @param aType report type
     */
    void setTransferType(byte aType) {
        record[XFERTYPE] = aType;
    }

    /**
     * Indicates there was for an error in gathering information.
     */
    public void setCommsError() {
        // COMMSFLAG stays a blank unless an error is flagged here.
        record[COMMSFLAG] = (byte) 'E';
    }

    /**
     * Stores the CommsTimestamp.
     */
    public void setCommsTimestamp(Date moment) {
        Util.storeBytes(Util.date2String(moment, Util.fullTimestamp), record, COMMSTIMESTAMP, COMMSTIMESTAMP_LENGTH);
    }

    /**
     * Set the callHomeType.
     * @param aValue type to set
     */
    public void setCallHomeType(char aValue) {
        record[XFERTYPE] = (byte) aValue;
    }

}
