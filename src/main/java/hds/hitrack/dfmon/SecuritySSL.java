/*
 * Names a certificate for secure FTP or HTTPS: the store it lives in, the store password, the
 * store kind from four labels, the certificate subject and the certificate's own password.
 * Instances come from a name or from a stream. Reading checks the list's format level and skips
 * the certificate password for files older than level '1', while store always writes all six
 * fields. Programmatic setters accept text for any field and a number only for the type, and log a
 * coded entry for any other index.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySSL implements SecurityInterface
{
	private final static int limit = 90000;

	final static int NAME			= 0;			// Field ID
	final static int CERTSTORE		= 1;
	final static int PASSWORD		= 2;
	final static int TYPE			= 3;
	final static int SUBJECT		= 4;
	final static int CERTPASS		= 5;
	final static int FIELD_COUNT	= 6;
	/**
	 * The order of these labels fixes what each position of the Types enum means.
	 */
	static String[] enumType = {"SST User", "SST Machine", "SST PFX File", "SST PFX Blob"};

	private FieldType fields [];

	SecuritySSL (String initName)
	{
		init ();
		fields[NAME].set (initName);
	}

	/**
	 * CERTPASS is the last index, so skipping it for old files consumes no bytes for a field those
	 * files never wrote; the field keeps its initial value until the next store writes it.
	 */
	SecuritySSL (RandomAccessFile io)	throws IOException
	{
		init ();
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
			{
				// Older files have no certificate password
				if (i==CERTPASS)
					if (SecurityList .minVersion < '1')
						continue;
				fields [i].read (io);
			}
		}
	}

	private void init ()
	{
		fields = new FieldType [FIELD_COUNT];
		fields[NAME]		= new FieldString ("Security Name", 40);
		fields[CERTSTORE]	= new FieldString ("Certificate Store", 80);
		fields[PASSWORD]	= new FieldPassword ("Store Password", 40);
		fields[TYPE]		= new FieldEnum ("Types", enumType);
		fields[SUBJECT]		= new FieldString ("Certificate Subject", 40);
		fields[CERTPASS]	= new FieldPassword ("Certificate Password", 40);
	}

	static String description ()
	{
		return "<p>Secure FTP." +
				"<br>Specify an example of this group in " +
				"the Security ID. field when adding an FTP Data Transfer " +
				"(Call-Home) Agent" +
				"<br>If a SOCKS type firewall is used, then see SOCKS" +
				"</p><p>This may also be used to specify a certificate for HTTPs.</p>";
	}

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append (" selection lists.");
		sb.append ("<br>The remaining parameters select the certificate, and its password");
		sb.append (", to allow secure communication with the destination.");
		sb.append ("</p>");
		sb.append ("<p><table border>");
		sb.append (fields[NAME].displayString ());
		sb.append (fields[CERTSTORE].displayString ());
		sb.append (fields[PASSWORD].displayString ());
		// Display order differs from index order: the certificate password is shown before type
		// and subject.
		sb.append (fields[CERTPASS].displayString ());
		sb.append (fields[TYPE].displayString ());
		sb.append (fields[SUBJECT].displayString ());
		sb.append ("</table></p>\n");

		return sb.toString ();
	}

	public String field (int fieldId)
	{
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields[fieldId].toString ();
		// Out-of-range ids return a message naming the id, and fieldNum gives -1 for them.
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
		for (int i = SecuritySSL .NAME; i < FIELD_COUNT; ++i)
		{
			if (fields [i] != null && fields [i].checkHTTPForm (req))
				modified = true;
		}
		return modified;
	}

	/**
	 * Accepts text for all six ids; any other index is only logged under code 90501 and nothing
	 * changes.
	 */
	void set (int index, String v)
	{
		switch (index)
		{
		case NAME:
		case CERTSTORE:
		case PASSWORD:
		case TYPE:
		case SUBJECT:
		case CERTPASS:
			fields [index].set (v);
			break;
		default:
			LogEntry.add (90501,
						"SecuritySSL.store(" + index + "=" + v + ") invalid");
		}
	}

	/**
	 * Only TYPE takes a number; other ids are logged under code 90502 and ignored.
	 */
	void set (int index, int v)
	{
		switch (index)
		{
		case TYPE:
			((FieldInt) fields [index]).set (v);
			break;
		default:
			LogEntry.add (90502,
						"SecuritySSL.store(" + index + "=" + v+ ") invalid");
		}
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
		return "SecuritySSL: " + fields[NAME].toString();
	}

	public int type ()
	{
		return 7;
	}
}
