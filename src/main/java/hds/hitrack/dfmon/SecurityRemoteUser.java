/*
 * Stores the login a mail transport agent uses on a remote mail server: security name, user,
 * password and an authentication type chosen from two labels. Both creating constructors start
 * with an empty password, and the one-argument form reuses the name as the user. Fields are read
 * from and written to a stream in index order, and the form path lets every field change.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityRemoteUser implements SecurityInterface
{
	final static int NAME			= 0;		// Field ID
	final static int USER			= 1;
	final static int PASSWORD		= 2;
	final static int TYPE			= 3;
	final static int FIELD_COUNT	= 4;

	/**
	 * Order fixes what each position of the Type enum means: the first is user and password, the
	 * second CRAM MD5.
	 */
	final private static String mailTypes [] =
	{
		"Email User Password",
		"Email CRAM MD5",
	};
	private FieldType fields [];

	SecurityRemoteUser (String initName, String initUser)
	{
		init ();
		fields[NAME].set (initName);
		fields[USER].set (initUser);
		fields[PASSWORD].set ("");
	}

	SecurityRemoteUser (String initName)
	{
		init ();
		fields[NAME].set (initName);
		fields[USER].set (initName);
		fields[PASSWORD].set ("");
	}

	/**
	 * Must read in the same index order that store writes.
	 */
	SecurityRemoteUser (RandomAccessFile io)	throws IOException
	{
		init ();
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].read (io);
		}
	}

	private void init ()
	{
		fields = new FieldType [FIELD_COUNT];
		fields[NAME]		= new FieldString ("Security Name", 40);
		fields[USER]		= new FieldString ("User Name", 40);
		fields[PASSWORD]	= new FieldPassword ("Password", 40);
		fields[TYPE]		= new FieldEnum ("Type", mailTypes);
	}

	public boolean processForm (HTTPService req)
	{
		boolean modified = false;
		// Each field is checked even after an earlier one changed, so one submission can update
		// several fields.
		for (int i = SecurityRemoteUser.NAME; i < FIELD_COUNT; ++i)
		{
			if (fields [i] != null && fields [i].checkHTTPForm (req))
				modified = true;
		}
		return modified;
	}

	static String description ()
	{
		return "<p>Remote User control.<br>Specify an example of this group in " +
			"the Mail Server UserID field when adding an SMTP Data Transport Agent, " +
			"so the monitor can logon to the specified mail server with this User ID.</p>";
	}

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append (" selection lists.");
		sb.append ("<br>The remaining parameters control logon to the remote Mail Server.");
		sb.append ("</p>");
		sb.append ("<p><table border>");
		sb.append (fields[NAME].displayString ());
		sb.append (fields[USER].displayString ());
		sb.append (fields[PASSWORD].displayString ());
		sb.append (fields[TYPE].displayString ());
		sb.append ("</table></p>\n");

		return sb.toString ();
	}

	public String field (int fieldId)
	{
		// The password is never returned as text; out-of-range ids give *Invalid* here and 0 from
		// fieldNum.
		if (fieldId == PASSWORD)
			return "";
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields [fieldId].toString ();
		else
			return "*Invalid*";
	 }

	public long fieldNum (int fieldId)
	{
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields [fieldId].toNumber ();
		else
			return 0;
	 }

	 public void store (RandomAccessFile io) throws IOException
	{
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].write (io);
		}
	}

	public int type ()
	{
		return 6;
	}
}
