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
    subObjectTable("Entity Table", new int[] {2, 3, 5, 7, 8, 9, 10, 11, 12}, 0, true);
  }
}
