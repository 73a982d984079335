/*
 * Reads the agent list, the attempt history and ReportFile's ordered list, and writes them as
 * three HTML tables. A restart post wakes the sender before the page is drawn.
 */
package hds.hitrack.dfmon;

/**
 * The transport history page: the call-home agents, the transfer attempts and
 * the incident reports still to send; on the web also the transport restart.
 */
final class CGI_CallHomeHistory extends Cgi {
  CGI_CallHomeHistory(HTTPService parent) {
    super(parent);
  }

  CGI_CallHomeHistory(StringBuffer buffer) {
    super(buffer);
  }

  protected String getCommand() {
    return "Transport History";
  }

  void process() {
    // The display right is checked first. A restart also needs the start right, and either missing
    // right ends the request before any output.
    if (!checkUserRights(SecurityLogonUser.CALLHOMEDISPLAY)) return;
    if (pget("restart") != null) {
      if (!checkUserRights(SecurityLogonUser.CALLHOMESTART)) return;
      // Clears the sender's halt flag and wakes it, so the queued reports are tried again.
      CallHomeAgent.restart();
    }
    header(getCommand());
    out("<p><table border><caption><strong>Agents</strong></caption>\n"
        + "<tr><th>#</th><th>Type</th><th>Destination</th><th>Enabled</th></tr>\n");
    // Works on an array copy of the agent list. The # column is 1-based, matching the index
    // getAgent takes.
    Object[] agents = CallHomeAgent.agents.toArray();
    for (int i = 1; i <= agents.length; i++) {
      CallHomeAgent a = (CallHomeAgent) agents[i - 1];
      out("<tr><td>" + i + "</td><td>" + a.getType() + "</td><td>" + a.getDestination() + "</td><td>"
          + (a.enabled ? "yes" : "no") + "</td></tr>\n");
    }
    out("</table></p>\n<p><table border><caption><strong>History</strong></caption>\n<tr><th>Time</th>"
        + "<th>Type</th><th>Destination</th><th>Status</th><th>Text</th><th>Report</th></tr>\n");
    // Each row holds time, type, destination, status, text and report file. Only the last two are
    // HTML-encoded here; the first four are written as stored.
    String[][] h = CallHomeAgent.getHistory();
    for (int i = 0; i < h.length; i++)
      out("<tr><td>" + h[i][0] + "</td><td>" + h[i][1] + "</td><td>" + h[i][2] + "</td><td>" + h[i][3]
          + "</td><td>" + HTTPService.encode(h[i][4]) + "</td><td>" + HTTPService.encode(h[i][5]) + "</td></tr>\n");
    out("</table></p>\n<p><table border><caption><strong>Incident Reports</strong></caption>\n<tr><th>Date</th>"
        + "<th>Time</th><th>Name</th><th>Serial</th><th>Model</th><th>File</th></tr>\n");
    ReportFile[] list = ReportFile.getOrderedList();
    // Reports of any type other than INCIDENT are left out of the table and only counted for the
    // line after it.
    int others = 0;
    for (int i = 0; i < list.length; i++) {
      if (list[i].getReportType() != ReportFile.INCIDENT) {
        others++;
        continue;
      }
      out("<tr>");
      // Field ids in the same order as the header cells above.
      int[] f = {ReportFile.DATE, ReportFile.TIME, ReportFile.NAME, ReportFile.SERIALNR, ReportFile.MODEL,
          ReportFile.LOCALNAME};
      for (int j = 0; j < f.length; j++) out("<td>" + HTTPService.encode(list[i].field(f[j])) + "</td>");
      out("</tr>\n");
    }
    out("</table></p>\n<p>Other reports waiting: " + others + "</p>\n");
    // The restart form is written only when parent is set, so output built without one has no
    // button.
    if (parent != null)
      out("<form method=post action=\"/CGI-CALLHOMEHISTORY\"><input type=\"submit\" name=\"restart\" "
          + "value=\"Restart transport\"></form>\n");
    out("<hr>\n</body></html>");
  }
}
