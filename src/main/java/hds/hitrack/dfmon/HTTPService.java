/*
 * Serves the monitor's web pages over HTTP/1.0: one daemon thread accepts connections, and each is
 * handled by a new instance on its own thread. run reads the request, merges the query and form
 * parameters, finds the session from the DFMON cookie and calls dispatch, which picks a Cgi
 * handler, a template or a static file. Handlers answer through out, responseForm and the slots;
 * run then sends one response and closes the socket.
 */
package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The monitor's web server (HTTP/1.0): one thread and one instance per request.
 * /CGI-NAME runs a Cgi page, NAME.jlml answers a template from HTMLDocRoot, any
 * other path a file there. All but static files need a logon session.
 */
final class HTTPService implements Runnable {
  static final String COOKIE = "DFMON";
  private static ServerSocket listener;
  private Socket socket;
  private String path;
  /**
   * parse fills this from the query string first and the body second, so a name that appears in
   * both keeps its query value.
   */
  private HashMap params = new HashMap();     // lower-case names, first value wins
  private SessionId session;
  private int code = 200;
  private StringBuffer body = new StringBuffer();
  private String page;
  /**
   * render reads only $1 to $9, so index 0 is never shown.
   */
  private String[] slots = new String[10];
  private String newCookie;
  private String contentType = "text/html; charset=UTF-8";
  private byte[] file;

  private HTTPService(Socket s) {
    socket = s;
  }

  /** Opens the web port (HTTPport) and starts the listener thread. */
  static void initialise() {
    // Without an HTTPport setting the port is 8080; if it cannot be opened, no listener starts and
    // the failure is only logged.
    int port = Config.getPint("HTTPport", 8080);
    try {
      listener = new ServerSocket(port);
    } catch (IOException e) {
      LogEntry.add(41601, "FAILED TO OPEN WEB PORT " + port + " - " + e);
      return;
    }
    Thread t = new Thread(HTTPService::listen, "HTTPService");
    t.setDaemon(true);
    t.start();
    LogEntry.add(41101, "Web service listening on port " + port);
  }

  private static void listen() {
    while (true) {
      try {
        Thread t = new Thread(new HTTPService(listener.accept()), "HTTP request");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // Any accept failure ends the listener loop.
        LogEntry.add(41602, "WEB SERVICE STOPPED - " + e);
        return;
      }
    }
  }

  public void run() {
    try {
      // A client silent for 30 seconds makes a read throw, which ends the request through the
      // outer catch.
      socket.setSoTimeout(30000);
      InputStream in = new BufferedInputStream(socket.getInputStream());
      String line = readLine(in);
      if (line == null) return;
      String[] req = line.split(" ");
      String url = req.length > 1 ? req[1] : "/";
      String cookie = null;
      int len = 0;
      while ((line = readLine(in)) != null && line.length() > 0) {
        int c = line.indexOf(':');
        if (c < 0) continue;
        String name = line.substring(0, c).trim(), value = line.substring(c + 1).trim();
        // A non-numeric Content-Length throws here, reaches the outer catch, and no response is
        // sent.
        if (name.equalsIgnoreCase("Content-Length")) len = Integer.parseInt(value);
        if (name.equalsIgnoreCase("Cookie"))
          for (String kv : value.split(";"))
            if (kv.trim().startsWith(COOKIE + "=")) cookie = kv.trim().substring(COOKIE.length() + 1);
      }
      // Reads Content-Length body bytes, or fewer if the stream ends; with no such header the body
      // is empty.
      byte[] data = in.readNBytes(len);
      try {
        int q = url.indexOf('?');
        path = URLDecoder.decode(q < 0 ? url : url.substring(0, q), StandardCharsets.UTF_8);
        if (q >= 0) parse(url.substring(q + 1));
        parse(new String(data, StandardCharsets.ISO_8859_1));
        SessionId.deleteExpiredEntries();
        session = cookie == null ? null : SessionId.getByCookie(cookie);
        dispatch();
        // Static file bytes take priority, then the page set by responseForm, then the text from
        // out().
        data = file != null ? file : (page != null ? render(page) : body.toString()).getBytes(StandardCharsets.UTF_8);
      } catch (RuntimeException e) {
        LogEntry.add(41603, "WEB PAGE FAILED: " + path + " - " + e);
        // A runtime failure in dispatch or rendering replaces the whole answer with the error
        // template, with slot 1 holding the exception text.
        code = 500;
        contentType = "text/html; charset=UTF-8";
        slots[1] = encode(e.toString());
        data = render("error").getBytes(StandardCharsets.UTF_8);
      }
      String head = "HTTP/1.0 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + contentType
          + "\r\nContent-Length: " + data.length + "\r\nPragma: no-cache\r\nCache-Control: no-cache\r\n";
      // Only a successful logon sets newCookie; path / makes every page send it back.
      if (newCookie != null) head += "Set-Cookie: " + COOKIE + "=" + newCookie + "; path=/\r\n";
      OutputStream os = socket.getOutputStream();
      os.write((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      os.write(data);
      os.flush();
    } catch (IOException | RuntimeException e) {
      LogEntry.add(41604, "WEB REQUEST FAILED - " + e);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {}
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
    // End of stream with no bytes gives null; a last line without an LF is still returned.
    if (c < 0 && b.size() == 0) return null;
    return b.toString(StandardCharsets.ISO_8859_1);
  }

  private void parse(String s) {
    for (String kv : s.split("&")) {
      if (kv.length() == 0) continue;
      int e = kv.indexOf('=');
      // Names are lower-cased so getParam ignores case; a pair without '=' gets the value "".
      String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8).toLowerCase();
      // The first value of a repeated name wins; for example, "a=1&a=2" keeps 1.
      if (!params.containsKey(k))
        params.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
    }
  }

  private void dispatch() {
    String name = path.startsWith("/") ? path.substring(1) : path;
    if (name.length() == 0) name = "index.jlml";
    String lower = name.toLowerCase();
    // Any name containing ".." gets a 404 before any file lookup.
    if (name.contains("..")) {
      notFound();
    } else if (lower.equals("cgi-logon")) {
      logon();
    } else if (!lower.startsWith("cgi-") && !lower.endsWith(".jlml")) {
      staticFile(name);
    } else if (session == null) {
      responseForm("login");
    } else if (lower.equals("cgi-logoff")) {
      session.delete();
      session = null;
      responseForm("login", new String[] {null, "Logged off"});
    } else if (lower.equals("cgi-testmail")) {
      // Only users with the CHANGECONFIG right may send a test mail.
      if (!session.getUser().checkRights(SecurityLogonUser.CHANGECONFIG)) { responseForm("noRights"); return; }
      EmailUser mail = new EmailUser(EmailUser.EMAILTEST);
      mail.report();
      responseForm("testMail", new String[] {null, encode(mail.getResult())});
    } else if (lower.startsWith("cgi-")) {
      Cgi cgi = newCgi(lower.substring(4));
      if (cgi == null) notFound();
      else {
        session.setAction(cgi.getCommand());
        cgi.process();
      }
    } else {
      // Templates are rendered by their name without ".jlml"; for example, x.jlml renders template
      // x.
      session.setAction(name);
      responseForm(name.substring(0, name.length() - 5));
    }
  }

  private Cgi newCgi(String name) {
    switch (name) {
      case "about": return new CGI_About(this);
      case "actdelmod": return new CGI_ActDelMod(this);
      case "basecfg": return new CGI_BaseCfg(this);
      case "dfsimpletrace": return new CGI_DFSimpleTrace(this);
      case "callhomehistory": return new CGI_CallHomeHistory(this);
      case "devlist": return new CGI_DevList(this);
      case "security": return new CGI_Security(this);
      case "showlayouts":                       // offered by the About page only with the hdstrc feature
        // Returns null, and so a 404, unless FeatureSet contains hdstrc in any case.
        return Config.getPString("FeatureSet", "").toLowerCase().indexOf("hdstrc") >= 0 ? new CGI_ShowLayouts(this) : null;
      case "device": return deviceCgi();
    }
    return null;
  }

  /** The page of the device named by ref, by the same type switch as EmailUser. */
  private Cgi deviceCgi() {
    // Throws when ref names no device, which run turns into the error page.
    int status = device().getStatus();
    if ((status & 0xf000) == 4096)
      return (status & 0xff0) == 192 ? new CGI_DF800display(this) : new CGI_DevDetail(this);
    if ((status & 0xf000) == 12288)
      return (status & 0xff0) == 32 ? new CGI_DsC2nasDisplay(this) : new CGI_DevSoftDetail(this);
    // These are the type codes FibreSystemData.create puts in the 0xff0 status bits, for example
    // 16 Brocade and 32 Cisco; 48 and 272 share one page.
    switch (status & 0xff0) {
      case 16: return new CGI_BrocadeDisplay(this);
      case 32: return new CGI_CiscoDisplay(this);
      case 48:
      case 272: return new CGI_FcDisplay(this);
      case 80: return new CGI_NaDisplay(this);
      case 64: return new CGI_McdDisplay(this);
      case 320: return new CGI_MEODisplay(this);
      case 576: return new CGI_McdNishanDisplay(this);
      case 96: return new CGI_AdicDisplay(this);
      case 112: return new CGI_ArchivasDisplay(this);
      case 128: return new CGI_TitanDisplay(this);
    }
    // Codes not listed fall back to the generic fibre page.
    return new CGI_FibreDisplay(this, 0);
  }

  /** The device named by the ref parameter; throws when there is none. */
  Device device() {
    // A missing ref becomes the text "null", so parseLong throws, as it does for any non-numeric
    // ref.
    DataStoreEntry d = DataStore.getSpecific(Long.parseLong(String.valueOf(getParam("ref"))));
    if (!(d instanceof Device)) throw new IllegalArgumentException("No device at ref " + getParam("ref"));
    return (Device) d;
  }

  private void logon() {
    SecurityInterface s = SecurityList.getInstance(getParam("user"));
    String pw = getParam("password");
    // Logon needs a SecurityLogonUser whose password matches (a missing password counts as empty)
    // and whose time validity check passes.
    if (s instanceof SecurityLogonUser && ((SecurityLogonUser) s).checkPassword(pw == null ? "" : pw)
        && ((SecurityLogonUser) s).checkTimeValidity()) {
      // The session is tied to the client's IP address, and its cookie goes out in the response
      // header.
      session = SessionId.getInstance((SecurityLogonUser) s, socket.getInetAddress().getHostAddress());
      newCookie = session.getCookie();
      LogEntry.add(41102, "Logon: " + getParam("user"));
      responseForm("index");
    } else {
      LogEntry.add(41201, "Logon refused: " + getParam("user"));
      responseForm("login", new String[] {null, "Logon failed"});
    }
  }

  private File docFile(String name) {
    File root = new File(Config.getPString("HTMLDocRoot", "htdocs"));
    File f = new File(root, name);
    // An exact name wins; otherwise a case-insensitive match in the top level of HTMLDocRoot;
    // failing both, the missing file is returned, so callers see isFile() false.
    if (f.isFile()) return f;
    File[] all = root.listFiles();
    for (int i = 0; all != null && i < all.length; i++)
      if (all[i].getName().equalsIgnoreCase(name)) return all[i];
    return f;
  }

  private void staticFile(String name) {
    File f = docFile(name);
    if (!f.isFile()) {
      notFound();
      return;
    }
    try {
      file = Files.readAllBytes(f.toPath());
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
    String n = name.toLowerCase();
    // Only .css, .gif, .htm and .html get a specific type; anything else is sent as
    // application/octet-stream.
    contentType = n.endsWith(".css") ? "text/css" : n.endsWith(".gif") ? "image/gif"
        : n.endsWith(".htm") || n.endsWith(".html") ? "text/html" : "application/octet-stream";
  }

  private void notFound() {
    code = 404;
    responseForm("notFound", new String[] {null, encode(path)});
  }

  /** The template NAME.jlml with its $n slots and ${hook:arg} hooks filled in. */
  private String render(String name) {
    File f = docFile(name + ".jlml");
    String t;
    try {
      t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      code = 404;
      // A missing template gives a built-in 404 body instead of throwing.
      return "<html><body><h2>Page not found: " + encode(name) + "</h2></body></html>";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      char d = i + 1 < t.length() ? t.charAt(i + 1) : ' ';
      int e = c == '$' && d == '{' ? t.indexOf('}', i) : -1;
      // $1 to $9 insert that slot, or nothing when it is empty; for example, "Error: $1" with slot
      // 1 set to "x" gives "Error: x". $0 and any other $ are copied as they are.
      if (c == '$' && d >= '1' && d <= '9') {
        if (slots[d - '0'] != null) sb.append(slots[d - '0']);
        i++;
      } else if (e > 0) {
        String r = HtmlData.hook(this, t.substring(i + 2, e));
        // A hook that answers null replaces the whole page with the noRights template.
        if (r == null) return render("noRights");
        sb.append(r);
        // Jumps to the closing brace; a "${" with no later "}" has e = -1 and is copied literally.
        i = e;
      } else sb.append(c);
    }
    return sb.toString();
  }

  void out(String s) {
    body.append(s);
  }

  void responseCode(int c) {
    code = c;
  }

  /** Answers with the named page instead of any out() text. */
  void responseForm(String name) {
    // page takes priority over out() text, and only the last call counts.
    page = name;
  }

  /** As responseForm(name), filling slots $1.. from args[1..]. */
  void responseForm(String name, String[] args) {
    page = name;
    // args[0] is ignored, null entries leave their slot as it was, and only slots 1 to 9 can be
    // filled.
    for (int i = 1; args != null && i < args.length && i < slots.length; i++)
      if (args[i] != null) slots[i] = args[i];
  }

  void setResponseText(int slot, String text) {
    slots[slot] = text;
  }

  String getResponseText(int slot) {
    return slots[slot];
  }

  SecurityLogonUser getUser() {
    return session == null ? null : session.getUser();
  }

  /** The request parameter, name case-insensitive; null if absent. */
  String getParam(String name) {
    return name == null ? null : (String) params.get(name.toLowerCase());
  }

  /** HTML escaping for text and attribute values; null gives "". */
  static String encode(String s) {
    return s == null ? "" : CGI_ActDelMod.htmlText(s);
  }
}
