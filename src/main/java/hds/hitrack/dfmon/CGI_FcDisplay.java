/*
 * Display for type code 48, which CGI_FibreDisplay.process also accepts for type 272. It adds a
 * four-column revision table from the sub-objects of subType 0.
 */
package hds.hitrack.dfmon;

final class CGI_FcDisplay extends CGI_FibreDisplay {
  CGI_FcDisplay(HTTPService parent) {
    super(parent, 48);
    headerText = "FC Management (CNT / Inrange) Display";
  }

  CGI_FcDisplay(StringBuffer buffer, DeviceFibre p) {
    super(buffer, p, 48);
    headerText = "FC Management (CNT / Inrange) Display";
  }

  protected void deviceSpecificTables() {
    subObjectTable("Revision Table", new int[] {FcConnRevision.INDEX, FcConnRevision.UNIT_ID,
        FcConnRevision.REV_ID, FcConnRevision.DESCRIPTION}, 0, true);
  }
}
