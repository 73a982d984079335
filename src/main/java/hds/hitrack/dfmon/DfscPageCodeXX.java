package hds.hitrack.dfmon;

/**
 * MODE SENSE of a further page (48, 58, 62); the data is kept in the device.
 */
class DfscPageCodeXX extends DF_StorageCommand {
  private int page;
  private int allocation;

  DfscPageCodeXX(int page, DeviceDF device) {
    this(page, 0xce10, device);
  }

  DfscPageCodeXX(int page, int allocation, DeviceDF device) {
    super(device);
    this.page = page;
    this.allocation = allocation;
  }

  byte[] getCDB() {
    return cdb(0x5a, page, allocation);
  }

  void processRetrieved(byte[] msg, byte deviceFlags) {
    super.processRetrieved(msg, deviceFlags);
    device.storePage(page, data);
  }
}
