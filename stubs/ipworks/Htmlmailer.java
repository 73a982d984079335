// Stand-in for the IP*Works Htmlmailer component: sends an HTML mail with the images it names
// embedded (multipart/related, cid: links), through an SMTP server, done by Angus Mail.
package ipworks;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Htmlmailer {
  private static final Pattern IMG =
      Pattern.compile("(<img\\s[^>]*?src\\s*=\\s*)(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

  private HtmlmailerEventListener listener;
  private String localHost = "", mailServer = "", messageHTML = "", from = "", sendTo = "", subject = "";
  private int mailPort = 25;
  private final List<String> sources = new ArrayList<>();
  private final List<String> images = new ArrayList<>();

  public void addHtmlmailerEventListener(HtmlmailerEventListener l) throws TooManyListenersException {
    if (listener != null)
      throw new TooManyListenersException();
    listener = l;
  }

  public void setLocalHost(String s) throws IPWorksException { localHost = s == null ? "" : s; }
  public String getLocalHost() { return localHost; }
  public void setMailServer(String s) throws IPWorksException { mailServer = s; }
  public void setMailPort(int p) throws IPWorksException { mailPort = p; }
  public void setFrom(String s) throws IPWorksException { from = s; }
  public void setSendTo(String s) throws IPWorksException { sendTo = s; }
  public void setSubject(String s) throws IPWorksException { subject = s; }

  /** Sets the body and lists each distinct image source it names as Images 1..n. */
  public void setMessageHTML(String html) throws IPWorksException {
    messageHTML = html;
    sources.clear();
    images.clear();
    Matcher m = IMG.matcher(html);
    while (m.find()) {
      String src = source(m);
      if (!sources.contains(src)) {
        sources.add(src);
        images.add(src);
      }
    }
  }

  public int getImageCount() { return images.size(); }

  public String getImages(int i) throws IPWorksException { return images.get(index(i)); }

  /** Names the file sent for image i; the HTML keeps linking it by its content id. */
  public void setImages(int i, String path) throws IPWorksException { images.set(index(i), path); }

  /**
   * Unlike the IP*Works component, which reports progress through Transfer events while sending,
   * this stub never calls the listener's transfer method.
   */
  public void send() throws IPWorksException {
    Properties p = new Properties();
    p.put("mail.smtp.host", mailServer);
    p.put("mail.smtp.port", String.valueOf(mailPort));
    p.put("mail.smtp.connectiontimeout", "15000");
    p.put("mail.smtp.timeout", "60000");
    if (localHost.length() > 0)
      p.put("mail.smtp.localaddress", localHost);
    Session session = Session.getInstance(p);
    if (listener != null) {
      session.setDebug(true);
      session.setDebugOut(new PrintStream(new ByteArrayOutputStream() {
        public void flush() {
          for (String line : toString().split("\r?\n"))
            if (line.length() > 0 && !line.startsWith("DEBUG"))
              trail(line.matches("\\d{3}[ -].*") ? 1 : 0, line);
          reset();
        }
      }, true));
    }
    try {
      MimeMultipart related = new MimeMultipart("related");
      MimeBodyPart html = new MimeBodyPart();
      related.addBodyPart(html);
      StringBuffer text = new StringBuffer();
      Matcher m = IMG.matcher(messageHTML);
      while (m.find()) {
        int i = sources.indexOf(source(m));
        File f = new File(images.get(i));
        String link = m.group(2);
        if (f.isFile())
          link = "\"cid:image" + (i + 1) + "\"";
        m.appendReplacement(text, Matcher.quoteReplacement(m.group(1) + link));
      }
      m.appendTail(text);
      html.setText(text.toString(), "UTF-8", "html");
      for (int i = 0; i < images.size(); i++) {
        File f = new File(images.get(i));
        if (!f.isFile())
          continue;
        MimeBodyPart part = new MimeBodyPart();
        part.attachFile(f);
        part.setContentID("<image" + (i + 1) + ">");
        part.setDisposition(MimeBodyPart.INLINE);
        related.addBodyPart(part);
      }
      MimeMessage msg = new MimeMessage(session);
      msg.setFrom(new InternetAddress(from));
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sendTo));
      msg.setSubject(subject);
      msg.setContent(related);
      Transport t = session.getTransport("smtp");
      t.connect();
      status("CONNECTED", "Connected to " + mailServer + ":" + mailPort);
      try {
        if (listener != null)
          listener.startTransfer(new HtmlmailerStartTransferEvent(this));
        t.sendMessage(msg, msg.getAllRecipients());
        if (listener != null)
          listener.endTransfer(new HtmlmailerEndTransferEvent(this));
      } finally {
        t.close();
        status("DISCONNECTED", "Disconnected from " + mailServer);
      }
    } catch (Exception e) {
      if (listener != null) {
        HtmlmailerErrorEvent ev = new HtmlmailerErrorEvent(this);
        ev.description = e.toString();
        listener.error(ev);
      }
      throw new IPWorksException(e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  private static String source(Matcher m) {
    return m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
  }

  private int index(int i) throws IPWorksException {
    if (i < 1 || i > images.size())
      throw new IPWorksException("Image index out of range: " + i);
    return i - 1;
  }

  private void status(String event, String text) {
    if (listener == null)
      return;
    HtmlmailerConnectionStatusEvent e = new HtmlmailerConnectionStatusEvent(this);
    e.connectionEvent = event;
    e.description = text;
    listener.connectionStatus(e);
  }

  private void trail(int direction, String message) {
    HtmlmailerPITrailEvent e = new HtmlmailerPITrailEvent(this);
    e.direction = direction;
    e.message = message;
    listener.PITrail(e);
  }
}
