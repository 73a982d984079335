package hds.hitrack.dfmon;

/** A configuration value is missing or unusable. */
final class DF_Exception extends Exception {
  DF_Exception(String message) {
    super(message);
  }
}
