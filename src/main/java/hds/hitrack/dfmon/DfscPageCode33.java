/*
 * Reads MODE SENSE page 0x33 from a DF array; only when built with buildPc33 true does
 * processRetrieved also decode the data into a PageCode33, otherwise getPageCode33 returns null.
 */
package hds.hitrack.dfmon;

/**
 * MODE SENSE page 0x33, the array's component status.
 */
final class DfscPageCode33 extends DF_StorageCommand {
  private boolean buildPc33;
  private PageCode33 pageCode33;

  DfscPageCode33(DeviceDF device, boolean buildPc33) {
    super(device);
    this.buildPc33 = buildPc33;
  }

  byte[] getCDB() {
    return cdb(0x5a, 0x33, 0xce10);
  }

  void processRetrieved(byte[] msg, byte deviceFlags) {
    super.processRetrieved(msg, deviceFlags);
    if (buildPc33) pageCode33 = new PageCode33(device, data);
  }

  PageCode33 getPageCode33() {
    return pageCode33;
  }
}
