/*
 * Each check box present as a parameter gets a heading and the layout text of its sub-object
 * classes. A datastore parameter passes layout kind 0 to showLayout; otherwise kind 1 is passed.
 */
package hds.hitrack.dfmon;

/**
 * Answers the About page's show-layouts form: each selected device type's
 * report layouts, or its DataStore record layouts when "datastore" is ticked.
 */
final class CGI_ShowLayouts extends Cgi {
  /**
   * Parameter names of the check boxes, also printed as headings in this order.
   */
  private static final String[] BOXES = {"adic", "archivas", "brocade", "cisco", "inrange", "mcdata", "mcd10k",
      "mcdips", "netapp", "titan", "df700", "df600h", "df600", "df500"};

  CGI_ShowLayouts(HTTPService parent) {
    super(parent);
  }

  protected String getCommand() {
    return "Show Layouts";
  }

  void process() {
    int type = pget("datastore") != null ? 0 : 1;
    header(type == 0 ? "DataStore Layouts" : "Report Layouts");
    for (int i = 0; i < BOXES.length; i++) {
      if (pget(BOXES[i]) == null) continue;
      out("<h3>" + BOXES[i] + "</h3>\n");
      switch (BOXES[i]) {
        // A type with several sub-object classes prints their layouts one after another.
        case "archivas": out(ArchivasNode.showLayout(type) + ArchivasStorage.showLayout(type)); break;
        case "brocade": out(BrocadeSensor.showLayout(type)); break;
        case "cisco": out(EntityMib.showLayout(type)); break;
        case "inrange": out(FcConnRevision.showLayout(type)); break;
        case "mcdata": out(Es1000Port.showLayout(type)); break;
        case "mcdips":
          out(McdNishanFan.showLayout(type) + McdNishanPs.showLayout(type) + McdNishanPort.showLayout(type));
          break;
        // Selected names with no case here print a fixed notice instead.
        default: out("<p>No layout available for this type.</p>\n");
      }
    }
    out("<hr>\n</body></html>");
  }
}
