package hds.hitrack.dfmon;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Base of the call-home agents (FTPclient, HttpsClient, SMTPclient, DialHome). The class keeps the
 * agents in the order they are tried, the queue of reports to send, the transfer history and the
 * sender thread. The sender stops after a report could not be sent by any agent, mails the
 * transport history and waits until restart() is called.
 */
abstract class CallHomeAgent {
  static Vector agents = new Vector();

  private static final int HISTORY_SIZE = 200;
  private static final long ONE_DAY_MS  = 24L * 60 * 60 * 1000;
  private static final LinkedList queue   = new LinkedList();   // local paths of reports to send
  private static final LinkedList history = new LinkedList();   // String[6], newest first
  private static Thread  sender = null;
  private static boolean halted = false;

  boolean enabled = false;
  String  directoryName = Config.getPString("FTPdirectory", "ftpDir");

  abstract boolean connect();
  abstract void disConnect();
  abstract String getDestination();
  abstract String getType();
  abstract boolean sendFile(ReportFile file);
  abstract void writeConfig(Vector vec);

  /**
   * 1-based; null when out of range.
   */
  static CallHomeAgent getAgent(int index) {
    synchronized (agents) {
      if (index < 1 || index > agents.size())
        return null;
      return (CallHomeAgent) agents.elementAt(index-1);
    }
  }

  /**
   * The leading number of a "n destination" selection text, 0 when there is none.
   */
  static int getDetailIndex(String chaSelect) {
    if (chaSelect == null)
      return 0;
    String s = chaSelect.trim();
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
      i++;
    try {return Integer.parseInt(s.substring(0, i));}
    catch (NumberFormatException e) {return 0;}
  }

  static void addAgent(CallHomeAgent agent) {
    agents.addElement(agent);
  }

  /**
   * Queues a report for the sender; called by ReportFile with its lock held, so it only queues.
   */
  static void addFile(String localPath) {
    synchronized (queue) {
      if (!queue.contains(localPath))
        queue.addLast(localPath);
      queue.notifyAll();
    }
  }

  /**
   * Called by Config for each line of the configuration file. The host line is the last line of
   * each agent's block (see writeConfig), so the agent is made there from the lines before it.
   */
  static void configLine(String key, String value) {
    CallHomeAgent agent = null;
    if (key.equalsIgnoreCase("FTPhost"))
      agent = new FTPclient(value);
    else if (key.equalsIgnoreCase("HTTPsHost"))
      agent = new HttpsClient(value);
    else if (key.equalsIgnoreCase("SMTPhost"))
      agent = new SMTPclient(value);
    else if (key.equalsIgnoreCase("DialNumber"))
      agent = new DialHome(value);
    if (agent != null)
      addAgent(agent);
  }

  /**
   * Starts the sender thread, which first queues the reports restored by ReportFile.initialise.
   */
  static synchronized void startSender() {
    if (sender != null && sender.isAlive())
      return;
    sender = new Thread(CallHomeAgent::sendLoop, "CallHomeSender");
    sender.setDaemon(true);
    sender.start();
  }

  /**
   * Lets a stopped sender try the queued reports again.
   */
  static void restart() {
    synchronized (queue) {
      halted = false;
      queue.notifyAll();
    }
    LogEntry.add(16101, "Call home transport restarted");
  }

  /**
   * The transfer history, newest first: time, agent type, destination (HTML-encoded), status,
   * text, report file name.
   */
  static String[][] getHistory() {
    synchronized (history) {
      return (String[][]) history.toArray(new String[history.size()][]);
    }
  }

  private static void sendLoop() {
    ReportFile[] pending = ReportFile.getOrderedList();
    for (int i = 0; i < pending.length; i++)
      addFile(pending[i].field(ReportFile.LOCALNAME));
    long nextClean = System.currentTimeMillis() + ONE_DAY_MS;
    try {
      while (true) {
        boolean send;
        synchronized (queue) {
          while ((queue.isEmpty() || halted) && System.currentTimeMillis() < nextClean)
            queue.wait(Math.max(1, nextClean - System.currentTimeMillis()));
          send = !halted;
        }
        if (System.currentTimeMillis() >= nextClean) {
          ReportFile.deleteOldFiles();
          nextClean = System.currentTimeMillis() + ONE_DAY_MS;
        }
        if (send)
          sendQueued();
      }
    } catch (InterruptedException e) {
      LogEntry.add(16202, "Call home sender stopped");
    }
  }

  /**
   * The queued reports that still exist, in queue order; vanished ones leave the queue.
   */
  private static Vector queuedReports() {
    Vector out = new Vector();
    ReportFile[] list = ReportFile.getList();
    synchronized (queue) {
      Object[] paths = queue.toArray();
      for (int p = 0; p < paths.length; p++) {
        ReportFile found = null;
        for (int i = 0; i < list.length && found == null; i++)
          if (paths[p].equals(list[i].field(ReportFile.LOCALNAME)))
            found = list[i];
        if (found == null)
          queue.remove(paths[p]);
        else
          out.addElement(found);
      }
    }
    return out;
  }

  /**
   * Tries the enabled agents in list order until every queued report is sent.
   */
  private static void sendQueued() {
    Vector files = queuedReports();
    if (files.isEmpty())
      return;
    boolean tried = false;
    Object[] list = agents.toArray();
    for (int a = 0; a < list.length && !files.isEmpty(); a++) {
      CallHomeAgent agent = (CallHomeAgent) list[a];
      if (!agent.enabled)
        continue;
      tried = true;
      if (!agent.connect())
        continue;
      Object[] toSend = files.toArray();
      for (int i = 0; i < toSend.length; i++) {
        ReportFile rf = (ReportFile) toSend[i];
        if (agent.sendFile(rf)) {
          files.removeElement(rf);
          synchronized (queue) {
            queue.remove(rf.field(ReportFile.LOCALNAME));
          }
          rf.delete();
        }
      }
      agent.disConnect();
    }
    if (files.isEmpty())
      return;
    synchronized (queue) {
      halted = true;
    }
    LogEntry.add(16603, tried ? "CALL HOME FAILED ON ALL AGENTS, "+files.size()+" REPORTS PENDING"
                              : "NO CALL HOME AGENT ENABLED, "+files.size()+" REPORTS PENDING");
    EmailUser mail = new EmailUser(EmailUser.CALLHOMEHISTORY);
    mail.report();
    LogEntry.add(16104, "Transport failure mail: "+mail.getResult());
  }

  /**
   * Records one transfer attempt in the history.
   */
  void addLogEntry(String status, String text, ReportFile file) {
    String[] entry = { Util.date2String(new Date(), Util.displayTimestamp), getType(), getDestination(),
                       status, text, file == null ? "" : new File(file.field(ReportFile.LOCALNAME)).getName() };
    synchronized (history) {
      history.addFirst(entry);
      if (history.size() > HISTORY_SIZE)
        history.removeLast();
    }
  }

  /**
   * The settings all agents share: only "enabled".
   */
  DtaConfigReturn checkConfig(HTTPService serve) {
    boolean on = "on".equalsIgnoreCase(serve.getParam("cfg_chaenabled"));
    boolean changed = on != enabled;
    enabled = on;
    return new DtaConfigReturn(changed);
  }

  /**
   * Appends the common rows and closes the table the subclass opened.
   */
  void getDetailConfig(StringBuffer sb) {
    sb.append("<tr> <th>Enabled:</th>");
    sb.append("<td><input type=\"checkbox\" name=\"cfg_chaenabled\"");
    if (enabled) sb.append(" checked ");
    sb.append("></input></td></tr>\n");
    sb.append("</table></p>\n");
  }

  /**
   * Appends one option per security entry name and closes the select the caller opened.
   */
  void getDetailConfigSecurity(StringBuffer sb, String[] names, String selected) {
    sb.append(HtmlData.options(names, selected)).append("</select></td></tr>\n");
  }

  /**
   * Appends a table row with a text input of the given name, value and size.
   */
  static void row(StringBuffer sb, String title, String name, String value, int size) {
    sb.append("<tr> <th>"+title+"</th>");
    sb.append("<td><input type=\"text\" name=\""+name+"\" value=\""+HTTPService.encode(value));
    sb.append("\" size=\""+size+"\" maxlength=\""+size+"\"></input></td></tr>\n");
  }
}
