/*
 * Holds one SNMP v1/v2 community credential as two 40-character string fields, a display name and
 * the community ID, and implements SecurityInterface so that SecurityList can keep, list, edit and
 * persist it. Every constructor creates the fields through initFields and then either sets them
 * from arguments or reads them from a file. store writes them back in the same order, so the read
 * order and the write order must stay matched. type() returns 1, the number SecurityList uses for
 * this kind in its switches and in the stored file.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityCommunity implements SecurityInterface
{
  static final int
  // Field IDs
    NAME = 0,
    COMMUNITYID = 1,
  // Other
    FIELD_COUNT = 2;

  /**
   * Indexed by NAME and COMMUNITYID; initFields fills both slots.
   */
  private FieldType[] fields;

  SecurityCommunity(String name, String communityId)
  {
    initFields();
    fields[NAME].set(name);
    fields[COMMUNITYID].set(communityId);
  }

  /**
   * Uses the name as the community ID as well, so the name public gives a name and an ID that are
   * both public.
   */
  SecurityCommunity(String name)
  {
    this(name, name);
  }

  /**
   * Reads NAME and then COMMUNITYID from the file's current position, matching the order in which
   * store writes them.
   */
  SecurityCommunity(RandomAccessFile file)
  throws IOException
  {
    initFields();
    for(int ix=0; ix<FIELD_COUNT;ix++)
    {
      if(fields[ix] != null)
      {
        fields[ix].read(file);
      }
    }
  }

  private void initFields()
  {
    fields = new FieldType[FIELD_COUNT];
    fields[NAME] = new FieldString("Security Name", 40);
    fields[COMMUNITYID] = new FieldString("Community ID.", 40);
  }

  static String description()
  {
    return "<p>Read Access Control String for SNMP v1,v2 devices" +
      "<br>Specify an example of this group in the SNMP Access ID field when " +
      "adding a Fibre-Channel device if the device uses SNMP v1 or v2." +
      "<br>If the device uses SNMP v3, then see the SNMP v3 group.</p>";
  }

  public String detailHTML()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<p>The <strong>Security Name</strong> is used to display this object in all");
    buf.append(" selection lists.");
    buf.append("<br>The <strong>Community ID.</strong> parameter will be used during communication");
    buf.append(" with the device.");
    buf.append("<br>By default, Security Name will be equal to Community ID..</p>");
    buf.append("<p><table border>");
    buf.append(fields[NAME].displayString());
    buf.append(fields[COMMUNITYID].displayString());
    buf.append("</table></p>\n");
    return buf.toString();
  }

  /**
   * An out-of-range index returns an error text rather than throwing; in the same case fieldNum
   * gives -1 and getField gives null.
   */
  public String field(int ix)
  {
    if(ix < 0 || ix >= FIELD_COUNT)
     { return "Invalid Field Select: " + ix; }

    return fields[ix].toString();
  }

  public int[] fieldIds()
  {
    int[] idArray = { NAME, COMMUNITYID };
    return idArray;
  }

  public String[] fieldNames()
  {
    String[] nameArray = new String[fields.length];
    for(int ix = 0; ix < nameArray.length; ix++)
     { nameArray[ix] = fields[ix].title(); }
    return nameArray;
  }

  public long fieldNum(int ix)
  {
    if(ix < 0 || ix >= FIELD_COUNT)
    {
      return -1;
    }
    return fields[ix].toNumber();
  }

  public FieldType getField(int ix)
  {
    if(ix < 0 || ix >= fields.length)
    {
      return null;
    }
    return fields[ix];
  }

  /**
   * Every field is checked against the submitted form, and none is skipped after an earlier one
   * changes; the method returns true if any field reported an update.
   */
  public boolean processForm(HTTPService service)
  {
    boolean update = false;
    for(int ix=0; ix<FIELD_COUNT;ix++)
    {
      if( (fields[ix] != null) && (fields[ix].checkHTTPForm(service))) { update = true;}
    }
    return update;
  }

  public void store(RandomAccessFile file)
  throws IOException
  {
    for(int ix=0; ix<FIELD_COUNT;ix++)
    {
      if(fields[ix] != null)
      {
        fields[ix].write(file);
      }
    }
  }

  public String toString()
  { return "SecurityCommunity: " + fields[NAME].toString(); }

  /**
   * Must equal the case number SecurityList uses for communities, because store writes this value
   * and initialise dispatches on it.
   */
  public int type()
  { return 1; }
}
