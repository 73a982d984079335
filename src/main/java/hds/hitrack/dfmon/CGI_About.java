/*
 * Builds the About page for the parent HTTP service. The constructor reads the version, start time
 * and feature set from Config. process() then writes the status code and a table of the version,
 * start time, logged-on user, JVM version, host OS and memory, followed by an optional form. That
 * form, which posts to /CGI-SHOWLAYOUTS with one checkbox per layout type, appears only when the
 * FeatureSet setting contains "hdstrc" in any letter case.
 */
package hds.hitrack.dfmon;

final class CGI_About extends Cgi {
  private String version;
  private String startTime;
  /**
   * Shown in place of any value missing from Config, and as the user ID when no user is logged on.
   */
  static final String unknown = "*unknown*";
  /**
   * Static, so every construction overwrites it for all instances; showLayouts reads it to decide
   * whether the form is written.
   */
  static boolean trc = false;
  
  CGI_About(HTTPService parent) {
    super(parent);
    version = Config.getPString("Version",unknown);
    startTime = Config.getPString("StartTime",unknown);
    // Lower-casing first makes the match case-insensitive, e.g. a FeatureSet of "X,HDSTRC" enables
    // the layout form.
    trc =  (Config.getPString("FeatureSet","").
           toLowerCase().indexOf("hdstrc") >= 0);
  }

  protected String getCommand() {
    return "About";
  }

  void process() {
    parent.responseCode(200);
    // A lone CRLF is sent ahead of the markup, since a blank line separates HTTP headers from the
    // body.
    out("\r\n");
    out("\n<html><head>\n" +
        "<title>Hi-Track Monitor:"+getCommand()+
        "</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n"); 
      
    out("<h2>About Hi-Track Monitor</h2>\n");
    out("<hr><table border=\"0\">\n");
    out("<tr><th>Hi-Track Monitor Version</th><td>"+version+"</td>"+
        "</tr>\n");
    out("<tr><th>Monitor Started</th><td>"+startTime+"</td>"+
        "</tr>\n");
    SecurityLogonUser user = parent.getUser();
    String userId=unknown;
    if (user != null) {
      userId = user.field(SecurityLogonUser.USERNAME);
    }
    out("<tr><th>User ID</th><td>"+userId+"</td>"+
        "</tr>\n");
    String jvmLevel = System.getProperty("java.vm.version");
    out("<tr><th>Java VM</th><td>"+jvmLevel+"</td>"+
        "</tr>\n");
    String osLevel = System.getProperty("os.name")
                  +" "+System.getProperty("os.version");
    out("<tr><th>Host OS</th><td>"+osLevel+"</td>"+
        "</tr>\n");
    Runtime r = Runtime.getRuntime(); 
    StringBuffer sb = new StringBuffer();
    // Both figures come from the running JVM and are integer-divided by 1,048,576, so 10,485,759
    // free bytes shows as 9Mb.
    sb.append(r.freeMemory()/(1024L*1024L)).append("Mb/").append(r.totalMemory()/(1024L*1024L)).append("Mb");
    out("<tr><th>Storage (free/total)</th><td>"+sb.toString()+"</td>"+
        "</tr>\n");
    out("</table><hr></body></html>\n");
    
    showLayouts();
 
    out("<p>Copyright Hitachi Data Systems, 2001-2007</p>"); 
  }
  
  /**
   * The name becomes the form field posted to the layout handler; under HTML rules an unchecked
   * box sends nothing.
   */
  private void addCheckbox(String name, String text)
  {
    out("<input type=\"checkbox\" name=\""
      +name+"\"></input>"
      +text+"\n");
  }

 private void showLayouts() {
   if (!trc) return;
   
   out("<h2>Show Layouts</h2>\n");
   out("<p>Show Report File formats (layouts) for the selected device types\n");
   out("<br>Select devices using the check-boxes and then clicking 'Show'.</p>\n");
   out("<p>Alternately, DataStore record formats may be shown.</p>\n");
   out("<form method=post action=\"/CGI-SHOWLAYOUTS\">\n");
  out("<p>");
  addCheckbox("datastore", "DataStore Format");
  out("</p><p>");
  addCheckbox("adic", "Adic");
  addCheckbox("archivas", "Archivas");
  addCheckbox("brocade", "Brocade");
  addCheckbox("cisco", "Cisco");
  addCheckbox("inrange", "CNT / Inrange");
  addCheckbox("mcdata", "McData");
  addCheckbox("mcd10k", "MCD10K");
  addCheckbox("mcdips", "McData IPS (Nishan)");
  addCheckbox("netapp", "NetApp");
  addCheckbox("titan", "Titan");
  out("</p><p>");
  // Display names for these four types come from Config, with the defaults given here, followed by
  // the fixed type code in parentheses.
  addCheckbox("df700", Config.getPString("DF700name","AMS")+" (DF700)");
  addCheckbox("df600h", Config.getPString("DF600Hname","9580")+" (DF600H)");
  addCheckbox("df600", Config.getPString("DF600name","9500")+" (DF600) ");
  addCheckbox("df500", Config.getPString("DF500name","9200")+" (DF500) ");
  out("</p>");
  out("<p><input type=\"submit\" value=\"Show\" </input>\n");
  out("<input type=\"reset\" value=\"Reset\"></input>\n");
  out("</p>");
  out("</form>\n");
  out("<hr>\n");
}
}
