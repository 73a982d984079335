/*
 * Exercises the monitor's web pages over plain sockets. One monitor is started for the whole class
 * from a copy of the project's dfmon.cfg with its files moved into a temporary folder, and the
 * Administrator logs on once; every test shares that cookie. http() writes one HTTP/1.0 request
 * and returns head and body together, so tests can match on status lines and on markup. The tests
 * cover logon and rights, many sessions created at once, adding, listing, sorting, changing and
 * deleting devices, device pages, settings pages that write back to the file, user management, the
 * about and layout pages, and routing errors.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web pages through a running monitor's HTTPService, over a socket. */
class WebTest {
  /**
   * This is static because the static setup writes the settings copy here.
   */
  @TempDir
  static Path dir;
  static Path cfg;
  static int port;
  static String admin;

  @BeforeAll
  static void start() throws Exception {
    port = freePort();
    cfg = dir.resolve("dfmon.cfg");
    String d = dir.toString() + File.separator;
    // Paths, ports and pollers are set after the project's settings. The settings pages save into
    // this copy, which configPagesSaveToFile reads back. FeatureSet is the value the layouts test
    // switches off and then restores.
    Files.writeString(cfg, Files.readString(Path.of("dfmon.cfg")) + "\nLogFile = " + d + "dfmon.log\nRecordFile = " + d
        + "dfmon.dat\nSecretStore = " + d + "secret.store\nFTPdirectory = " + d + "ftpDir\nscriptDirectory = " + d
        + "scripts\nHTMLDocRoot = " + new File("htdocs").getAbsolutePath() + "\nHTTPport = " + port
        + "\nCmdIfacePort = " + freePort() + "\nFeatureSet = hdstrc\nDFpollers = 0\nSnmpPollers = 0\nSoftPollers = 0\n");
    HitDFmon.start(cfg.toString());
    admin = logon("Administrator", "hds");
  }

  /** The whole response, head and body. */
  static String http(String method, String path, String body, String cookie) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      OutputStream out = s.getOutputStream();
      byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      // An extra cookie goes before DFMON, so the server has to pick it out of a list. Headers are
      // sent as ISO-8859-1, while the body is UTF-8.
      out.write((method + " " + path + " HTTP/1.0\r\nContent-Length: " + b.length
          + (cookie == null ? "" : "\r\nCookie: x=1; DFMON=" + cookie) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(b);
      out.flush();
      InputStream in = s.getInputStream();
      ByteArrayOutputStream r = new ByteArrayOutputStream();
      // Reads to the end of the stream, so this returns only once the server closes the connection
      // after its response.
      in.transferTo(r);
      return r.toString(StandardCharsets.UTF_8);
    }
  }

  static String get(String path, String cookie) throws Exception {
    return http("GET", path, null, cookie);
  }

  static String post(String path, String body, String cookie) throws Exception {
    return http("POST", path, body, cookie);
  }

  static String logon(String user, String pw) throws Exception {
    // A failed logon sets no DFMON cookie, so null comes back, as signOnSessionAndRights expects.
    Matcher m = Pattern.compile("Set-Cookie: DFMON=(\\w+)").matcher(post("/CGI-LOGON", "user=" + user + "&password=" + pw, null));
    return m.find() ? m.group(1) : null;
  }

  static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    assertTrue(m.find(), regex + " not in " + text);
    return m.group(1);
  }

  /**
   * Values go in unencoded, so callers pass only plain words, and extra is appended as it is.
   */
  static String device(String form, String name, String location, String extra) {
    return "SUBMIT=add&FORM=" + form + "&NAME=" + name + "&LOCATION=" + location
        + "&SITE_ID=S1&IP1=127.0.0.1:1&IP2=&ENABLED=enabled&SERIAL=&NIC1=NOT_SET&NIC2=NOT_SET&SECURITYID=public" + extra;
  }

  @Test
  void signOnSessionAndRights() throws Exception {
    assertTrue(get("/CGI-DEVLIST", null).contains("action=\"/CGI-LOGON\""));
    assertNull(logon("Administrator", "wrong"));
    assertTrue(post("/CGI-LOGON", "user=Administrator&password=wrong", null).contains("Logon failed"));
    assertTrue(get("/CGI-DEVLIST", admin).contains("<h2>Device List</h2>"));
    String monitor = logon("Monitor", "hds");
    assertNotNull(monitor);
    assertTrue(get("/CGI-DEVLIST", monitor).contains("<h2>Device List</h2>"));
    // Monitor may view but not add: the add is refused and the device never appears in the list.
    assertTrue(post("/CGI-ACTDELMOD", device("ADDDF", "refused", "x", ""), monitor).contains("No Rights"));
    assertTrue(get("/ADDDF.jlml", monitor).contains("No Rights"));
    assertFalse(get("/CGI-DEVLIST", admin).contains("refused"));
    assertTrue(get("/CGI-LOGOFF", monitor).contains("Logged off"));
    assertTrue(get("/CGI-DEVLIST", monitor).contains("action=\"/CGI-LOGON\""));
  }

  @Test
  void concurrentLogonsKeepEverySession() throws Exception {
    // Bypasses HTTP: four threads make 1500 sessions each, 6000 in all, and every cookie must
    // still resolve. Two equal cookies would also fail the test, since deleting the first would
    // leave nothing for the second.
    SecurityLogonUser user = (SecurityLogonUser) SecurityList.getInstance("Monitor");
    List<Callable<List<String>>> logons = new ArrayList<>();
    for (int i = 0; i < 4; i++) logons.add(() -> {
      List<String> cookies = new ArrayList<>();
      for (int j = 0; j < 1500; j++) cookies.add(SessionId.getInstance(user, "127.0.0.1").getCookie());
      return cookies;
    });
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      for (Future<List<String>> f : pool.invokeAll(logons))
        for (String c : f.get()) {
          assertNotNull(SessionId.getByCookie(c), c);
          SessionId.getByCookie(c).delete();
        }
    } finally {
      pool.shutdown();
    }
  }

  @Test
  void deviceAddListModifyDelete() throws Exception {
    // Three device kinds are added through their forms. The names run alpha, beta, gamma while the
    // locations run zulu, yankee, xray, so sorting by name and by location give opposite orders.
    assertTrue(post("/CGI-ACTDELMOD", device("ADDDF", "alpha", "zulu", ""), admin).contains("add Successful"));
    assertTrue(post("/CGI-ACTDELMOD", device("ADDFIBRE", "beta", "yankee", ""), admin).contains("add Successful"));
    String r = post("/CGI-ACTDELMOD", device("ADDSOFTWARE", "gamma", "xray", "&DEVTYPE=HiRSA"), admin);
    // The device reference is read from the modify/delete link in the add reply.
    String ref = find("ModDel\\w*\\.jlml\\?ref=(\\d+)", r);
    // An unknown form name gives Add Failed, while a form with missing fields gives Form Error.
    assertTrue(post("/CGI-ACTDELMOD", device("BOGUS", "delta", "w", ""), admin).contains("Add Failed"));
    assertTrue(post("/CGI-ACTDELMOD", "SUBMIT=add&FORM=ADDDF&NAME=x", admin).contains("Form Error"));

    String byName = get("/CGI-DEVLIST?sort=name", admin);
    assertTrue(byName.indexOf(">alpha<") < byName.indexOf(">beta<") && byName.indexOf(">beta<") < byName.indexOf(">gamma<"));
    String byLoc = get("/CGI-DEVLIST?sort=location&order=up", admin);
    // Location order up lists xray, yankee, zulu, so gamma comes first.
    assertTrue(byLoc.indexOf(">gamma<") < byLoc.indexOf(">beta<") && byLoc.indexOf(">beta<") < byLoc.indexOf(">alpha<"));
    String down = get("/CGI-DEVLIST?sort=name&order=down", admin);
    assertTrue(down.indexOf(">gamma<") < down.indexOf(">alpha<"));
    assertTrue(down.contains("/CGI-DEVICE?ref=" + ref + "\">gamma<"));

    String form = get("/" + find("(ModDel\\w*)\\.jlml\\?ref=", r) + ".jlml?ref=" + ref, admin);
    assertTrue(form.contains("name=\"NAME\" value=\"gamma\"") && form.contains("value=\"127.0.0.1:1\""));
    // replace changes every 'add' in the body. With form ModDel and these values, only the SUBMIT
    // value contains it.
    assertTrue(post("/CGI-ACTDELMOD", device("ModDel", "gamma2", "xray", "&REF=" + ref).replace("add", "modify"), admin)
        .contains("modify Successful"));
    assertEquals("gamma2", ((Device) DataStore.getSpecific(Long.parseLong(ref))).getField(0));
    assertTrue(post("/CGI-ACTDELMOD", device("ModDel", "", "", "&REF=" + ref).replace("add", "delete"), admin)
        .contains("delete Successful"));
    assertNull(DataStore.getSpecific(Long.parseLong(ref)));
    assertFalse(get("/CGI-DEVLIST", admin).contains("gamma"));
    // A second delete of the same reference is refused with Form Error.
    assertTrue(post("/CGI-ACTDELMOD", device("ModDel", "", "", "&REF=" + ref).replace("add", "delete"), admin)
        .contains("Form Error"));
  }

  @Test
  void devicePages() throws Exception {
    DeviceDF df = new DeviceDF("dfpage", "here", "S1", "", "127.0.0.1:1", "");
    // Each cell takes two bytes, so two cells end at CELLS+3. The second cell's 0x22 is the one
    // expected to show cross.gif.
    byte[] pc33 = new byte[PageCode33.CELLS + 4];
    pc33[PageCode33.DIRECTORY + 2] = 2;       // component 1 (cache): two rows, one column
    pc33[PageCode33.DIRECTORY + 3] = 1;
    pc33[PageCode33.CELLS + 1] = 0x21;
    pc33[PageCode33.CELLS + 3] = 0x22;
    df.storePage(0x33, pc33);
    df.setDate(8);
    String page = get("/CGI-DEVICE?ref=" + df.getStartAddress(), admin);
    assertTrue(page.contains("DF Storage Display") && page.contains("dfpage"));
    assertTrue(page.contains("Cache</strong>") && page.contains("<td><img src=\"tick.gif\"></td></tr>\n<tr><th>CTL-1")
        && page.contains("cross.gif"));
    assertTrue(page.contains("/CGI-DFSIMPLETRACE?ref=" + df.getStartAddress()));
    // CGI_DevDetail renders straight into a buffer with no HTTP head, so the text starts with the
    // page heading.
    StringBuffer mail = new StringBuffer();
    new CGI_DevDetail(mail, df).process();
    assertTrue(mail.toString().startsWith("<h2>DF Storage Display") && mail.toString().contains("tick.gif"));

    DeviceFibre fc = new DeviceFibre("fcpage", "there", "", "S1", "127.0.0.1:1", "", "public");
    assertTrue(get("/CGI-DEVICE?ref=" + fc.getStartAddress(), admin).contains("Fibre Channel Device Display"));
    DeviceSW_HiC2nas nas = new DeviceSW_HiC2nas("naspage", "there", "S1", "127.0.0.1:1", "");
    assertTrue(get("/CGI-DEVICE?ref=" + nas.getStartAddress(), admin).contains("C2NAS Device Display"));
  }

  @Test
  void configPagesSaveToFile() throws Exception {
    String page = get("/baseCfg.jlml", admin);
    String id = find("name=\"cfg_CheckValue\" value=\"(\\d+)\"", page);
    assertTrue(page.contains("name=\"cfg_SiteId\" value=\"SITE01\""));
    assertTrue(post("/CGI-BASECFG", "pageName=baseCfg&cfg_CheckValue=" + id + "&cfg_SiteId=SITE42", admin)
        .contains("name=\"cfg_SiteId\" value=\"SITE42\""));
    assertTrue(Files.readString(cfg).contains("SiteId = SITE42"));
    // The first save changed the settings, so posting the old check value again is refused with
    // Configuration Changed.
    assertTrue(post("/CGI-BASECFG", "pageName=baseCfg&cfg_CheckValue=" + id + "&cfg_SiteId=X", admin)
        .contains("Configuration Changed"));

    id = find("name=\"cfg_CheckValue\" value=\"(\\d+)\"", get("/configDta.jlml", admin));
    // Creating an ftp entry returns a page where entry 1 is selected and its ftp fields are shown.
    // That page's own check value and selection are read for the save.
    page = post("/CGI-BASECFG", "pageName=configDta&cfg_CheckValue=" + id + "&CHA-SELECT=&submit=Create&chaNewType=ftp", admin);
    assertTrue(page.contains("name=\"CHAINDEX\" value=\"1\" checked") && page.contains("name=\"cfg_ftphost\""));
    id = find("name=\"cfg_CheckValue\" value=\"(\\d+)\"", page);
    String sel = find("name=\"CHA-SELECT\" value=\"([^\"]+)\"", page);
    page = post("/CGI-BASECFG", "pageName=configDta&cfg_CheckValue=" + id + "&CHA-SELECT=" + sel
        + "&CHAINDEX=1&submit=Save&chaNewType=ftp&cfg_ftphost=127.0.0.1&cfg_ftpport=2121&cfg_ftpuser=u"
        + "&cfg_ftppass1=p&cfg_ftppass2=p&cfg_ftppassive=on", admin);
    assertTrue(page.contains("127.0.0.1:2121/u"));
    String file = Files.readString(cfg);
    // (?s) lets . cross lines. The pattern also requires FTPpassive to come before FTPhost in the
    // file.
    assertTrue(file.matches("(?s).*FTPpassive *= yes.*FTPhost *= 127.0.0.1.*"), file);
  }

  @Test
  void userManagement() throws Exception {
    String page = post("/CGI-SECURITY", "submit=Add&type=1&newname=comm2", admin);
    assertTrue(page.contains("<h3>comm2</h3>") && SecurityList.getInstance("comm2") != null);
    assertTrue(post("/CGI-SECURITY", "submit=Delete&name=comm2", admin).contains("<h2>User Management</h2>"));
    assertNull(SecurityList.getInstance("comm2"));
    assertTrue(post("/CGI-SECURITY", "submit=Add&type=2&newname=op", admin).contains("<h3>op</h3>"));
    // Differing passwords are refused; matching ones are saved and then work for logon.
    assertTrue(post("/CGI-SECURITY", "submit=Save&name=op&fld_Password=a&fld_Password2=b", admin).contains("Passwords Differ"));
    assertTrue(post("/CGI-SECURITY", "submit=Save&name=op&fld_Password=a1&fld_Password2=a1", admin).contains("Password Changed"));
    assertNotNull(logon("op", "a1"));
    // The Monitor user is not allowed onto the user page.
    assertTrue(get("/CGI-SECURITY", logon("Monitor", "hds")).contains("No Rights"));
  }

  @Test
  void aboutLayoutsAndHistory() throws Exception {
    String about = get("/CGI-ABOUT", admin);
    assertTrue(about.contains("About Hi-Track Monitor") && about.contains("<td>Administrator</td>")
        && about.contains("/CGI-SHOWLAYOUTS"));
    assertTrue(post("/CGI-SHOWLAYOUTS", "brocade=on&datastore=on", admin).contains("Brocade Sensor"));
    // Config.set changes the running monitor's setting for every test, so it is restored right
    // after the 404 check.
    Config.set("FeatureSet", "");
    assertTrue(post("/CGI-SHOWLAYOUTS", "brocade=on", admin).startsWith("HTTP/1.0 404"));
    Config.set("FeatureSet", "hdstrc");
    assertTrue(get("/CGI-CALLHOMEHISTORY", admin).contains("Incident Reports"));
  }

  @Test
  void routingParametersAndErrors() throws Exception {
    String gif = get("/tick.gif", null);
    assertTrue(gif.startsWith("HTTP/1.0 200") && gif.contains("Content-Type: image/gif"));
    // A path leading out of the document root is answered with 404, not with the file.
    assertTrue(get("/../pom.xml", null).startsWith("HTTP/1.0 404"));
    assertTrue(get("/CGI-NOSUCH", admin).startsWith("HTTP/1.0 404"));
    assertTrue(get("/formerror.jlml", admin).contains("Form Error"));
    String err = get("/CGI-DFSIMPLETRACE", admin);
    // Without ref, the trace page fails while reading the number, and this is reported as a 500
    // that names the exception.
    assertTrue(err.startsWith("HTTP/1.0 500") && err.contains("NumberFormatException"));
    long ref = new DeviceSW_HiRsa("p&q", "l", "S1", "127.0.0.1:1").getStartAddress();
    // The device is created directly because '&' cannot pass unencoded in a form body. The edit
    // form must show it escaped as &amp;.
    assertTrue(get("/ModDelSerial.jlml?REF=" + ref, admin).contains("value=\"p&amp;q\""));
  }
}
