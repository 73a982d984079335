/*
 * Applies configuration forms posted by users with the config-change right. process() first checks
 * the posted check value against Config, then dispatches on pageName: baseCfg and localTcp update
 * plain config items, and configDta manages call-home agents. If anything changed, the config file
 * is written; otherwise the check id is restored. The page named by pageName is then returned,
 * unless an agent check has already sent a failure page.
 */
package hds.hitrack.dfmon;

import java.util.Enumeration;

final class CGI_BaseCfg extends Cgi {
  private static final int LOG_BASE = 4000;
  private boolean basic = true;
  private boolean changed = false;
  private boolean responded = false;
  private int agentIndex, index;
  private CallHomeAgent agent;
  private String configKey, value, currentValue, fileKey;
  private String spare, chaSelect, submit, chaNewType;
  private Enumeration items;
  private ConfigBase item;
  private int pass = 0;

  CGI_BaseCfg(HTTPService parent) {
    super(parent);
  }

  /**
   * Compares each config item not flagged 0x100 with its posted cfg_ value and skips items with no
   * posted value. A file_ parameter of the same name switches both the comparison and the update
   * to the file value. A blank entry resets the item to its default, but an empty value counts as
   * no change when the current value is already the default. Always returns true.
   */
  boolean checkBasic() {
    items = Config.getItemEnumerator();

    while (Config.checkForEnd(items)) {
      item = Config.getNextItem(items);
      if ((item.getFlags() & 0x100) != 0) continue;
      configKey = new String("cfg_"+item.getName()); // used as a Hashtable key
      value = pget(configKey);
      if (value == null) continue;
      if (Config.debug(4)) {
        LogEntry.add(4401,"Checking Config Item "+configKey+": "+value);
      }
      fileKey = pget("file_"+configKey.substring(4));
      if (fileKey == null) {
        currentValue = item.getNowValue();
      } else {
        currentValue = item.getFileValue();
      }
      if (!currentValue.equals(value) && !(value.length() < 1 && currentValue.equals(item.getDefaultValue()))) {
        if (value.trim().equals("")) item.setDefault();
        else if (fileKey != null) item.setFileData(value);
        else item.setNowData(value);
        changed = true;
      }
    }
    return true;
  }

  /**
   * Applies the Call Home Agent settings: checks the selected agent's
   * configuration, creates a new agent or moves one to the front, and
   * sets the detail response text for the agent shown next.
   */
  private void processConfigDta() {
    chaSelect = pget("CHA-SELECT");
    value = pget("CHAINDEX");
    agentIndex = CallHomeAgent.getDetailIndex(chaSelect);

    agent = CallHomeAgent.getAgent(agentIndex);
    if (agent != null) {
      DtaConfigReturn dcr = agent.checkConfig(parent);
      changed = dcr.hasChanged;
      if (!dcr.successful) {
        parent.responseForm(dcr.failurePage);
        responded = true;
      }
    }

    try {
      index = Integer.parseInt(value);
    } catch (NumberFormatException n) {
      // A missing or non-numeric CHAINDEX falls back to agent 1; Integer.parseInt also throws this
      // exception for null.
      index = 1;
    }
    submit = pget("submit");
    chaNewType = pget("chaNewType");
    if (submit.equalsIgnoreCase("create")) {
      changed = true;
      if (chaNewType.equalsIgnoreCase("ftp")) {
        CallHomeAgent.addAgent(new FTPclient());
      } else if (chaNewType.equalsIgnoreCase("smtp")) {
        CallHomeAgent.addAgent(new SMTPclient());
      } else if (chaNewType.equalsIgnoreCase("dialup")) {
        CallHomeAgent.addAgent(new DialHome());
      } else if (chaNewType.equalsIgnoreCase("http")) {
        CallHomeAgent.addAgent(new HttpsClient());
      }
      // After the add, the detail shown next is the agent whose index equals the list size.
      index = CallHomeAgent.agents.size();
    }
    value = pget("chareorder");
    if (value != null) {
      LogEntry.add(4102,"Performing Re-Order for index "+value);
      agent = CallHomeAgent.getAgent(Integer.parseInt(value));
      if (agent != null) {
        changed = true;
        // Removing and then inserting at 0 moves the chosen agent to the front without duplicating
        // it.
        CallHomeAgent.agents.removeElement(agent);
        CallHomeAgent.agents.insertElementAt(agent,0);
      }
    }
    agent = CallHomeAgent.getAgent(index);
    if (agent != null) {
      parent.setResponseText(1,
        String.valueOf(index)+' '+Util.noSpaces(agent.getDestination()));
    }
  }

  protected String getCommand() {
    return "Configuration";
  }

  void process() {
    String check = pget("cfg_CheckValue");
    String pageName = pget("pageName");

    if (!checkUserRights(SecurityLogonUser.CHANGECONFIG)) return;

    if (!Config.check_checkId(check)) {
      parent.responseForm("configCheck");
      return;
    }
    if ("baseCfg".equals(pageName)) {
      checkBasic();
    } else if ("configDta".equals(pageName)) {
      processConfigDta();
    } else if ("localTcp".equals(pageName)) {
      checkBasic();
    } else {
      LogEntry.add(4604, "BAD PAGENAME! = "+pageName);
      // With this fallback neither update path ran, so changed stays false and the check id is
      // restored.
      pageName = "formError";             // reply with the form error page
    }
    if (changed) Config.writeFile();
    else Config.restoreCheckId();  // nothing changed, restore original value

    if (pageName.equals("configPasswords")) {
      if (changed) {
        parent.responseForm("passwordChangeOK");
      }
      return;
    }
    // responded is set only when an agent check failed, which prevents a second page after its
    // failure page.
    if (!responded) parent.responseForm(pageName);
  }
}
