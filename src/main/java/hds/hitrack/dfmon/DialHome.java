package hds.hitrack.dfmon;

import java.util.Vector;

/**
 * Call-home agent for a dial-up line. A modem is a device this monitor does not drive, so the
 * agent can be configured like the others but its connect always reports that no line is
 * available, and the next agent is tried.
 */
final class DialHome extends CallHomeAgent {
  private String number;

  DialHome() {
    this("NOT_SET");
  }

  DialHome(String target) {
    number  = target;
    enabled = Config.getPString("CallHomeEnabled", "no").equalsIgnoreCase("yes");
  }

  DtaConfigReturn checkConfig(HTTPService serve) {
    boolean changed = false;
    String tmp = serve.getParam("cfg_dialnumber");
    if (tmp != null && !number.equals(tmp)) {
      number = tmp;
      changed = true;
    }
    if (super.checkConfig(serve).hasChanged)
      changed = true;
    return new DtaConfigReturn(changed);
  }

  boolean connect() {
    LogEntry.add(55501, "No dial-up line available to call "+number);
    addLogEntry("CONNECT FAIL", "No dial-up line available", null);
    return false;
  }

  void disConnect() {
  }

  String getDestination() {
    return HTTPService.encode(number);
  }

  void getDetailConfig(StringBuffer sb) {
    sb.append("<p>Detail configuration for Dial-up Agent selected in list above.</p>");
    sb.append("<p><table>\n");
    row(sb, "Phone Number:", "cfg_dialnumber", number, 40);
    super.getDetailConfig(sb);
  }

  String getType() {
    return "DialUp";
  }

  boolean sendFile(ReportFile file) {
    addLogEntry("SEND FAIL", "No dial-up line available", file);
    return false;
  }

  void writeConfig(Vector vec) {
    vec.addElement("CallHomeEnabled  = " + (enabled ? "yes" : "no"));
    vec.addElement("DialNumber       = " + number);
  }
}
