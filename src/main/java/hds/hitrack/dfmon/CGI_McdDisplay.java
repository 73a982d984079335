/*
 * Display for type code 64. It adds a six-column port table from the sub-objects of subType 2,
 * with the same columns as the type-320 display.
 */
package hds.hitrack.dfmon;

final class CGI_McdDisplay extends CGI_FibreDisplay {
  CGI_McdDisplay(HTTPService parent) {
    super(parent, 64);
    headerText = "McData Device Display";
  }

  CGI_McdDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 64);
    headerText = "McData Device Display";
  }

  protected void deviceSpecificTables() {
    subObjectTable("Port Table", new int[] {Es1000Port.NUMBER, Es1000Port.FLAGS,
        Es1000Port.PHY_STATUS, Es1000Port.OP_STATUS, Es1000Port.ADMIN_STATUS, Es1000Port.NAME}, 2, true);
  }
}
