/*
 * Builds an HTML email for a device report, a transport failure notice or a test, and sends it
 * over SMTP through the IPWorks Htmlmailer. report() drives the work: configure() reads addresses
 * and paths from Config, one append method fills the body, and addListener() attaches logging
 * handlers. Then each candidate local address is tried in turn, resolving server and port before
 * calling send(), until one succeeds. The static sentLocalAddress, shared by all instances, feeds
 * the last working address back into DevicePort.getLocalAddressList. The outcome text is kept in
 * result for callers of getResult().
 */
package hds.hitrack.dfmon;

import ipworks.Htmlmailer;
import ipworks.HtmlmailerConnectionStatusEvent;
import ipworks.HtmlmailerEndTransferEvent;
import ipworks.HtmlmailerErrorEvent;
import ipworks.HtmlmailerEventListener;
import ipworks.HtmlmailerPITrailEvent;
import ipworks.HtmlmailerStartTransferEvent;
import ipworks.HtmlmailerTransferEvent;
import ipworks.IPWorksException;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;

/**
 *  Generate Email for a report condition.
 */

final class EmailUser {
/**
 *	The Request Codes.  First, the CGI requests that cause the email,
 *	then the service provided.
 */
static final int				cId = 35000;
/**
 * Request codes for the int constructor, checked by the switch in report().
 */
static final int				CALLHOMEHISTORY = 1;
static final int				EMAILTEST = 2;
	/**
	 *	<code>private static</code> record of the network interface
	 *		last chosen for a successful mail send.
	 */
	private static InetAddress			sentLocalAddress = null;
/**
 *	INSTANCE data
 */
	private Device			device;
	/**
	 * from gains "@" plus the local canonical host name when it has no '@', and mailServer loses
	 * any ":port" suffix, both in resolveServerAndPort.
	 */
	private String			from, mailServer, recipients, localIface;
	private String			docRoot, subject;
	private String			result;
	private int				requestCode;
	/**
	 * Millisecond timestamp set in configure(), shown both as the message id and as the generation
	 * time.
	 */
	private long			messageId;
private Htmlmailer		mailer;
private StringBuffer	body;
private InetAddress		localAddress;
/**
 * Stays 0 unless a port is parsed; send() applies it only when positive.
 */
private int				mailPort;

/**
 * Report mode: a non-null device makes report() use appendReport and ignore requestCode.
 */
EmailUser(Device d) {
	device = d;
	requestCode = 0;
	result = "Not Started";
	localAddress = null;
	}

/**
 * Request mode: rc must be CALLHOMEHISTORY or EMAILTEST, or report() stops with "Invalid request
 * code".
 */
EmailUser(int rc) {
	device = null;
	requestCode = rc;
	result = "Not Started";
	localAddress = null;
	}

	/**
	 * Returns false only when the mailer refuses another listener; errors are always logged,
	 * connection and protocol trace events only under debug flag 32.
	 */
	private boolean addListener() {

		try {
        mailer.addHtmlmailerEventListener(
        	new HtmlmailerEventListener() {

        		public void connectionStatus(HtmlmailerConnectionStatusEvent cse) {
        			if (Config.debug(32))
        				LogEntry.add(cId+409, "FTP Connection Event: "+cse.connectionEvent+", "
        					+cse.description+" ["+cse.statusCode+']');
        			}

        		public void endTransfer(HtmlmailerEndTransferEvent etfe) {}

        		public void error(HtmlmailerErrorEvent ere) {
        			LogEntry.add(cId+604, "MAIL ERROR: "+ere.description);
        			}

        		public void PITrail(HtmlmailerPITrailEvent pte) {
        			// Direction 1 prints '<', 0 prints '>', any other value '!'.
        			int sym = '!';
        			switch (pte.direction) {
        				case 1:
        					sym = '<';
        					break;
        				case 0:
        					sym = '>';
        					break;
        				default:
        					break;
        				}
        			if (Config.debug(32))
        				LogEntry.add(cId+405, "Mail Trace: "
        					+(char)sym+' '
        					+pte.message);
        			}
                     
        		public void startTransfer(HtmlmailerStartTransferEvent ste) {}
        		public void transfer(HtmlmailerTransferEvent te) {}           
           }
        );
       }

      catch (TooManyListenersException x) {
			LogEntry.add(cId+613, "TOO MANY LISTENERS !");
			result = "Too Many Listeners - Email Failed";
			return false;
      }
		return true;
		}
		
	private boolean configure() {
			// Set before the Config reads, so the id exists even when configuration fails.
			messageId = (new Date()).getTime();
		try {
			from = Config.getPString		("MAILUSER_SOURCE");
			mailServer = Config.getPString		("MAILUSER_DESTINATION");
			recipients = Config.getPString		("MAILUSER_USERLIST");
			localIface = Config.getPString		("MAILUSER_LOCALIFACE");
			docRoot = Config.getPString	("HTMLDocRoot");
			// Only the subject has a default; a DF_Exception from any other lookup aborts with
			// "Failed to Configure".
			subject = Config.getPString	("MAILSUBJECT", "");
			}
		 catch (DF_Exception dfx) {
			LogEntry.add(cId+601, "(EmailUser) FAILED TO CONFIGURE");
			result = "Failed to Configure";
			return false;
			}
		// A sender or recipient list that is blank after trimming stops the mail.
		if (from.trim().length() < 1 || recipients.trim().length() < 1) {
			 result = "No Server or Mail Receipients defined";
			 return false;
			 }
		return true;
		}
	private boolean appendTransportHistory(StringBuffer mail) {
		mail.append("<h2>Transport History</h2>\n");
		mail.append("<p>This email has been generated because a data transfer");
		mail.append(" (transport) to the Hi-Track Center has failed.");
		mail.append("<br>Please determine and correct the cause of this failure");
		mail.append(" and restart the transport process, usng the Administrator");
		mail.append(" account and the 'Transport History' menu button.</p>");
		mail.append("<p>If there are any entries in the 'Incident Reports' table");
		mail.append(" then those device errors have not been notified to Hi-Track. ");
		mail.append("<br>Generated at: \t<strong>");
		mail.append(Util.date2String(new Date(messageId), Util.displayTimestamp));
		mail.append(";   id: "+messageId);
		mail.append("</strong>\n</p>\n");
				// Now append the Call Home display.
		Cgi	cgi = new CGI_CallHomeHistory(mail);
		// CGI_CallHomeHistory writes its page into the same buffer, after the intro text.
		cgi.process();
		return true;
		}
		
	private boolean appendReport(StringBuffer mail) {
		mail.append("<h2>Report Generation</h2>\n");
		mail.append("<p>Report Trigger: \t<strong>");
		mail.append(device.getField(5));
		mail.append("</strong>\n");
		mail.append("<br>Mail Message ID: \t<strong>");
		mail.append(messageId);
		mail.append("</strong>\n");
		mail.append("<br>Generated at: \t<strong>");
		mail.append(Util.date2String(new Date(messageId), Util.displayTimestamp));
		mail.append("</strong>\n</p>\n");

			Cgi	cgi;
		// Bits 0xf000 pick the branch and bits 0xff0 the display, e.g. status 0x10C5 gives 0x1000
		// = 4096 and 0x0C0 = 192, selecting CGI_DF800display.
		int	status = device.getStatus();
		if ((status & 0xf000) == 4096) {
			switch (status & 0xff0) {
				case 192:
					cgi = new CGI_DF800display(
						mail, device);
					break;

				default:
					cgi = new CGI_DevDetail(
						mail, device);
					break;
				}
			}
		else if ((status & 0xf000) == 12288) {
			switch (status & 0xff0) {

				case 32:
					cgi = new CGI_DsC2nasDisplay(
						mail, device);
					break;

				default:
					cgi = new CGI_DevSoftDetail(
						mail, device);
					break;
				}
			}
		else  {
			// In this branch the device is cast to DeviceFibre; an unlisted subtype sets result
			// and returns false, so report() sends nothing.
			switch (status & 0xff0) {
	
					// FIBRE DEVICES.
	
				case 16:
					cgi = new CGI_BrocadeDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 32:
					cgi = new CGI_CiscoDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 48:
				case 272:
					cgi = new CGI_FcDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 80:
					cgi = new CGI_NaDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 64:
					cgi = new CGI_McdDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 320:
					cgi = new CGI_MEODisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 576:
					cgi = new CGI_McdNishanDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 96:
					cgi = new CGI_AdicDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 112:
					cgi = new CGI_ArchivasDisplay(
						mail, (DeviceFibre)device);
					break;
	
				case 128:
					cgi = new CGI_TitanDisplay(
						mail, (DeviceFibre)device);
					break;
	
				default:
					result = "Invalid Device Type: "
						+Util.fmtHexValue((device.getStatus() & 0xff0), 8)
						+" for Device "+device.getField(-2);
					LogEntry.add(cId+503, result);
					return false;
				}
			}
	
		cgi.process();
		return true;
		}
		
	private boolean appendTestMail(StringBuffer mail) {
		mail.append("<h2>Hi-Track Monitor Test Mail</h2>\n");
		mail.append("<p>This email has been generated as a test for Hi-Track Monitor's");
		mail.append(" email facility.</p>");
		mail.append("<p>Generated at: \t<strong>");
		mail.append(Util.date2String(new Date(messageId), Util.displayTimestamp));
		mail.append(";   id: "+messageId);
		mail.append("</strong>\n</p>\n");
		return true;
		}
		
		/**	Return the result string set by the last work done (hopefully
		 *   a senseful description of any error).
		 *
		 *	Used by some CGI's.
		 */

		String getResult() {
			return result;
			}

		void report() {
		mailer = new Htmlmailer();
		body = new StringBuffer();

		if (!configure())
			return;

				// Set up the body of the HTML message
				// Call the appropriate function to append
				// to the HTML text.
		if (device != null) {
			if (!appendReport(body))
				return;
			}
		else {
			// The return values of both append calls are not checked.
			switch (requestCode) {
				case CALLHOMEHISTORY:
					appendTransportHistory(body);
					break;

				case EMAILTEST:
					appendTestMail(body);
					break;

				default:
					result = "Invalid request code: "+requestCode;
					return;
				}
			}

		/* Send the email alert message by using the SMTP protocol */
		if (!addListener())
			return;
		boolean	okToSend = false;

		// Candidate addresses are built from the configured interface and the one that last sent
		// successfully.
		InetAddress[]	iFaces = DevicePort.getLocalAddressList(localIface,
			sentLocalAddress);

    // Stops at the first successful send; each failure overwrites result, so after all fail only
    // the last failure is logged.
    for (int i = 0; !okToSend && i < iFaces.length; i++) {
			localAddress = iFaces[i];
			// Runs once per address, but after the first call mailServer has no ':' and from
			// already has '@', so port and sender domain come from the first pass.
			resolveServerAndPort();
			okToSend = send();
			if (okToSend)
				sentLocalAddress = localAddress;
			if (!okToSend && Config.debug(32))
				LogEntry.add(cId+412, "Send Via Interface "+localAddress.getHostAddress()
					+" Failed: "+result);
			}
		if (!okToSend)
			LogEntry.add(cId+608, result);

	}

	private boolean send() {
    try {
			mailer.setLocalHost(localAddress.getHostAddress());
			mailer.setMailServer(mailServer);
        if (mailPort > 0)
			mailer.setMailPort(mailPort);
        // Setting the HTML first lets the mailer count the images it references.
        mailer.setMessageHTML(body.toString());
				// Ensure that any images referenced are also sent.
			int	imageCount = mailer.getImageCount();
			StringBuffer	download = new StringBuffer();
			download.append((new File(docRoot)).getAbsolutePath());
			download.append(File.separator);
			String	dir = download.toString();
			// Image slots are 1-based; each relative name is prefixed with the absolute docRoot
			// path, e.g. "logo.gif" becomes that path plus File.separator plus "logo.gif".
			for (int i = 1; i <= imageCount; i++) {
				download.append(mailer.getImages(i));
				String	imName = download.toString();
				if (Config.debug(32))
					LogEntry.add(cId+406, "Include ["+i+"]: "+imName);
				mailer.setImages(i, imName);
				// Truncates back to the directory prefix so the next name starts clean.
				download.setLength(dir.length());
				}
			mailer.setFrom(from);
        	// Semicolon separators in the configured list are turned into commas.
        	mailer.setSendTo(recipients.replace(';', ','));		// Fix separators.
        // An empty configured subject falls back to a generic one or to the device's name.
        if (subject == null || subject.length() < 1) {
        	if (device == null)
        		mailer.setSubject("Hi-Track Monitor Error");
        	else
	    		mailer.setSubject("Hi-Track reported error at '"
	    			+device.getByName("name")+'\'');
	    		}
        else
	    	mailer.setSubject(subject);
			mailer.send();

			// On success result names the id, the local host used, the server and the recipients.
			result = "Sent Email ID."+messageId+" via "
				+mailer.getLocalHost()+'/'+mailServer+" to "+recipients;
				LogEntry.add(cId+107, result);
			return true;
      }
    catch (IPWorksException e) {
			result = "FAILED TO SEND HTML EMAIL: "+e.getMessage();
			return false;
      }

		}
		/**
		 *	Complete the sender address with the local host name and
		 *	split off any server port number from the mailServer name.
		 */

		private void resolveServerAndPort() {
		String	canonicalName = localAddress.getCanonicalHostName();
		if (from.indexOf('@') < 0 && canonicalName != null)
			from = from+"@"+canonicalName;

		// ix > 0 means a leading ':' is not treated as a port separator.
		int	ix = mailServer.indexOf(':');
		String	portString = "";
		if (ix > 0) {
			// Preset so a bad port leaves -1 and the default is used, e.g. "smtp:2525" gives port
			// 2525 and server "smtp", while "smtp:x" logs an error and still strips ":x".
			mailPort = -1;
			try {
				portString = mailServer.substring(ix+1);
				mailPort = Integer.parseInt(portString);
				LogEntry.add(cId+110, "Set Mail Server Port: "+mailPort);
				}
			catch (NumberFormatException x) {
				result = "FAILED TO DECODE MAIL SERVER PORT: "+portString;
				LogEntry.add(cId+611, result);
				mailPort = -1;
				}
			mailServer = mailServer.substring(0, ix);
			}
		}

}
