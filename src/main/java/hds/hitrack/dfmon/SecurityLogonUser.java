/*
 * Holds one monitor logon account as nine typed fields indexed by the constants below, with index
 * 0 the security name. An account is built either from a user and password or from a stream read
 * field by field in index order, the same order store writes. Rights are a bit vector in the
 * RIGHTS field that checkRights tests. The web form path lets only the password change and stamps
 * the time of the change. A static logging flag, set by show, is shared by every instance.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class SecurityLogonUser implements SecurityInterface
{
	final static int DEVICEMANAGEMENT	= 0x00000001;	// Bit (hex) vector of rights
	final static int SUMMARY			= 0x00000010;
	final static int CHANGECONFIG		= 0x00000100;
	final static int CALLHOMESTART		= 0x00001000;
	final static int CALLHOMEDISPLAY	= 0x00002000;
	final static int USERDISPLAY		= 0x00010000;
	final static int USERMANAGEMENT		= 0x00020000;
	final static int CHANGEMYPASSWORD	= 0x00040000;
	final static int CHANGEANYPASSWORD	= 0x00080000;
	final static int ISSECRET			= 0x00100000;
	final static int	PREFERRED	= 0x00200000;	// Default login user
				
	final static int USERNAME		= 1;		// Index to field (0 is the security name)
	final static int PASSWORD		= 2;
	final static int ALLOWEDADDRESSES = 3;
	final static int LASTCHANGED	= 4;
	final static int TIMEVALIDITY	= 5;
	final static int TIMELIFE	 	= 6;
	final static int MAXCOUNT		= 7;
	final static int RIGHTS			= 8;
	final static int FIELD_COUNT	= 9;
								
	final private static String timeUnits[] = 
	{
		"Minutes",
		"Hours",
		"Infinite",
	};								  
							  
	/**
	 * Parallel to rightValues: entry n names the bit at rightValues[n], so both arrays must keep
	 * the same length and order.
	 */
	final private static String rightNames[] =
	{
		"Device Management",
		"Summary",
		"Change Config.",
		"Transport Control",
		"Transport Display",
		"Security Management",
		"Default Choice"
	};

	final private static int rightValues[] =
	{
		DEVICEMANAGEMENT,
		SUMMARY,
		CHANGECONFIG,
		CALLHOMESTART,
		CALLHOMEDISPLAY,
		USERMANAGEMENT,
		PREFERRED
	};

    private static boolean logging = false;
	FieldType fields [];

	/**
	 * Sets both the security name and the user name to initUser; init must run first because it
	 * allocates the fields array.
	 */
	SecurityLogonUser (String initUser, String initPass)
	{
		init ();
		fields[0].set (initUser);
		fields[USERNAME].set (initUser);
		fields[PASSWORD].set (initPass);
		((FieldDate) fields [LASTCHANGED]).set (new Date ());		// Today
		((FieldInt) fields [MAXCOUNT]) .set (1);		// 1 at a time
	}

	/**
	 * Reads fields 0 to 8 in the order store writes them, so adding or reordering fields changes
	 * the stored layout; the log line masks the password.
	 */
	SecurityLogonUser (RandomAccessFile io)				throws IOException
	{
		init ();
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].read (io);
		}
		if (logging)
			LogEntry.add (172,
				fields[USERNAME] + "=********");
	}

	private void init ()
	{
		fields = new FieldType [FIELD_COUNT];
		fields[0]			= new FieldString ("Security Name", 40);
		fields[USERNAME]	= new FieldString ("User Name", 40);
		fields[PASSWORD]	= new FieldPassword ("Password", 40);
		fields[ALLOWEDADDRESSES]
							= new FieldString ("Allowed Addresses", 40);
		FieldDate	d		= new FieldDate ("Last Changed");
		d.setFormat (Util.displayTimestamp);
		fields[LASTCHANGED]	= d;
		d					= new FieldDate ("Password Valid Till");
		d.setFormat (Util.dateFormat);
		fields[TIMEVALIDITY]= d;
		fields[TIMELIFE]	= new FieldInt ("Valid For");
		fields[MAXCOUNT]	= new FieldInt ("Max Concurrent Session");
		fields[RIGHTS]		= new FieldLong ("Rights");
	}

	boolean checkRights (int msk)
	{
		// Every bit of msk must be present: msk 0x11 against rights 0x10 gives 0x10, not 0x11, so
		// the result is false.
		long r = fields[RIGHTS].toNumber();
		return (msk & r) == msk;
	}

	boolean checkTimeValidity ()
	{
		if (0 < 1)
			return true;
		new Date (); 
		return true;
	}

	boolean checkPassword (String p)
	{
		return fields[PASSWORD].toString().equals (p);
	}

	static String description ()
	{
		return "<p>Each user of the monitor must logon as one of these users.<p>";
	}		  

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("<p>The <strong>Password</strong> is the only field that may be changed.");
		sb.append ("To change, enter the same data into both fields and click 'Refresh'.</p>");
		sb.append ("<p><table border>");
		sb.append (((FieldString) fields[USERNAME]).displayStringFixed ());
		sb.append (fields[PASSWORD]		.displayString ());
		sb.append (fields[LASTCHANGED]	.displayString ());

		sb.append ("</table></p>\n");

		return sb.toString ();
	}

	public String field (int fieldId)
	{
		// The password is never handed out as text; out-of-range ids give the marker text here,
		// while fieldNum returns 0 for them.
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

	long getDuration ()
	{
		// Valid For is taken as minutes and returned in milliseconds: 30 becomes 30 * 60 * 1000 =
		// 1,800,000, multiplied on a long so large values do not wrap at int range.
		long m = fields [TIMELIFE]	 	.toNumber ();
		m *= 60 * 1000;
		return m;
	}

	String getName ()
	{
		return fields[0].toString ();
	}

	int getMaxCount ()
	{
		return (int) fields[MAXCOUNT].toNumber ();
	}

	public boolean processForm (HTTPService req)
	{
		boolean modified = false;
		// Only the password is read from the form, as detailHTML tells the user; any change also
		// resets Last Changed to now.
		if (fields [PASSWORD].checkHTTPForm (req))
			modified = true;
		if (modified)
			((FieldDate) fields [LASTCHANGED]).set (new Date ());
		return modified;
	}

	void set (int fieldId, long value)
	{
		switch (fieldId)
		{
		case TIMELIFE:
		case MAXCOUNT:
			((FieldInt) fields [fieldId]). set ((int) value);
			break;
		case RIGHTS:
			// Device Management implies Summary: a value of 0x1 is stored as 0x11. Field ids other
			// than the three cases are ignored.
			if ((value&DEVICEMANAGEMENT) != 0)
				value |= SUMMARY;		// Must have summary to do any thing
			((FieldLong) fields [fieldId]). set (value);
			break;
		}
	}

	static void show (boolean on)
	{
		logging = on;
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
		// Type code 2 tells this kind apart; the other security classes here return 3, 4, 6, 7 and
		// 8.
		return 2;
	}
}
