package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The settings: "key = value" lines of the settings file over built-in defaults. Keys are not
 * case sensitive. Keys the program does not know are kept and written back.
 */
final class Config {
  /** Built-in defaults: the settings a new call-home agent starts from (edited on its form). */
  private static final String[][] DEFAULTS = {
    {"ftpHost", "NOT_SET"}, {"ftpPort", "21"}, {"ftpUserName", "NOT_SET"}, {"ftpPassword", "NOT_SET"},
    {"ftpAccount", ""}, {"ftpPassive", "yes"}, {"ftpLocalInterface", "NOT_SET"}, {"FTPSocksId", "None"},
    {"ftpSslId", "None"}, {"FTPsoHost", ""}, {"FTPsoPort", "-1"}, {"FTPsslStartMode", "0"},
    {"CallHomeEnabled", "no"}, {"httpsHost", "NOT_SET"}, {"httpsPort", "443"}, {"HttpsCertRE", ""}};
  private static final LinkedHashMap<String, ConfigBase> items = new LinkedHashMap<String, ConfigBase>();
  private static String fileName = "dfmon.cfg";
  private static volatile int debugFlags;
  private static volatile long lastChange = System.currentTimeMillis();
  private static long checkId = System.currentTimeMillis() % 1000000;
  private static long savedCheckId = checkId;

  private Config() {}

  /** Reads the settings file; each line is also handed to CallHomeAgent.configLine. */
  static void load(String file) {
    synchronized (Config.class) {
      fileName = file;
      items.clear();
      for (int i = 0; i < DEFAULTS.length; i++)
        items.put(DEFAULTS[i][0].toLowerCase(), new ConfigBase(DEFAULTS[i][0], DEFAULTS[i][1], 0x100));
    }
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        int eq = line.indexOf('=');
        if (line.startsWith("#") || eq < 1) continue;
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        item(key, 0).setNowData(value);
        try {
          CallHomeAgent.configLine(key, value);
        } catch (RuntimeException e) {
          LogEntry.add(502, "Setting " + key + " not taken by call-home: " + e);
        }
      }
    } catch (IOException e) {
      LogEntry.add(501, "Settings file " + file + " not read: " + e);
    }
    changed(null);
  }

  private static synchronized ConfigBase find(String key) {
    return items.get(key.toLowerCase());
  }

  private static synchronized ConfigBase item(String key, int flags) {
    ConfigBase c = items.get(key.toLowerCase());
    if (c == null) {
      c = new ConfigBase(key, null, flags);
      items.put(key.toLowerCase(), c);
    }
    return c;
  }

  /** Notes a change; a change of Debug resets the debug mask. */
  static void changed(ConfigBase c) {
    lastChange = System.currentTimeMillis();
    if (c == null || c.getName().equalsIgnoreCase("Debug")) {
      debugFlags = getPint("Debug", 0);
    }
  }

  static String getPString(String key) throws DF_Exception {
    ConfigBase c = find(key);
    if (c == null) throw new DF_Exception("No setting " + key);
    return c.getNowValue();
  }

  static String getPString(String key, String dflt) {
    ConfigBase c = find(key);
    return c == null ? dflt : c.getNowValue();
  }

  static int getPint(String key) throws DF_Exception {
    String v = getPString(key);
    try {
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw new DF_Exception("Setting " + key + " is not a number: " + v);
    }
  }

  static int getPint(String key, int dflt) {
    try {
      return getPint(key);
    } catch (DF_Exception e) {
      return dflt;
    }
  }

  /** The built-in default of a setting. */
  static String getDefault(String key) throws DF_Exception {
    ConfigBase c = find(key);
    if (c == null || !c.hasDefault()) throw new DF_Exception("No default for " + key);
    return c.getDefaultValue();
  }

  /** Sets a value in memory only. */
  static void set(String key, String value) {
    item(key, 0x100).setNow(value);
  }

  /** True when every bit of mask is set in the Debug setting. */
  static boolean debug(int mask) {
    return (debugFlags & mask) == mask;
  }

  static boolean changedSince(Date d) {
    return lastChange > d.getTime();
  }

  static synchronized Enumeration getItemEnumerator() {
    return new Vector(items.values()).elements();
  }

  static boolean checkForEnd(Enumeration e) {
    return e.hasMoreElements();
  }

  static ConfigBase getNextItem(Enumeration e) {
    return (ConfigBase) e.nextElement();
  }

  /** The token the configuration forms carry. */
  static synchronized String getCheckId() {
    return String.valueOf(checkId);
  }

  /** Accepts a form carrying the current token, and moves the token on. */
  static synchronized boolean check_checkId(String id) {
    if (!getCheckId().equals(id)) return false;
    savedCheckId = checkId++;
    return true;
  }

  /** Takes the token back when an accepted form changed nothing. */
  static synchronized void restoreCheckId() {
    checkId = savedCheckId;
  }

  /** Writes the settings file: the settings it holds, then each call-home agent's block. */
  static void writeFile() {
    Vector agentLines = new Vector();
    for (int i = 0; i < CallHomeAgent.agents.size(); i++)
      ((CallHomeAgent) CallHomeAgent.agents.elementAt(i)).writeConfig(agentLines);
    HashSet<String> agentKeys = new HashSet<String>();
    for (Object line : agentLines) {
      String s = line.toString();
      agentKeys.add(s.substring(0, Math.max(0, s.indexOf('='))).trim().toLowerCase());
    }
    synchronized (Config.class) {
      try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
        out.println("# HitDFmon settings: key = value (keys are not case sensitive)");
        for (ConfigBase c : items.values()) {
          if (c.inFile() && !agentKeys.contains(c.getName().toLowerCase()))
            out.println(c.getName() + " = " + c.getFileValue());
        }
        for (Object line : agentLines) out.println(line);
      } catch (IOException e) {
        LogEntry.add(503, "Settings file " + fileName + " not written: " + e);
      }
    }
    changed(null);
    LogEntry.add(104, "Settings written to " + fileName);
  }
}
