/*
 * Keeps every named security credential in a static map keyed by each credential's field 0, and
 * loads them from and saves them to a binary store file. initialise reads the file (two version
 * chars, then a type number and a record for each entry, up to end of file), adds any defaults
 * that are missing, and calls store only if it added something. store rewrites the whole file in
 * the same layout. The integer type codes used in add, description, initialise and the type arrays
 * must match each credential class's type() value, since that number is what is written and later
 * dispatched on.
 */
package hds.hitrack.dfmon;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

final class SecurityList
{
  private static final int BASE_CODE = 38000;
  /**
   * Type sets for getList(int[]); for example SNMP_TYPES {1, 4} selects community and SNMP v3
   * entries, per the type numbers in add.
   */
  static int[] SNMP_TYPES = { 1, 4 };
  static int[] SOCK_TYPES = { 5, 3 };
  static int[] SSL_TYPES = { 7, 3 };
  static int[] USER_TYPES = { 3 };
  static int[] HTTPS_PTYPES = { 5, 8, 3 };
  /**
   * Parallel to displayTypes: the label at index i names the type at the same index (SNMP
   * Community with 1, for example), so the two arrays must keep the same length and order.
   */
  static String[] displayDescriptions = { "Monitor User", "SNMP v3", "SNMP Community", "Proxy", "SSL", "HTTPs Proxy" };
  static int[] displayTypes = { 2, 4, 1, 5, 7, 8 };
  /**
   * Maps each name to its SecurityInterface; HashMap order means getList results and the stored
   * file come out in no fixed order.
   */
  private static HashMap securities = new HashMap();
  /**
   * Format chars read from the head of the store; initialise keeps them and does not act on them.
   */
  static char maxVersion;
  static char minVersion;
  private static final char FORMAT_MAJOR = '1';
  private static final char FORMAT_MINOR = '1';

  private SecurityList()
  {}

  /**
   * The key scan rejects a second credential with the same name: the first one added stays, and
   * the duplicate is only logged.
   */
  static void add(SecurityInterface secure)
  {
    String key = secure.field(0);
    Iterator keys = securities.keySet().iterator();
    while(keys.hasNext())
    {
      String entry = (String)keys.next();
      if(entry.equals(key))
      {
        LogEntry.add(38501, "Duplicate SecurityList key: "+key);
        return;
      }
    }
    securities.put(key, secure);
  }

  /**
   * Builds a default credential of the given type from just a name; type 3 and any other unlisted
   * number is logged, and nothing is added.
   */
  static void add(int type, String name)
  {
    switch(type)
    {
      case 1: // SecurityCommunity
        add(new SecurityCommunity(name));
        break;
      case 2: // Local User Login
        add(new SecurityLogonUser(name, "hds"));
        break;
      case 4: // SNMP v3
        add(new SecuritySnmpV3(name));
        break;
      case 5: // Proxy
        add(new SecuritySocks(name));
        break;
      case 6: // HTTPs Login
        add(new SecurityRemoteUser(name));
        break;
      case 7: // SSL
        add(new SecuritySSL(name));
        break;
      case 8: // HTTPs Proxy
        add(new SecurityProxy(name));
        break;
      default:
        LogEntry.add(38606, "Invalid Add Index: " + type);
    } // end switch
  }

  /**
   * remove returns null when the name is absent, and that result chooses which message is logged.
   */
  static void delete(String name)
  {
    if(securities.remove(name) == null)
    {
      LogEntry.add(38202, "No Security Item exists with name: " + name);
    }
    else
    { LogEntry.add(38103, "Security Item Deleted: " + name); }
  }

  static String description(int type)
  {
    switch(type)
    {
      case 1: // SecurityCommunity
        return SecurityCommunity.description();
      case 2: // Local User Login
        return SecurityLogonUser.description();
      case 4: // SNMP v3
        return SecuritySnmpV3.description();
      case 5: // Proxy
        return SecuritySocks.description();
      case 6: // HTTPs Login
        return SecurityRemoteUser.description();
      case 7: // SSL
        return SecuritySSL.description();
      case 8: // HTTPs Proxy
        return SecurityProxy.description();
    } // end switch
    return "<p>Invalid Type! " + type + ".</p>\n";
  }

  /**
   * Returns null for a null name and for a name that is not in the map.
   */
  static SecurityInterface getInstance(String name)
  {
    if(name == null)
    {
      return null;
    }
    SecurityInterface sec = (SecurityInterface)(securities.get(name));
    if(sec != null)
    {
      return sec;
    }
    return sec;
  }

  static String[] getList(int type)
  {
    Iterator keys = securities.keySet().iterator();
    Vector out = new Vector();
    while(keys.hasNext())
    {
      String key = (String)(keys.next());
      SecurityInterface sec = (SecurityInterface)(securities.get(key));
      if(sec.type() == type)
      {
        out.add(key);
      }
    }
    String[] sa = new String[out.size()];
    sa = (String[])(out.toArray(sa));
    return sa;
  }

  /**
   * A key is added once for each element of the array that its type equals.
   */
  static String[] getList(int[] type)
  {
    Iterator keys = securities.keySet().iterator();
    Vector out = new Vector();
    while(keys.hasNext())
    {
      String key = (String)(keys.next());
      SecurityInterface sec = (SecurityInterface)(securities.get(key));
      for(int c=0; c<type.length; c++)
      {
        if(sec.type() == type[c])
        {
          out.add(key);
        }
      }
    }
    String[] sa = new String[out.size()];
    sa = (String[])(out.toArray(sa));
    return sa;
  }

  static void initialise()
  {
    RandomAccessFile read = null;
    boolean secChange = false;
    int type = 0;
    String path;

    // Load the Security Data if it exists.
    try
    {
      path = Config.getPString("SecretStore", "secret.store");
      read = new RandomAccessFile(path, "r");
      maxVersion = read.readChar();
      minVersion = read.readChar();
      // read records until the end of the file
      while(secChange == false)
      {
        // secChange stays false while reading, so the loop ends only when readInt or a record read
        // throws; an EOFException at the end of the file is the normal exit.
        type = read.readInt();
        if(Config.debug(1))
          LogEntry.add(38404, "Reading Type "+type+" from SecretStore");
        switch(type)
        {
          case 1: // SecurityCommunity
            add(new SecurityCommunity(read));
            break;
          case 2: // SecurityLogonUser
            add(new SecurityLogonUser(read));
            break;
          // Type 3 reads no record data and adds nothing.
          case 3:
            break;
          case 4: // SecuritySnmpV3
            add(new SecuritySnmpV3(read));
            break;
          case 5: // SecuritySocks
            add(new SecuritySocks(read));
            break;
          case 6: // SecurityRemoteUser
            add(new SecurityRemoteUser(read));
            break;
          case 7: // SecuritySSL
            add(new SecuritySSL(read));
            break;
          case 8: // SecurityProxy
            add(new SecurityProxy(read));
            break;
          default:
            LogEntry.add(38605, "FAILED TO DECODE TYPE: " + type);
            break;
        }
      }
      read.close();
      read = null;
    }
    catch(EOFException stop) {}
    catch(IOException read_err)
    {
      if(Config.debug(1))
      { LogEntry.add(38407, "SecretStore read ended - "+read_err); }
    }
    try
    {
      // The read loop always leaves through an exception, so the file is normally still open at
      // this point and is closed here.
      if(read != null)
      {
        read.close();
        read = null;
      }
    }
    catch(IOException io_err)
    { }
    // Initialise the Store with Administrator, Monitor and public accounts.
    add(new SecurityNone("None"));
    // Type 2 is local logon users; with none, default Administrator and Monitor accounts are
    // created with passwords from configuration, defaulting to hds.
    String[] list = getList(2);
    // If there are no login accounts.
    if(list.length < 1)
    {
      LogEntry.add(38108, "Adding Administrator and Monitor accounts");
      SecurityLogonUser admin = new SecurityLogonUser("Administrator", Config.getPString("AdminPword", "hds"));
      admin.set(SecurityLogonUser.RIGHTS, 143633L);
      admin.set(6,
          Config.getPint("AdminTimeout", 0));
      add(admin);
      SecurityLogonUser monitor = new SecurityLogonUser("Monitor", Config.getPString("MonitorPword", "hds"));
      monitor.set(SecurityLogonUser.RIGHTS, 2105360L);
      add(monitor);
      secChange = true;
    }
    // If there are no SNMP community entries.
    list = getList(1);
    if(list.length < 1)
    {
      LogEntry.add(38109, "Adding SNMP Community Account");
      add(new SecurityCommunity( "public"));
      secChange = true;
    }
    SecuritySSL ssl = null;
    list = getList(7);
    // Stops at the first SSL entry whose SUBJECT equals hitrack, ignoring case; a candidate that
    // does not match is reset to null so the search goes on.
    for(int c=0; c<list.length && ssl == null; c++)
    {
      ssl = (SecuritySSL)(getInstance(list[c]));
      if(ssl.field(SecuritySSL.SUBJECT).equalsIgnoreCase("hitrack") == false)
      {
        ssl = null;
      }
    }
    // If there is no SSL entry for the "hitrack" server certificate.
    if(ssl == null)
    {
      LogEntry.add(38110, "Adding FTP SSL account");
      SecuritySSL ftpSsl = new SecuritySSL("HDS FTP");
      ftpSsl.set(SecuritySSL.CERTSTORE, "jre" + File.separatorChar + "lib" + File.separatorChar + "security" + File.separatorChar + "cacerts");
      ftpSsl.set(SecuritySSL.PASSWORD, "changeit");
      ftpSsl.set(SecuritySSL.TYPE, "SST User");
      ftpSsl.set(SecuritySSL.SUBJECT, "hitrack");
      add(ftpSsl);
      secChange = true;
    }
    // The file is rewritten only when defaults were added; loading alone never rewrites it.
    if(secChange == true)
    {
      store();
    }
  }

  /**
   * Deletes and recreates the store, then writes FORMAT_MAJOR and FORMAT_MINOR followed by each
   * credential's type number and its own record, which is the layout initialise reads. Any
   * IOException is caught and not reported.
   */
  static void store()
  {
    try
    {
      String path = Config.getPString("SecretStore", "secret.store");
      File del = new File(path);
      LogEntry.add(38111, "SecretStore Deleted? " + del.delete());
      RandomAccessFile write = new RandomAccessFile(path, "rw");
      Iterator keys = securities.keySet().iterator();
      write.writeChar(FORMAT_MAJOR);
      write.writeChar(FORMAT_MINOR);
      while(keys.hasNext())
      {
        String key = (String)(keys.next());
        SecurityInterface sec = (SecurityInterface)(securities.get(key));
        write.writeInt(sec.type());
        sec.store(write);
      }
      write.close();
    }
    catch(IOException ioe)
    {}
  }

}
