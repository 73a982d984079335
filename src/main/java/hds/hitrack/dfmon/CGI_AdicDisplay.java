/*
 * Display page for fibre devices whose type bits equal 96, showing only the common fields and
 * identity.
 */
package hds.hitrack.dfmon;

final class CGI_AdicDisplay extends CGI_FibreDisplay {
  CGI_AdicDisplay(HTTPService parent) {
    super(parent, 96);
    headerText = "Adic Device Display";
  }

  CGI_AdicDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 96);
    headerText = "Adic Device Display";
  }
}
