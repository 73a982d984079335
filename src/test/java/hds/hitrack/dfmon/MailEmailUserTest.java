/*
 * Checks that EmailUser delivers its mail through an SMTP server chosen at run time. A GreenMail
 * server on a free loopback port is started once for the class, and a settings file in a temporary
 * folder names the sender and two recipients. Before each test the destination setting is pointed
 * back at that server and every mailbox is emptied, so each test counts only its own messages. The
 * tests cover a test mail, a destination whose port cannot be read, and a device incident mail
 * whose page embeds an image by content id.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EmailUser mails through the mail server named by MAILUSER_DESTINATION (host[:port]). */
class MailEmailUserTest {
  @TempDir static File tmp;
  static GreenMail mail;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    port = TestSupport.freePort();
    mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    mail.start();
    File cfg = new File(tmp, "dfmon.cfg");
    // The two recipients are separated by ';', which is why the tests expect two received messages
    // for one mail. tick.gif is later written into this same folder, which is named here as
    // HTMLDocRoot.
    Files.writeString(cfg.toPath(), "LogFile = " + new File(tmp, "dfmon.log") + "\nHTMLDocRoot = " + tmp
        + "\nMAILUSER_SOURCE = monitor\nMAILUSER_USERLIST = ops@example.com;boss@example.com"
        + "\nMAILUSER_LOCALIFACE = NOT_SET\nRecordFile = " + new File(tmp, "dfmon.dat") + "\n");
    Config.load(cfg.getPath());
  }

  @AfterAll
  static void stop() {
    mail.stop();
  }

  @BeforeEach
  void server() throws Exception {
    // This is reset before every test because undecodablePortSendsNothing overwrites the setting
    // and JUnit does not fix the test order.
    Config.set("MAILUSER_DESTINATION", "127.0.0.1:" + port);
    mail.purgeEmailFromAllMailboxes();
  }

  /**
   * A single-part message gives its content as text. A multipart one gives its first body part,
   * which the incident test expects to be the HTML, with the image after it.
   */
  static String html(MimeMessage m) throws Exception {
    Object c = m.getContent();
    return c instanceof MimeMultipart ? GreenMailUtil.getBody(((MimeMultipart) c).getBodyPart(0)) : c.toString();
  }

  @Test
  void testMailGoesToEveryRecipientFromCompletedSender() throws Exception {
    EmailUser eu = new EmailUser(EmailUser.EMAILTEST);
    eu.report();
    assertTrue(eu.getResult().startsWith("Sent Email ID."), eu.getResult());
    MimeMessage[] got = mail.getReceivedMessages();
    assertEquals(2, got.length);
    assertEquals("Hi-Track Monitor Error", got[0].getSubject());
    assertTrue(got[0].getFrom()[0].toString().startsWith("monitor@"), got[0].getFrom()[0].toString());
    assertTrue(html(got[0]).contains("Test Mail"));
  }

  @Test
  void undecodablePortSendsNothing() throws Exception {
    // The port part becomes text such as smtp3025, which is not a number.
    Config.set("MAILUSER_DESTINATION", "127.0.0.1:smtp" + port);
    EmailUser eu = new EmailUser(EmailUser.EMAILTEST);
    eu.report();
    assertTrue(eu.getResult().startsWith("FAILED TO SEND HTML EMAIL"), eu.getResult());
    assertEquals(0, mail.getReceivedMessages().length);
  }

  @Test
  void incidentMailCarriesDevicePageWithItsImages() throws Exception {
    DataStore.open(new File(tmp, "dfmon.dat").getPath());
    DeviceDF dev = new DeviceDF("array1", "lab", "SITE1", "", "127.0.0.1:1", "");
    // A polled page 0x33 whose cache (component 1, one cell) is good: the page shows tick.gif.
    byte[] pc33 = new byte[PageCode33.CELLS + 2];
    // The bytes at DIRECTORY+2 and +3 give the cache component one row and one column. The single
    // cell takes two bytes, so the array ends just after CELLS+1.
    pc33[PageCode33.DIRECTORY + 2] = 1;
    pc33[PageCode33.DIRECTORY + 3] = 1;
    pc33[PageCode33.CELLS + 1] = 0x21;
    dev.storePage(0x33, pc33);
    dev.setDate(8);
    Files.write(new File(tmp, "tick.gif").toPath(), "GIF89a-tick".getBytes());
    EmailUser eu = new EmailUser(dev);
    eu.report();
    MimeMessage[] got = mail.getReceivedMessages();
    assertEquals(2, got.length, eu.getResult());
    assertEquals("Hi-Track reported error at 'array1'", got[0].getSubject());
    String body = html(got[0]);
    assertTrue(body.contains("Report Generation") && body.contains("array1"), body);
    MimeMultipart mp = (MimeMultipart) got[0].getContent();
    assertEquals(2, mp.getCount());
    assertEquals("GIF89a-tick", new String(mp.getBodyPart(1).getInputStream().readAllBytes()));
    // Content-ID values are sent inside angle brackets, while a cid: link in HTML names the id
    // without them.
    String cid = mp.getBodyPart(1).getHeader("Content-ID")[0].replaceAll("[<>]", "");
    assertTrue(body.contains("src=\"cid:" + cid + "\""), body);
  }
}
