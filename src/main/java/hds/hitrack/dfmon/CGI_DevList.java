/*
 * Builds one SummaryEntry per device by walking getFirst and getNextAny, then sorts them by the
 * sort setting held in SummaryEntry's statics. A request without sort therefore reuses the
 * previous setting. Header links carry the sort key, and entries are numbered after sorting.
 */
package hds.hitrack.dfmon;

import java.util.Vector;

/**
 * The device list: one SummaryEntry row per device, sorted by the column named
 * in "sort" ("order=down" for descending), linking to each device's page and form.
 */
final class CGI_DevList extends Cgi {
  /**
   * Pairs of header text and sort key; a null key gives a plain header with no link.
   */
  private static final String[][] COLUMNS = {{"Name", "name"}, {"Location", "location"}, {"Type", "type"},
      {"Model", "model"}, {"Serial", "serial"}, {"Status", "s"}, {"Last Contact", "l"}, {"Site ID", null},
      {"Address 1", "ip1"}, {"Address 2", null}};

  CGI_DevList(HTTPService parent) {
    super(parent);
  }

  protected String getCommand() {
    return "Device List";
  }

  void process() {
    if (!checkUserRights(SecurityLogonUser.SUMMARY)) return;
    String sort = pget("sort");
    if (sort != null) SummaryEntry.setSort(sort, !"down".equalsIgnoreCase(pget("order")));
    Vector list = new Vector();
    for (Device d = Device.getFirst(); d != null; d = d.getNextAny()) list.add(new SummaryEntry(d));
    list.sort((a, b) -> ((SummaryEntry) a).compare((SummaryEntry) b));
    header(getCommand());
    out("<table border><tr><th>#</th>");
    for (int i = 0; i < COLUMNS.length; i++) {
      String s = COLUMNS[i][1];
      // A column whose key equals the current sort name while the sort code is positive links with
      // order=down; every other column links without it.
      boolean up = !(s != null && s.equals(SummaryEntry.getSortName()) && SummaryEntry.getSortCode() > 0);
      out(s == null ? "<th>" + COLUMNS[i][0] + "</th>" : "<th><a href=\"/CGI-DEVLIST?sort=" + s
          + (up ? "" : "&order=down") + "\">" + COLUMNS[i][0] + "</a></th>");
    }
    out("<th></th></tr>\n");
    for (int n = 0; n < list.size(); n++) {
      SummaryEntry e = (SummaryEntry) list.get(n);
      // Numbers are set after sorting, so # is the position in the sorted list.
      e.setNumber(n + 1);
      String ref = e.fetch(SummaryEntry.FIELD_REFERENCE);
      out("<tr><td>" + e.fetch(SummaryEntry.FIELD_POSITION) + "</td><td><a href=\"/CGI-DEVICE?ref=" + ref + "\">"
          + HTTPService.encode(e.fetch(SummaryEntry.FIELD_NAME)) + "</a></td>");
      // Starts at field 1, since the position and the linked name were already written.
      for (int i = 1; i < SummaryEntry.COUNT_FIELDS; i++) {
        String v = HTTPService.encode(e.fetch(i));
        // Fields from FIELD_IPADDRESS1 onward map to ports 1, 2 and so on. For example,
        // FIELD_IPADDRESS1+1 asks about port 2, and a failed port appends "(failed)".
        if (i >= SummaryEntry.FIELD_IPADDRESS1 && e.getPortStatus(i - SummaryEntry.FIELD_IPADDRESS1 + 1))
          v += " (failed)";
        out("<td>" + v + "</td>");
      }
      // The page name of the modify link comes from modDelPage, given the entry's full status.
      out("<td><a href=\"" + modDelPage(e.getFullStatus()) + ".jlml?ref=" + ref + "\">Modify</a></td></tr>\n");
    }
    out("</table>\n<hr>\n</body></html>");
  }
}
