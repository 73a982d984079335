// Stand-in for the IP*Works SSL Ftps component: FTP upload with optional explicit or implicit TLS,
// passive or active mode, through a SOCKS or HTTP (tunnel) firewall, done by Apache Commons Net.
package ipworksssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.TooManyListenersException;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Logs on with Commons Net, choosing an HTTP-tunnel, FTPS or plain client from FirewallType and
 * SSLStartMode, then appends LocalFile to RemoteFile; listeners hear the command trail, connection
 * status, certificate checks and errors.
 */
public class Ftps {
  private FtpsEventListener listener;
  private FTPClient client;
  private String remoteHost, user, password, account, localHost, localFile, remoteFile;
  private String firewallHost = "", firewallUser = "", firewallPassword = "";
  private int remotePort = 21, firewallType, firewallPort, sslStartMode = 3, transferMode;
  private int portStart, portEnd;
  private boolean passive;

  public void addFtpsEventListener(FtpsEventListener l) throws TooManyListenersException {
    if (listener != null)
      throw new TooManyListenersException();
    listener = l;
  }

  /** "PortRange=a-b" sets the ports for active mode; "PortRange" reads them back. */
  public String config(String setting) throws IPWorksSSLException {
    if (setting == null)
      return "";
    int eq = setting.indexOf('=');
    String key = eq < 0 ? setting : setting.substring(0, eq);
    // Only PortRange is understood here and any other key throws 101, whereas IP*Works accepts
    // many configuration settings.
    if (!key.trim().equalsIgnoreCase("PortRange"))
      throw new IPWorksSSLException(101, "Unknown configuration setting: " + key);
    if (eq < 0)
      return portStart + "-" + portEnd;
    String[] range = setting.substring(eq + 1).trim().split("-");
    try {
      portStart = Integer.parseInt(range[0].trim());
      portEnd = Integer.parseInt(range[range.length - 1].trim());
    } catch (NumberFormatException e) {
      throw new IPWorksSSLException(102, "Bad port range: " + setting);
    }
    return "";
  }

  public void setRemoteHost(String host) throws IPWorksSSLException { remoteHost = host; }
  public void setRemotePort(int port) throws IPWorksSSLException { remotePort = port; }
  public void setUser(String s) throws IPWorksSSLException { user = s; }
  public void setPassword(String s) throws IPWorksSSLException { password = s; }
  public void setAccount(String s) throws IPWorksSSLException { account = s; }
  public void setPassive(boolean b) throws IPWorksSSLException { passive = b; }
  public void setFirewallType(int t) throws IPWorksSSLException { firewallType = t; }
  public void setFirewallHost(String s) throws IPWorksSSLException { firewallHost = s; }
  public void setFirewallPort(int p) throws IPWorksSSLException { firewallPort = p; }
  public void setFirewallUser(String s) throws IPWorksSSLException { firewallUser = s; }
  public void setFirewallPassword(String s) throws IPWorksSSLException { firewallPassword = s; }
  public void setSSLStartMode(int m) throws IPWorksSSLException { sslStartMode = m; }
  public void setLocalHost(String s) throws IPWorksSSLException { localHost = s; }
  public void setTransferMode(int m) throws IPWorksSSLException { transferMode = m; }
  public void setLocalFile(String s) throws IPWorksSSLException { localFile = s; }
  public void setRemoteFile(String s) throws IPWorksSSLException { remoteFile = s; }

  public String getFirewallHost() { return firewallHost; }
  public int getFirewallType() { return firewallType; }
  public int getFirewallPort() { return firewallPort > 0 ? firewallPort : (firewallType == 1 ? 80 : 1080); }
  public String getFirewallUser() { return firewallUser; }

  /** Connects (from LocalHost when set) and logs in; any failure ends the session and throws. */
  public void logon() throws IPWorksSSLException {
    logoff();
    boolean tls = sslStartMode != 3;
    if (firewallType == 1) {
      if (tls)
        throw new IPWorksSSLException(118, "FTPS through an HTTP tunnel is not supported");
      client = new FTPHTTPClient(firewallHost, getFirewallPort(), firewallUser, firewallPassword);
    } else if (tls) {
      FTPSClient fc = new FTPSClient(sslStartMode == 1 || (sslStartMode == 0 && remotePort == 990));
      fc.setTrustManager(new ServerTrust(this::authenticate));
      client = fc;
    } else {
      client = new FTPClient();
    }
    if (firewallType >= 2) {
      client.setProxy(new Proxy(Proxy.Type.SOCKS,
          new InetSocketAddress(firewallHost, getFirewallPort())));
      if (firewallUser != null && firewallUser.length() > 0) {
        final PasswordAuthentication pa = new PasswordAuthentication(firewallUser,
            firewallPassword == null ? new char[0] : firewallPassword.toCharArray());
        // Every firewall type from 2 up goes through the JVM's SOCKS proxy, and a firewall user
        // installs a JVM-wide default Authenticator that reaches beyond this object, unlike the
        // per-instance firewall settings of IP*Works.
        Authenticator.setDefault(new Authenticator() {
          protected PasswordAuthentication getPasswordAuthentication() { return pa; }
        });
      }
    }
    client.setConnectTimeout(15000);
    client.setDefaultTimeout(60000);
    client.addProtocolCommandListener(new ProtocolCommandListener() {
      public void protocolCommandSent(ProtocolCommandEvent e) { trail(0, e.getMessage()); }
      public void protocolReplyReceived(ProtocolCommandEvent e) { trail(1, e.getMessage()); }
    });
    try {
      if (localHost != null && localHost.length() > 0)
        client.connect(remoteHost, remotePort, InetAddress.getByName(localHost), 0);
      else
        client.connect(remoteHost, remotePort);
      status("CONNECTED", client.getReplyString(), client.getReplyCode());
      boolean loggedIn = account != null && account.length() > 0
          ? client.login(user, password, account) : client.login(user, password);
      if (!loggedIn)
        throw new IPWorksSSLException(client.getReplyCode(), "Login failed: " + client.getReplyString());
      if (client instanceof FTPSClient) {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
        if (listener != null) {
          FtpsSSLStatusEvent e = new FtpsSSLStatusEvent(this);
          e.message = "Data channel protected";
          listener.SSLStatus(e);
        }
      }
      if (passive) {
        client.enterLocalPassiveMode();
      } else {
        client.enterLocalActiveMode();
        if (portStart > 0)
          client.setActivePortRange(portStart, portEnd);
      }
    } catch (IPWorksSSLException e) {
      fail(e);
    } catch (Exception e) {
      fail(new IPWorksSSLException(e.toString()));
    }
  }

  /** Ends the session; without one this does nothing. */
  public void logoff() throws IPWorksSSLException {
    if (client == null)
      return;
    try {
      if (client.isConnected()) {
        client.logout();
        client.disconnect();
        status("DISCONNECTED", "", 0);
      }
    } catch (Exception e) {
      throw new IPWorksSSLException(e.toString());
    } finally {
      client = null;
    }
  }

  /** Appends LocalFile to RemoteFile on the server. */
  public void append() throws IPWorksSSLException {
    if (client == null || !client.isConnected())
      throw new IPWorksSSLException(116, "Not logged on");
    try (InputStream in = new FileInputStream(localFile)) {
      client.setFileType(transferMode == 2 ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
      if (listener != null)
        listener.startTransfer(new FtpsStartTransferEvent(this));
      if (!client.appendFile(remoteFile, in))
        throw new IPWorksSSLException(client.getReplyCode(), "Upload failed: " + client.getReplyString());
      if (listener != null)
        listener.endTransfer(new FtpsEndTransferEvent(this));
    } catch (IPWorksSSLException e) {
      fail(e);
    } catch (Exception e) {
      fail(new IPWorksSSLException(e.toString()));
    }
  }

  private void fail(IPWorksSSLException ex) throws IPWorksSSLException {
    if (listener != null) {
      FtpsErrorEvent e = new FtpsErrorEvent(this);
      e.errorCode = ex.getCode();
      e.description = ex.getMessage();
      listener.error(e);
    }
    if (client != null && !FTPReply.isPositiveCompletion(client.getReplyCode()) && client.isConnected()) {
      try { client.disconnect(); } catch (Exception ignore) {}
    }
    throw ex;
  }

  private void status(String event, String text, int code) {
    if (listener == null)
      return;
    FtpsConnectionStatusEvent e = new FtpsConnectionStatusEvent(this);
    e.connectionEvent = event;
    e.description = text == null ? "" : text.trim();
    e.statusCode = code;
    listener.connectionStatus(e);
  }

  private void trail(int direction, String message) {
    if (listener == null)
      return;
    FtpsPITrailEvent e = new FtpsPITrailEvent(this);
    e.direction = direction;
    e.message = message.trim();
    listener.PITrail(e);
  }

  private boolean authenticate(String issuer, String subject, String status, boolean accept) {
    FtpsSSLServerAuthenticationEvent e = new FtpsSSLServerAuthenticationEvent(this);
    e.certIssuer = issuer;
    e.certSubject = subject;
    e.status = status;
    e.accept = accept;
    if (listener != null)
      listener.SSLServerAuthentication(e);
    return e.accept;
  }
}
