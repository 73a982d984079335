/*
 * Runs the monitor's call-home agents against local FTP, SMTP (GreenMail) and HTTPS servers on the
 * loopback address. Setup writes a configuration that defines FTP, HTTPs, SMTP and DialUp agents,
 * and a report left pending in the report store; the monitor is started on it once for the whole
 * class. Each test chooses which agents are enabled and their order with use(). It then queues
 * reports with report() and waits until they leave the pending list. Finally it checks what each
 * server received and the agent history. The agent list, the report queue, the servers and the
 * captured requests are shared by all tests.
 */
package hds.hitrack.dfmon;

import static hds.hitrack.dfmon.TestSupport.freePort;
import static hds.hitrack.dfmon.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reports queued by the monitor go home through its call-home agents, in list order. */
class CallHomeAgentTest {
  @TempDir static File tmp;
  static File ftpHome;
  static FtpServer ftp;
  static GreenMail mail;
  static HttpsServer https;
  /**
   * The HTTPS handler fills both collections on server threads while the test thread reads them.
   * puts maps "METHOD path" to the body, for example "PUT /hitrack/SITE1_…" to the report text.
   * auths holds every Authorization header received.
   */
  static final Map<String, String> puts = new ConcurrentHashMap<>();
  static final List<String> auths = Collections.synchronizedList(new ArrayList<>());
  /**
   * The FTP and SMTP ports come from freePort. The HTTPS port is read back after the server binds
   * an ephemeral port.
   */
  static int ftpPort, smtpPort, httpsPort;
  static File cfg;

  @BeforeAll
  static void start() throws Exception {
    ftpPort = freePort(); smtpPort = freePort();
    ftpHome = new File(tmp, "ftphome");
    ftpHome.mkdirs();
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(ftpPort);
    sf.addListener("default", lf.createListener());
    File users = new File(tmp, "users.properties");
    users.createNewFile();
    PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
    umf.setFile(users);
    UserManager um = umf.createUserManager();
    BaseUser u = new BaseUser();
    u.setName("hitrack");
    u.setPassword("secret");
    u.setHomeDirectory(ftpHome.getPath());
    u.setAuthorities(List.<Authority>of(new WritePermission()));
    um.save(u);
    sf.setUserManager(um);
    ftp = sf.createServer();
    ftp.start();

    mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
    mail.start();

    // keytool makes a self-signed RSA key with CN hitrack-test, the name that HttpsCertRE in the
    // configuration accepts. A non-zero exit fails the whole class setup.
    File ks = new File(tmp, "https.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keyalg", "RSA",
        "-alias", "srv", "-dname", "CN=hitrack-test", "-validity", "2").inheritIO().start();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    httpsPort = https.getAddress().getPort();
    https.setHttpsConfigurator(new HttpsConfigurator(ctx));
    // Every request is recorded, then answered with 201 and no body, whatever its method or path.
    https.createContext("/", x -> {
      auths.add(x.getRequestHeaders().getFirst("Authorization"));
      puts.put(x.getRequestMethod() + " " + x.getRequestURI().getPath(), new String(x.getRequestBody().readAllBytes()));
      x.sendResponseHeaders(201, -1);
      x.close();
    });
    https.start();

    File ftpDir = new File(tmp, "ftpDir");
    ftpDir.mkdirs();
    // A report left pending by an earlier run, as its store line.
    String pending = ftpDir.getPath() + File.separator + "CHAI20260101000000AAAA.old";
    Files.writeString(new File(pending).toPath(), "<R>" + ReportFile.XML_FTP_TRANSFER + "old</R>");
    Files.writeString(new File(ftpDir, "Report.Store").toPath(), pending + ",I," + System.currentTimeMillis()
        + ",SITE1,SER1,dev,lab,Hi-Track,3,XML,m1,\n");
    // The same credentials serve the FTP agent and the HTTPs agent. They match the FTP user
    // created above, and the HTTPs test checks for the Basic header built from them.
    String block = "FTPuserName = hitrack\nFTPpassword = secret\nFTPlocalInterface = NOT_SET\nFTPSocksId = None\n";
    cfg = new File(TestSupport.cfg(tmp.toPath(), "SiteID = SITE1\nHTMLDocRoot = " + tmp
        + "\nMAILUSER_SOURCE = monitor\nMAILUSER_DESTINATION = 127.0.0.1:" + smtpPort
        + "\nMAILUSER_USERLIST = admin@example.com\nMAILUSER_LOCALIFACE = NOT_SET\nHttpsCertRE = .*CN=hitrack-test.*"
        + "\nDefaultIFace = NOT_SET\nFTPsoHost = \nFTPsoPort = -1\nftpAccount = \nFTPsslStartMode = 0\n"
        + "FTPport = " + ftpPort + "\n" + block + "FTPpassive = yes\nFTPSslId = None\nCallHomeEnabled = yes\nFTPhost = 127.0.0.1\n"
        + "HTTPsPort = " + httpsPort + "\n" + block + "CallHomeEnabled = no\nHTTPsHost = 127.0.0.1\n"
        + "SMTPport = " + smtpPort + "\nSMTPfrom = monitor@example.com\nSMTPsendTo = center@example.com\n"
        + "CallHomeEnabled = no\nSMTPhost = 127.0.0.1\nCallHomeEnabled = no\nDialNumber = 5551234\n"));
    // A single monitor instance serves every test in the class.
    HitDFmon.start(cfg.getPath());
  }

  @AfterAll
  static void stop() {
    ftp.stop();
    mail.stop();
    https.stop(0);
  }

  /**
   * Returns the first agent of that type in list order.
   */
  static CallHomeAgent agent(String type) {
    for (Object a : CallHomeAgent.agents)
      if (((CallHomeAgent) a).getType().equals(type)) return (CallHomeAgent) a;
    throw new AssertionError("no " + type + " agent loaded from the configuration");
  }

  /** Enables exactly the given agents and puts them first, in that order. */
  static void use(CallHomeAgent... list) {
    for (Object a : CallHomeAgent.agents) ((CallHomeAgent) a).enabled = false;
    for (int i = list.length - 1; i >= 0; i--) {
      list[i].enabled = true;
      CallHomeAgent.agents.removeElement(list[i]);
      CallHomeAgent.agents.insertElementAt(list[i], 0);
    }
  }

  /** A report as the pollers write one: an FTP marker at the transfer type offset, then queued. */
  static ReportFile report(String name, boolean binary) throws Exception {
    return report(name, binary, true);
  }

  /**
   * The binary body "HDR:F:data-…" puts its one-byte marker at offset 4, the 'F'. The text body
   * puts the XML marker at offset 8, just after "<Report>". With queue false, a test can hand the
   * report to one agent's sendFile itself.
   */
  static ReportFile report(String name, boolean binary, boolean queue) throws Exception {
    ReportFile rf = new ReportFile(null, name, ReportFile.INCIDENT);
    if (binary) {
      rf.write("HDR:F:data-".concat(name).getBytes());
      rf.setXferTypeOffset(4);
    } else {
      rf.write("<Report>" + ReportFile.XML_FTP_TRANSFER + "<Body>" + name + "</Body></Report>");
      rf.setXferTypeOffset(8);
    }
    rf.close(queue);
    return rf;
  }

  /**
   * A report counts as pending only while it is both in the report list and on disk.
   */
  static boolean pending(ReportFile rf) {
    return List.of(ReportFile.getList()).contains(rf) && new File(rf.field(ReportFile.LOCALNAME)).exists();
  }

  /**
   * Returns the first FTP-received file whose text contains the fragment, or null if none does.
   */
  static String ftpReceived(String text) throws Exception {
    File[] files = ftpHome.listFiles();
    for (File f : files == null ? new File[0] : files) {
      String s = Files.readString(f.toPath());
      if (s.contains(text)) return s;
    }
    return null;
  }

  /**
   * In a history row, column 1 is the agent type and column 3 its status.
   */
  static boolean historyHas(String type, String status) {
    for (String[] h : CallHomeAgent.getHistory())
      if (h[1].equals(type) && h[3].equals(status)) return true;
    return false;
  }

  /**
   * One "type destination enabled" line per agent, in list order, so two snapshots compare order
   * as well as settings.
   */
  static List<String> describe() {
    List<String> out = new ArrayList<>();
    for (Object a : CallHomeAgent.agents)
      out.add(((CallHomeAgent) a).getType() + " " + ((CallHomeAgent) a).getDestination() + " " + ((CallHomeAgent) a).enabled);
    return out;
  }

  @Test
  void savedAgentsComeBackInOrderAfterRestart() {
    // Putting SMTP and DialUp first gives an order unlike the file's. Writing, clearing and
    // reloading must bring back the same order, destinations and flags.
    use(agent("SMTP"), agent("DialUp"));
    List<String> before = describe();
    assertTrue(before.size() >= 4, before.toString());
    Config.writeFile();
    CallHomeAgent.agents.clear();
    Config.load(cfg.getPath());
    assertEquals(before, describe());
  }

  @Test
  void ftpAgentSendsRestoredAndNewReports() throws Exception {
    use(agent("FTP"));
    CallHomeAgent.restart();
    ReportFile rf = report("ftpone", false);
    assertTrue(waitFor(() -> !pending(rf)), "timed out");
    // The FTP agent leaves the FTP marker as it was.
    assertEquals("<Report>" + ReportFile.XML_FTP_TRANSFER + "<Body>ftpone</Body></Report>", ftpReceived("ftpone"));
    assertNotNull(ftpReceived(">old<"), "report restored from the store at start was not sent");
    assertEquals(0, ReportFile.getReportCount());
    assertTrue(historyHas("FTP", "SEND OK"));
  }

  @Test
  void httpsAgentPutsWithMarkerRewrittenWhenCertificateMatches() throws Exception {
    use(agent("HTTPs"));
    CallHomeAgent.restart();
    ReportFile rf = report("httpsone", false);
    assertTrue(waitFor(() -> !pending(rf)), "timed out");
    String key = puts.keySet().stream().filter(k -> puts.get(k).contains("httpsone")).findFirst().orElse("");
    // The upload path carries the site id from the configuration.
    assertTrue(key.startsWith("PUT /hitrack/SITE1_"), key);
    assertEquals("<Report>" + ReportFile.XML_HTTPS_TRANSFER + "<Body>httpsone</Body></Report>", puts.get(key));
    assertTrue(auths.contains("Basic aGl0cmFjazpzZWNyZXQ="));
    assertTrue(historyHas("HTTPs", "SEND OK"));
  }

  @Test
  void httpsAgentRefusesCertificateNotMatchingHttpsCertRE() throws Exception {
    // The agent is built while HttpsCertRE names another certificate, and the setting is restored
    // at once for the rest of the class. This agent must still connect but refuse to send.
    Config.set("HttpsCertRE", ".*CN=someone-else.*");
    CallHomeAgent.configLine("HTTPsHost", "localhost");
    Config.set("HttpsCertRE", ".*CN=hitrack-test.*");
    // getAgent with the list size picks the agent configLine has just appended.
    CallHomeAgent strict = CallHomeAgent.getAgent(CallHomeAgent.agents.size());
    assertTrue(strict.connect());
    ReportFile rf = report("refused", false, false);
    assertFalse(strict.sendFile(rf));
    assertFalse(puts.values().stream().anyMatch(v -> v.contains("refused")));
    CallHomeAgent.agents.removeElement(strict);
  }

  @Test
  void httpsAgentFailsReportEmptiedBeforeItsMarker() throws Exception {
    CallHomeAgent.configLine("HTTPsHost", "127.0.0.1");
    CallHomeAgent h = CallHomeAgent.getAgent(CallHomeAgent.agents.size());
    assertTrue(h.connect());
    ReportFile rf = report("emptied", false, false);
    // Emptying the file leaves the marker offset of 8 past the end of the data.
    Files.writeString(new File(rf.field(ReportFile.LOCALNAME)).toPath(), "");
    assertFalse(h.sendFile(rf));
    CallHomeAgent.agents.removeElement(h);
  }

  @Test
  void smtpAgentMailsReportWithBinaryMarkerRewritten() throws Exception {
    use(agent("SMTP"));
    CallHomeAgent.restart();
    // A binary report: the mail must carry the SMTP marker 'M' where the pollers wrote 'F'.
    ReportFile rf = report("smtpone", true);
    assertTrue(waitFor(() -> !pending(rf)), "timed out");
    MimeMessage m = null;
    // History mails also reach GreenMail, so the report mail is picked out by its recipient.
    for (MimeMessage x : mail.getReceivedMessages())
      if (x.getAllRecipients()[0].toString().equals("center@example.com")) m = x;
    assertNotNull(m);
    MimeMultipart mp = (MimeMultipart) m.getContent();
    // Part 0 is the text line and part 1 is the attachment.
    assertEquals("HDR:M:data-smtpone", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
    assertTrue(historyHas("SMTP", "SEND OK"));
  }

  @Test
  void agentsAreTriedInOrderAndAllFailingKeepsReportAndMailsHistory() throws Exception {
    // Dial-up fails (no modem), so the next agent sends it; the FTP agent after it is not used.
    CallHomeAgent ftpAgent = agent("FTP");
    // DialUp fails to connect, HTTPs then sends the report, and the FTP agent behind them must get
    // nothing.
    use(agent("DialUp"), agent("HTTPs"), ftpAgent);
    CallHomeAgent.restart();
    ReportFile rf = report("ordered", false);
    assertTrue(waitFor(() -> !pending(rf)), "timed out");
    assertTrue(puts.values().stream().anyMatch(v -> v.contains("ordered")));
    assertNull(ftpReceived("ordered"));
    assertTrue(historyHas("DialUp", "CONNECT FAIL"));

    // Nothing is listening on a fresh free port, so the FTP agent created next fails to connect.
    // The key's case does not matter to lookups.
    Config.set("ftpPort", String.valueOf(freePort()));
    CallHomeAgent.configLine("FTPhost", "127.0.0.1");
    CallHomeAgent deadFtp = CallHomeAgent.getAgent(CallHomeAgent.agents.size());
    use(agent("DialUp"), deadFtp);
    // The mail count is taken before queueing, so the history mail is the first one past it.
    int mails = mail.getReceivedMessages().length;
    ReportFile stuck = report("stuck", false);
    assertTrue(waitFor(() -> mail.getReceivedMessages().length > mails), "timed out");
    assertTrue(pending(stuck));
    MimeMessage note = mail.getReceivedMessages()[mails];
    assertEquals("admin@example.com", note.getAllRecipients()[0].toString());
    String html = (String) ((MimeMultipart) note.getContent()).getBodyPart(0).getContent();
    assertTrue(html.contains("Transport History") && html.contains(new File(stuck.field(ReportFile.LOCALNAME)).getName()));

    // With the working FTP agent enabled again, the stuck report is expected to go out.
    use(ftpAgent);
    CallHomeAgent.restart();
    assertTrue(waitFor(() -> !pending(stuck)), "timed out");
    assertNotNull(ftpReceived("stuck"));
  }
}
