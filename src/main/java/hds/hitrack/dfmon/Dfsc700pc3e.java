package hds.hitrack.dfmon;

/**
 * MODE SENSE page 0x3E in full, as DF700 and DF800 arrays return it.
 */
final class Dfsc700pc3e extends DfscPageCodeXX {
  Dfsc700pc3e(DeviceDF device) {
    super(0x3e, device);
  }
}
