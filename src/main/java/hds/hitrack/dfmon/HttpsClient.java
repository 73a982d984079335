/*
 * Sends report files to a call-home server by HTTPS PUT through the ipworksssl Https component,
 * and also receives that component's events. Settings are read from Config when the object is
 * built. checkConfig changes them from web form parameters, getDetailConfig renders them as an
 * HTML form and writeConfig writes them out. connect builds a fresh Https object, applies
 * credentials and either SOCKS firewall or proxy settings from the security entry named by
 * socksId, then picks a local address; sendFile and disConnect work on that object, so connect
 * must run first. sendFile copies the report to a temporary file, rewriting its FTP transfer
 * marker to the HTTPS one, and PUTs it under userName/remote name.
 */
package hds.hitrack.dfmon;

import ipworksssl.Https;
import ipworksssl.HttpsConnectedEvent;
import ipworksssl.HttpsConnectionStatusEvent;
import ipworksssl.HttpsDisconnectedEvent;
import ipworksssl.HttpsEndTransferEvent;
import ipworksssl.HttpsErrorEvent;
import ipworksssl.HttpsEventListener;
import ipworksssl.HttpsHeaderEvent;
import ipworksssl.HttpsRedirectEvent;
import ipworksssl.HttpsSSLServerAuthenticationEvent;
import ipworksssl.HttpsSSLStatusEvent;
import ipworksssl.HttpsSetCookieEvent;
import ipworksssl.HttpsStartTransferEvent;
import ipworksssl.HttpsStatusEvent;
import ipworksssl.HttpsTransferEvent;
import ipworksssl.IPWorksSSLException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
*
* Title:        CallHome Package <p>
* Description:  Functions for call-home (FTP or HTTP(s)) <p>
*/
final class HttpsClient extends CallHomeAgent implements HttpsEventListener {

  // ----- Class Fields ------------------------------------------------------

  private static final String MASK = "*****";
  /**
   * Default for settings missing from Config; a localInterface equal to it makes the chain-taking
   * constructor fall back to DefaultIFace.
   */
  private static final String NOT_SET_VALUE = "NOT_SET";
  /**
   * Read from HttpsLocal the first time any instance connects, then shared by all instances; only
   * "true" (any case) binds the component to the chosen local address.
   */
  private static String httpsLocalSetting = null;
  private static final int LOG_BASE = 53000;
  static final String myType = "HTTPS";

  // ----- Instance Fields ---------------------------------------------------

  private String    host;
  private String    userName;
  private String    password;
  private String    localInterface;
  private String    socksId;        // SOCKS id for firewall
  /**
   * Matched against the certificate issuer followed by the subject when the component rejects a
   * server certificate.
   */
  private String    certRegex;
  private int       port;
  /**
   * Address that last succeeded in connect, passed back to DevicePort.getLocalAddressList on the
   * next connect.
   */
  private InetAddress localAddress; // Local Interface Address
  private Https     https;

  // ----- Constructors ------------------------------------------------------

  HttpsClient () {
    // Config.getDefault throws DF_Exception for a missing setting; fields assigned before the
    // failure keep their values, later ones stay null, and the agent is disabled.
    try {
      port = Integer.parseInt(Config.getDefault("httpsPort"));
      host = Config.getDefault("httpsHost");
      userName = Config.getDefault("ftpUserName");
      password = Config.getDefault("ftpPassword");
      socksId =  Config.getDefault("FTPSocksId");
      certRegex = Config.getDefault("HttpsCertRE");
      enabled = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");
      localInterface = Config.getPString("DefaultIFace");
      localAddress = null;
    }
    catch (DF_Exception ex) {
      enabled = false;
      LogEntry.add(53601, "UNABLE TO CREATE HTTP(s) CLIENT - "+ex);
    }
  }


  /**
   * Every setting has a fallback here, so unlike the no-argument constructor this one has no
   * failure path; the host comes from the caller and the port defaults to 80.
   */
  HttpsClient (String chDest)
  {
    port =     Config.getPint(   "httpsPort",           80);
    host =     chDest;
    userName = Config.getPString("ftpUserName",         NOT_SET_VALUE);
    password = Config.getPString("ftpPassword",         NOT_SET_VALUE);
    socksId =  Config.getPString("FTPSocksId",          "");
    certRegex =Config.getPString("HttpsCertRE",         "");
    enabled = Config.getPString("CallHomeEnabled",    "no")
                              .equalsIgnoreCase("yes");
    localInterface = Config.getPString("ftpLocalInterface",  NOT_SET_VALUE);
    // ftpLocalInterface takes precedence; without it DefaultIFace is used, then the literal "No
    // Local IF".
    if ( localInterface.equals(NOT_SET_VALUE) )
      localInterface = Config.getPString("DefaultIFace",     "No Local IF");
    localAddress = null;
  }

  // ----- Instance Methods --------------------------------------------------

  // Replaces each occurrence of the escape sequence with CR/LF.
  private String replaceEscapes(String s, String e) {
    // An empty sequence returns s unchanged; String.replace with an empty target would insert
    // CR/LF between every character. With e "~", "x~y" becomes "x\r\ny".
    if ( e == null || e.length() < 1 ) return s;
    return s.replace(e,"\r\n");
  }

  /**
   * Each form parameter is compared with the current value; a null parameter means the field was
   * not submitted and leaves that setting alone, and any real change sets needsRestart. Changes
   * applied before an early error return stay applied.
   */
  DtaConfigReturn checkConfig(HTTPService htp) {
    boolean needsRestart = false;

    // Host
    String tempHost = htp.getParam("cfg_httpshost");
    if ( tempHost != null && !host.equals(tempHost) ) {
      host = tempHost;
      needsRestart = true;
    }

    // Interface
    String ifc = htp.getParam("cfg_httpsliface");
    if ( ifc != null && !localInterface.equals(ifc) ) {
      localInterface = ifc;
      needsRestart = true;
    }

    // Port
    String portText = htp.getParam("cfg_httpsport");
    if ( portText != null ) {
      int newPort = port;
      // An unparsable port such as "44a" keeps the current port, so it causes no restart.
      try { newPort = Integer.parseInt(portText); }
      catch (Exception exc) { newPort = port; }
      if ( newPort != port ) {
        port = newPort;
        needsRestart = true;
      }
    }

    // User Name
    String userNam = htp.getParam("cfg_ftpuser");
    if ( userNam != null && !userName.equals(userNam) ) {
      userName = userNam;
      needsRestart = true;
    }

    // Password 1
    String pass1 = htp.getParam("cfg_ftppass1");
    String pass2 = htp.getParam("cfg_ftppass2");
    // Both password fields must be present in the form, or the whole submission is reported as a
    // form error.
    if ( pass1 == null || pass2 == null )
      return new DtaConfigReturn("formError");
    // The form shows MASK for an existing password, so a field that is empty or still MASK means
    // "unchanged". pass1 "*****" with pass2 "" changes nothing; "abc" with "abd" returns
    // PasswordsNotMatched.
    if ( (pass1.length() > 0 && !pass1.equals(MASK))
          || (pass2.length() > 0 && !pass2.equals(MASK)) ) {
      if ( !pass1.equals(pass2) ) return new DtaConfigReturn("PasswordsNotMatched");
      password = pass1;
      needsRestart = true;
    }

    // Socks Id
    String skid = htp.getParam("cfg_ftpSocksId");
    if ( skid != null && !socksId.equals(skid) ) {
      socksId = skid;
      needsRestart = true;
    }

    // Common Call Home items
    if ( super.checkConfig(htp).hasChanged ) needsRestart = true;

    return new DtaConfigReturn(needsRestart);
  }

  /**
   * Establish connection with host.
   * @return boolean  True if connection has been established.
  */
  boolean connect() {

    // The escapeCRLF sequence is turned into CR/LF in the host, user and password before they
    // reach the component.
    String escapes = Config.getPString("escapeCRLF", "");
    // A socksId with no security entry aborts the connect before any Https object is created.
    SecurityInterface sif = SecurityList.getInstance(socksId);
    try {
      if ( sif == null ) {
        LogEntry.add(53603, "SOCKS SECURITY INTERFACE "+socksId+" NOT FOUND");
        return false;
      }

      // A new component replaces any earlier one on each connect; registering this object routes
      // its events to the listener methods below.
      https = new Https();
      https.addHttpsEventListener(this);
      https.setURLScheme("https");
      https.setURLServer( replaceEscapes(host,escapes) );
      https.setURLPath("");
      // Port 443 is left unset; any other port is set explicitly.
      if ( port != 443 ) https.setURLPort(port);
      https.setUser( replaceEscapes(userName,escapes) );
      https.setPassword( replaceEscapes(password,escapes) );

      // Type 5 entries are read with SecuritySocks field keys into the firewall settings, type 8
      // entries with SecurityProxy keys into the proxy settings, and any other type sets firewall
      // type 0.
      switch (sif.type()) {
        case 5:
          https.setFirewallType((int)sif.fieldNum(SecuritySocks.SOCKSTYPE));
          https.setFirewallHost(sif.field(SecuritySocks.SOCKSHOST));
          int prt = (int)sif.fieldNum(SecuritySocks.PORT);
          // A zero or negative port leaves the component's default firewall port.
          if ( prt > 0 ) https.setFirewallPort( prt );
          https.setFirewallUser(sif.field(SecuritySocks.USER));
          https.setFirewallPassword(sif.field(SecuritySocks.PASSWORD));
          if ( Config.debug(0) ) {
            LogEntry.add(53405, "Firewall:: Host: "+https.getFirewallHost()+
              ", Type: "+https.getFirewallType()+
              ", Port: "+https.getFirewallPort()+
              ", User: "+https.getFirewallUser()+
              ", Password: "+MASK
            );
          }
          break;
        case 8:
          https.setProxySSL( (int) sif.fieldNum(SecurityProxy.SSLTYPE));
          https.setProxyUser( sif.field(SecurityProxy.USER) );
          https.setProxyPassword( sif.field(SecurityProxy.PASSWORD) );
          https.setProxyAuthorization( sif.field(SecurityProxy.AUTHTEXT) );
          https.setProxyServer( sif.field(SecurityProxy.PROXYHOST) );
          int portNumber = (int)sif.fieldNum(SecurityProxy.PORT);
          if ( portNumber > 0 ) {
            https.setProxyPort( portNumber );
          }
          if ( Config.debug(0) ) {
            LogEntry.add(53405, "HTTPs Proxy:: Host: "+https.getProxyServer()+
              ", Port: "+https.getProxyPort()+
              ", User: "+https.getProxyUser()+
              ", Password: "+MASK+
              ", SSL?: "+https.getProxySSL()+
              ", AuthText: "+MASK
            );
          }
          break;
        default:
          https.setFirewallType(0);
          break;
      }

      if ( httpsLocalSetting == null)
        httpsLocalSetting = Config.getPString("HttpsLocal", "false");

      // Addresses are tried in order. With HttpsLocal not "true" the first address is taken at
      // once; otherwise an address whose setLocalHost throws is skipped. An empty list returns
      // false.
      InetAddress[] ifadds = DevicePort.getLocalAddressList(localInterface,
            localAddress);
      for (int i = 0; i < ifadds.length; ++i) {
        try {
          if ("true".equalsIgnoreCase(httpsLocalSetting))  // default to false if not specified
            https.setLocalHost(ifadds[i].getHostAddress());
          // This is the successful interface, so remember it.
          localAddress = ifadds[i];
          return true;
        }
        catch (IPWorksSSLException e) {
          if (Config.debug(2)) {
            LogEntry.add(53406, "Failed to connect using local interface "+
                  ifadds[i].getHostAddress());
          }
        }
      }
      return false;
    } catch (IPWorksSSLException e) {
      LogEntry.add(53507, "Failed to find HTTPs server - "+e);
      addLogEntry("CONNECT FAIL", "failed to find HTTPs server", null);
      return false;
    } catch (TooManyListenersException tooMany) {
      LogEntry.add(53608, "TOO MANY HTTPs LISTENERS");
      addLogEntry("CONNECT FAIL", "Too Many HTTPs Listeners", null);
      return false;
    }
  }

  /**
   * Disconnect from host.
  */
  void disConnect() {
    try {
      // Works on the component from the last connect; it is null if connect never reached its
      // creation.
      https.setConnected(false);
    }
    catch (IPWorksSSLException e) {
      LogEntry.add(53509, "Failed to DisConnect: "+e);
    }
  }

  /**
   * For host "srv", port 443 and user "u" the text encoded is "srv:443/u".
   */
  String getDestination()
      { return HTTPService.encode(host+':'+port+'/'+userName); }

  void getDetailConfig(StringBuffer buff) {
    String pword;
    try { pword = Config.getDefault("FTPpassword"); }
    catch (DF_Exception dfe) { pword = NOT_SET_VALUE; }
    // The password fields are shown empty when the current password equals the stored FTPpassword
    // default (or NOT_SET if that lookup fails); otherwise MASK is shown, which checkConfig reads
    // back as "unchanged".
    String shownPassword = pword.equals(password) ? "" : MASK;

    buff.append("<p>Detail configuration for HTTP(s) Agent selected in list above.</p>");
    buff.append("<p><table>\n");

    buff.append("<tr> <th>Server:</th>");
    buff.append("<td><input type=\"text\" name=\"cfg_httpshost\" value=\"")
        .append(HTTPService.encode(host));
    buff.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

    buff.append("<th>Local Interface:</th> <td><select name=\"cfg_httpsliface\">");
    buff.append(HtmlData.buildNicList(localInterface));
    buff.append("</select></td></tr>\n");

    buff.append("<tr> <th>Port:</th>");
    buff.append("<td><input type=\"text\" name=\"cfg_httpsport\" value=\"")
        .append(port);
    buff.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");

    buff.append("<tr> <th>UserName:</th>");
    buff.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"")
        .append(HTTPService.encode(userName));
    buff.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

    buff.append("<tr> <th>Password (enter twice):</th>");
    buff.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"")
        .append(shownPassword).append("\"");
    buff.append(" size=\"20\" maxlength=\"40\"></input>");
    buff.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"")
        .append(shownPassword).append("\"");
    buff.append(" size=\"20\" maxlength=\"40\"></input></td></tr>\n");

    buff.append("<tr> <th>Proxy ID:</th>");
    buff.append("<td><select name=\"cfg_ftpSocksId\">");
    // The select opened above is filled with the security entries of the HTTPS types, with socksId
    // as the current choice.
    getDetailConfigSecurity(buff,SecurityList.getList(SecurityList.HTTPS_PTYPES),socksId);

    super.getDetailConfig(buff);

    buff.append("<p>Items in the Proxy drop-down list are defined through the User Management menu.</p>\n");
  }

  String getTarget() { return host; }

  String getType() { return "HTTPs"; }

  /**
   * "Send" file (dump it into an URL somewhere).
   * The file to be transmitted is named by the report's local file field.
   * @param ref ReportFile  File to be transfered
   * @return  success     // True if SENT
   */
  boolean sendFile (ReportFile ref) {
    String tranFile = ref.field(ReportFile.LOCALNAME);
    File rptFile = new File(tranFile);

    // Copy the report to a temporary file, rewriting the transfer type marker.

    String tmpFName = directoryName+File.separatorChar+"https"
      +Util.date2String(new Date(),Util.fileTimeName)+".tmp";
    File tmpFile = new File(tmpFName);
    try (InputStream is = new BufferedInputStream(new FileInputStream(rptFile));
         OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))) {

      LogEntry.add(53110,  "Copying "+tranFile+" to "+tmpFName );

      // Bytes before the transfer marker are copied unchanged; if one read returns fewer than that
      // count, the copy fails as an IOException.
      int setLen = ref.getXferTypeOffset();
      if ( setLen > 0 ) {
        byte[] preBuf = new byte[setLen];
        int rread = is.read(preBuf);
        if ( rread < setLen ) throw new IOException("report shorter than its transfer type offset "+setLen);
        os.write(preBuf,0,rread);
      }

      // Then copy contents..
      byte[] buffer = new byte[1000];     // 1000 byte buffer
      // The marker is expected at the start of the first buffer read after the prefix, so only
      // that buffer is inspected.
      boolean doJustFirst = setLen > 0;  // If setting XferType, do first buffer
      String err = null;
      while( is.available() > 0 && err == null ) {
        int read = is.read(buffer);
        if ( doJustFirst ) {
          doJustFirst = false;
          // Binary reports carry a one-byte marker; FTP_TRANSFER becomes HTTPS_TRANSFER, and any
          // other byte sets err, which ends the loop after this buffer is written.
          if ( ref.isBinary() ) {
            if ( buffer[0] == ReportFile.FTP_TRANSFER ) {
              buffer[0] = ReportFile.HTTPS_TRANSFER;
            }
            else err = "FAILED BINARY MARKER ["+(char)buffer[0]+']';
          }
          else { // Set up to replace FTP with HTTPS
            // The first XML_FTP_TRANSFER.length() bytes are compared; on a match
            // XML_HTTPS_TRANSFER overwrites the buffer from its first byte in place, and on a
            // mismatch the empty newMarker leaves it untouched.
            byte[] newMarker = new byte[0];
            String marker = new String(buffer,0,ReportFile.XML_FTP_TRANSFER.length());
            if ( ReportFile.XML_FTP_TRANSFER.equals(marker) ) {
              newMarker = ReportFile.XML_HTTPS_TRANSFER.getBytes();
            }
            else err = "FAILED XML MARKER ["+marker+']';

            for (int i = 0; i < newMarker.length; ++i) {
              buffer[i] = newMarker[i];
            }
          }
        }
        os.write(buffer,0,read);
      }
      is.close();
      os.flush();
      os.close();

      // A marker failure deletes the temporary file and returns false without recording SEND FAIL.
      if ( err != null ) {
        LogEntry.add(53611, err);
        tmpFile.delete();
        return false;
      }
    }
    catch (IOException e) {
      LogEntry.add(53612, "FAILED TO COPY REPORT FILE: "+e);
      tmpFile.delete();
      return false;
    }

    String rName = ref.field(ReportFile.REMOTENAME);
    // A remote name with no dot gets the site ID appended: "report" with SiteID "S1" becomes
    // "report.S1".
    if ( rName.indexOf('.') < 0 ) {
      rName = rName + '.' + Config.getPString("SiteID",        NOT_SET_VALUE);
    }

    boolean result = uploadFile(tmpFName, userName + '/' + rName );

    if ( result ) {
      LogEntry.add(53113, "File Transfer of "+tmpFName+" ("+tranFile+")"
        +" to "+  rName +" Successful");
      addLogEntry("SEND OK", "File Transfer Successful", ref );
    }
    else {
      addLogEntry("SEND FAIL", "Failed to Upload file ", ref );
    }

    // The temporary copy is deleted whether or not the upload succeeded.
    if ( tmpFile.delete() )
      LogEntry.add(53114, "Temporary Report "+tmpFName+" deleted");
    else LogEntry.add(53615, "FAILED TO DELETE TEMPORARY REPORT "+tmpFName);


    return result;
  }

  /**
   * Transmit current Target File to specified URL..
   * @param localFName String The name of the file to move to server.
   * @return boolean   true -- success; false -- failure.
   */
  private boolean uploadFile(String localFName, String URLPath) {

    try {

      // The temporary file becomes the request body, and the URL combines the scheme, server and
      // port set in connect with this path; any component exception yields false.
      https.setAttachedFile(localFName);
      https.setURLPath(URLPath);
      https.put(https.getURL());
    }
    catch (IPWorksSSLException ex) {
      LogEntry.add(53516,"Failed to Upload report ["+localFName+"]: "+ex);
      return false;
    }
    return true;
  }

  /**
   * Appends one "key = value" line per setting; certRegex is not among them.
   */
  void writeConfig(Vector v) {
    String enString = enabled ? "yes" : "no";

    v.addElement("HTTPsPort        = "+port);
    v.addElement("FTPuserName      = "+userName);
    v.addElement("FTPpassword      = "+password);
    v.addElement("FTPlocalInterface= "+localInterface);
    v.addElement("FTPSocksId       = "+socksId);
    v.addElement("CallHomeEnabled  = "+enString);
    v.addElement("HTTPsHost        = "+host);
  }

  // ----- The HTTPsListener Interface
  public void connected(HttpsConnectedEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53420, "Connected: "+evt.description+" ("+evt.statusCode+')');
    }
  }

  public void connectionStatus(HttpsConnectionStatusEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53421, "ConnectStatus: "+evt.description+" ("+evt.statusCode+')');
    }
  }

  public void disconnected(HttpsDisconnectedEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53422, "Disconnected: "+evt.description+" ("+evt.statusCode+')');
    }
  }

  public void endTransfer(HttpsEndTransferEvent evt){
    if ( Config.debug(2) ) {
      // Direction 0 is logged as client and 1 as server.
      switch (evt.direction) {
        case 0:
          LogEntry.add(53423, "End Client Transfer");
          break;
        case 1:
          LogEntry.add(53423, "End Server TRansfer");
          break;
        default:
          LogEntry.add(53424, "End Transfer: "+evt.direction);
          break;
      }
    }
  }

  public void error(HttpsErrorEvent evt){
    LogEntry.add(53625, "ERROR: "+evt.description+" ("+evt.errorCode+')');
  }

  public void header(HttpsHeaderEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53426, "Header: "+evt.field+"="+evt.value);
    }
  }

  public void redirect(HttpsRedirectEvent evt){
    LogEntry.add(53227, "Redirect "+(evt.accept ? "accept" : "REJECT")
          +" location: "+evt.location);
  }

  public void setCookie(HttpsSetCookieEvent evt){
  }

  /**
   * String.matches needs the whole text to match: an issuer "CN=A" and subject "CN=B" are tested
   * as "CN=ACN=B". A certificate the component already accepted is never rejected here.
   */
  public void SSLServerAuthentication(HttpsSSLServerAuthenticationEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53429, "SSL Authentication: "+(evt.accept ? "Accepted!" : "REJECTED")
                +"  Issuer("+evt.certIssuer+") Subject("+evt.certSubject
                +") Status("+evt.status+')');
    }
    if ( !evt.accept ) {
      if ( (evt.certIssuer + evt.certSubject).matches(certRegex) ) {
        evt.accept = true;
        LogEntry.add(53130, "Certificate accepted");
      }
    }
  }

  public void SSLStatus(HttpsSSLStatusEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53431, "SSL Status: "+evt.message);
    }
  }

  public void startTransfer(HttpsStartTransferEvent evt){
    if ( Config.debug(2) ) {
      switch(evt.direction) {
        case 0:
          LogEntry.add(53432, "Start Client Transfer");
          break;
        case 1:
          LogEntry.add(53432, "Start SERVER Transfer");
          break;
        default:
          LogEntry.add(53433, "Start Transfer: "+evt.direction);
          break;
      }
    }
  }

  public void status(HttpsStatusEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53434, "Status: Description("+evt.description+") "
                +"HTTPversion("+evt.HTTPVersion+") status("+evt.statusCode+')');
    }
  }

  public void transfer(HttpsTransferEvent evt){
    if ( Config.debug(2) ) {
      LogEntry.add(53435, "Transfer "+evt.bytesTransferred+" bytes "
                +(evt.direction==0 ? "from" : "TO")+" client");
      // The transferred text itself is logged only for direction 1 and only when debug level 1024
      // is on as well.
      if ( evt.direction == 1 && Config.debug(1024) ) {
        LogEntry.add(53436, new String(evt.text));
      }
    }
  }
}
