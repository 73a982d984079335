package hds.hitrack.dfmon;

/**
 * SCSI INQUIRY: the product id tells the array type.
 */
final class DfscInquiry extends DF_StorageCommand {
  DfscInquiry(DeviceDF device) {
    super(device);
  }

  byte[] getCDB() {
    return cdb(0x12, 0, 0x7c);
  }

  /** The product id (inquiry bytes 16-31), trimmed. */
  String getType() {
    return data.length < 32 ? "*unknown" : new String(data, 16, 16).trim();
  }
}
