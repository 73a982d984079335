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
    subObjectTable("Port Table", new int[] {3, 2, 4, 5, 6, 7}, 2, true);
  }
}
