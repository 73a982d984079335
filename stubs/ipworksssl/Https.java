// Stand-in for the IP*Works SSL Https component: HTTP(S) PUT of a file, through a firewall or HTTP
// proxy, with the SSLServerAuthentication event deciding trust, done by the JDK's HttpsURLConnection.
package ipworksssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs each get or put as one request on a fresh HttpURLConnection, then reports the status,
 * headers and reply body to the single listener. Unlike the IP*Works Https component, this stub
 * never fires the connected, connectionStatus, setCookie or SSLStatus events that its listener
 * interface declares.
 */
public class Https {
  private HttpsEventListener listener;
  private HttpURLConnection conn;
  private String scheme = "https", server = "", path = "", user = "", password = "", attachedFile;
  private byte[] transferredData = new byte[0];
  private String firewallHost = "", firewallUser = "", firewallPassword = "";
  private String proxyServer = "", proxyUser = "", proxyPassword = "", proxyAuthorization = "";
  private int port, firewallType, firewallPort, proxyPort, proxySSL;
  private InetAddress localHost;

  public void addHttpsEventListener(HttpsEventListener l) throws TooManyListenersException {
    if (listener != null)
      throw new TooManyListenersException();
    listener = l;
  }

  public void setURLScheme(String s) throws IPWorksSSLException { scheme = s; }
  public void setURLServer(String s) throws IPWorksSSLException { server = s; }
  public void setURLPath(String s) throws IPWorksSSLException { path = s; }
  public void setURLPort(int p) throws IPWorksSSLException { port = p; }
  public void setUser(String s) throws IPWorksSSLException { user = s; }
  public void setPassword(String s) throws IPWorksSSLException { password = s; }
  public void setFirewallType(int t) throws IPWorksSSLException { firewallType = t; }
  public void setFirewallHost(String s) throws IPWorksSSLException { firewallHost = s; }
  public void setFirewallPort(int p) throws IPWorksSSLException { firewallPort = p; }
  public void setFirewallUser(String s) throws IPWorksSSLException { firewallUser = s; }
  public void setFirewallPassword(String s) throws IPWorksSSLException { firewallPassword = s; }
  public void setProxySSL(int m) throws IPWorksSSLException { proxySSL = m; }
  public void setProxyUser(String s) throws IPWorksSSLException { proxyUser = s; }
  public void setProxyPassword(String s) throws IPWorksSSLException { proxyPassword = s; }
  public void setProxyAuthorization(String s) throws IPWorksSSLException { proxyAuthorization = s; }
  public void setProxyServer(String s) throws IPWorksSSLException { proxyServer = s; }
  public void setProxyPort(int p) throws IPWorksSSLException { proxyPort = p; }
  public void setAttachedFile(String s) throws IPWorksSSLException { attachedFile = s; }

  public String getFirewallHost() { return firewallHost; }
  public int getFirewallType() { return firewallType; }
  public int getFirewallPort() { return firewallPort > 0 ? firewallPort : (firewallType == 1 ? 80 : 1080); }
  public String getFirewallUser() { return firewallUser; }
  public String getProxyServer() { return proxyServer; }
  public int getProxyPort() { return proxyPort > 0 ? proxyPort : 80; }
  public String getProxyUser() { return proxyUser; }
  public int getProxySSL() { return proxySSL; }

  public String getURL() {
    boolean plain = port == 0 || port == ("http".equalsIgnoreCase(scheme) ? 80 : 443);
    return scheme + "://" + server + (plain ? "" : ":" + port) + "/" + path;
  }

  /** Outgoing connections are made from this local address (must be one of this machine's). */
  public void setLocalHost(String s) throws IPWorksSSLException {
    try {
      InetAddress a = InetAddress.getByName(s);
      if (!a.isAnyLocalAddress() && java.net.NetworkInterface.getByInetAddress(a) == null)
        throw new IPWorksSSLException(105, "Not a local address: " + s);
      localHost = a;
    } catch (java.io.IOException e) {
      throw new IPWorksSSLException(105, e.toString());
    }
  }

  /** Only closing is meaningful: put() opens its own connection. */
  public void setConnected(boolean on) throws IPWorksSSLException {
    if (on || conn == null)
      return;
    conn.disconnect();
    conn = null;
    if (listener != null) {
      HttpsDisconnectedEvent e = new HttpsDisconnectedEvent(this);
      e.description = "Disconnected";
      listener.disconnected(e);
    }
  }

  /** Sends AttachedFile as the body of a PUT to url; a status of 300 or more fails. */
  public void put(String url) throws IPWorksSSLException {
    send("PUT", url);
  }

  /** Fetches url; the reply body is then getTransferredData(). A status of 300 or more fails. */
  public void get(String url) throws IPWorksSSLException {
    send("GET", url);
  }

  public byte[] getTransferredData() { return transferredData; }

  private void send(String method, String url) throws IPWorksSSLException {
    try {
      Proxy proxy = Proxy.NO_PROXY;
      // This stub stores the firewall user and password but never sends them, and ProxySSL matters
      // only at 2, where the proxy is dropped. In IP*Works the firewall credentials are used for
      // the firewall connection, and ProxySSL chooses how SSL is used toward the proxy, not
      // whether the proxy is used.
      if (firewallType == 1)
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(firewallHost, getFirewallPort()));
      else if (firewallType >= 2)
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(firewallHost, getFirewallPort()));
      else if (proxyServer.length() > 0 && proxySSL != 2)
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, getProxyPort()));
      conn = (HttpURLConnection) new URL(url).openConnection(proxy);
      if (conn instanceof HttpsURLConnection) {
        HttpsURLConnection hc = (HttpsURLConnection) conn;
        SSLSocketFactory f = new ServerTrust(this::authenticate).context().getSocketFactory();
        // LocalHost takes effect only for https URLs reached without a firewall or proxy, so plain
        // http and proxied requests ignore it. IP*Works binds every outgoing connection to
        // LocalHost.
        hc.setSSLSocketFactory(localHost == null || proxy != Proxy.NO_PROXY ? f : new BoundFactory(f, localHost));
        hc.setHostnameVerifier((host, session) -> {
          try {
            X509Certificate c = (X509Certificate) session.getPeerCertificates()[0];
            return authenticate(c.getIssuerX500Principal().getName(), c.getSubjectX500Principal().getName(),
                "Host name " + host + " does not match the certificate", false);
          } catch (Exception e) {
            return false;
          }
        });
      }
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(60000);
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod(method);
      conn.setDoOutput(method.equals("PUT"));
      if (user.length() > 0)
        conn.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
      if (proxyAuthorization.length() > 0)
        conn.setRequestProperty("Proxy-Authorization", proxyAuthorization);
      else if (proxyUser.length() > 0)
        conn.setRequestProperty("Proxy-Authorization", "Basic "
            + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes("UTF-8")));
      byte[] body = method.equals("PUT") ? Files.readAllBytes(Paths.get(attachedFile)) : null;
      if (body != null) {
        conn.setFixedLengthStreamingMode(body.length);
        if (listener != null)
          listener.startTransfer(new HttpsStartTransferEvent(this));
        try (OutputStream os = conn.getOutputStream()) {
          os.write(body);
        }
        if (listener != null) {
          HttpsTransferEvent t = new HttpsTransferEvent(this);
          t.bytesTransferred = body.length;
          t.text = new byte[0];
          listener.transfer(t);
          listener.endTransfer(new HttpsEndTransferEvent(this));
        }
      }
      int code = conn.getResponseCode();
      if (listener != null) {
        HttpsStatusEvent s = new HttpsStatusEvent(this);
        // The version is fixed here, while IP*Works reports the version given in the server's
        // status line.
        s.HTTPVersion = "1.1";
        s.statusCode = code;
        s.description = conn.getResponseMessage();
        listener.status(s);
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
          if (h.getKey() == null)
            continue;
          HttpsHeaderEvent he = new HttpsHeaderEvent(this);
          he.field = h.getKey();
          he.value = String.join(", ", h.getValue());
          listener.header(he);
        }
      }
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      if (in != null) {
        byte[] reply = transferredData = in.readAllBytes();
        in.close();
        if (listener != null) {
          HttpsTransferEvent t = new HttpsTransferEvent(this);
          t.bytesTransferred = reply.length;
          t.direction = 1;
          t.text = reply;
          listener.transfer(t);
        }
      }
      if (code >= 300)
        throw new IPWorksSSLException(code, "HTTP protocol error. " + code + " " + conn.getResponseMessage());
    } catch (IPWorksSSLException e) {
      error(e);
    } catch (Exception e) {
      error(new IPWorksSSLException(e.toString()));
    }
  }

  private void error(IPWorksSSLException ex) throws IPWorksSSLException {
    if (listener != null) {
      HttpsErrorEvent e = new HttpsErrorEvent(this);
      e.errorCode = ex.getCode();
      e.description = ex.getMessage();
      listener.error(e);
    }
    throw ex;
  }

  private boolean authenticate(String issuer, String subject, String status, boolean accept) {
    HttpsSSLServerAuthenticationEvent e = new HttpsSSLServerAuthenticationEvent(this);
    e.certIssuer = issuer;
    e.certSubject = subject;
    e.status = status;
    e.accept = accept;
    if (listener != null)
      listener.SSLServerAuthentication(e);
    return e.accept;
  }

  /** Hands the connection an unconnected socket bound to the local address, then adds TLS on it. */
  private static class BoundFactory extends SSLSocketFactory {
    private final SSLSocketFactory f;
    private final InetAddress local;

    BoundFactory(SSLSocketFactory f, InetAddress local) { this.f = f; this.local = local; }

    public Socket createSocket() throws java.io.IOException {
      Socket s = new Socket();
      s.bind(new InetSocketAddress(local, 0));
      return s;
    }
    public Socket createSocket(Socket s, String h, int p, boolean a) throws java.io.IOException { return f.createSocket(s, h, p, a); }
    public Socket createSocket(String h, int p) throws java.io.IOException { return f.createSocket(h, p, local, 0); }
    public Socket createSocket(String h, int p, InetAddress l, int lp) throws java.io.IOException { return f.createSocket(h, p, l, lp); }
    public Socket createSocket(InetAddress h, int p) throws java.io.IOException { return f.createSocket(h, p, local, 0); }
    public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws java.io.IOException { return f.createSocket(h, p, l, lp); }
    public String[] getDefaultCipherSuites() { return f.getDefaultCipherSuites(); }
    public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
  }
}
