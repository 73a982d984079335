package hds.hitrack.dfmon;

final class CGI_McdNishanDisplay extends CGI_FibreDisplay {
  CGI_McdNishanDisplay(HTTPService parent) {
    super(parent, 576);
    headerText = "McData IPS (Nishan) Display";
  }

  CGI_McdNishanDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 576);
    headerText = "McData IPS (Nishan) Display";
  }

  protected void deviceSpecificTables() {
    subObjectTable("Fan Table", new int[] {0, 2, 3, 4}, 1, true);
    subObjectTable("Power Supply Table", new int[] {0, 2, 3}, 2, true);
    subObjectTable("Port Table", new int[] {0, 7, 2, 3, 4, 5, 6, 8, 9, 10, 11}, 4, true);
  }
}
