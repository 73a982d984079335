/*
 * Represents one outgoing report: a file in the configured FTP directory plus one comma-separated
 * line in a shared report store file, which lets pending reports be rebuilt at startup. A report
 * built from a Device (or from none) gets its local path and metadata in init and joins the static
 * reportList. Callers then fill it through write(), and close(true) appends its store entry and
 * passes the path to CallHomeAgent. initialise() rebuilds reportList from the store and removes
 * unlisted CHA files, while delete() and deleteOldFiles() remove files and rewrite the whole store
 * from reportList. The static lock guards reportList changes made after startup and every store
 * write, and field(REMOTENAME) derives the upload name.
 */
package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class encapsulates a single report. It contains all the meta data concerning
 * the report to be sent, such as device info, report type and transfer type. These
 * parameters are stored in the report file name and in the report store.
 */

final class ReportFile
{
  /**
   * Text used in XML report to indicate FTP transfer.
   */
  static final String XML_FTP_TRANSFER = "<XferType>FTP   </XferType>";
  /**
   * Text used in XML report to indicate DialUp transfer.
   */
  static final String XML_DIAL_UP_TRANSFER = "<XferType>DialUp</XferType>";
  /**
   * Text used in XML report to indicate SMTP transfer.
   */
  static final String XML_SMTP_TRANSFER = "<XferType>SMTP  </XferType>";
  /**
   * Text used in XML report to indicate HTTPS transfer.
   */
  static final String XML_HTTPS_TRANSFER = "<XferType>HTTPS </XferType>";

  /**
   * Transfer Type - (F)ile Transfer Protocol.
   */
  static final byte FTP_TRANSFER = 'F';
  /**
   * Transfer Type - (D)ialup.
   */
  static final byte DIAL_UP_TRANSFER = 'D';
  /**
   * Transfer Type - (M)ail.
   */
  static final byte SMTP_TRANSFER = 'M';
  /**
   * Transfer Type - (H)TTPS.
   */
  static final byte HTTPS_TRANSFER = 'H';
  static final byte NOT_SET = '*';
  static final byte ERROR_SET = '?';
  
  /**
   * used to indicate a communicaton error condition.
   */
  static final byte COMMS_ERROR = 'E';

  /**
   *  used to indicate an 'OK' condition.
   */
  static final byte NO_ERROR = ' ';
  
  /**
   * ASCII Carriage Return.
   */
  static final byte CR = 0x0D;
  /**
   * ASCII Line Feed.
   */
  static final byte LF = 0x0A;

  /**
   * Value of "reportType" parameter for an Incident Report.
   */
  static final char INCIDENT = 'I';
  /**
   * Value of "reportType" parameter for a Periodic Report.
   */
  static final char PERIODIC = 'P';
  
  /**
   * Substituted by init for an invalid type; the String[] constructor turns it back into PERIODIC
   * when the report is restored.
   */
  private static final char ERROR_REPORT_TYPE = 'E';

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit used by deleteOldFiles.
   */
  private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;
  
  /**
   * Ids accepted by field(int); any other id gives the "*UNKNOWN*" text.
   */
  static final int DATE = 1;
  static final int TIME      = 2;
  static final int SITEID    = 3;
  static final int SERIALNR  = 4;
  static final int NAME      = 5;
  static final int LOCATION  = 6;
  static final int REPORTTYPE = 7;
  static final int REMOTENAME = 8;
  static final int LOCALNAME  = 9;
  static final int MODEL      = 10;
  
  /**
   * Set to the current time by each init; starts at the epoch before any report is made.
   */
  static Date lastNewReport = new Date(0);
  
  //List of all created ReportFile objects
  private static List reportList = new LinkedList();

  /**
   * Set once by ensureStorePath and reused by close, rewriteStore and initialise.
   */
  private static String reportStorePath = null;
  /**
   * Guards reportList, reportSequence, reportStorePath and storeWriter.
   */
  private static Object lock = new Object();

  /**
   * Incremented before use, so the first report gets 101; after 0xffff (65535) it wraps to 1.
   */
  private static int reportSequence = 100;
  /**
   * Suffix counter for remote names, kept between 1 and 99999 by nextSuffix.
   */
  private static int fileSequence = 1;
  private static final DecimalFormat sequenceFormat = new DecimalFormat("_00000_");
  
  //Instance directory name of the FTP directory
  private static String ftpDirectory = null;
  /**
   * Shared by writeField and writeEntry; it is opened and closed inside one synchronized block in
   * close or rewriteStore and is null otherwise.
   */
  private static BufferedWriter storeWriter = null;
  /**
   * Full local path; initialise matches directory entries against it.
   */
  private String fileName;
  private String reportName;
  private long   fileTime;          //time report was created
  private int    xferTypeOffset;    //offset into fileName
  private char   reportType;
  /**
   * Set by the most recent write call and stored as "binary" or "XML".
   */
  private boolean binary;
  private String name;
  private String location;
  private String siteId;
  private String serialNr;
  private String typeName;
  private String model;
  /**
   * Opened lazily by openOutput; null means nothing has been written yet or the report was closed.
   */
  private OutputStream output;

  /**
   * For a device in the 0x1000 status branch init refuses a null name, so this report stays
   * unregistered with a null fileName.
   */
  ReportFile(Device dev, char type)
  {
    init(dev, null, type);
  }

  ReportFile(Device dev, String id, char type)
  {
    init(dev, id, type);
  }

  /**
   * Restores a report from one parsed store line in the order writeEntry uses; it does not add
   * itself to reportList.
   */
  private ReportFile(String[] fields)
  {
    // Returning here leaves fileName null, which initialise uses to skip the entry.
    if (fields.length < 11)
    {
      LogEntry.add(20601, "INVALID FIELD COUNT IN REPORTFILE CTOR: "+fields.length);
      return;
    }

    fileName = fields[0];
    // An empty type becomes PERIODIC, and the next line maps any other letter, including the E
    // that init substitutes, to PERIODIC as well.
    reportType = fields[1].length() > 0 ? fields[1].charAt(0) : PERIODIC;
    //Anything other than Incident or Periodic defaults to Periodic
    if (reportType != INCIDENT && reportType != PERIODIC) reportType = PERIODIC;

    try
    {
      fileTime = Long.parseLong(fields[2]);
    }
    catch (NumberFormatException nfe)
    {
      LogEntry.add(20502,
                   "Timestamp Format Error: "+fields[2]);
      // An unreadable timestamp takes the current time, so the report's age for deleteOldFiles
      // starts again.
      fileTime = (new Date()).getTime();
    }

    try
    {
      xferTypeOffset = Integer.parseInt(fields[8]);
    }
    catch (NumberFormatException nfe)
    {
      LogEntry.add(20503,
                   "XferOffset Error: "+fields[8]);
      xferTypeOffset = 0;
    }
    
    siteId = fields[3];
    serialNr = fields[4];
    name = fields[5];
    location = fields[6];
    typeName = fields[7];
    model = fields[10];
    binary = "binary".equalsIgnoreCase(fields[9]);

    // Text after the last dot is the reportName, e.g. a stored path ending in ".dfabc" gives
    // "dfabc".
    int ind = fileName.lastIndexOf('.');
    if (ind > 0)
    {
      reportName = fileName.substring(ind+1);
    }
    else
    {
      LogEntry.add(20503,
                   "Cannot construct filename: "+fileName);
      // fileTime 0 is older than any cutoff, so the next deleteOldFiles removes this entry.
      fileTime = 0;
      reportName = "";
    }
  }

  /**
   * Fills metadata from the device, builds the local path and registers the report; on false the
   * report keeps a null fileName and is not registered, and both constructors ignore the result.
   */
  private boolean init(Device dev, String reportName, char type)
  {
    // The report is still built, with E as its type letter in the file name.
    if (type != INCIDENT && type != PERIODIC)
    {
      LogEntry.add(20504,
                   "Invalid Report Type: 0x"+Util.fmtHexValue(type, 4));
      type = ERROR_REPORT_TYPE;
    }

    this.reportType = type;
    this.fileTime = (new Date()).getTime();

    if (dev != null)
    {
      // The top four status bits choose how name, type and model are found; each cast relies on
      // the status matching the device's class.
      switch (dev.getStatus() & 0xf000)
      {
        case 0x1000:
          if(reportName == null)
          {
            LogEntry.add(20605,
                         "DF DEVICE MUST SUPPLY REPORT NAME!");
            return(false);
          }
          this.reportName = reportName;
          this.typeName = DeviceDF.xlateNameToType(reportName);
          model = ((DeviceDF)dev).getModelText();
          break;

        case 0x2000:
          if (reportName == null)
          {
            // Without an id the fibre data record supplies name, type and model, with fixed
            // fallbacks when there is no record.
            FibreSystemData fsd = ((DeviceFibre)dev).getDataRecord();
            if (fsd == null)
            {
              this.reportName = "FibreC";
              this.typeName = "Unknown Fibre Device";
              this.model = "unknown";
            }
            else
            {
              this.reportName = fsd.field(-4);
              this.typeName = fsd.field(-1);
              this.model = fsd.field(-2);
            }
          }
          else
          {
            this.reportName = reportName;
          }
          break;

        case 0x3000:
          //Allow C2nas zip packets
          if ((reportName == null ? "" : reportName.toLowerCase()).startsWith("c2nas"))
          {
            this.reportName = reportName;
          }
          else
          {
            //Pad the name out to nine characters
            this.reportName = (reportName+"xxxyyyzzz").substring(0, 9);
            fileTime = dev.getDate(11).getTime();
          }
          this.typeName = "SW";
          break;

        default:
          LogEntry.add(20606,
                       "DEVICE NOT SUPPORTED: 0x"+
                       Util.fmtHexValue(dev.getStatus(), 8));
          return(false);
      }

      // Serial number comes from device field 2 and site id from field 3.
      this.name = dev.getField(0);
      this.location = dev.getField(1);
      this.siteId = dev.getField(3);
      this.serialNr = dev.getField(2);
    }
    else
    {
      // No device means a Hi-Track report with only the configured site id filled in.
      name = "";
      location = "";
      siteId=Config.getPString("SiteId", "NOT_SET");
      serialNr="";
      this.reportName = reportName;
      this.typeName = "Hi-Track";
    }

    // Read from config once and cached for later reports; initialise and ensureStorePath read the
    // setting afresh.
    if (ftpDirectory == null)
    {
      ftpDirectory=Config.getPString("FTPdirectory", "ftpDir");
    }

    int sequence;
    synchronized (lock)
    {
      reportSequence++;
      if(reportSequence > 0xffff) reportSequence = 1;
      sequence = reportSequence;
    }

    // Path is ftpDirectory, separator, "CHA", type letter, the current time via Util.fileTimeName,
    // the sequence via Util.fmtHexValue width 4, a dot and reportName; initialise relies on the
    // CHA prefix and the restore constructor on the last dot. The time here is taken anew, not
    // from fileTime.
    StringBuffer buf = new StringBuffer(100);
    buf.append(ftpDirectory);
    buf.append(File.separatorChar);
    buf.append("CHA");
    buf.append(this.reportType);
    buf.append(Util.date2String(new Date(),Util.fileTimeName));
    buf.append(Util.fmtHexValue(sequence,4));
    buf.append('.');
    buf.append(this.reportName);

    this.fileName = buf.toString();
    output = null;

    synchronized (lock)
    {
      reportList.add(this);
    }

    lastNewReport = new Date();

    return(true);
  }

  /**
   * A field containing a comma is wrapped in quotes so the initialise parser keeps it whole; null
   * becomes empty and surrounding spaces are trimmed. The caller must hold the lock with
   * storeWriter open.
   */
  private void writeField(String field) throws IOException
  {
    if (field == null) field = "";
    int comma = field.indexOf(',');
    if (comma >= 0)
    {
      storeWriter.write('"');
    }
    storeWriter.write(field.trim());
    if (comma >= 0)
    {
      storeWriter.write('"');
    }
    storeWriter.write(',');
  }

  /**
   * Close this report.
   */
  void close(boolean complete)
  {
    // A report never written gets no store entry and is not passed to CallHomeAgent.
    if (output == null)
    {
      //Nothing has been written to this report.
      return;
    }
    try
    {
      output.close();
    }
    catch (IOException ioe)
    {
      LogEntry.add(20607,
                   "FAILED TO CLOSE REPORT FILE ["+fileName+"]: "+ioe);
    }
    // Clearing output makes a repeated close a no-op and keeps finalize from closing it again.
    output = null;

    // With complete false the file is only closed, with no store entry.
    if (!complete) return;

    ensureStorePath();

    //Synch. here to prevent another report file writing to store while we do it.
    synchronized (lock)
    {
      try
      {
        // Append mode adds this entry after the existing lines.
        storeWriter = new BufferedWriter(new FileWriter(reportStorePath, true));
        writeEntry();
      }
      catch (IOException ioe)
      {
        LogEntry.add(20608,
                     "FAILED TO ADD REPORT ENTRY TO REPORT STORE: "+ioe.getMessage());
      }

      try
      {
        if (storeWriter != null) storeWriter.close();
      }
      catch (IOException ignore)
      {}

      storeWriter = null;

      // isStillCurrent may wait about three seconds and, for a missing or empty file, delete the
      // report; that delete rewrites the store from reportList, dropping the entry just appended.
      // Taking the lock again there works because Java monitors are re-entrant.
      if (isStillCurrent()) CallHomeAgent.addFile(fileName);
    }
  }

  private void openOutput() throws IOException
  {
    if (output == null)
    {
      // FileOutputStream truncates any existing file at this path.
      output = new BufferedOutputStream(new FileOutputStream(fileName));
    }
  }

  /**
   * Delete this report file from the filesystem, and remove its entry from the
   * report store.
   */
  void delete()
  {
    synchronized (lock)
    {
      // Removed first so the rewriteStore below leaves out this report's entry.
      reportList.remove(this);
    }
    
    //Remove file from ftpDir
    File f = new File(fileName);
    if (f.exists())
    {
      if (f.delete())
      {
        LogEntry.add(20109, "Deleted "+toString());
      }
      else
      {
        LogEntry.add(20610,
                     "FAILED TO DELETE: "+fileName+" ("+toString()+')');
        // After a failed delete the thread sleeps 180000 ms (three minutes) before the store is
        // rewritten.
        Util.sleep(180000);
      }
    }

    rewriteStore();
  }
  
  static void deleteOldFiles()
  {
    // Reports with fileTime more than one day before now are taken off reportList under the lock
    // and deleted outside it.
    long deleteLimit = (new Date()).getTime() - ONE_DAY_MS;
    
    List deleteList = new LinkedList();
    boolean deleted = false;
    
    LogEntry.add(20111,
                 "Deleting Undelivered Report Files");

    //First remove from the reportList anything which needs deleting
    synchronized(lock)
    {
      Iterator iter = reportList.iterator();
      ReportFile rf;
      while(iter.hasNext())
      {
        rf = (ReportFile)iter.next();
        if (rf.fileTime < deleteLimit)
        {
          iter.remove();
          deleteList.add(rf);
        }
      }
    }

    //Now extract from deleteList to delete the files.
    Iterator iter = deleteList.iterator();
    while(iter.hasNext())
    {
      deleted = true;
      ((ReportFile)iter.next()).delete();
      iter.remove();
    }

    if (deleted) rewriteStore();
  }

  /**
   * Date and time are formatted from fileTime; other ids return stored metadata or a derived
   * upload name.
   */
  String field(int id)
  {
    switch(id)
    {
      case DATE:
        return(Util.date2String(new Date(fileTime), Util.dateFormat));
      case TIME:
        return(Util.date2String(new Date(fileTime), Util.timeFormat));
      case SITEID:
        return(siteId);
      case SERIALNR:
        return(serialNr);
      case NAME:
        return(name);
      case LOCATION:
        return(location);
      case REPORTTYPE:
        return(typeName);
      // Each branch except dfst_ and dfn/dfd calls nextSuffix, so repeated calls give different
      // names; spaces always become underscores.
      case REMOTENAME:
        // E.g. reportName "dfst_abc" gives siteId_serial_abc.dfst_ followed by the
        // Util.dateTimedfst time.
        if (reportName.startsWith("dfst_"))
        {
          StringBuffer sb = new StringBuffer();
          sb.append(siteId);
          sb.append('_');
          sb.append(serialNr);
          sb.append('_');
          sb.append(reportName.substring(5));
          sb.append(".dfst_");
          sb.append(Util.date2String(new Date(fileTime), Util.dateTimedfst));
          return(sb.toString().replace(' ','_'));
        }
        /**
         * dfn and dfd reports are sent as df700 files
         */
        if (reportName.startsWith("dfn") || reportName.startsWith("dfd"))
        {
          StringBuilder sb = new StringBuilder();
          sb.append(siteId);
          sb.append('_');
          sb.append(serialNr);
          sb.append("_df700.");
          // Takes characters 3 to 12, so reportName needs at least thirteen characters or
          // substring throws.
          sb.append(reportName.substring(3, 13));
          sb.append('_');
          sb.append(Util.date2String(new Date(fileTime), Util.dateTimedfst));
          return (sb.toString().replace(' ', '_'));
        }
        if (typeName.equals("SW"))
        {
          StringBuilder sb = new StringBuilder(40);
          sb.append(siteId);
          sb.append('_');
          sb.append(serialNr);
          sb.append('_');
          sb.append(Util.date2String(new Date(fileTime), Util.fullTimestamp));
          sb.append(nextSuffix());
          String fname = (reportName == null ? "" : reportName.toLowerCase());
          // Exactly "c2nas" uploads as c2nas.xml; a longer c2nas name goes up in lower case with
          // .zip added.
          if (fname.startsWith("c2nas"))
          {
            //If only c2nas, then just use it
            if (fname.equals("c2nas"))
            {
              sb.append("c2nas.xml");
            }
            //Else upload as zip packet
            else
            {
              sb.append(fname);
              sb.append(".zip");
            }
          }
          else
          {
            // A padded name such as "abcxxxyyy" ends as "xxxyyy.abc": the first three characters
            // move after the dot.
            sb.append(reportName.substring(3));
            sb.append('.');
            sb.append(reportName.substring(0,3));
          }
          return (sb.toString().replace(' ','_'));
        }
        if (!binary)
        {
          /**
           * siteId_serial_timestamp_sequence_reportName_model.xml
           */
          StringBuffer sb = new StringBuffer();
          sb.append(siteId);
          sb.append('_');
          String serial = Util.noSpaces(serialNr);
          // If Util.noSpaces leaves an empty serial, "SSNR" plus the current reportSequence stands
          // in.
          if (serial.length() < 1) serial = "SSNR"+reportSequence;
          sb.append(serial);
          sb.append('_');
          sb.append(Util.date2String(new Date(fileTime), Util.fullTimestamp));
          // The suffix brings its own underscores, e.g. "_00042_", so reportName follows directly.
          sb.append(nextSuffix());
          
          sb.append(reportName);
          sb.append('_');
          sb.append(model);
          sb.append(".xml");
          return (sb.toString().replace(' ','_'));
        }
        StringBuffer sb = new StringBuffer(reportName);
        sb.append('.');
        sb.append(siteId);
        sb.append('_');
        String serial = Util.noSpaces(serialNr);
        if (serial.length() < 1) serial = "SSNR"+reportSequence;
        sb.append(serial);
        sb.append('_');
        sb.append(Util.date2String(new Date(fileTime), Util.fullTimestamp));
        sb.append(nextSuffix());
        // Drops the suffix's trailing underscore, e.g. "..._00042_" ends as "..._00042".
        sb.setLength(sb.length()-1);
        return(sb.toString().replace(' ','_'));
      case LOCALNAME:
        return(this.fileName);
      case MODEL:
        return(model);
      default:
        return("*UNKNOWN* "+id);
    }
  }

  /**
   * Closes a stream still open when the object is collected and logs the report.
   */
  protected void finalize()
  {
    if (output == null) return;
    LogEntry.add(20517,
                 "Finalize run: "+toString());
    try
    {
      output.close();
    }
    catch (IOException ignore)
    {}
  }

  private String nextSuffix()
  {
    // Pattern "_00000_" turns 42 into "_00042_"; once 99999 has been used the counter restarts at
    // 1.
    String suffix = sequenceFormat.format(fileSequence++);

    //Force system to a good state
    if (fileSequence > 99999) fileSequence = 1;

    return(suffix);
  }

  long getFileTime()
  {
    return(fileTime);
  }

  char getReportType()
  {
    return(reportType);
  }

  int getXferTypeOffset()
  {
    return(xferTypeOffset);
  }

  static ReportFile[] getList()
  {
    synchronized(lock)
    {
      // Returns a snapshot taken under the lock; later list changes do not affect it.
      return((ReportFile[])reportList.toArray(new ReportFile[reportList.size()]));
    }
  }

  /**
   * Groups by reportName in a HashMap, so groups come out in hash order while each keeps
   * reportList order; fileCount matches the reports seen, filling the array exactly.
   */
  static ReportFile[] getOrderedList()
  {
    HashMap rptTypes = new HashMap();

    int fileCount = 0;
    List rfList = null;
    ReportFile rf;

    synchronized(lock)
    {
      Iterator iter = reportList.iterator();
      while(iter.hasNext())
      {
        fileCount++;
        rf = (ReportFile)iter.next();
        rfList = (List)rptTypes.get(rf.reportName);
        if (rfList == null)
        {
          rfList = new LinkedList();
          rptTypes.put(rf.reportName, rfList);
        }
        rfList.add(rf);
      }
    }
    ReportFile[] result = new ReportFile[fileCount];

    int idx = 0;

    Set keySet = rptTypes.keySet();
    Iterator iter = keySet.iterator();
    String key;
    Iterator rfListIter;
    while(iter.hasNext())
    {
      key = (String)iter.next();
      rfList = (List)rptTypes.get(key);
      rfListIter = rfList.iterator();
      while(rfListIter.hasNext())
      {
        result[idx++] = (ReportFile)rfListIter.next();
      }
    }

    return(result);
  }

  static int getReportCount()
  {
    return(reportList.size());
  }
  
  /**
   * Called at startup to build a list of any pending report files.
   */
  static void initialise()
  {
    String line;
    String[] fields;
    BufferedReader rd = null;
    char ch;
    char fieldEndChar;
    int fieldCount;
    StringBuffer sb = new StringBuffer(40);

    ensureStorePath();
    // Creates the FTP directory if needed so later report files can be opened.
    new File(Config.getPString("FTPdirectory", "ftpDir")).mkdirs();

    try
    {
      rd = new BufferedReader(new FileReader(reportStorePath));
      while ((line = rd.readLine()) != null)
      {
        fieldEndChar = ',';
        fieldCount = 0;
        sb.setLength(0);
        fields = new String[11];

        // Splits on commas outside quotes; a quote only toggles quoting and is dropped, e.g. "Bldg
        // 4, Rm 2" stays one field. writeField ends every field with a comma, so a full line
        // yields eleven fields and text after the last comma is discarded.
        for (int i = 0; i < line.length(); i++)
        {
          ch = line.charAt(i);
          if (ch == '"')
          {
            fieldEndChar = (fieldEndChar == ',' ? '"' : ',');
          }
          else if (fieldEndChar == ',' && ch == ',')
          {
            // Fields beyond eleven are ignored.
            if (fieldCount < fields.length)
            {
              fields[fieldCount++] = sb.toString();
              sb.setLength(0);
            }
          }
          else
          {
            sb.append(ch);
          }
        }
        // A line cut short (fewer than eleven fields) is logged by the constructor and left out.
        ReportFile restored = new ReportFile(Arrays.copyOf(fields, fieldCount));
        if (restored.fileName != null) reportList.add(restored);
      }
    }
    catch (IOException ioe)
    {
      LogEntry.add(20612,
                   "FAILED TO READ REPORT STORE: "+ioe);
    }
    
    if (rd != null)
    {
      try
      {
        rd.close();
      }
      catch (IOException ignore)
      {}
    }
    
    //
    // Now delete any CHA files in ftp directory which
    // are NOT in the list..
    //
    String ftpDir = Config.getPString("FTPdirectory", "ftpDir");
    // list() gives null for an unreadable directory and the loop then does nothing. Paths are
    // rebuilt in init's shape, so a file matches only while FTPdirectory is unchanged; the default
    // store name does not start with the CHA prefix.
    String[] dirContents = (new File(ftpDir)).list();
    String filepath;
    String prefix = ftpDir+File.separatorChar+"CHA";
    boolean matched;
    Iterator iter;
    for (int cnt = 0; dirContents != null && cnt < dirContents.length; cnt++)
    {
      filepath = ftpDir+File.separatorChar+dirContents[cnt];
      if (filepath.startsWith(prefix))
      {
        matched = false;
        iter = reportList.iterator();
        while(iter.hasNext() && !matched)
        {
          matched = filepath.equals(((ReportFile)iter.next()).fileName);
        }
        if (!matched)
        {
          if ((new File(filepath)).delete())
          {
            LogEntry.add(20113,
                         "Delete File: "+filepath);
          }
        }
      }
    }
  }

  boolean isBinary()
  {
    return(binary);
  }

  /**
   * Checks at once, then every 300 ms for about three seconds, for a file that exists with
   * non-zero length; otherwise it logs whether the file was empty or missing, deletes the report
   * and returns false.
   */
  boolean isStillCurrent()
  {
    File f;
    boolean firstRun = false;
    long startTime = (new Date()).getTime();

    do
    {
      if (firstRun) Util.sleep(300);
      firstRun = true;

      f = new File(fileName);
      //If it exists, and is NOT empty
      if (f.exists() && f.length() > 0)
      {
        return(true);
      }
    }
    while (((new Date()).getTime() - startTime) < 3000);

    if(f.exists())
    {
      LogEntry.add(20214,
                   "Report Empty ! "+this.toString());
    }

    else
    {
      LogEntry.add(20215,
                   "No Report File ! "+this.toString());
    }
    this.delete();

    return(false);
  }

  private static void ensureStorePath()
  {
    // The lock keeps concurrent first callers from building the path twice; defaults are ftpDir
    // and Report.Store.
    synchronized (lock)
    {
      if (reportStorePath == null)
      {
        StringBuffer ftpDir = new StringBuffer(Config.getPString("FTPdirectory", "ftpDir"));
        ftpDir.append(File.separatorChar);
        ftpDir.append(Config.getPString("ReportStoreName", "Report.Store"));
        reportStorePath = ftpDir.toString();
      }
    }
  }

  void setXferTypeOffset(int newXferTypeOffset)
  {
    // The new offset reaches the store only at the next writeEntry, from close or rewriteStore.
    xferTypeOffset = newXferTypeOffset;
  }

  public String toString()
  {
    // Used in log messages; fields that were never set print as "null".
    StringBuffer sb = new StringBuffer();
    sb.append(name);
    sb.append('|');
    sb.append(location);
    sb.append('|');
    sb.append(serialNr);
    sb.append('|');
    sb.append(reportName);
    sb.append(" [");
    sb.append(fileName);
    sb.append(']');

    return(sb.toString());
  }
  
  void write(String data) throws IOException
  {
    openOutput();
    // Encodes with the platform default charset; the last write call decides the binary flag
    // stored for the report.
    output.write(data.getBytes());
    binary = false;
  }

  void write(byte[] bytes) throws IOException
  {
    // A null array is ignored and leaves the binary flag as it was.
    if (bytes == null) return;
    openOutput();
    output.write(bytes);
    binary = true;
  }
  
  void write(byte[] bytes, int noOfBytes) throws IOException
  {
    openOutput();
    // Writes only the first noOfBytes bytes of the array.
    output.write(bytes, 0, noOfBytes);
    binary = true;
  }

  private static void rewriteStore()
  {
    ensureStorePath();

    //Have file locked here to prevent simultaneous access from
    //another report file being closed at the same time.
    synchronized (lock)
    {
      try
      {
        // Truncates the store and writes one line per report in reportList, so the file mirrors
        // the list; after an I/O error it holds only the lines written before it.
        storeWriter = new BufferedWriter(new FileWriter(reportStorePath));

        Iterator iter = reportList.iterator();
        while(iter.hasNext())
        {
          ((ReportFile)iter.next()).writeEntry();
        }
      }
      catch (IOException ioe)
      {
        LogEntry.add(20616,
                     "FAILED TO RE-WRITE REPORT STORE: "+ioe.getMessage());
      }

      try
      {
        if (storeWriter != null) storeWriter.close();
      }
      catch (IOException ignore)
      {}

      storeWriter = null;
    }
  }

  /**
   * Field order here must match the indices read back by the String[] constructor (fields[0] fileName
   * ... fields[10] model), because the store has no header.
   */
  private void writeEntry() throws IOException
  {
    /**
     * fileName, reportType, fileTime, siteId,
     * serialNr, name, location, typeName,
     * xferTypeOffset, binaryFlag, model
     */
    writeField(this.fileName);
    writeField(String.valueOf(this.reportType));
    writeField(String.valueOf(this.fileTime));
    writeField(this.siteId);
    writeField(this.serialNr);
    writeField(this.name);
    writeField(this.location);
    writeField(this.typeName);
    writeField(String.valueOf(this.xferTypeOffset));
    writeField((binary ? "binary" : "XML"));
    writeField(this.model);

    // One line per report, matching initialise's readLine loop.
    storeWriter.write("\n");
  }
}
