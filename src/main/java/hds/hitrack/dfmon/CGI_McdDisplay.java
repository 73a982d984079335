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
    subObjectTable("Port Table", new int[] {3, 2, 4, 5, 6, 7}, 2, true);
  }
}
