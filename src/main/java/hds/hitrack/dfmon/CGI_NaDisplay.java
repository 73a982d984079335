/*
 * Display for type code 80: common fields and identity, with no device-specific tables.
 */
package hds.hitrack.dfmon;

final class CGI_NaDisplay extends CGI_FibreDisplay {
  CGI_NaDisplay(HTTPService parent) {
    super(parent, 80);
    headerText = "NetApp Device Display";
  }

  CGI_NaDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 80);
    headerText = "NetApp Device Display";
  }
}
