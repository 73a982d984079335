package hds.hitrack.dfmon;

/**
 * Base of the web pages: writes the page body to the HTTP response, or to a
 * StringBuffer when the page is the body of a mail (then parent is null).
 */
abstract class Cgi {
  HTTPService parent;
  boolean paramsOK = true;
  private StringBuffer buffer;

  Cgi(HTTPService parent) {
    this.parent = parent;
  }

  Cgi(StringBuffer out) {
    buffer = out;
  }

  void out(String s) {
    if (parent != null) parent.out(s);
    else buffer.append(s);
  }

  /** The parameter, null if absent or when there is no request. */
  String pget(String name) {
    return parent == null ? null : parent.getParam(name);
  }

  /** The parameter, "" if absent; an absent one clears paramsOK. */
  String getNotNullParam(String name) {
    String v = pget(name);
    if (v != null) return v;
    paramsOK = false;
    return "";
  }

  /** True when the user holds every right of mask, else answers the no-rights page. */
  boolean checkUserRights(int mask) {
    if (parent == null) return true;
    SecurityLogonUser user = parent.getUser();
    if (user != null && user.checkRights(mask)) return true;
    parent.responseForm("noRights");
    return false;
  }

  /** The page head (on the web only) and the title line. */
  void header(String title) {
    if (parent != null)
      out("<html><head>\n<title>Hi-Track Monitor:" + title
          + "</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n"
          + "<p><a href=\"index.jlml\">Menu</a></p>\n");
    out("<h2>" + HTTPService.encode(title) + "</h2>\n");
  }

  /** The table of a device's common fields, with its modify link on the web. */
  void identity(Device d) {
    DevicePort p1 = d.getPort(1), p2 = d.getPort(2);
    String[][] rows = {{"Name", d.getField(0)}, {"Location", d.getField(1)}, {"Serial", d.getField(2)},
        {"Site ID", d.getField(3)}, {"Status", d.getField(4)}, {"Last Trigger", d.getField(5)},
        {"Address 1", p1 == null ? "" : p1.getName()}, {"Address 2", p2 == null ? "" : p2.getName()},
        {"Last Contact", Util.date2String(d.getDate(7), Util.displayTimestamp)},
        {"Last Good Poll", Util.date2String(d.getDate(8), Util.displayTimestamp)}};
    out("<table border>\n");
    for (int i = 0; i < rows.length; i++)
      out("<tr><th>" + rows[i][0] + "</th><td>" + HTTPService.encode(rows[i][1]) + "</td></tr>\n");
    out("</table>\n");
    if (parent != null)
      out("<p><a href=\"" + modDelPage(d.getStatus()) + ".jlml?ref=" + d.getField(-4) + "\">Modify or delete</a></p>\n");
  }

  /** The modify form of a device, chosen as CGI_ActDelMod's answer does. */
  static String modDelPage(int status) {
    if ((status & 0xf000) == 4096) return "ModDel";
    switch (status & 0xff0) {
      case 16: case 32: case 64: case 320: case 576: return "ModDelFibre";
      case 48: case 112: return "ModDelInrange";
    }
    return "ModDelSerial";
  }

  abstract void process();

  protected abstract String getCommand();
}
