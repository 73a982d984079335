/*
 * Display for type code 320. It adds a six-column port table from the sub-objects of subType 2,
 * with the same columns as the type-64 display.
 */
package hds.hitrack.dfmon;

final class CGI_MEODisplay extends CGI_FibreDisplay {
  CGI_MEODisplay(HTTPService parent) {
    super(parent, 320);
    headerText = "McData EOS Device Display";
  }

  CGI_MEODisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 320);
    headerText = "McData EOS Device Display";
  }

  protected void deviceSpecificTables() {
    subObjectTable("Port Table", new int[] {Es1000Port.NUMBER, Es1000Port.FLAGS,
        Es1000Port.PHY_STATUS, Es1000Port.OP_STATUS, Es1000Port.ADMIN_STATUS, Es1000Port.NAME}, 2, true);
  }
}
