/*
 * Keeps an append-only XML log of script runs on disk and reads it back as a list of ScriptIndex
 * records. addIndex appends one entry element per run, stamped with a date, a time and an expiry
 * time. read parses the whole file with an event-driven IPWorks Xmlp parser whose callbacks drive
 * startElement, loadText and endElement. Those callbacks share static state (the parser, the
 * nesting depth, one text buffer per depth and the record being built), so they work only inside a
 * read call. Writing and reading both lock the same path string, so an append is never interleaved
 * with a parse.
 */
package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Xmlp;
import ipworks.XmlpCharactersEvent;
import ipworks.XmlpCommentEvent;
import ipworks.XmlpEndElementEvent;
import ipworks.XmlpEndPrefixMappingEvent;
import ipworks.XmlpErrorEvent;
import ipworks.XmlpEvalEntityEvent;
import ipworks.XmlpEventListener;
import ipworks.XmlpIgnorableWhitespaceEvent;
import ipworks.XmlpMetaEvent;
import ipworks.XmlpPIEvent;
import ipworks.XmlpSpecialSectionEvent;
import ipworks.XmlpStartElementEvent;
import ipworks.XmlpStartPrefixMappingEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TooManyListenersException;

final class ScriptIndex
{
  private static final int MAX_SIZE = 33000;
  /**
   * Result list of the most recent read; endElement appends each completed entry to it, and every
   * read call replaces it with a new list.
   */
  static private LinkedList entries;
  /**
   * Directory and file name joined once by initIndexPath; the same object is the lock shared by
   * addIndex and read, so it must stay unchanged after it is first set.
   */
  static private String indexPath = null;
  /**
   * Kept static so startElement can ask it for the attributes of the element that has just opened.
   */
  static private Xmlp parser;
  /**
   * Current element nesting: 0 outside any element, 1 inside an entry, 2 inside one of the entry's
   * child elements.
   */
  static private int depth;
  /**
   * One buffer per nesting level, so a child element's text collects apart from the text placed
   * directly inside its entry; startElement creates a fresh buffer each time a level is entered.
   */
  static private StringBuffer[] textBuffers;
  /** short form of a date */
  static private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
  /** short form of a time */
  static private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

  /**
   * Selectors for fetch; COUNT_FIELDS is 9, covering fields 0 through 8 but not the two negative
   * selectors.
   */
  public static final int
    FIELD_POSITION = -2,
    FIELD_REFERENCE = -1,
    FIELD_NAME = 0,
    FIELD_LOCATION = 1,
    FIELD_MODEL = 2,
    FIELD_SERIAL = 3,
    FIELD_IPADDRESS = 4,
    FIELD_TIMESTAMP = 5,
    FIELD_SCRIPTTYPE = 6,
    FIELD_RUNREASON = 7,
    FIELD_RESULT = 8,
    COUNT_FIELDS = FIELD_RESULT + 1;

  private String
    reference = "",
    ipAddress, location, model, name, result, runReason, scriptName, serial, date, time;
  private int position;

  private static ScriptIndex current;


  /**
   * Every string starts empty, so fetch returns an empty string rather than null for any element
   * that is absent from the file.
   */
  private ScriptIndex()
  {
    scriptName = serial = runReason = result = "";
    name = model = location = ipAddress = time = date = "";
    position = 0;
  }

  /**
   * Appends one entry for a finished script run. The entry's bare text is the encoded script field
   * 1, which read later stores as the reference. Device fields 0 to 2, the name of port 1 and
   * script fields 2 to 4 fill the child elements, each passed through HTTPService.encode before it
   * is placed between tags.
   */
  static public void addIndex(
    Device in_device,
    Script in_script)
  {
    Date current_date = new Date();
    DevicePort port = in_device.getPort(1);
    initIndexPath();
    synchronized(indexPath)
    {
      try
      {
        // Opened in append mode, so earlier entries are kept and a missing file is created.
        PrintWriter index_out = new PrintWriter(new FileWriter(indexPath, true));
        // The expires attribute is the current time in milliseconds since the epoch plus
        // expiryOffset, written as a plain long.
        index_out.println("<entry date=\""+dateFormat.format(current_date)+"\" time=\""+timeFormat.format(current_date)+"\" expires=\""+(current_date.getTime()+expiryOffset)+"\">");
        index_out.println("  " + HTTPService.encode(in_script.getField(1)));
        index_out.println("  <name>"+HTTPService.encode(in_device.getField(0))+"</name>");
        index_out.println("  <location>"+HTTPService.encode(in_device.getField(1))+"</location>");
        index_out.println("  <serial>"+HTTPService.encode(in_device.getField(2))+"</serial>");
        index_out.println("  <ipaddress>"+HTTPService.encode(port.getName())+"</ipaddress>");
        index_out.println("  <scriptName>"+HTTPService.encode(in_script.getField(2))+"</scriptName>");
        index_out.println("  <runReason>"+ HTTPService.encode(in_script.getField(3))+"</runReason>");
        index_out.println("  <result>"+HTTPService.encode(in_script.getField(4))+"</result>");
        index_out.println("</entry>\n");
        index_out.close();
      }
      catch(InterruptedIOException downing)
        { throw new MonitorThreadTerminateException(true); }
      // Nothing we can do about other errors so we don't propagate them.
      catch(IOException ioError)
        { LogEntry.add(33601, "IO ERROR ADDING ENTRY TO SCRIPTOUT INDEX - "+ioError); }
    }
  }

  /**
   * Lazily sets up the shared text buffers and the index path; it is synchronized so that
   * concurrent first callers agree on a single path object. Each name keeps its default (scripts,
   * scriptOut.index) if the configuration lookup throws before that name is assigned.
   */
  static synchronized private void initIndexPath()
  {
    if(textBuffers == null)
      {
      textBuffers = new StringBuffer[10];
      }
    // Returning early keeps indexPath the same object once it is set, which addIndex and read rely
    // on for locking.
    if(indexPath != null) return;
    String _scriptIndexDir = "scripts";
    String _scriptIndexFile = "scriptOut.index";
    try
      {
      _scriptIndexDir = Config.getPString("scriptDirectory");
      _scriptIndexFile = Config.getPString("scriptIndex");
      }
    catch(DF_Exception configfail)
      { LogEntry.add(33602, "FAILED TO CONFIGURE - "+configfail.getMessage()); }
    indexPath = _scriptIndexDir + File.separatorChar + _scriptIndexFile;
  }

  public static void deleteOldEntries()
  {

  }

  // added to the current time to give the "expires" attribute of a new entry: forty days
  static private long expiryOffset = 1000L * 60 * 60 * 24 * 40;

  /**
   * Filled from an entry's expires attribute; fetch has no selector that returns it.
   */
  private long expires;

  /**
   * Callback for a closing tag. It takes the trimmed text gathered at the current depth and stores
   * it in the matching field of current; for an entry tag it also appends the finished record to
   * entries. The depth drops for every closing tag, known or not, and is clamped at zero.
   */
  static private void endElement(String element)
  {
    String chars = textBuffers[depth].toString().trim();

    if(element.equals("entry"))
      {
      // Only the text placed directly inside the entry reaches this buffer, because the child
      // elements wrote to the buffer one level deeper.
      current.reference = chars;
      entries.addLast(current);
      }
    else if(element.equals("ipaddress"))
      { current.ipAddress = chars; }
    else if(element.equals("location"))
      { current.location = chars; }
    else if(element.equals("model"))
      { current.model = chars; }
    else if(element.equals("name"))
      { current.name = chars; }
    else if(element.equals("result"))
      { current.result = chars; }
    else if(element.equals("runReason"))
      { current.runReason = chars; }
    else if(element.equals("scriptName"))
      { current.scriptName = chars; }
    else if(element.equals("serial"))
      { current.serial = chars; }
    else
      { LogEntry.add(33503, "Unknown END element: " + element); }

    if(--depth < 0) { depth = 0; } // unmatched closing tag.
  }

  /**
   * Returns one field by selector. FIELD_TIMESTAMP joins the date and time attributes with a
   * space, and an unmatched selector such as 9 yields the text BAD INDEX (9) instead of throwing.
   */
  public String fetch(int ixField)
  {

    switch(ixField)
    {
    case FIELD_REFERENCE:
      return reference;
    case FIELD_NAME:
      return name;
    case FIELD_LOCATION:
      return location;
    case FIELD_MODEL:
      return model;
    case FIELD_SERIAL:
      return serial;
    case FIELD_IPADDRESS:
      return ipAddress;
    case FIELD_TIMESTAMP:
      return date + " " + time;
    case FIELD_SCRIPTTYPE:
      return scriptName;
    case FIELD_RUNREASON:
      return runReason;
    case FIELD_RESULT:
      return result;
    case FIELD_POSITION:
      return String.valueOf(position);
    }

    return "BAD INDEX ("+ixField+')';
  }





  /**
   * Character data for one element can arrive in more than one event because the file is fed to
   * the parser line by line, so it is accumulated here and read only at the closing tag.
   */
  public static void loadText(String chars)
  {
    textBuffers[depth].append(chars);
  }

  /**
   * Parses the whole index file and returns a new list of its entries in file order. The method is
   * synchronized on the class and also locks indexPath, so it excludes other reads and concurrent
   * addIndex appends. A missing file gives an empty list; parse and I/O errors are logged, and the
   * entries completed before the error are returned.
   */
  static synchronized public LinkedList read()
  {
    BufferedReader reader = null;
    String nextLine = null;

    initIndexPath();
    entries = new LinkedList();
    synchronized(indexPath)
    {
      try
      {
        // A fresh parser and a zero depth for each call, so state left by an earlier read does not
        // carry over.
        parser = new Xmlp();
        depth = 0;
        // Only the start, end and character events are routed to this class; every other event is
        // ignored.
        parser.addXmlpEventListener(
          new XmlpEventListener()
          {
            public void characters(XmlpCharactersEvent event)
              { ScriptIndex.loadText(new String(event.text)); }
            public void comment(XmlpCommentEvent event)
              { }
            public void endElement(XmlpEndElementEvent event)
              { ScriptIndex.endElement(event.element); }
            public void endPrefixMapping(XmlpEndPrefixMappingEvent event)
              { }
            public void error(XmlpErrorEvent event)
              { }
            public void evalEntity(XmlpEvalEntityEvent event)
              { }
            public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent event)
              { }
            public void meta(XmlpMetaEvent event)
              { }
            public void PI(XmlpPIEvent event)
              { }
            public void startElement(XmlpStartElementEvent event)
              { ScriptIndex.startElement(event.element); }
            public void specialSection(XmlpSpecialSectionEvent event)
              { }
            public void startPrefixMapping(XmlpStartPrefixMappingEvent event)
              { }
           }
        );

        reader = new BufferedReader(new FileReader(indexPath));
        // readLine strips line endings, so text that spans lines reaches the parser joined without
        // the newline.
        while ((nextLine = reader.readLine()) != null)
        {
          parser.input(nextLine);
        }

        // Called after the last line so the parser finishes whatever input it still holds.
        parser.flush();


      }
      catch(FileNotFoundException justCreated)
      {
        // No Scriptout.Index file is not an error as it is created
        // by addIndex.
      }
      catch(IPWorksException parseError)
      { LogEntry.add(33600, "IPWORKS ERROR: "+parseError); }
      catch(TooManyListenersException tooManyListeners)
      { LogEntry.add(33600, "TOO MANY LISTENERS !"); }
      catch(InterruptedIOException downing)
      { throw new MonitorThreadTerminateException(true); }
      catch(IOException unknown)
      { LogEntry.add(33600, "IO ERROR: "+unknown); }
      finally
      {
        if (reader != null)
        {
          try
          {reader.close();}
          catch(IOException closebad)
          { }
        }
      }
    }

    // Returns the static list itself, which the next read replaces rather than clears.
    return entries;
  }

  private void writeEntry(PrintWriter writer_out)
  {

  }

  /**
   * Caller-assigned position, reported as a decimal string by fetch(FIELD_POSITION).
   */
  public void setNumber(int number)
  {
    position = number;
  }


  /**
   * Callback for an opening tag: it raises the depth and gives that level an empty buffer. An
   * entry tag starts a new current record and copies its date, time and expires attributes,
   * fetched from the shared parser with indices 1 through getAttrCount; any other attributes are
   * skipped. The known child tags need nothing here, because their text is taken at the closing
   * tag.
   */
  public static void startElement(String element)
  {
    textBuffers[++depth] = new StringBuffer(80);

    if(element.equals("entry"))
      {
      current = new ScriptIndex();
      try
      {
        for(int i=1;i<=parser.getAttrCount();i++)
        {
          String key = parser.getAttrName(i);
          String value = parser.getAttrValue(i);
          if(key.equals("date"))
            {current.date = value;}
          else if(key.equals("time"))
            {current.time = value;}
          else if (key.equals("expires"))
            {current.expires = Long.parseLong(value);}
        }
      }
      catch(IPWorksException e)
        { LogEntry.add(33600, "FAILED TO DECODE ENTRY - "+e); }
      }

    else if(element.equals("ipaddress")) { } // allowed but ignored.
    else if(element.equals("location")) { } // ibidem.
    else if(element.equals("model")) { } // ibidem.
    else if(element.equals("name")) { } // ibidem.
    else if(element.equals("result")) { } // ibidem.
    else if(element.equals("runReason"))  { } // ibidem.
    else if(element.equals("scriptName"))  { } // ibidem.
    else if(element.equals("serial"))  { } // ibidem.

    else { LogEntry.add(33500, "Unknown START element: " + element); }
  }
}
