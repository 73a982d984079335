/*
 * Display for type code 128, showing the common fields and identity with no device-specific
 * tables.
 */
package hds.hitrack.dfmon;

final class CGI_TitanDisplay extends CGI_FibreDisplay {
  CGI_TitanDisplay(HTTPService parent) {
    super(parent, 128);
    headerText = "Titan Device Display";
  }

  CGI_TitanDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 128);
    headerText = "Titan Device Display";
  }
}
