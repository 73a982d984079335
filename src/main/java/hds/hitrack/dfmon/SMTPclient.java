/*
 * Mails each queued report through an SMTP server as a two-part message: a short text line, then
 * the report as an attachment. Before sending, the report's transfer type marker is rewritten from
 * the FTP form to the SMTP form. Settings are read from the configuration when the agent is built.
 * checkConfig can change them from the web form, getDetailConfig shows them, and writeConfig saves
 * them back. connect opens the transport that sendFile sends on and disConnect closes, so sendFile
 * needs a successful connect first. Mail errors in connect and sendFile are logged and recorded in
 * the agent history, and the method returns false.
 */
package hds.hitrack.dfmon;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.activation.DataHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

/**
 * Call-home agent that mails each report as an attachment through an SMTP server, with the
 * transfer type marker of the report rewritten to SMTP.
 */
final class SMTPclient extends CallHomeAgent {
  /**
   * Placeholder for a mail server, recipient list or site id that has no configured value.
   */
  private static final String NOT_SET_VALUE = "NOT_SET";

  private String    host;
  private int       port;
  private String    from;
  private String    sendTo;
  private Transport transport;

  /**
   * Only the call-home switch and the sender come from the configuration here. The sender falls
   * back to "hitrack" when MAILUSER_SOURCE is absent. Host and recipients stay at the placeholder
   * until set through checkConfig.
   */
  SMTPclient() {
    host    = NOT_SET_VALUE;
    port    = 25;
    from    = Config.getPString("MAILUSER_SOURCE", "hitrack");
    sendTo  = NOT_SET_VALUE;
    enabled = Config.getPString("CallHomeEnabled", "no").equalsIgnoreCase("yes");
  }

  /**
   * target becomes the mail server. The sender is SMTPfrom, else MAILUSER_SOURCE, else "hitrack".
   * The recipients are SMTPsendTo, else the placeholder.
   */
  SMTPclient(String target) {
    host    = target;
    port    = Config.getPint("SMTPport", 25);
    from    = Config.getPString("SMTPfrom", Config.getPString("MAILUSER_SOURCE", "hitrack"));
    sendTo  = Config.getPString("SMTPsendTo", NOT_SET_VALUE);
    enabled = Config.getPString("CallHomeEnabled", "no").equalsIgnoreCase("yes");
  }

  /**
   * A parameter missing from the request (null) leaves its field alone. The result reports a
   * change when any own field differs or the base settings changed.
   */
  DtaConfigReturn checkConfig(HTTPService serve) {
    boolean changed = false;
    String tmp = serve.getParam("cfg_smtphost");
    if (tmp != null && !host.equals(tmp)) {
      host = tmp;
      changed = true;
    }
    tmp = serve.getParam("cfg_smtpport");
    if (tmp != null) {
      int value;
      // A non-numeric port such as "abc" falls back to the current port, so it is neither applied
      // nor counted as a change.
      try {value = Integer.parseInt(tmp);}
      catch (NumberFormatException e) {value = port;}
      if (value != port) {
        port = value;
        changed = true;
      }
    }
    tmp = serve.getParam("cfg_smtpfrom");
    if (tmp != null && !from.equals(tmp)) {
      from = tmp;
      changed = true;
    }
    tmp = serve.getParam("cfg_smtpto");
    if (tmp != null && !sendTo.equals(tmp)) {
      sendTo = tmp;
      changed = true;
    }
    // The base class is always asked as well, even after an own change, so its form fields are
    // applied in the same pass.
    if (super.checkConfig(serve).hasChanged)
      changed = true;
    return new DtaConfigReturn(changed);
  }

  /**
   * A new session is built on every call. The timeouts are in milliseconds: 15 s to connect and 60
   * s per read. The transport kept here is the one sendFile and disConnect use.
   */
  boolean connect() {
    Properties p = new Properties();
    p.put("mail.smtp.host", host);
    p.put("mail.smtp.port", String.valueOf(port));
    p.put("mail.smtp.connectiontimeout", "15000");
    p.put("mail.smtp.timeout", "60000");
    try {
      transport = Session.getInstance(p).getTransport("smtp");
      transport.connect();
      return true;
    } catch (MessagingException e) {
      LogEntry.add(56501, "Failed to connect to mail server "+host+':'+port+" - "+e);
      addLogEntry("CONNECT FAIL", "failed to connect to mail server", null);
      return false;
    }
  }

  void disConnect() {
    try {
      transport.close();
    } catch (MessagingException e) {
      LogEntry.add(56502, "Failed to DisConnect: "+e);
    }
  }

  /**
   * For example, host "mail", port 25 and sendTo "a@x" give "mail:25/a@x" before HTML encoding.
   */
  String getDestination() {
    return HTTPService.encode(host+':'+port+'/'+sendTo);
  }

  void getDetailConfig(StringBuffer sb) {
    sb.append("<p>Detail configuration for SMTP Agent selected in list above.</p>");
    sb.append("<p><table>\n");
    row(sb, "Mail Server:", "cfg_smtphost", host, 40);
    row(sb, "Port:", "cfg_smtpport", String.valueOf(port), 6);
    row(sb, "From:", "cfg_smtpfrom", from, 60);
    row(sb, "Send To:", "cfg_smtpto", sendTo, 60);
    super.getDetailConfig(sb);
  }

  String getType() {
    return "SMTP";
  }

  /**
   * Mails the report, named as the FTP agent names it, with its marker rewritten to SMTP.
   */
  boolean sendFile(ReportFile file) {
    String filePath = file.field(ReportFile.LOCALNAME);
    String remoteName = file.field(ReportFile.REMOTENAME);
    // A name without a dot gets the site id as its extension, so "CHAI123" with SiteID S1 is
    // mailed as "CHAI123.S1".
    if (remoteName.indexOf('.') < 0)
      remoteName += '.' + Config.getPString("SiteID", NOT_SET_VALUE);
    try {
      byte[] data = Files.readAllBytes(Paths.get(filePath));
      int offset = file.getXferTypeOffset();
      // An offset of zero or less means the report has no marker and is mailed unchanged. The
      // bytes come from a fresh read, so the file on disk keeps its FTP marker.
      if (offset > 0) {
        // A binary report's marker is one byte. A text report's marker is the XML string found at
        // the offset. A file too short to hold the marker throws an index exception, which the
        // RuntimeException catch turns into SEND FAIL.
        if (file.isBinary() && data[offset] == ReportFile.FTP_TRANSFER) {
          data[offset] = ReportFile.SMTP_TRANSFER;
        } else if (!file.isBinary() && new String(data, offset, ReportFile.XML_FTP_TRANSFER.length())
                                         .equals(ReportFile.XML_FTP_TRANSFER)) {
          byte[] mark = ReportFile.XML_SMTP_TRANSFER.getBytes();
          // The SMTP mark overwrites the data in place, starting at the marker offset.
          System.arraycopy(mark, 0, data, offset, mark.length);
        } else {
          LogEntry.add(56603, "FAILED TRANSFER TYPE MARKER IN "+filePath);
          addLogEntry("SEND FAIL", "Bad transfer type marker", file);
          return false;
        }
      }
      MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
      msg.setFrom(new InternetAddress(from));
      // Semicolons are accepted as separators, so "a@x;b@y" becomes two TO recipients.
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sendTo.replace(';', ',')));
      msg.setSubject(remoteName);
      MimeBodyPart text = new MimeBodyPart();
      text.setText("Hi-Track report "+remoteName+" from site "+Config.getPString("SiteID", NOT_SET_VALUE));
      MimeBodyPart attach = new MimeBodyPart();
      attach.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
      attach.setFileName(remoteName);
      MimeMultipart mp = new MimeMultipart();
      mp.addBodyPart(text);
      mp.addBodyPart(attach);
      msg.setContent(mp);
      // Headers such as the content type are brought in line with the multipart body before
      // sending.
      msg.saveChanges();
      // Sends over the transport opened by connect, to every recipient the message holds.
      transport.sendMessage(msg, msg.getAllRecipients());
    } catch (IOException | MessagingException | RuntimeException e) {
      LogEntry.add(56504, "Failed to mail report ["+filePath+"]: "+e);
      addLogEntry("SEND FAIL", "Failed to mail file", file);
      return false;
    }
    LogEntry.add(56105, "Mail of "+filePath+" as "+remoteName+" to "+sendTo+" Successful");
    addLogEntry("SEND OK", "File Transfer Successful", file);
    return true;
  }

  /**
   * The host line is written last, after the settings it goes with. The test configuration lays
   * out each agent's block in the same way, with its host key last.
   */
  void writeConfig(Vector vec) {
    vec.addElement("SMTPport         = " + port);
    vec.addElement("SMTPfrom         = " + from);
    vec.addElement("SMTPsendTo       = " + sendTo);
    vec.addElement("CallHomeEnabled  = " + (enabled ? "yes" : "no"));
    vec.addElement("SMTPhost         = " + host);
  }
}
