/*
 * Builds the HTML pieces of the web pages (option lists, the call-home agent table, the
 * configuration table) and the text each template hook resolves to. hook splits the hook at its
 * first colon, dispatches on the key and passes stored or requested text through
 * HTTPService.encode. The device hooks read hs.device(); port, nic, enabled and secids first check
 * for a ref parameter and fall back to defaults without one, while dev does not check.
 */
package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

/**
 * HTML pieces for the web pages, and the ${hook:arg} values of the .jlml templates.
 */
final class HtmlData {
  private HtmlData() {}

  /** The option elements of the local interfaces; NOT_SET means any. */
  static String buildNicList(String selected) {
    // The "(any)" option comes first and is the one preselected when selected is NOT_SET.
    StringBuffer sb = new StringBuffer(option("NOT_SET", "(any)", selected));
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Interfaces that are down are skipped; each address of an up interface becomes one
        // option, valued by the address and labelled with the interface name plus the address.
        if (!ni.isUp()) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses()))
          sb.append(option(a.getHostAddress(), ni.getName() + " " + a.getHostAddress(), selected));
      }
    } catch (java.io.IOException e) {
      // The list built so far is still returned, so it holds at least the "(any)" option.
      LogEntry.add(41605, "FAILED TO LIST INTERFACES - " + e);
    }
    return sb.toString();
  }

  static String option(String value, String text, String selected) {
    // The selected attribute is added only on an exact string match with selected.
    return "<option value=\"" + HTTPService.encode(value) + "\"" + (value.equals(selected) ? " selected" : "")
        + ">" + HTTPService.encode(text) + "</option>\n";
  }

  static String options(String[] values, String selected) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < values.length; i++) sb.append(option(values[i], values[i], selected));
    return sb.toString();
  }

  /**
   * The text a template hook stands for; null when the user lacks the rights it asks. Hooks:
   * rights:MASK, user, preferred (the default logon user), param:NAME, cfg:KEY, checkid, cfgitems,
   * chaselect / agents / agent (the selected call-home agent), and for the device named by ref:
   * dev:FIELD, port:N, nic:N, enabled, secids.
   */
  static String hook(HTTPService hs, String h) {
    // For example "dev:3" gives key "dev" and arg "3", and "user" gives key "user" and arg "".
    int c = h.indexOf(':');
    String key = c < 0 ? h : h.substring(0, c), arg = c < 0 ? "" : h.substring(c + 1);
    boolean hasRef = hs.getParam("ref") != null;
    switch (key) {
      case "rights":
        // Integer.decode also takes hex masks such as "0x10"; a null return stands for missing
        // rights, including when no user is logged on.
        return hs.getUser() != null && hs.getUser().checkRights(Integer.decode(arg)) ? "" : null;
      case "user":
        return hs.getUser() == null ? "" : HTTPService.encode(hs.getUser().getName());
      case "preferred":
        // The first logon user holding the PREFERRED right wins; without one the hook is empty.
        String[] users = SecurityList.getList(2);
        for (int i = 0; i < users.length; i++)
          if (((SecurityLogonUser) SecurityList.getInstance(users[i])).checkRights(SecurityLogonUser.PREFERRED))
            return HTTPService.encode(users[i]);
        return "";
      case "param":
        return HTTPService.encode(hs.getParam(arg));
      case "cfg":
        return HTTPService.encode(Config.getPString(arg, ""));
      case "checkid":
        return HTTPService.encode(Config.getCheckId());
      case "cfgitems":
        return configItems();
      case "chaselect":
        CallHomeAgent a = CallHomeAgent.getAgent(agentIndex(hs));
        // For example agent 2 yields "2 " followed by its destination after Util.noSpaces.
        return a == null ? "" : agentIndex(hs) + " " + Util.noSpaces(a.getDestination());
      case "agents":
        return agentList(agentIndex(hs));
      case "agent":
        StringBuffer sb = new StringBuffer();
        a = CallHomeAgent.getAgent(agentIndex(hs));
        if (a != null) a.getDetailConfig(sb);
        return sb.toString();
      case "dev":
        // The argument is a field number; a non-numeric argument makes parseInt throw.
        return HTTPService.encode(hs.device().getField(Integer.parseInt(arg)));
      case "port":
        DevicePort p = hasRef ? hs.device().getPort(Integer.parseInt(arg)) : null;
        return p == null ? "" : HTTPService.encode(p.getName());
      case "nic":
        p = hasRef ? hs.device().getPort(Integer.parseInt(arg)) : null;
        // With no ref or no such port, NOT_SET preselects "(any)".
        return buildNicList(p == null ? "NOT_SET" : p.getLocal());
      case "enabled":
        // The box is unchecked only for an existing device whose low status nibble is 3; a new
        // device's form starts checked.
        return hasRef && (hs.device().getStatus() & 0xf) == 3 ? "" : "checked";
      case "secids":
        // A new device (no ref) gets "public" preselected, an existing one its field 15.
        return options(SecurityList.getList(SecurityList.SNMP_TYPES), hasRef ? hs.device().getField(15) : "public");
    }
    // Unknown keys give an empty string rather than null, so they never read as missing rights.
    return "";
  }

  /** The selected call-home agent: the one in text slot 1, else the first. */
  private static int agentIndex(HTTPService hs) {
    int n = CallHomeAgent.getDetailIndex(hs.getResponseText(1));
    // Indexes are counted from 1, so a result of 0 or below selects agent 1.
    return n < 1 ? 1 : n;
  }

  private static String agentList(int selected) {
    StringBuffer sb = new StringBuffer("<table border><tr><th>Select</th><th>Type</th><th>Destination</th>"
        + "<th>Enabled</th><th>Move to first</th></tr>\n");
    Object[] agents = CallHomeAgent.agents.toArray();
    // Rows are numbered from 1 to match agentIndex, hence agents[i - 1].
    for (int i = 1; i <= agents.length; i++) {
      CallHomeAgent a = (CallHomeAgent) agents[i - 1];
      sb.append("<tr><td><input type=\"radio\" name=\"CHAINDEX\" value=\"" + i + "\"" + (i == selected ? " checked" : "")
          + "> " + i + "</td><td>" + a.getType() + "</td><td>" + a.getDestination() + "</td><td>" + (a.enabled ? "yes" : "no")
          + "</td><td><input type=\"checkbox\" name=\"chareorder\" value=\"" + i + "\"></td></tr>\n");
    }
    return sb.append("</table>\n").toString();
  }

  /** One cfg_NAME input row for each configuration item shown on the base page. */
  private static String configItems() {
    StringBuffer sb = new StringBuffer("<table border><tr><th>Item</th><th>Value</th><th>Default</th></tr>\n");
    Enumeration e = Config.getItemEnumerator();
    while (Config.checkForEnd(e)) {
      ConfigBase item = Config.getNextItem(e);
      // Items with flag 0x100 set are not shown.
      if ((item.getFlags() & 0x100) != 0) continue;
      sb.append("<tr><td>" + HTTPService.encode(item.getName()) + "</td><td><input type=\"text\" name=\"cfg_"
          + HTTPService.encode(item.getName()) + "\" value=\"" + HTTPService.encode(item.getNowValue())
          + "\" size=\"40\"></td><td>" + HTTPService.encode(item.getDefaultValue()) + "</td></tr>\n");
    }
    return sb.append("</table>\n").toString();
  }
}
