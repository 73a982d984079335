/*
 * Display for type code 576. It adds three tables with header rows: fans from subType 1, power
 * supplies from subType 2 and ports from subType 4.
 */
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
    subObjectTable("Fan Table", new int[] {McdNishanFan.INDEX, McdNishanFan.DESCRIPTION,
        McdNishanFan.OPERSTATUS, McdNishanFan.VALUE}, 1, true);
    subObjectTable("Power Supply Table", new int[] {McdNishanPs.INDEX, McdNishanPs.OPERSTATUS,
        McdNishanPs.PARTNR}, 2, true);
    // Eleven columns per port; a subType with no sub-objects prints only its caption.
    subObjectTable("Port Table", new int[] {McdNishanPort.INDEX, McdNishanPort.NAME,
        McdNishanPort.TYPE, McdNishanPort.CONNECTOR, McdNishanPort.ADMINSTATUS, McdNishanPort.OPERSTATUS,
        McdNishanPort.OPERATION, McdNishanPort.NEGOT, McdNishanPort.AGGRET, McdNishanPort.CONFIGSPEED,
        McdNishanPort.ACTUALSPEED}, 4, true);
  }
}
