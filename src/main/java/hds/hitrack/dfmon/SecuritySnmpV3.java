/*
 * Keeps SNMP v3 credentials for a device: a security name, an authorisation user and its password.
 * An entry starts from a name and a user, from one name used for both, or from a stream read in
 * the order store writes. The form path and setField change fields. A static logging flag toggled
 * by show, shared by all instances, logs each entry read with the password masked.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySnmpV3 implements SecurityInterface
{
	final static int NAME			= 0;		// Field ID
	final static int AUTHUSER		= 1;
	final static int AUTHPASS		= 2;
	final static int FIELD_COUNT	= 3;

	private static boolean logging = false;
	private FieldType fields [];

	SecuritySnmpV3 (String initName, String initUser)
	{
		init ();
		fields[NAME].set (initName);
		fields[AUTHUSER].set (initUser);
	}

	/**
	 * Uses the name as the authorisation user too, the default the detail text describes.
	 */
	SecuritySnmpV3 (String name)
	{
		this (name, name);
	}

	SecuritySnmpV3 (RandomAccessFile io)	throws IOException
	{
		init ();
		// Index order here must stay identical to store's write order.
		for (int i=0; i<FIELD_COUNT; ++i)
		{
			if (fields [i] != null)
				fields [i].read (io);
		}
		if (logging)
			LogEntry.add (172,
				fields[NAME] + "=" + fields[AUTHUSER]+"/********");
	}

	private void init ()
	{
		fields = new FieldType [FIELD_COUNT];
		fields[NAME]		= new FieldString ("Security Name", 40);
		fields[AUTHUSER]	= new FieldString ("Authorisation User", 40);
		fields[AUTHPASS]	= new FieldPassword ("Authorisation Password", 40);
	}

	static String description ()
	{
		return "<p>Authorization for SNMP v3 devices" +
		"<br>Specify an example of this group in the " +
		"SNMP Access ID field when adding a Fibre-Channel device if the device uses SNMP v3." +
		"<br>If the device uses SNMP v1 or v2, then see the SNMP Community group." +
		"</p>";
}

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append ("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append (" selection lists.");
		sb.append ("<br>The <strong>Authorisation</strong> parameters will be used during communication");
		sb.append (" with the device.");
		sb.append ("<br>By default, Security Name will be equal to Authorisation User.");
		sb.append ("</p>");

		sb.append ("<p><table border>");
		sb.append (fields[NAME].displayString ());
		sb.append (fields[AUTHUSER].displayString ());
		sb.append (fields[AUTHPASS].displayString ());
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
		// Every field is tested against the form even after one changes, so one submission can
		// update several fields.
		for (int i = SecuritySnmpV3 .NAME; i < FIELD_COUNT; ++i)
		{
			if (fields [i] != null && fields [i].checkHTTPForm (req))
				modified = true;
		}
		return modified;
	}

	void setField (int fieldId, String v)
	{
		// Ids outside 0 to 2, or empty slots, are ignored silently, with no log entry, unlike
		// SecuritySSL.set.
		if (fieldId < SecuritySnmpV3.NAME || fieldId >= FIELD_COUNT
												|| fields[fieldId] == null)
			return;

		fields[fieldId].set (v);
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

	public String toString ()
	{
		return "SecuritySNMPv3: " + fields[NAME].toString();
	}

	public int type ()
	{
		// Type code 4 separates this kind from the other security classes here.
		return 4;
	}
}
