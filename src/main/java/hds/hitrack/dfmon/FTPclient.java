/*
 * Implements an FTP call-home agent that takes its settings from Config defaults or from
 * per-target parameters. Those settings are edited through an HTTP form that getDetailConfig
 * writes and checkConfig reads back, and writeConfig saves them. A transfer runs in the order
 * connect, then sendFile for each report, then disConnect, and all three share the one Ftps
 * session held in ftps. connect resolves the proxy and SSL security interfaces, configures the
 * session, and tries each local address in turn until a logon succeeds. As the Ftps event
 * listener, the class sends session events to LogEntry, and most of these are logged only at debug
 * level 2.
 */
package hds.hitrack.dfmon;

import ipworksssl.Ftps;
import ipworksssl.FtpsConnectionStatusEvent;
import ipworksssl.FtpsDirListEvent;
import ipworksssl.FtpsEndTransferEvent;
import ipworksssl.FtpsErrorEvent;
import ipworksssl.FtpsEventListener;
import ipworksssl.FtpsPITrailEvent;
import ipworksssl.FtpsSSLServerAuthenticationEvent;
import ipworksssl.FtpsSSLStatusEvent;
import ipworksssl.FtpsStartTransferEvent;
import ipworksssl.FtpsTransferEvent;
import ipworksssl.IPWorksSSLException;

import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

// Note this code makes reference to IPWorks class.
final class FTPclient extends CallHomeAgent implements FtpsEventListener {

static private final int  TIMEOUT_MS     = 15000;
/**
 * Shown instead of the real password in form fields and log lines; checkConfig treats a submitted
 * value equal to this mask as no change.
 */
static private final String PASSWORD_MASK = "*****";

/**
 * Shared by all instances; connect tests it with Config.changedSince and resets it to the current
 * time each time it rebuilds portRange.
 */
static private Date      configStamp  = new Date(0L);
/**
 * Port range setting in the form PortRange=start-end, shared by all instances and applied to every
 * new Ftps session; null until connect first builds it.
 */
static private String    portRange   = null;

private  String    userName;
private  String    password;
private  String    account;

//  Fields where default is acceptable after failing initial setup and need to respond to changes
private  String    host;
private  String    localInterface;
/**
 * Holds the local address of the last successful logon, null before that, and is passed back to
 * DevicePort.getLocalAddressList on each connect.
 */
private  InetAddress localAddress;   //   obtained from localInterface

/**
 * Names looked up in SecurityList by connect to pick the proxy and SSL security interfaces.
 */
private  String    socksId;
private  String    sslId;

private  String    socksHost;
private  int       socksPort;

/**
 * Applied only when the SSL interface has type 7; for any other type connect sets start mode 3.
 */
private  int       sslStartMode;

private  int       port;
private  boolean   passive;

/**
 * Created anew by each connect; sendFile and disConnect use it, so connect must run first.
 */
private  Ftps      ftps;


  /**
   * Builds the client from default configuration values. A DF_Exception from any lookup disables
   * the agent and logs 601, and every field after the failing lookup keeps its Java default of
   * null, zero or false.
   */
  FTPclient() {
  //----------
    try {
      port            = Integer.parseInt(Config.getDefault("ftpPort"));
      host            = Config.getDefault("ftpHost");
      userName        = Config.getDefault("ftpUserName");
      password        = Config.getDefault("ftpPassword");
      account         = Config.getDefault("ftpAccount");
      socksId         = Config.getDefault("FTPSocksId");
      sslId           = Config.getDefault("ftpSslId");
      enabled         = Config.getDefault("CallHomeEnabled").equalsIgnoreCase("yes");
      passive         = Config.getDefault("ftpPassive").equalsIgnoreCase("yes");
      localInterface  = Config.getPString("DefaultIFace");    // Do not default default
      localAddress    = null;
      socksHost       = Config.getDefault("FTPsoHost");
      socksPort       = Integer.parseInt(Config.getDefault("FTPsoPort"));
      sslStartMode    = Config.getPint("FTPsslStartMode", 0);
    } catch (DF_Exception e) {
      enabled         = false;
      LogEntry.add(601, "UNABLE TO CREATE FTP CLIENT - "+e);
    }
  }

  /**
   * Builds the client for the given host from current parameter values; account defaults to empty
   * and SSL start mode to 0. A failing lookup disables the agent and logs 15602.
   */
  FTPclient(String target) {
  //------------------------
    try {
      port           = Config.getPint("ftpPort");
      host           = target;
      userName       = Config.getPString("ftpUserName");
      password       = Config.getPString("ftpPassword");
      account        = Config.getPString("ftpAccount", "");
      socksId        = Config.getPString("FTPSocksId");
      sslId          = Config.getPString("FtpSslId");
      enabled        = Config.getPString("CallHomeEnabled").equalsIgnoreCase("yes");
      passive        = Config.getPString("ftpPassive").equalsIgnoreCase("yes");
      localInterface = Config.getPString("ftpLocalInterface");
      // NOT_SET means no interface of its own, so the DefaultIFace value is used instead.
      if (localInterface.equals("NOT_SET"))
        localInterface = Config.getPString("DefaultIFace");   // Default to default
      localAddress   = null;
      socksHost      = Config.getPString("FTPsoHost");
      socksPort      = Config.getPint("FTPsoPort");
      sslStartMode   = Config.getPint("FTPsslStartMode", 0);

    } catch (DF_Exception e) {
      enabled = false;
      LogEntry.add(15602, "FAILED TO CONFIGURE FTP CLIENT - "+e);
    }
  }

  // This needs to replace occurances of the escape sequence with CRLF
  private String unescapeCRLF(String source, String seq) { 
  //-----------------------------------------------------
    if (seq == null || seq.length() < 1)
      return source;
    // Every occurrence is replaced; for example, source a%%b with seq %% gives a, CR, LF, b.
    return source.replace(seq, "\r\n");
  }


  /**
   * Applies submitted form fields to this agent and reports whether anything changed. A missing
   * parameter keeps the current value. The password checks can return formError or
   * PasswordsNotMatched early; updates already made to host, interface, port and user then stay in
   * place, but the later fields and the base-class check are skipped.
   */
  DtaConfigReturn checkConfig(HTTPService serve) {
  //-----------------------------------------
    boolean   configChanged = false;
    int       value         = 0;
    String    psw;
    String    rePassword    = null;

    // Check text fields first
    String tmp = serve.getParam("cfg_ftphost");
    if (tmp != null && !host.equals(tmp)) {
      host = tmp;
      configChanged = true;
    }

    tmp = serve.getParam("cfg_ftpliface");
    if (tmp != null && !localInterface.equals(tmp)) {
      localInterface = tmp;
      configChanged = true;
    }

    tmp = serve.getParam("cfg_ftpport");
    if (tmp != null) {
      // For example, cfg_ftpport=abc makes value equal to port, so it never counts as a change.
      try {value = Integer.parseInt(tmp);}
      catch (Exception e) {value = port;}
      if (value != port) {
        port = value;
        configChanged = true;
      }
    }

    tmp = serve.getParam("cfg_ftpuser");
    if (tmp != null && !userName.equals(tmp)) {
      userName = tmp;
      configChanged = true;
    }

    psw = serve.getParam("cfg_ftppass1");
    rePassword = serve.getParam("cfg_ftppass2");

    // Both password fields must be present
    if (psw == null || rePassword == null)
      return new DtaConfigReturn("formError");

    // Only a real entry in either field replaces the current password
    if ((psw.length() > 0 && !psw.equals(PASSWORD_MASK))
    || (rePassword.length() > 0 && !rePassword.equals(PASSWORD_MASK))) {
      // For example, pass1 set to secret and pass2 left as the mask differ, so the update is
      // refused.
      if (!psw.equals(rePassword))
        return new DtaConfigReturn("PasswordsNotMatched");
      password = psw;
      configChanged = true;
    }
    
    // Get Passive setting
    boolean newPassive = "on".equalsIgnoreCase(serve.getParam("cfg_ftpPassive"));
    // A missing parameter gives false, so an absent checkbox value turns passive mode off.
    if (newPassive != passive) {
      passive = newPassive;
      configChanged = true;
    }

    // Check SOCKS parameters
    if (useSocks()) {
      // The same useSocks test drives getDetailConfig, so the fields read here match the inputs
      // that form showed.
      tmp = serve.getParam("cfg_ftpsockshost");
      if (tmp != null && !socksHost.equals(tmp)) {
        socksHost = tmp;
        configChanged = true;
      }

      tmp = serve.getParam("cfg_ftpsocksport");
      if (tmp != null) {
        try {value = Integer.parseInt(tmp);}
        catch (Exception e) {value = socksPort;}
        if (value != socksPort) {
          socksPort = value;
          configChanged = true;
        }
      }
    } else {                          // non-SOCKS
      tmp = serve.getParam("cfg_ftpSocksId");
      if (tmp != null && !socksId.equals(tmp)) {
        socksId = tmp;
        configChanged = true;
      }
    }

    tmp = serve.getParam("cfg_ftpSslId");
    if (tmp != null && !sslId.equals(tmp)) {
      sslId = tmp;
      configChanged = true;
    }

    // The base agent's fields are checked last and are checked even when nothing above changed.
    if (super.checkConfig(serve).hasChanged)
      configChanged = true;

    return new DtaConfigReturn(configChanged);
  }


  /**
   * True only when a SOCKS host is set, the port is not negative, and the interface named by
   * socksId is either absent or of type 3. For example, a host with port 1080 and no interface
   * under socksId gives true.
   */
  private boolean useSocks() {
  //-------------------------
    if (socksHost == null || socksHost.length() < 1)
      return false;
    if (socksPort < 0)
      return false;
    SecurityInterface socks = SecurityList.getInstance(socksId);
    if (socks != null && socks.type() != 3)
      return false;                   // Not a SOCKS class
    return true;
  }


  /**
   * Opens a new session and logs on, returning true on success. A missing security interface fails
   * at once with a log entry. Otherwise host, credentials, passive mode, firewall and SSL start
   * mode are set on a fresh Ftps before the local addresses are tried, and each string credential
   * first passes through unescapeCRLF using the escapeCRLF parameter.
   */
  boolean connect() {
  //-----------------
    String           escapeCRLF = Config.getPString("escapeCRLF", "");
    SecurityInterface socks    = SecurityList.getInstance(socksId);
    SecurityInterface ssl      = SecurityList.getInstance(sslId);

    // A local SOCKS setting replaces the looked-up interface with a temporary SecuritySocks built
    // from socksHost and socksPort.
    if (useSocks())             // configuration overrides secure interface for SOCKS
      socks = new SecuritySocks("tempName", socksHost, socksPort);

    // Rebuilds the shared range only after a configuration change; with the default bounds it
    // becomes PortRange=50000-50024.
    if (Config.changedSince(configStamp)) {
      configStamp = new Date();
      int startPort = Config.getPint("ActivePortStart", 50000);
      int endPort   = Config.getPint("ActivePortEnd",   50024);
      portRange = "PortRange="+String.valueOf(startPort)+'-'+String.valueOf(endPort);
      LogEntry.add(15121, "Define " + portRange);
    }

    try {
      if (socks == null) {
        LogEntry.add(15603, "SOCKS SECURITY INTERFACE "+socksId+" NOT FOUND");
        return false;
      }
      if (ssl == null) {
        LogEntry.add(15604, "SSL SECURITY INTERFACE "+sslId+" NOT FOUND");
        return false;
      }

      ftps = new Ftps();
      ftps.addFtpsEventListener(this);
      // The range is set on each new session before logon.
      ftps.config(portRange);

      ftps.setRemoteHost(unescapeCRLF(host, escapeCRLF));
      if (port != 21)
        ftps.setRemotePort(port);   // default is 21
      ftps.setUser(unescapeCRLF(userName, escapeCRLF));
      ftps.setPassword(unescapeCRLF(password, escapeCRLF));
      // An empty account is not sent.
      if (account.length() > 0)
        ftps.setAccount(unescapeCRLF(account, escapeCRLF));
      ftps.setPassive(passive);

      if (!passive && Config.debug(2))
        LogEntry.add(15422, "Using "+ftps.config("PortRange"));

      // Only an interface of type 5 supplies firewall settings; any other type sets firewall type
      // 0. A firewall port of zero or less is not set.
      if (socks.type() == 5) {
        ftps.setFirewallType((int) socks.fieldNum(SecuritySocks.SOCKSTYPE));
        ftps.setFirewallHost(socks.field(SecuritySocks.SOCKSHOST));
        int firewallPort = (int) socks.fieldNum(SecuritySocks.PORT);
        if (firewallPort > 0)
          ftps.setFirewallPort(firewallPort);
        ftps.setFirewallUser(socks.field(SecuritySocks.USER));
        ftps.setFirewallPassword(socks.field(SecuritySocks.PASSWORD));

        // The password is logged only as the mask.
        if (Config.debug(0))
          LogEntry.add(15419, "Firewall::"
                          +" Host: "     +ftps.getFirewallHost()
                          +", Type: "    +ftps.getFirewallType()
                          +", Port: "    +ftps.getFirewallPort()
                          +", User: "    +ftps.getFirewallUser()
                          +", Password: "+PASSWORD_MASK);
      } else {
        ftps.setFirewallType(0);
      }

      if (ssl.type() == 7)
        ftps.setSSLStartMode(sslStartMode);
      else
        ftps.setSSLStartMode(3);

      // Candidate addresses for the interface; the address remembered from the last success is
      // passed in too.
      InetAddress [] localAddresses = DevicePort.getLocalAddressList(localInterface, localAddress);

      // The first logon that does not throw records its address and returns. Each failure is
      // caught here, so the loop moves on to the next address, and an empty list falls straight to
      // the failure entry.
      for (int i = 0; i < localAddresses.length; i++) {
        try {
          if (i > 0)    // Logoff session last failure
            ftps.logoff();
          ftps.setLocalHost(localAddresses[i].getHostAddress());
          ftps.logon();                                 // ok if no throw
          localAddress = localAddresses[i];
          return true;                                  // Success
        } catch (IPWorksSSLException ipe) {
          if (Config.debug(2))
            LogEntry.add(15410, "Failed to connect using local interface "+localAddresses[i].getHostAddress());
        }
      }
      addLogEntry("CONNECT FAIL", "failed to connect to FTP server", null);
      return false;                                     // Failed to connect

    } catch (IPWorksSSLException e) {
      // Reached only when setup throws before the address loop, since the loop catches logon
      // failures itself.
      LogEntry.add(15505, "Failed to find FTP server - "+e);
      addLogEntry("CONNECT FAIL", "failed to find FTP server", null);
      return false;
    } catch (TooManyListenersException tmle) {
      LogEntry.add(15608, "TOO MANY FTP LISTENERS");
      addLogEntry("CONNECT FAIL", "Too Many FTP Listeners", null);
      return false;
    }
  }


  /**
   * Logs off the session opened by connect; a failure is only logged.
   */
  void disConnect() {
  //-----------------
    try {
      ftps.logoff();
    } catch (IPWorksSSLException e) {
      LogEntry.add(15506, "Failed to DisConnect: "+e);
    }
  }


  /**
   * Encoded as host:port/user; for example, ftp.example, 21 and dfm give ftp.example:21/dfm before
   * encoding.
   */
  String getDestination() {
  //-----------------------
    return HTTPService.encode(host+':'+port+'/'+userName);
  }


  /**
   * Appends the HTML form rows for this agent, naming each input after the parameter that
   * checkConfig reads. Password inputs hold the mask, or stay empty when the password equals the
   * default, so that submitting the form unchanged leaves the stored password alone.
   */
  void getDetailConfig(StringBuffer sb) {
  //-------------------------------------
    String passwordDefault = PASSWORD_MASK;
    String defPsw = null;
    try {
      defPsw = Config.getDefault("FTPpassword");
    } catch (DF_Exception dfe) {defPsw = "NOT_SET";}     // cannot be null

    if (defPsw.equals(password))      // If password is default password ...
      passwordDefault = "";           // Don't mask it!

    sb.append("<p>Detail configuration for FTP Agent selected in list above.</p>");
    sb.append("<p><table>\n");
    sb.append("<tr> <th>Server:</th>");
    sb.append("<td><input type=\"text\" name=\"cfg_ftphost\" value=\"" + HTTPService.encode(host));
    sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

    sb.append("<th>Local Interface:</th> <td><select name=\"cfg_ftpliface\">");
    sb.append(HtmlData.buildNicList(localInterface));
    sb.append("</select></td></tr>\n");

    sb.append("<tr> <th>Port:</th>");
    sb.append("<td><input type=\"text\" name=\"cfg_ftpport\" value=\"" + port);
    sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");

    sb.append("<tr> <th>UserName:</th>");
    sb.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"" + HTTPService.encode(userName));
    sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

    sb.append("<tr> <th>Password (enter twice):</th>");
    sb.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"" + passwordDefault + "\"");
    sb.append(" size=\"20\" maxlength=\"40\"></input>");
    sb.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"" + passwordDefault + "\"");
    sb.append(" size=\"20\" maxlength=\"40\"></input></td></tr>\n");

    sb.append("<tr> <th>Passive Mode:</th>");
    sb.append("<td><input type=\"checkbox\" name=\"cfg_ftppassive\"");
    if (passive) sb.append(" checked ");
    sb.append("></input></td></tr>\n");

    // Shows SOCKS host and port inputs or a proxy ID list, using the same test that checkConfig
    // uses when it reads them back.
    if (useSocks()) {                // SOCKS settings in local configuration
      sb.append("<tr> <th>SOCKS Host:</th>");
      sb.append("<td><input type=\"text\" name=\"cfg_ftpsockshost\" value=\""+HTTPService.encode(socksHost));
      sb.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

      sb.append("<tr> <th>SOCKS Port:</th>");
      sb.append("<td><input type=\"text\" name=\"cfg_ftpsocksport\" value=\"" + socksPort);
      sb.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
    } else {
      sb.append("<tr> <th>Proxy ID:</th>");
      sb.append("<td><select name=\"cfg_ftpSocksId\">");
      getDetailConfigSecurity(sb, SecurityList.getList(SecurityList.SOCK_TYPES), socksId);
    }

    sb.append("<tr> <th>SSL ID:</th>");
    sb.append("<td><select name=\"cfg_ftpSslId\">");
    getDetailConfigSecurity(sb, SecurityList.getList(SecurityList.SSL_TYPES), sslId);

    // Base-class rows follow the SSL row and come before the closing note.
    super.getDetailConfig(sb);

    sb.append("<p>Items in the Proxy and SSL drop-down lists are defined through the User Management menu.</p>\n");
  }


  String getTarget() {
  //------------------
    return host;
  }

  String getType() {
  //----------------
    return "FTP";
  }


  /**
   * Uses the file's LOCALNAME field as the local path and REMOTENAME as the remote name. Needs the session
   * opened by connect.
   */
  boolean sendFile(ReportFile file) {
  //--------------------------------
    String filePath = file.field(ReportFile.LOCALNAME);

    // For example, a REMOTENAME of report with SiteID S1 is sent as report.S1, while report.txt is
    // sent unchanged.
    String remoteName = file.field(ReportFile.REMOTENAME);

    // Names without an extension get the site ID appended
    if (remoteName.indexOf('.') < 0)
      remoteName += '.' + Config.getPString("SiteID", "NOT_SET");

    try {

      ftps.setTransferMode(2);
      ftps.setLocalFile(filePath);
      ftps.setRemoteFile(remoteName);
      // Failure of any step is logged, recorded against the file, and returns false.
      ftps.append();

    } catch (IPWorksSSLException e) {
      LogEntry.add(15507, "Failed to Upload report ["+filePath+"]: "+e);
      addLogEntry("SEND FAIL", "Failed to Upload file ", file);
      return false;
    }

    LogEntry.add(15109, "File Transfer of "+filePath+" to "+remoteName+" Successful");
    addLogEntry("SEND OK", "File Transfer Successful", file);
    return true;
  }


  /**
   * Adds one name = value line per setting, writing booleans as yes or no. SOCKS host and port
   * lines appear only while useSocks holds.
   */
  void writeConfig(Vector vec) {
  //----------------------------
    String enabledStr = "no";
    if (enabled)
      enabledStr = "yes";
    String passiveStr = "no";
    if (passive) passiveStr = "yes";

    vec.addElement("FTPport          = " + port);
    vec.addElement("FTPuserName      = " + userName);
    vec.addElement("FTPpassword      = " + password);
    vec.addElement("FTPpassive       = " + passiveStr);
    vec.addElement("FTPlocalInterface= " + localInterface);
    if (useSocks()) {
      vec.addElement("FTPsoHost        = " + socksHost);
      vec.addElement("FTPsoPort        = " + socksPort);
    }
    vec.addElement("FTPSocksId       = " + socksId);
    vec.addElement("FTPSslId         = " + sslId);
    vec.addElement("CallHomeEnabled  = " + enabledStr);
    vec.addElement("FTPhost          = " + host);
  }


  /**
   * The Ftps listener methods below only log; dirList and transfer ignore their events.
   */
  public void connectionStatus(FtpsConnectionStatusEvent fcse) {
  //--------------------------------------------------------
    if (Config.debug(2))
      LogEntry.add(15411, "FTP Connection Event: "+ fcse.connectionEvent
                       +", "+fcse.description +" ["+fcse.statusCode +']');
  }

  public void dirList(FtpsDirListEvent event) {
  //-------------------------------------------
  }

  public void endTransfer(FtpsEndTransferEvent fete) {
  //--------------------------------------------------
    if (Config.debug(2))
      LogEntry.add(15412, "FTP Transfer Completed");
  }

  /**
   * Logged at any debug level.
   */
  public void error(FtpsErrorEvent fee) {
  //-------------------------------------
    LogEntry.add(15513, "FTP Error: ("+fee.errorCode+") - "+fee.description);
  }

  /**
   * At debug level 2, logs each trail message with a type chosen by direction: 0 gives 15415, 1
   * gives 15414, and any other value gives 15416.
   */
  public void PITrail(FtpsPITrailEvent fpte) {
  //------------------------------------------
    // Optional data trail support can be used for debug
    int msgType =  15499;
    if (!Config.debug(2))
      return;
    
    switch (fpte.direction) {
      case 0:
        msgType = 15415;
        break;
      case 1:
        msgType = 15414;
        break;
      default:
        msgType = 15416;
    }
    LogEntry.add(msgType, fpte.message);
  }

  /**
   * Only logs the certificate details and the accept flag; the flag is read, not changed.
   */
  public void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent fssae) {
  //---------------------------------------------------------------------------
    if (Config.debug(2))
      LogEntry.add(15417, "SSL Authenticate: "
                      +" Issuer: "   +fssae.certIssuer
                      +",  Subject: " +fssae.certSubject
                      +",  Status: "  +fssae.status
                      +",  Accept? "  +fssae.accept);
  }

  public void SSLStatus(FtpsSSLStatusEvent fes) {
  //---------------------------------------------
    if (Config.debug(2))
      LogEntry.add(418, "SSL Status: " + fes.message);
  }

  /**
   * Logged at any debug level, unlike endTransfer.
   */
  public void startTransfer(FtpsStartTransferEvent fste) {
  //------------------------------------------------------
    LogEntry.add(15420, "FTP Transfer Started");
  }

  public void transfer(FtpsTransferEvent fte) {
  //-------------------------------------------
  }

} // end of Class FTPclient
