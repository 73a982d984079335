package hds.hitrack.dfmon;

/**
 * Result of a call-home agent's checkConfig: either success (with a flag telling whether the
 * configuration changed) or failure with the name of the page to answer with.
 */
final class DtaConfigReturn {
  boolean successful;
  boolean hasChanged;
  String  failurePage;

  DtaConfigReturn(boolean changed) {
    successful = true;
    hasChanged = changed;
  }

  DtaConfigReturn(String page) {
    successful = false;
    failurePage = page;
  }
}
