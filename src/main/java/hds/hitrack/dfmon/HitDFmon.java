package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Vector;

/**
 * The monitor's start: java -jar hitdfmon.jar [cfgfile], or -export FILE / -import FILE
 * [cfgfile] to write or read the device list as CSV and exit. After the start the main thread
 * watches the registered daemons and restarts one that has died.
 */
public final class HitDFmon {
  static final String VERSION = "1.0";
  static final HitDFmon INSTANCE = new HitDFmon();
  private static final long WATCH_MS = 10000;
  private final Vector daemons = new Vector();

  private HitDFmon() {}

  public static void main(String[] args) {
    String option = args.length > 0 && args[0].startsWith("-") ? args[0] : null;
    int next = option == null ? 0 : 2;
    if (option != null && (args.length < 2 || !(option.equals("-export") || option.equals("-import")))) {
      System.err.println("usage: java -jar hitdfmon.jar [-export FILE | -import FILE] [cfgfile]");
      System.exit(2);
    }
    String cfg = args.length > next ? args[next] : "dfmon.cfg";
    if (option != null) {
      Config.load(cfg);
      LogEntry.open();
      DataStore.open(Config.getPString("RecordFile", "dfmon.dat"));
      if (option.equals("-export")) new ImpExport().exportDevices(args[1]);
      else {
        SecurityList.initialise();                // the security items the import names or adds
        new ImpExport().importDevices(args[1]);
        SecurityList.store();
      }
      LogEntry.writeOut();
      DataStore.close();
      System.exit(0);
    }
    start(cfg);
    INSTANCE.watch();
  }

  /** Loads the settings and starts every service; returns once all are started. */
  static void start(String cfgFile) {
    Config.load(cfgFile);
    LogEntry.open();
    Config.set("Version", VERSION);
    Config.set("StartTime", Util.date2String(new Date(), Util.displayTimestamp));
    LogEntry.add(100, "HitDFmon " + VERSION + " starting with settings " + cfgFile);
    Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
      public void run() {
        LogEntry.add(199, "HitDFmon stopping");
        DataStore.close();
        LogEntry.writeOut();
        LogEntry.close();
      }
    });
    DataStore.open(Config.getPString("RecordFile", "dfmon.dat"));
    SecurityList.initialise();
    LogEntry.add(106, "Secret store loaded");
    ReportFile.initialise();
    LogEntry.add(102, "Report store loaded");
    HTTPService.initialise();
    LogEntry.add(103, "Web service started on port " + Config.getPint("HTTPport", 8080));
    CmdInterface.initialise();
    PollControl.initialise();
    CallHomeAgent.startSender();
    LogEntry.add(105, "Call-home sender started, " + CallHomeAgent.agents.size() + " agents");
  }

  /** A daemon the watchdog restarts when it dies. */
  void registerDaemonThread(Restartable daemon) {
    if (!daemons.contains(daemon)) daemons.addElement(daemon);
  }

  private void watch() {
    while (true) {
      Util.sleep(WATCH_MS);
      for (int i = 0; i < daemons.size(); i++) {
        Restartable daemon = (Restartable) daemons.elementAt(i);
        if (daemon.checkForRestart()) {
          LogEntry.add(230, "Restarting daemon " + daemon.getClass().getSimpleName() + ": "
              + (daemon.start() ? "ok" : "FAILED"));
        }
      }
    }
  }
}
