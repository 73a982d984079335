/*
 * Issues REQUEST SENSE and logs the sense key, ASC and ASCQ; replies shorter than 14 bytes are not
 * logged, since ASCQ is read from byte 13.
 */
package hds.hitrack.dfmon;

/**
 * REQUEST SENSE after a CHECK CONDITION: the sense data is logged.
 */
final class DfscSense extends DF_StorageCommand {
  DfscSense(DeviceDF device) {
    super(device);
  }

  byte[] getCDB() {
    return cdb(0x03, 0, 0x40);
  }

  void processRetrieved(byte[] msg, byte deviceFlags) {
    super.processRetrieved(msg, deviceFlags);
    if (data.length >= 14) {
      LogEntry.add(6121, "Sense " + device.getField(-2) + ": key 0x" + Util.fmtHexValue(data[2] & 0xf, 1)
          + " ASC 0x" + Util.fmtHexValue(data[12], 2) + " ASCQ 0x" + Util.fmtHexValue(data[13], 2));
    }
  }
}
