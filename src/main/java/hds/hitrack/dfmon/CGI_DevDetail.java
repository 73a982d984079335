/*
 * process calls processCommon to resolve the device and its page 0x33 record, then lays the
 * component tables side by side in outer table cells. Each table goes through table(), which sets
 * the fields component and metrics that standardTable reads. The field row is advanced by
 * standardTable itself. maxCol caps the columns drawn and is set back to 99 after controllerMode.
 */
package hds.hitrack.dfmon;

/**
 * Status page of a DF array from its stored page 0x33, on the web (ref) or as a
 * mail body. Components shown here besides CGI_DF800display's: 1 cache, 3 host
 * ports, 6 TrueCopy, 9 UPS, 10 controller mode, 11 BK, 12 drive keys; the
 * microcode table shows the printable text of page 0x3E.
 */
class CGI_DevDetail extends Cgi {
  DeviceDF device;
  PageCode33 pc33;
  Metrics metrics;
  int component;
  int row;
  private int maxCol = 99;

  CGI_DevDetail(HTTPService hs) {
    super(hs);
  }

  CGI_DevDetail(StringBuffer sb, Device dev) {
    super(sb);
    device = (DeviceDF) dev;
  }

  protected String getCommand() {
    return "Device Detail";
  }

  void process() {
    processCommon();
    // A zero time in date 8, or no stored page 0x33, leaves only the header, identity and closing
    // rule.
    if (device.getDate(8).getTime() != 0 && pc33 != null) {
      errorTable();
      out("<table><tr><td class=outTable>");
      cacheDF600HTable();
      out("</td><td class=outTable>");
      hostPortTable();
      out("</td><td class=outTable>");
      trueCopyTable();
      out("</td></tr></table>\n<table><tr><td class=outTable>");
      bkTable();
      out("</td><td class=outTable>");
      upsTable();
      out("</td><td class=outTable>");
      controllerMode(2);
      out("</td><td class=outTable>");
      tcp700MicrocodeTable();
      out("</td></tr></table>\n");
      driveKeyTable();
      // The log fetch table is added only when parent is set.
      if (parent != null) out(device.showLogFetchTable());
    }
    out("<hr>\n</body></html>");
  }

  /** Resolves the device and its stored pc33, then writes the header and identification. */
  void processCommon() {
    // With a parent the device comes from the request; otherwise it is the one passed to the
    // buffer constructor. Either way the cast requires a DeviceDF.
    if (parent != null) device = (DeviceDF) parent.device();
    pc33 = device.getPageCode33();
    header("DF Storage Display: " + device.getModelText());
    identity(device);
    if (parent != null)
      out("<p><a href=\"/CGI-DFSIMPLETRACE?ref=" + device.getField(-4) + "\">Fetch simple trace</a></p>\n");
  }

  void errorTable() {
    out("<p><table border><caption><strong>Errors</strong></caption>\n<tr><th>Failures</th><td>"
        + HTTPService.encode(device.getField(4)) + "</td></tr>\n<tr><th>Last Change</th><td>"
        + HTTPService.encode(device.getField(5)) + "</td></tr>\n</table></p>\n");
  }

  private void table(int comp, String caption, String[] rows, String[] cols) {
    // component and metrics are fields rather than arguments because standardTable reads them.
    // Calling standardTable without table() first uses whichever component was set last.
    component = comp;
    metrics = pc33.getComponentMetrics(component);
    standardTable(caption, rows, cols);
  }

  void cacheDF600HTable() {
    table(1, "Cache", new String[] {null, "CTL-0", "CTL-1"}, new String[] {null, "Status"});
  }

  void hostPortTable() {
    table(3, "Host Ports", new String[] {null, "CTL-0", "CTL-1"}, new String[] {null});
  }

  void trueCopyTable() {
    table(6, "TrueCopy", new String[] {null}, new String[] {null, "Status"});
  }

  void upsTable() {
    table(9, "UPS", new String[] {null, "UPS 0", "UPS 1"}, new String[] {null, "Status"});
  }

  protected void bkTable() {
    table(11, "BK", new String[] {null}, new String[] {null, "Status"});
  }

  void controllerMode(int columns) {
    // Limits the column loops for this table only: with columns 2 and metrics.col 4, two columns
    // are drawn. The reset to 99 lifts the cap for later tables.
    maxCol = columns;
    table(10, "Controller Mode", new String[] {null, "CTL-0", "CTL-1"}, new String[] {null});
    maxCol = 99;
  }

  void driveKeyTable() {
    table(12, "Drive Keys", new String[] {null}, new String[] {null});
  }

  void tcp700MicrocodeTable() {
    byte[] b = device.getPageCodeXX(62);
    StringBuffer sb = new StringBuffer();
    // Keeps only bytes 32 to 126, dropping the others without a placeholder, and then trims the
    // ends.
    for (int i = 0; i < b.length; i++) if (b[i] >= 32 && b[i] < 127) sb.append((char) b[i]);
    out("<p><table border><caption><strong>Microcode</strong></caption>\n<tr><td>"
        + HTTPService.encode(sb.toString().trim()) + "</td></tr></table></p>\n");
  }

  void standardTable(String caption, String[] rowLabels, String[] colLabels) {
    standardTable(caption, rowLabels, colLabels, null);
  }

  /** Cells of the current component; order gives the text of a plain status value. */
  void standardTable(String caption, String[] rowLabels, String[] colLabels, String[] order) {
    out("<p><table border><caption><strong>" + caption + "</strong></caption>\n<tr><th></th>");
    // Columns run from 1 to the smaller of metrics.col and maxCol. Index 0 of the label arrays is
    // never read by these loops.
    for (int c = 1; c <= metrics.col && c <= maxCol; c++) out("<th>" + label(colLabels, c) + "</th>");
    out("</tr>\n");
    for (row = 1; row <= metrics.row; row++) {
      out("<tr><th>" + label(rowLabels, row) + "</th>");
      for (int c = 1; c <= metrics.col && c <= maxCol; c++) {
        int st = pc33.getComponent(component, row, c);
        String cell = "<br>";
        // 0x21 gives a tick and 0x22 or 0x222 a cross. Any other value indexes order when it is in
        // range, otherwise the cell is blank: with order {"off","on"}, 1 shows "on" and 5 shows a
        // blank cell.
        if (st == 0x21) cell = "<img src=\"tick.gif\">";
        else if (st == 0x22 || st == 0x222) cell = "<img src=\"cross.gif\">";
        else if (order != null && st >= 0 && st < order.length) cell = order[st];
        out("<td>" + cell + "</td>");
      }
      out("</tr>\n");
    }
    out("</table></p>\n");
  }

  private static String label(String[] labels, int i) {
    // Falls back to i-1 when the array is too short or holds null. With {null,"CTL-0","CTL-1"},
    // index 3 shows "2"; with {null}, every index i shows i-1, so the numbering starts at 0.
    return i < labels.length && labels[i] != null ? labels[i] : String.valueOf(i - 1);
  }
}
