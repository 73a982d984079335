/*
 * Holds a placeholder security entry with a single name field and nothing else. It is built from a
 * name; the stream constructor reads nothing and store writes nothing, so no field of it is
 * persisted.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityNone implements SecurityInterface
{
	final static int NAME		= 0;		// Field ID
	final static int FIELD_COUNT	= 1;

	private FieldType fields [];

	SecurityNone (String initName)
	{
		init ();
		fields[NAME].set (initName);
	}

	/**
	 * Consumes no bytes from io, in step with store writing none, so the name is not restored
	 * here.
	 */
	SecurityNone (RandomAccessFile io)	throws IOException
	{
		init ();
	}

	private void init ()
	{
		fields = new FieldType [FIELD_COUNT];
		fields[NAME]		= new FieldString ("Name", 40);
	}

	static String description ()
	{
		return "<p>Null Security Contro.</p>";
	}

	public String detailHTML ()
	{
		StringBuffer sb = new StringBuffer ();

		sb.append ("<p><table border>");
		sb.append (fields[NAME].displayString ());
		sb.append ("</table></p>\n");
	
		return sb.toString ();
	}

	public String field (int fieldId)
	{
		if (fieldId >= 0 && fieldId < FIELD_COUNT)
			return fields[fieldId].toString ();
		// Out-of-range ids return a message naming the id here and -1 from fieldNum.
		return "Invalid Field Select: " + fieldId;
	}

	public int[] fieldIds ()
	{
		int[] retval = {SecurityNone.NAME};
		return retval;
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

	public FieldType getField(int fieldID)
	{
		// Returns null rather than throwing for an id outside the array.
		if (fieldID >= 0 && fieldID < fields.length)
			return fields[fieldID];
		return null;
	}

	public boolean processForm (HTTPService req)
	{
		boolean modified = false;
		for (int i = SecurityNone.NAME; i < FIELD_COUNT; ++i)
			if (fields [i] != null && fields [i].checkHTTPForm (req))
				modified = true;
		return modified;
	}

	public void store (RandomAccessFile io) throws IOException
	{

	}

	public String toString ()
	{
		return "SecurityNone: " + fields[NAME].toString();
	}

	public int type ()
	{
		return 3;
	}
}
