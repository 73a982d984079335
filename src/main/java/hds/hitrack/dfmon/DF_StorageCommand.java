package hds.hitrack.dfmon;

/**
 * One SCSI command sent to a DF array in an SVP session: its sendCDB message and the handling
 * of the data the array returns for it.
 */
abstract class DF_StorageCommand {
  protected DeviceDF device;
  protected byte[] data = new byte[0];

  DF_StorageCommand(DeviceDF device) {
    this.device = device;
  }

  /** A fresh sendCDB message (14 bytes); DFpoll sets the link bit in it. */
  abstract byte[] getCDB();

  /** Takes the data of a paramSend message; the buffer is shared, so its data is copied. */
  void processRetrieved(byte[] msg, byte deviceFlags) {
    int header = (deviceFlags & 0x02) != 0 ? 6 : 4;
    int length = (int) Util.byteArrayToNumber(msg, 2, header - 2);
    data = new byte[length];
    System.arraycopy(msg, header, data, 0, length);
  }

  byte[] getData() {
    return data;
  }

  /** sendCDB with a 10-byte CDB: operation code, page code, allocation length. */
  static byte[] cdb(int opcode, int page, int allocation) {
    byte[] b = new byte[14];
    b[0] = DFpoll.sendCDB;
    b[3] = 10;
    b[4] = (byte) opcode;
    if (opcode == 0x5a) {              // MODE SENSE(10)
      b[6] = (byte) page;
      b[11] = (byte) (allocation >> 8);
      b[12] = (byte) allocation;
    } else {                           // six-byte CDB
      b[8] = (byte) allocation;
    }
    return b;
  }
}
