/*
 * Describes an HTTPS proxy through seven fields: name, user, password, host, SSL mode, port and
 * authorization text. Entries are created from a name plus an optional host and port, or read back
 * from a stream in index order, the same order store writes. The web form can change every field,
 * and field and fieldNum expose all of them by index with no special case for the password.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityProxy implements SecurityInterface
{
	final static int NAME			= 0;		// Field ID
	final static int USER			= 1;
	final static int PASSWORD		= 2;
	final static int PROXYHOST		= 3;
	final static int SSLTYPE		= 4;
	final static int PORT			= 5;
	final static int AUTHTEXT		= 6;
	final static int FIELD_COUNT	= 7;

	private FieldType fields [];

	SecurityProxy (String initName, String proxyHost)
	{
		init ();
		fields[NAME].set (initName);
		fields[PROXYHOST].set (proxyHost);
	}

	SecurityProxy (String initName, String proxyHost, int port)
	{
		init ();
		fields[NAME].set (initName);
		fields[PROXYHOST].set (proxyHost);
		((FieldInt) fields [PORT]).set (port);
	}

	/**
	 * Without a host, the literal NOT_SET is stored as the proxy host.
	 */
	SecurityProxy (String initName)
	{
		init ();
		fields[NAME].set (initName);
		fields[PROXYHOST].set ("NOT_SET");
	}

	SecurityProxy (RandomAccessFile io)	throws IOException
	{
		init ();
		// Index order here must match store; SSLTYPE (4) is read before PORT (5) even though
		// detailHTML shows the port first.
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].read (io);
		}
	}

	private void init ()
	{
		// The order of these labels fixes which choice each position of the SSL enum means.
		String[] sslTypes = {"Automatic", "Always", "Never", "Tunnel"};
		fields = new FieldType [FIELD_COUNT];
		fields[NAME]		= new FieldString ("Security Name", 40);
		fields[USER]		= new FieldString ("User Name", 40);
		fields[PASSWORD]	= new FieldPassword ("Password", 40);
		fields[PROXYHOST]	= new FieldString ("Proxy Host", 40);
		fields[PORT]		= new FieldInt ("Proxy Port", -1);
		fields[SSLTYPE]		= new FieldEnum ("SSL Enabled", sslTypes);
		fields[AUTHTEXT]	= new FieldString ("Authorization Text", 40);
	}

	static String description ()
	{
		return "<p>HTTPs Proxy control.<br>Specify an example of this group in " +
			"the Security ID. field when adding an HTTPs Data Transport Agent, if "
			+ "a proxy is required.<br>See Proxy for alternate Proxy/Firewall configurations.</p>";
	}

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append (" selection lists.");
		sb.append ("<br>The remaining parameters control communication through the proxy.");
		sb.append ("</p>");
		sb.append ("<p><table border>");
		sb.append (fields[NAME].displayString ());
		sb.append (fields[USER].displayString ());
		sb.append (fields[PASSWORD].displayString ());
		sb.append (fields[PROXYHOST].displayString ());
		sb.append (fields[PORT].displayString ());
		sb.append (fields[SSLTYPE].displayString ());
		sb.append (fields[AUTHTEXT].displayString ());
		sb.append ("</table></p>\n");
	
		return sb.toString ();
	}

	public String field (int fieldId)
	{
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields[fieldId].toString ();
		return "Invalid Field Select: " + fieldId;
	}

	public String[] fieldNames ()
	{
		String[] retval = new String[FIELD_COUNT];
		for (int i = 0; i < retval.length; i++)
			retval[i] = fields[i].title();
		return retval;
	}

	public long fieldNum (int fieldId)
	{
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields[fieldId].toNumber ();
		return -1;
	}

	public boolean processForm (HTTPService req)
	{
		boolean modified = false;
		// Every field is offered the form even after one has changed, so all edits in one
		// submission are applied; a short-circuit test would skip the later fields.
		for (int i = SecurityProxy.NAME; i < FIELD_COUNT; ++i)
		{
			if (fields [i] != null && fields [i].checkHTTPForm (req))
				modified = true;
		}
		return modified;
	}

	public void store (RandomAccessFile io) throws IOException
	{
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].write (io);
		}
	}

	public String toString ()
	{
		return "SecurityProxy: " + fields[NAME].toString();
	}

	public int type ()
	{
		return 8;
	}
}
