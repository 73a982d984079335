/*
 * Display for fibre devices of type code 32. It adds one entity table with nine columns and a
 * header row, taken from the sub-objects of subType 0.
 */
package hds.hitrack.dfmon;

final class CGI_CiscoDisplay extends CGI_FibreDisplay {
  CGI_CiscoDisplay(HTTPService parent) {
    super(parent, 32);
    headerText = "Cisco Device Display";
  }

  CGI_CiscoDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 32);
    headerText = "Cisco Device Display";
  }

  protected void deviceSpecificTables() {
    subObjectTable("Entity Table", new int[] {EntityMib.INDEX, EntityMib.CLASS,
        EntityMib.STATUS, EntityMib.DESCRIPTION, EntityMib.NAME, EntityMib.HARDWARE_REV, EntityMib.FIRMWARE_REV,
        EntityMib.SOFTWARE_REV, EntityMib.SERIAL_NUMBER}, 0, true);
  }
}
