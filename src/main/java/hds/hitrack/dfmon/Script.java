package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;

/**
 * A log fetch: runs the script file scriptDirectory/name against the device's port 1 host over
 * telnet (port TelnetPort), one script line sent at each prompt, saves the screen lines to an output file in
 * scriptDirectory, named by script, device record and time, and adds the run to the ScriptIndex.
 */
final class Script implements Runnable {
  private Device device;
  private String scriptName;
  private String reason;
  private String reference = "";
  private String result = "";

  Script(Device dev, String scriptName, String reason) {
    this.device = dev;
    this.scriptName = scriptName;
    this.reason = reason;
  }

  /** Runs the script in the background. */
  void start() {
    Thread thread = new Thread(this, "Script");
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    String dir = Config.getPString("scriptDirectory", "scripts");
    reference = scriptName + '_' + device.getField(-4) + '_' + Util.date2String(new Date(), Util.fileTimeName) + ".out";
    TelnetClient telnet = new TelnetClient();
    try (BufferedReader script = new BufferedReader(new FileReader(new File(dir, scriptName)));
         PrintWriter out = new PrintWriter(new FileWriter(new File(dir, reference)))) {
      String host = new IpAddressPort(device.getPort(1).getName(), 0).ipAddress;
      if (!telnet.connect(host + ':' + Config.getPint("TelnetPort", 23))) {
        result = "Connect Failed";
      } else {
        String line;
        while ((line = script.readLine()) != null) {
          telnet.getPrompt();
          while (telnet.dataAvailable()) out.println(telnet.consumeLine());
          Date sent = new Date();
          telnet.send(line);
          // the prompt still stands until the answer starts: wait for it, 9 seconds at most
          for (int i = 0; i < 90 && telnet.lastIn.before(sent); i++) Util.sleep(100);
        }
        String prompt = telnet.getPrompt();
        while (telnet.dataAvailable()) out.println(telnet.consumeLine());
        out.println(prompt);
        result = "Completed";
      }
    } catch (IOException e) {
      result = "Failed: " + e;
    } finally {
      telnet.close();
    }
    LogEntry.add(33110, "Script " + scriptName + " for " + device.getField(-2) + ": " + result);
    ScriptIndex.addIndex(device, this);
  }

  /** 1 output reference, 2 script name, 3 run reason, 4 result. */
  String getField(int n) {
    switch (n) {
      case 1: return reference;
      case 2: return scriptName;
      case 3: return reason;
      case 4: return result;
      default: return "";
    }
  }

  /** HTML table of the fetches indexed for this device. */
  static String logFetchTable(Device dev) {
    StringBuffer buf = new StringBuffer("<table border=1><tr><th>Time</th><th>Script</th>"
        + "<th>Reason</th><th>Result</th><th>Output</th></tr>\n");
    int[] cols = {ScriptIndex.FIELD_TIMESTAMP, ScriptIndex.FIELD_SCRIPTTYPE,
                  ScriptIndex.FIELD_RUNREASON, ScriptIndex.FIELD_RESULT, ScriptIndex.FIELD_REFERENCE};
    for (Iterator it = ScriptIndex.read().iterator(); it.hasNext(); ) {
      ScriptIndex entry = (ScriptIndex) it.next();
      if (!entry.fetch(ScriptIndex.FIELD_NAME).equals(dev.getField(0))) continue;
      buf.append("<tr>");
      for (int i = 0; i < cols.length; i++)
        buf.append("<td>").append(HTTPService.encode(entry.fetch(cols[i]))).append("</td>");
      buf.append("</tr>\n");
    }
    return buf.append("</table>\n").toString();
  }
}
