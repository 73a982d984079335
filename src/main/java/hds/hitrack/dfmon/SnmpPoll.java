package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Snmpmgr;
import ipworks.SnmpmgrBadPacketEvent;
import ipworks.SnmpmgrDiscoveryRequestEvent;
import ipworks.SnmpmgrDiscoveryResponseEvent;
import ipworks.SnmpmgrErrorEvent;
import ipworks.SnmpmgrEventListener;
import ipworks.SnmpmgrInformRequestEvent;
import ipworks.SnmpmgrPacketTraceEvent;
import ipworks.SnmpmgrReportEvent;
import ipworks.SnmpmgrResponseEvent;
import ipworks.SnmpmgrTrapEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Performs SNMP Polls.
 <br> Property '<b>SnmpOpLimit</b>' can be used to limit the total number of SNMP operations for a single device.
<br> Default is <b>999</b>,  use '<b>0</b>' to disable this check. 
 **/
final class SnmpPoll extends DevicePoll implements SnmpmgrEventListener {

// constants
  private static final String[] SNMP_ERROR_NAMES = {
    "Okay", "Too Big", "No Such Name", "Bad Value", "Read Only", "General Error",
    "No Access", "Wrong Object Type", "Wrong Length", "Wrong Encoding",
    "Wrong Value", "No Creation", "Inconsistent Value", "Resource Unavailable",
    "Commit Failed", "Undo Failed", "Authorization Error", "Not Writable", "Inconsistent Name"
  }; 
  private static final int DEFAULT_TIMEOUT = 30000; // 30 sec.
  private static final DecimalFormat THREAD_FORMAT = new DecimalFormat("SP00"); // seq.num.
// attributes (shared)
  private static int snmpTimeout = 9; // SNMP Timeout in seconds
  private static int snmpIterations = 5;  // Max iterations for failures etc.
  private static int maxPollPeriod = 600; // Max poll period in seconds
  private static int scanTime = 150; // set elsewhere
  private static int basePort = 6161;  // Start of SNMP poll range
  private static int opLimit = 999;   // limit on SNMP commands per device to catch loops
  private static Date configTime = new Date(0);
  private static String notifyCommError = "no";
  private static String unknownValue = "*unknown";
// attributes (local)
  private boolean mibWalk; // Flag to enable MIB-Walk
  private String securityName; // used in log messages
  private String savedField4;  // saved final status, temporarily overwritten with iteration counts during polling.
  private String currentOid; // current object id for interative walk
  private SecurityInterface security;
  private FibreSystemData dataRecord;
  private Snmpmgr snmp;
  private DeviceFibre fibre;
  private DevicePort port;
  private boolean polling;
  private boolean gotData;
  private boolean complete; // set true if poll proceeds without error to end
  private int iteration; // iteration count
  private Date pollDeadline; // time at which poll times-out.
  private long pollCount; // total poll attempts.
  private long totalFetchTime; // total time for all successful polls.
  private long shortestFetch; // milliseconds taken for the fastest individual poll.
  private long longestFetch; // milliseconds taken for the slowest individual poll.
  private String valueString; // latest value as string.
  private String typeName; // device type
  private byte[] objValue; // latest value as bytes
  
  
  SnmpPoll(int index) {
    super(index);
    readConfig();
    // Gives "SP" plus a two-digit index, e.g. index 3 gives "SP03".
    threadName = THREAD_FORMAT.format(index);
    controller = PollControl.SNMP_CONTROL;
    // The shared configTime goes back to the epoch, so the next readConfig, in init, compares
    // against the epoch instead of the time just set.
    configTime = new Date(0);
    try { // Instantiate and init SNMP utility class
      snmp = new Snmpmgr();
      snmp.addSnmpmgrEventListener(this);
      // Each poller binds its own local port, e.g. index 2 uses 6161+2 = 6163, so concurrent
      // pollers never share a socket.
      snmp.setLocalPort(basePort+index);  // Use separate ports
      start();
    } catch (IPWorksException e) {
      LogEntry.add(30601, "UNABLE TO START SNMP SERVICE: "+e);
    } catch (TooManyListenersException e) {
      LogEntry.add(30602, "TOO MANY LISTENERS !");
    }
  } // SnmpPoll


/** continue poll
 **/
  boolean continuePoll() {
    // polling is cleared by fail, by a completed or failed store and by the limits below.
    if (!polling) return(false);
// check for max poll time
    if (maxPollPeriod > 0 && new Date().after(pollDeadline)) {
      polling = false;
      complete = false;
      sendReport(2, "Poll Time Exceeded", 
        "Poll Time Exceeded");
      fibre.setStatus(15, 3);
      LogEntry.add(30640, "Device: "+fibre.toString()+" - max Poll Time Exceeded");
      return(false);
    }
    
    if (iteration > snmpIterations) {
      polling = false;
      complete = false;
      LogEntry.add(30508, "Poll ended after execessive timeouts");
      // unknownValue means nothing has been saved yet, so the field is left as it is.
      if (!savedField4.equals(unknownValue))
        fibre.setField(4, savedField4);
      if (gotData) {
        sendReport(2, "Timed Out", "Timeout Count Exhausted");
      } else {
        sendReport(2, "No Response", 
          "Timed Out With No Response");
      }
      return(false);
    }
// Check operations count, block potentially looping devices.
    if (opLimit > 0 && pollCount > opLimit) {
      fail("Max Poll Count Exceeded");
      return(false);
    }

    return(true);
  } // continuePoll


  /**
   * Only a message of exactly "Timeout." or one containing "Bad packet" counts as retryable; false
   * tells the caller to treat the exception as fatal.
   */
  private boolean handleFailure(String msg, int count) {
    if (msg.equals("Timeout.") || msg.indexOf("Bad packet") >= 0) {
// Get last object id received for the log message
      String oid = "*unknown*";
      try {
        oid = snmp.getObjId(1);
      } catch (IPWorksException e) {}
      LogEntry.add(30113, msg+" #"+count+", "+fibre.toString()
         +" ObjId: "+oid);
// Insert iteration number into log message.
      if (count == 1) savedField4 = fibre.getField(4);
      // Field 4 shows the retry, e.g. "Timeout. #2", until restoreField puts the saved status
      // back.
      fibre.setField(4, msg+" #"+count);
      return(true);
    } else return(false);
  } // handleFailure


/** Fetch next MIB object
 **/
  private void fetchNext() {

    boolean gotOK = false;
    if (Config.debug(1088))
      LogEntry.add(30409, "Fetching OID: "+currentOid);
// save current oid to detect get-next operations that return the previous object, signalling the end of MIBs
    String preOid = currentOid; 
    try {  // single fetch of currentOid
      // Exactly one object per get-next request during a walk.
      snmp.setObjCount(1);  // only ever fetch one object.
      snmp.setObjId(1, currentOid);
      snmp.sendGetNextRequest();
      if (snmp.getObjCount() < 1) {
        LogEntry.add(30210, "Received No Objects");
        return;
      }
      currentOid = snmp.getObjId(1);  // save oid of fetched object
      objValue = snmp.getObjValue(1); // save value
      gotOK = true;
    } catch (IPWorksException e) {
      // A recognised timeout or bad packet is absorbed and the loop retries; anything else ends
      // the poll.
      if (handleFailure(e.getMessage(), iteration)) {
        return;
      } else {
        LogEntry.add(30614, "IP WORKS FAILURE: "+e);
        sendReport(2, "SNMP Command Failed", 
          "SNMP Command Failed");
        fail("SNMP Command Failed");
        return;
      }
    }
    restoreField();
    // A missing value leaves a single zero byte, so valueString is never built from null.
    if (objValue == null || !gotOK) objValue = new byte[1];
    valueString = new String(objValue);
// test for completion when object ID does not change
    if (gotOK && currentOid.equals(preOid)) {
      polling = false;
      fail("SNMP Loop Detected");
    }

    pollCount++;

    gotData = true;

    // A MIB walk only records each OID in field 1 and logs it; no type is determined.
    if (mibWalk) { // Just output to log
      fibre.setField(1, currentOid);
      LogEntry.add(30111, "MW: "+currentOid+" = "+valueString);
    } else { // Determine device type and proceed
      fibre.determineType(valueString);
      dataRecord = fibre.getDataRecord();
      if (dataRecord == null) {
        fail("Failed to Determine Type");
        return;
      }
// Warn if SNMP Version is set but does not match type.
      if (snmp.getSNMPVersion() < 3 && snmp.getSNMPVersion() !=
         dataRecord.getSnmpV1V2()) {
        LogEntry.add(30142, "SNMP Version was: "+snmp.getSNMPVersion()+
           ",  will be: "+dataRecord.getSnmpV1V2());
        try {
          snmp.setSNMPVersion(dataRecord.getSnmpV1V2());
        } catch (IPWorksException e) {
          LogEntry.add(30643, "Failed to set SNMP "
            +dataRecord.getSnmpV1V2()+" - "+e);
        }
      }
      dataRecord.startPoll();
    }

  } // fetchNext


/** Perform the poll.
 **/
  private void performPoll() {
    long startTime = new Date().getTime();
    int blockSize = 128;
    
    fibre.setDate(7);
    try {
      dataRecord.performPoll(snmp);
      gotData = true;
    
      long pollTime = new Date().getTime() - startTime;
      // The first successful poll seeds shortestFetch; otherwise it would stay 0.
      if (pollCount == 0) shortestFetch = pollTime;
      pollCount++;
      totalFetchTime += pollTime;
      if (pollTime > longestFetch) longestFetch = pollTime;
      if (pollTime < shortestFetch) shortestFetch = pollTime;
      restoreField();
      fibre.setDate(8);

// Process returned objects by storing in data structure
      for (int i = 1; i <= snmp.getObjCount(); i++) {
        currentOid = snmp.getObjId(i);
        objValue = snmp.getObjValue(i);
        // Rough size of the reply: 128 plus, per object, OID length + value length + 3. An
        // 17-character OID with a 10-byte value adds 30, giving 158 for one object.
        blockSize += currentOid.length() + objValue.length + 3;
        if (Config.debug(64)) LogEntry.add(30412,
          "["+pollCount+"]"+" Storing OID: "+currentOid+" = "+new String(objValue));
        FibreSystemData.storeRtn status = dataRecord.store(currentOid, objValue);
        switch (status) {
          case carryOn:
            break;
          case allDone:
            complete = true; // cleanly finished
            polling = false; // quit polling now
            break;
          // error has no break, so it falls into default and also clears polling; any status other
          // than carryOn or allDone ends the poll, but only error sends a report.
          case error:
            sendReport(2, "Poll Failed", "SNMP Poll Failure");
            complete = false;
          default:
            polling = false; // quit polling now
            break;
        }
        gotData = true;
      }
    } catch (IPWorksException e) {
      if (handleFailure(e.getMessage(), iteration)) {
      } else {
        LogEntry.add(30614, "IP WORKS FAILURE: "+e);
        sendReport(2, "SNMP Command Failed",
          "SNMP Command Failed");
        fail("SNMP Command Failed");
      }
      return;
    }
    // Not reached on an exception, so only completed replies feed the block size.
    dataRecord.adjustBlockSize(snmp.getObjCount(), blockSize);
  } // performPoll


  private void resetIteration() {
    iteration = 1;
    savedField4 = fibre.getField(4);
  } // resetIteration


/** If iterations have overwritten the status field, restore the saved
    status and reset the iteration count.
 **/
  private void restoreField() {
    if (iteration > 1) {
      fibre.setField(4, savedField4);
      resetIteration();
    }
  } // restoreField


/** (Re)Initialise for poll-target
 **/
  private void init() {
    readConfig();
    // Set to 0 here; resetIteration sets it to 1 before each loop.
    iteration = 0;
    pollCount = 0;
    totalFetchTime = 0;
    shortestFetch = 0;
    longestFetch = 0;
    mibWalk = false;
    gotData = false;
    complete = false;
    polling = true;
    currentOid = null;
    valueString = null;
    objValue = null;
    // Deadline is now + maxPollPeriod seconds; the default 600 gives ten minutes.
    pollDeadline = new Date(new Date().getTime()+(maxPollPeriod*1000));
    dataRecord = fibre.getDataRecord();
    typeName = dataRecord == null ? "unknown" : dataRecord.field(-1);
    securityName = "*unknown*";
    // Placeholder meaning no status has been saved yet.
    savedField4 = unknownValue;
  } // init


  public void pollOverview(Device ref) {
    fibre = (DeviceFibre)ref;
    init();
    if (checkTarget()) {
      if (findPath()) {
        LogEntry.add(30107, "Starting Poll for "+fibre.toString()
          +" type="+typeName+", Local I/f: "+snmp.getLocalHost()
          +", Remote Port: "+snmp.getRemoteHost()+", Security ID: "
          +securityName);
// Is this a walk ?
        mibWalk = fibre.getField(0)
                       .equalsIgnoreCase("mibwalk");
// Walk from the start object unless the data record is already known
        if (dataRecord == null)
          currentOid = fibre.getStartObject();
         else
          dataRecord.startPoll();
// Now to it
        resetIteration();
        while (continuePoll()) {
          if (dataRecord == null) { // Iteratively scanning MIBs
            fetchNext();
          } else { // Defined list
            performPoll();
          }
          // iteration rises on every pass, success or failure; restoreField sets it back to 1
          // after a success that followed retries.
          iteration++;  // bump iteration count
        } // polling
      } // ok to poll
    } // ok to scan
    try {
      snmp.setActive(false);
    } catch (IPWorksException e) {
      LogEntry.add(30600, "FAILED TO DEACTIVATE SERVICE: "+e);
    }
// Cleanup up and format and write data.
    if (dataRecord != null) {
      dataRecord.additionalPoll(fibre); // additional stage of polling
    }
    // Low status nibble 3 is what fail sets; with 0 or 3 the record is not rewritten.
    if ((fibre.getStatus()&15) == 0
         || (fibre.getStatus()&15) == 3) {
      LogEntry.add(30146, "Device No Longer Active");
      return;
    }
    fibre.reWriteAll(); // re-write entry to capture field tweaks.
    if (!gotData) {
      LogEntry.add(30515, "Failed to fetch any objects");
      return;
    }
    // gotData is only set once pollCount has been incremented, so the check above keeps this
    // divisor non-zero.
    if (Config.debug(1088)) 
      LogEntry.add(30116, 
        "Average Fetch Time: "+(totalFetchTime / pollCount) 
        +" mSec,  Longest: "+longestFetch
        +" mSec,  Shortest: "+shortestFetch+" mSec");
// Complete record collected in fresh data record.
    if (dataRecord != null && complete) {
// remove not-scanned items
      dataRecord.deleteNotScanned();
   // check if ok
      if (!dataRecord.validate(fibre)) {
        sendReport(2, "Invalid Data", "Invalid Data");
        fibre.reWrite();
        return;
      }
   // compare against the device record
      CompareReturn cr = dataRecord.compare(fibre);
   // determine type of report and status value
      int status = 1;
      StringBuffer b = new StringBuffer();
      appendCount(cr.errorCount, b, "Error");
      appendCount(cr.warnCount, b, "Warning");
      if (cr.errorCount > 0) status = 4;
      // With exactly one error, the compare text replaces the summary; otherwise it reads e.g. "2
      // Errors, 1 Warning".
      if (cr.errorCount == 1) {
        b.setLength(0);
        b.append(cr.buf.toString());
      }
      if (cr.report) {
        sendReport(4, b.toString(), cr.buf.toString());
      }
      if (b.length() == 0) b.append("Okay");
      fibre.setStatus(15, status);
      fibre.setField(4, b.toString());
      fibre.reWrite(); // re-write entry within record
    } // done non-MIBWalk
  } // pollOverview


/** Read configuration parameters.
 **/
  static void readConfig() {
    if (Config.changedSince(configTime))
      synchronized (SnmpPoll.class) {
      LogEntry.add(30145, "Reading Configuration");
      configTime = new Date();
      notifyCommError = Config.getPString("NotifyCommError", notifyCommError);
      snmpTimeout = Config.getPint("SnmpTimeout", snmpTimeout);
      snmpIterations = Config.getPint("Snmpiterations", snmpIterations);
      maxPollPeriod = Config.getPint("SnmpMaxPeriod", maxPollPeriod);
      basePort = Config.getPint("SnmpPollPort", basePort);
      opLimit = Config.getPint("SnmpOpLimit", opLimit);
    }
  } // readConfig


/** Send report (if any.)
 **/
  private void sendReport(int type, String text, String detail) {
    if (text == null) text = "";
    boolean report = false;
    boolean action = true;
// Additional check for errors, flag as 'too-soon' if last successful poll was recent.
    if (type == 2) {
      long now = new Date().getTime();
      // A comms failure soon after the last successful poll (date 8) is still recorded but not
      // acted on. With a 300-second delay and success 120 s ago, the text gets "(NoReport)" and
      // nothing is sent.
      if (now - fibre.getDate(8).getTime()
        < PollControl.commsFailureDelay * 1000L) {
        LogEntry.add(30144, "Report cancelled as last-successful("
           +((new Date().getTime() - fibre.getDate(8).getTime())/1000)
           +") < CommsFailureDelay ("+PollControl.commsFailureDelay+')');
        text += "(NoReport)";
        action = false;
      }
    }
// if status or issue has changed, save and set report = true
    if ((fibre.getStatus()&15) != type) {
      fibre.setStatus(15, type);
      report = action;
    }
    if (!fibre.getField(4).equals(text)) {
      fibre.setField(4, text);
      report = action;
    }
    if (!report) return;
    if (notifyCommError == null) notifyCommError = Config.getPString("notifyCommError", "no");
    // Comms-failure reports (type 2) stop here when NotifyCommError is "no"; with "local" the
    // incident report is skipped but e-mail is still sent.
    if (type == 2 
         && notifyCommError.equalsIgnoreCase("no"))
      return;
    LogEntry.add(30423, "Report ("+type+") - "+text);
    if (detail != null) fibre.setField(5, detail);
// Check a throttle lock on SNMP poll calls only.
    List list = fibre.getThrottle();
    // A throttle lock is granted only for non-comms reports.
    CallHomeControl ch = new CallHomeControl(!(type == 2)); // grant lock ?
    if (!ch.isAllowed(list)) {
      LogEntry.add(30118, "Call Home Throttled ! "+fibre.getField(-2));
      return;
    }
    // Other threads that check the same device throttle list will see this lock.
    list.add(ch); // other threads test for his lock.
    try {
      // Before the type is known there is no data record to write the incident report from.
      if (dataRecord != null && (type != 2 || !notifyCommError.equalsIgnoreCase("local"))) {
        dataRecord.produceReport(fibre, ReportFile.INCIDENT);
        LogEntry.add(30117, "Incident Report for "+fibre.toString());
        fibre.setDate(11);
      }
      EmailUser emailUser = new EmailUser(fibre); // generate e-mail messages
      emailUser.report(); // perform it.
    } catch (Exception e) {
      String className = e.getClass().getName();
      // Interruption is matched by class name and rethrown so the monitor thread stops instead of
      // logging a write failure.
      if ("java.io.InterruptedIOException".equals(className)
        || "java.lang.InterruptedException".equals(className))
        throw new MonitorThreadTerminateException(true);
      LogEntry.add(30619, "FAILED TO WRITE REPORT FILE - "+e);
    }
  } // sendReport


/** Setup SNMP for address and security type
 **/
  private boolean setupSession(InetAddress local) {
    try {
      String addr = port.getName();
      // setupSession runs once per retry from findPath, so the session is deactivated before its
      // settings are changed.
      snmp.setActive(false);
      // 161 is the standard SNMP agent port and is passed along with the address.
      IpAddressPort address = new IpAddressPort(addr, 161);
      snmp.setRemoteHost(InetAddress.getByName(address.ipAddress)
        .getHostAddress());
      snmp.setRemotePort(address.port);
      snmp.setLocalHost(local.getHostAddress());
      snmp.setTimeout(snmpTimeout);

      switch (security.type()) {

        case 1: // SNMP V1
          // V1 uses the version from the data record when the type is known, otherwise 1.
          snmp.setSNMPVersion(dataRecord == null ? 1 : dataRecord.getSnmpV1V2());
          snmp.setCommunity(security.field(SecurityCommunity.COMMUNITYID));
          // community string is not written to the log
          securityName = "V1:"+security.field(SecurityCommunity.NAME)
             +" (****)";
          break;

        case 4: // SNMP V3
          snmp.setSNMPVersion(3);
          snmp.setAuthenticationProtocol(1);
          snmp.setUser(security.field(SecuritySnmpV3.AUTHUSER));
          snmp.setPassword(security.field(SecuritySnmpV3.AUTHPASS));
          securityName = "V3:"+security.field(SecuritySnmpV3.NAME)
            +" ("+security.field(SecuritySnmpV3.AUTHUSER)+')';
          break;

        default:
          fail("Invalid Security Type");
          return(false);
      }

      snmp.setActive(true);
      return(true);

    } catch (UnknownHostException e) {
      fail("Cannot Resolve IP Address");
      return(false);
    } catch (IPWorksException e) {
      LogEntry.add(30627, "IP Works Setup Failed: "+e);
      return(false);
    } catch (NumberFormatException e) {
      String oid = "*unknown*";
      try {
        oid = snmp.getObjId(1);
      } catch (IPWorksException ee) {}
      LogEntry.add(30500, "(setup) SNMP Id Error: ["+oid+"] - "
        +e.getMessage());
      fail("SNMP Id Error");
      return(false);
    }
  } // setupSession


  /**
   * Appends e.g. ", 1 Warning" or "3 Errors"; a count of zero adds nothing.
   */
  private void appendCount(int count, StringBuffer buf, String itemName) {
    if (count > 0) {
      if (buf.length() > 0) buf.append(", ");
      buf.append(count);
      buf.append(' ');
      buf.append(itemName);
      if (count > 1) buf.append("s");
    }
  } // appendCount


/** Try to establish a path to device
 **/
  private boolean findPath() {
    boolean gotResponse = false;
// Loop over local interfaces working out which one works, and get response to some get request

    InetAddress[] localAdds = port.getLocalAddressList();
    for (int i = 0; !gotResponse && i < localAdds.length; i++) {
      resetIteration();
      // Each local interface gets up to 5 tries, independent of snmpIterations; setting iteration
      // to 10 below leaves this loop and moves on to the next interface.
      while (!gotResponse && iteration <= 5) {
        if (Config.debug(64)) 
          LogEntry.add(30403, "Testing Local Interface: "
            +localAdds[i].getHostAddress()+",  Iteration "+iteration);
        // A setup failure ends the whole search, not just this interface.
        if (!setupSession(localAdds[i])) return(gotResponse);

        try {
          switch (security.type()) {
            case 1: // SNMP V1
              snmp.setObjCount(1);
              // A get-next from "1.3.6" only proves the agent answers; any returned object counts.
              snmp.setObjId(1, "1.3.6");
              snmp.sendGetNextRequest();
              if (snmp.getObjCount() > 0) {
                gotResponse = true;
                port.setLocalWorking(localAdds[i]);
              }
              break;

            case 4: // SNMP V3
              // For V3, discover() returning without an exception is taken as a working path.
              snmp.discover();
              LogEntry.add(30104, "Discovery Complete" 
                );
              gotResponse = true;
              port.setLocalWorking(localAdds[i]);
              break;

            default:
              break;
           } // switch type

        } catch (IPWorksException e) {
          if (handleFailure(e.getMessage(), iteration)) {
          
          } else {
            if (Config.debug(64))
              LogEntry.add(30405, "IP Works Exception: "+e);
            iteration=10; // exit loop
          } // not recognised;
        } // response

        iteration++;

      } // iteration

      restoreField();

    } // local addresses loop

    if (!gotResponse) {
      LogEntry.add(30106, "Could not identify path to device: "
        +fibre.toString()+" via: "+port.getLocal()
        +" to: "+port.getName()+" security: "+securityName);
      sendReport(2, "No Path", "No Path to Device");
    // Misconfigured device ? Swap the addresses of ports 1 and 2.
      if ((fibre.getStatus()&0xff0) == 48
          || (fibre.getStatus()&0xff0) == 112
          || (fibre.getStatus()&0xff0) == 128) {
        if (fibre.getPort(2) != null) {
          DevicePort p1 = fibre.getPort(1);
          DevicePort p2 = fibre.getPort(2);
          String a = p2.getName();
          p2.setName(p1.getName());
          p1.setName(a);
          LogEntry.add(30100, "Swapped Port Addresses");
        }
      }
    } // no path

    return(gotResponse);
  } // findPath


/** Common end-of-road method for un-resolvable devices
 **/
  private void fail(String message) {
    LogEntry.add(30528, message);
    fibre.setField(4, message);
    fibre.setStatus(15, 3);
    polling = false;
    complete = false;
  } // fail


/** Save scan-time
 **/
  static void setScanTime(int time) {
    scanTime = time;
  } // setScanTime


/** Check on site-id, port and communications security
 **/
  private boolean checkTarget() {
    if (fibre == null) return(false);
    String siteId = fibre.getField(3);
    if (siteId.length() < 1 || siteId.equals("NOT_SET")) {
      fail("Invalid Site-ID");
      return(false);
    }
    port = fibre.getPort(1); // address of port 1
    if (port == null) {
      fail("No Port Defined");
      return(false);
    }
    String securityId = fibre.getField(15);
    security = SecurityList.getInstance(securityId);
    if (security == null)  {
      fail("No Security Interface: "+securityId);
      return(false);
    }
    return(true);
  } // checkTarget


  public void badPacket(SnmpmgrBadPacketEvent event) {
    LogEntry.add(30631, "BAD PACKET ! "+event.errorCode+" - "+event.errorDescription);
    switch (event.errorCode) {
      case 317:
      case 320:
        // Only codes 317 and 320 feed back into the data record's block size, once the type is
        // known; other codes are only logged.
        if (dataRecord != null) dataRecord.adjustBlockSize(event.errorCode);
        break;
        
      default:
        break;
    }
  } // badPacket


  public void discoveryRequest(SnmpmgrDiscoveryRequestEvent event) {
    if (Config.debug(64)) LogEntry.add(30432, "SNMPv3 Discovery Request");
    
  } // discoveryRequest


  public void discoveryResponse(SnmpmgrDiscoveryResponseEvent event) {
    if (event.securityLevel < 1) LogEntry.add(30133, "Discovery Request NOT authenticated");
    if (Config.debug(64)) LogEntry.add(434,
      "Boots: "+event.engineBoots+", engineId: "+event.engineId.length
      +", engineTime: "+event.engineTime
      +", security: "+event.securityLevel+", source: "+event.sourceAddress
      +", port: "+event.sourcePort+", user: "+event.user);
    
  } // discoveryResponse


  public void error(SnmpmgrErrorEvent event) {
    LogEntry.add(30735, "SNMP ERROR: ("+event.errorCode+") "+event.description);
  } // error


  public void informRequest(SnmpmgrInformRequestEvent event) {
    LogEntry.add(30436, "*** Inform Request");
    
  } // informRequest


  public void packetTrace(SnmpmgrPacketTraceEvent event) {
    if (!Config.debug(1088)) return;
    // Three characters per byte (space plus two hex digits), plus room for the direction label.
    StringBuffer b = new StringBuffer(event.packet.length*3+30);
    b.append(event.direction == 1 ? "incoming " : "outgoing ");
    for (int i = 0; i < event.packet.length; i++) {
      b.append(' ');
      b.append(Util.fmtHexValue(event.packet[i],2));
    }
    LogEntry.add(30437, "Packet Trace "+b.toString());
  } // packetTrace


  public void report(SnmpmgrReportEvent event) {
    LogEntry.add(30438, "*** Report");
    
  } // report


  public void response(SnmpmgrResponseEvent event) {
    
  } // response


  public void trap(SnmpmgrTrapEvent event) {
    LogEntry.add(30439, "*** Trap");
    
  } // trap


}
