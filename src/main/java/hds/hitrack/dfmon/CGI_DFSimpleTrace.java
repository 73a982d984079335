package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/** ******************************************************************
  * This class runs within a Thread that it creates, to fetch the 
  * "simple-trace" error-log from a DF disk array.
  * Most of the work actually happens within the Thread created by this
  * class.
  * <p>
  * status codes are found in the HTML page
  */
final class CGI_DFSimpleTrace extends Cgi
  implements Runnable
{
  private long deviceRef ;	/* The DeviceDF Reference number (address) */
  private DeviceDF deviceDF ;	/* To preserve status */
  private boolean started ;	/* Completed the initial http request */
  private String baseUrl ;	/* http request base, like "http://192.168.1.2/" */
  private Thread worker ;	/* Perform the actual fetch in a Thread */
  private String status, nextUrl ;
  private StringBuffer response ;
  private char reportType ;	/* Periodic or Incident */
  private static final int LOG_BASE = 39000 ;
  private Date startTime, lastFetchTime ;
  private int modelCode ;	/* Device model code taken from the device status */
  
/** ****************************************************************
  * Initiated from the device tab; the collection completes in a
  * background thread without tying-up the CGI thread.
  */	
  CGI_DFSimpleTrace( HTTPService hs  ) {
    super( hs );
    // A missing or non-numeric "ref" throws NumberFormatException here. An unknown reference is
    // reported later by process().
    deviceRef = Long.parseLong(pget( "ref" ));
    deviceDF = (DeviceDF)DataStore.getSpecific(deviceRef);
    init();
  }
   
 /** ***********************************************************
  * For constructing from other Java code.
  */
 CGI_DFSimpleTrace(StringBuffer sb, DeviceDF dev) { 
    super(sb);
   deviceDF = dev;
   deviceRef = dev.getStartAddress();
   init();
 }

/** *******************************************************************
  * Used on multiple constructors
  */
 private void init() {
    reportType = ReportFile.PERIODIC; 
    started = false;
    baseUrl = "";
    nextUrl = "";
    status = "";
    response = new StringBuffer();
    // Epoch dates mean "not started".
    startTime = lastFetchTime = new Date(0);
 }
 
 /** ******************************************************************
  * Parse the page DF600 uses for status
  * @return true if page is parsed.
  */
 private boolean parseStatusPage() {
   // A 5-second refresh to SmplTrcChg means collection is still running. A Download button checked
   // next overrides it with END.
   String key1 = "content=\"5;URL=/normal/cga/SmplTrcChg.cgi/RES\"";
   if( response.indexOf(key1) >= 0 ) {
     status = "OK";
     nextUrl = "normal/cga/SmplTrcChg.cgi/RES";
   }
   key1 = "input type=\"button\" name=\"btn\" value=\"Download\"";
   if( response.indexOf(key1) >= 0 ) {
      status = "END";
      nextUrl = "normal/cga/GetTrace.cgi/0/SMPL";
      return true;
   }
   int p1 = 0, p2 = 0;

   String marker = "location.replace(";
   p1 = response.indexOf(marker);
   p2 = -1;
   if( p1 >= 0 ) {
     p1 += marker.length();
     p2 = response.indexOf(")",p1);
   }
   if( p1 > 0 && p2 > 0 ) {
     String URL = response.substring(p1,p2);
     // A literal "url" argument is the page's generic reload, so the status stays as it is.
     if( URL.equals("url") ) {
       // reload happens for all states, while SIMPLE-TRACE collection proceeds
     } else {
       status = "END";
       nextUrl = URL;
       return true;
     }
   } else {
     // The "< 1" test also treats text found at position 0 as absent.
     if( response.indexOf("Now Executing") < 1 ) {
       status = "NG";
       LogEntry.add(39522,
       		"Simple Trace Collection Now Complete ?");
     }
   }
  return true;
 }

 /** ******************************************************
  * parse the values from the performance-tuned page sent by DF700
  * The following distinctive-strings indicate valuable text:
  * <p>
  * MESSAGE: , URL: , SIZE: , STATUS: .
  * <p>Values terminate at CR or LF.
  */
 private boolean parseStatusFields() {
   // Each call overwrites status and nextUrl, leaving them empty when a key is missing. An empty
   // status is not "OK", so polling stops.
   String message = extractField("MESSAGE:" );
   String size    = extractField("SIZE: ");
   status   	  = extractField("STATUS:" );
   nextUrl   	  = extractField("URL:"    );
   if( message.length() > 0 )
     LogEntry.add(39114,"SimpleTrace Message: " + message );
   if( size.length() > 0 )
    if( !size.startsWith("--") ) 
   	LogEntry.add(39115,"SimpleTrace Size: " + size );
   return true;
 }
 /** *******************************************************
  * Perform a fetch of something
  * @param docName like "normal/cga/SmplTrcExe.cgi/normal/ssa/smpl_trc_exe.htm"
  * @return true if successful
  */
 private boolean fetch(String docName) {
   String error = null;
   URL fileURL = null;
   InputStream in = null;
   try {
     fileURL = new URL(baseUrl + docName);
     in = new BufferedInputStream(fileURL.openStream());
     response.setLength(0);
     int len = 0;
     byte[] buffer = new byte[1024];
     while ((len = in.read(buffer)) > 0 ) {
       response.append(new String(buffer,0,len));
     }
     // A response is cleared only once its stream opens. A failed open leaves the previous page in
     // place.
     if( Config.debug(1032) )
       LogEntry.add(39416,response.toString() );
   } catch( MalformedURLException mue ) {
     error = "Malformed URL: (" + fileURL + ")" + mue.getMessage();
   } catch( IOException ioe ) {
     error = "URL Fetch (" + fileURL + ") failed: " + ioe;
   }
   try { if( in != null ) in.close(); } catch( IOException ioe2 ) { }
   if( error == null ) {
     return true;
   }
   LogEntry.add(39601,error);
   return false;
 }

 /** *******************************************************
  * Called by run.  Write out the data file as a result of the 
  * successful trace collection.
  */
 private boolean saveTrace(String URI) {
   InputStream in = null;
   URL fileUrl = null;
   ReportFile db = null;
   boolean finished = false;
   // Drop quotes surrounding the URI and any leading slashes
   String trimmed = URI.trim();
   StringBuffer cleaned = new StringBuffer(trimmed.length());
   for( int i = 0; i < trimmed.length(); i++ ) {
     char ch = trimmed.charAt(i);
     switch(ch) {
     case '"':
       if (i > 0 && i < (trimmed.length()-1))
         cleaned.append(ch);
       break;
     case '/':
       if(cleaned.length() > 0) {
         cleaned.append(ch);
       }
       break;
     default:
       cleaned.append(ch);
       break;
     }
   }
   URI = cleaned.toString();
   LogEntry.add(39102,"Simple Trace: Fetching " + URI );
   try {
   String fileName = null;
   // Model codes come from process(): 144, 160 and 176 (0x90, 0xA0, 0xB0).
   switch(modelCode) {
     case 144:
       fileName = "dfst_df600" ;
       break;
     case 160:
       fileName = "dfst_df600h";
       break;
     case 176:
       fileName = "dfst_df700";
       break;
     default:
       fileName = "dfst_unknown";
       break;
   }
   db = new ReportFile( deviceDF, fileName, reportType );
   LogEntry.add(39103,
	"Creating SimpleTrace in " + db.field(ReportFile.LOCALNAME) );
   fileUrl = new URL(baseUrl + URI);
   in = new BufferedInputStream(fileUrl.openStream());
   byte[] buffer = new byte[1024];
   int len = 0;
   while ((len = in.read(buffer)) > 0) {
     db.write( buffer, len );
   }
   in.close();
   finished = true;
   } catch( IOException ioe ) {
   	LogEntry.add(39604,"failed to create Simple.Trace: " + ioe);
   	try { if( in != null ) in.close(); } catch( IOException ioe2 ) { }
   }
   // The ReportFile is closed with the result of the copy, and saveTrace returns true either way.
   db.close(finished);
   return true;
 }

 /** *******************************************
  * Extract one field from the work-buffer
  * @param key the marker before value, like "MESSAGE:"
  * @return the value, like "COMPLETED-NORMAL"
  */
 private String extractField(String key) {
   // The value runs to the first CR or LF, or to the end of the page, with leading spaces kept.
   // For example, "STATUS:OK\r\n" gives "OK".
   int pos1 = response.indexOf(key);
   if( pos1 < 0 ) return "";
   pos1 += key.length();
   int pos2 = response.indexOf("\r",pos1);
   if( pos2 < 0 ) pos2 = response.length();
   int pos3 = response.indexOf("\n",pos1);
   if( pos3 >= 0 && pos3 < pos2 ) pos2 = pos3;
   return response.substring(pos1,pos2);
 }

  
 /** ***************************************************************
  * Gets a short unique string designating this command
  * @return the name in text
  */
  protected String getCommand() { return "DF Simple Trace"; }

/** ***********************************************************
  * Start the actual collection by sending the start request to the
  * first active port that answers.
  * @return true if ok, caution nothing actually has been done yet.
  */
   private boolean startCollection() {
    String request = "normal/ssa/smpl_trc_dec.htm";
    // Model 176 answers the start request with MESSAGE/STATUS/URL fields. The others return an
    // HTML page.
    if( modelCode == 176 ) request = "strc_start" ;
    // Tries ports "1" then "2".
    for(int portNum = 1; portNum <= 2; portNum++ ) {
      DevicePort dp = deviceDF.getPort(portNum);
      if(dp == null) continue;
      // Only ports with status bit 0x20 are tried. A failed fetch moves on to port 2, but a
      // model-176 answer that is not OK ends the attempt.
      if( (dp.getStatus() & 0x20 ) == 0 ) continue;
      IpAddressPort ipPort = new IpAddressPort(dp.getName(),80);
      baseUrl = "http://" + ipPort.ipAddress + "/";
      startTime = new Date();
      if( fetch(request) ) {
        if( modelCode == 176 ) {
          parseStatusFields();
          if( !status.equalsIgnoreCase("OK") ) return false;
     	}
  	return true;
      }
   }
   return false;
  }
  
/** ********************************************************************
  * Forms the Simple Trace file name from a remote name.
  * @param remoteName the remote name
  * @return the file name
  */
  static String makeRemoteName(String remoteName) {
    StringBuffer s = new StringBuffer();
    // Requires a '_' at or after index 22 and a later '.'; otherwise substring throws. For
    // example, "rep_ABCDEFGHIJKLMNOPQR_7.txt" gives "ABCDEFGHIJKLMNOPQR.dfst_7".
    int underscore = remoteName.indexOf('_',22);
    int dot = remoteName.indexOf('.');
    s.append(remoteName.substring(4,underscore));
    s.append(".dfst");                 // stem 
    s.append(remoteName.substring(underscore,dot));
    LogEntry.add(39105,
    "SimpleTrace fileName=" + s.toString() + " from " + remoteName );
    return s.toString();
  }
  
  /** *******************************************************************
   * Standard Cgi requires that this method <tt>process</tt> the incoming
   * request, and write the response to the superclasses output stream.
   */
 void process () {
    header("Fetching Simple Trace");
    if( deviceDF == null ) {
      LogEntry.add(39606, "Device Reference (" + deviceRef + ") not valid!");
      out("<p>Device reference was not valid!</p>\n");
      return;
    }
    modelCode = deviceDF.getStatus() & 0xff0 ;
    // Report a request for the same trace that is still running
    Date now = new Date();
    // Date -10 marks a trace in progress, and 1500000 ms is 25 minutes. A recent one only draws a
    // warning; the new request still proceeds and re-marks the date.
    Date prev = deviceDF.getDate( -10 );
    if( prev != null && (now.getTime() - prev.getTime()) < 1500000L ) {
      String msg = "Previous Simple Trace request not completed (Started at ";
      msg += Util.date2String(prev,Util.displayTimestamp);
      LogEntry.add(39607,msg);
      out("<p>" + msg + "</p>\n");
    }
    deviceDF.setDate(-10);
    started = startCollection();
    if( !started ) { 
   	out("<p>Failed to initiate Simple Trace collection</p>\n");
        deviceDF.setDate(-10,new Date(0));
    } else {
        worker = new Thread(this);
        // As a daemon, the worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
	String msg = "Monitoring Simple Trace Collection for " + deviceDF.getField(-2) +
	             ", using thread [" + worker.getName() + ']' ;
   	LogEntry.add(39108,msg);
   	out("<p> Simple Trace collection will continue as a background activity</p>\n");
    }
  }
  public void run() {
    boolean error = false;
    if( modelCode != 176 )
    	nextUrl = "normal/ssa/smpl_trc_exe.htm";
    // Polls every 5 seconds for up to 25 minutes from startTime. Any status other than OK stops
    // the loop, and END saves the trace from nextUrl.
    while(!error && (new Date().getTime() - startTime.getTime()) <= 1500000L ) {
      /* First, pause to let device NOT receive a new request immediately */
      try { Thread.sleep(5000); } 
      catch(InterruptedException ie) { error = true; LogEntry.add(39509,"Cancelled!"); }

      /* Second, fetch the URI device indicated was its status page */
      if( !fetch(nextUrl) ) {
        error = true;
        LogEntry.add(39511,"Failed to fetch document: " + nextUrl );
      }
      if( modelCode == 176 )
        parseStatusFields();
      else
        parseStatusPage();
      Date now = new Date();
      long elapsed = (now.getTime()-startTime.getTime())/1000;
      LogEntry.add(39110,"Simple Trace Progress after " + elapsed  +
         " secs.  Status " + status + ", next URL: " + nextUrl );
      if( !status.equalsIgnoreCase("OK") ) {
        error = true;
        if( status.equalsIgnoreCase("END") ) {
        	saveTrace(nextUrl);
        }
      }
    }
    String msg = "This Thread Ending";
    // error is still false only when the time ran out.
    if( !error ) {
    	LogEntry.add(39612,"FAILED TO FETCH SIMPLE TRACE IN TIME ALLOWED !");
    }
    // Clearing the marker keeps the next request from being warned as a duplicate.
    deviceDF.setDate(-10,new Date(0));
    LogEntry.add(39113,msg);
  }


/** ***********************************************************
  * "periodic" or "incident"
  */
  void setIncident(boolean incident) {
    // The letter is passed to ReportFile as the report type.
    if( incident ) reportType = ReportFile.INCIDENT;
    else reportType = ReportFile.PERIODIC;
  }
}
