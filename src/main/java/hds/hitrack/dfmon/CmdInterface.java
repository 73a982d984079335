/*
 * Runs a line-based text command service on a TCP port, taken from the CmdIfacePort setting with
 * 6690 as the default, that lists, adds, modifies and deletes devices. A daemon thread accepts one
 * client at a time, and for each line parse fills the shared command, args and params fields. The
 * handler for the command reads those fields through getParam, and the reply is written back.
 * Handlers put error text in the shared response field, and find and list also leave their result
 * in the shared device field, so every call depends on the last parse. checkForRestart reports a
 * dead thread once run has started, and start then launches a fresh thread on the same server
 * socket.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Implements a command interface offered on a TCP port. */

final class CmdInterface implements Restartable
{
   private static final String THREAD_NAME = "CMDI";
   private static final String HTM_COMMAND_KEY = "htmCommand";
   private static final String HTM_RESPONSE_KEY = "htmResponse";
   private static final int DEFAULT_PORT = 6690;
   private static final int FIELD_LIMIT = 36;

   private String[] params = null;
   private Thread thread;
   private ServerSocket serverSocket;
   private Socket clientSocket;
   private BufferedReader reader;
   private PrintWriter writer;
   private Device device;
   private boolean running; // has been started
   private int port = Config.getPint("CmdIfacePort", DEFAULT_PORT);


   //....................................................................................

   public boolean checkForRestart()
   {
      // Before run has set running there is no thread to watch; after that, a dead thread means a
      // restart is needed.
      if (!running) return false;
      return !thread.isAlive();
   }



   //....................................................................................

   private static CmdInterface instance;
   private String command;
   private String[] args;
   private String response;

   //....................................................................................

   private CmdInterface()
   {
      // A port below 1 turns the service off: no socket or thread is created, so running stays
      // false.
      if (port < 1)
      {
         LogEntry.add(141, "CmdInterface is not enabled");
         return;
      }
      try
      {
         // Allows up to 3 pending connections; a null bind address listens on all local addresses.
         serverSocket = new ServerSocket(port, 3, null);
         LogEntry.add(139, "Offered CmdInterface Service on TCP port "+ port);
         thread = new Thread(this, THREAD_NAME);
         thread.setDaemon(true);
         thread.start();
         LogEntry.add(137,    "Starting CmdInterface Thread ["+ THREAD_NAME+ "]");
      }
      catch (IllegalThreadStateException e)
      {
         LogEntry.add(638, "UNABLE TO START CmdInterface THREAD :-" + e.getMessage());
      }
      catch (IOException e)
      {
         LogEntry.add(642, "FAILED TO CREATE CMD INTERFACE SERVICE PORT: "+ e);
      }
   }

   private void error(int code, String message)
   {
      // For example, error(404, "device 'x' not found") sets the response to "404 device 'x' not
      // found".
      response = code+ " "+ message;
   }

   /** Creates a device from the command parameters.
    * @return an empty string on success, otherwise the current response.
    */

   private String add()
   {
      // Type is lowercased so that "Storage" and "storage" both match below.
      String type = getParam("type", "").toLowerCase();
      String ip1 = getParam("ip1", null);
      String ip2 = getParam("ip2", "");
      String name = getParam("name", "");
      String location = getParam("location", "");
      String serial = getParam("serial", "");
      String siteId = getParam("siteid", Config.getPString("SiteId", ""));
      String community = getParam("community", Config.getPString("community", "public"));
      String enabledKeyword = getParam("enabled", "yes").toLowerCase();
      // Any value other than "yes", in any case, creates the device as inactive.
      boolean enabled = enabledKeyword.equals("yes");
      // ip1 is required; if it is missing the command fails with 501 and nothing is written.
      if ( ip1 == null
           || type == null)
      {
         error(501, "parameter error");
         return response;
      }
      else if (type.equals("storage"))
      {
         // The serial parameter is not passed to storage devices.
         device = new DeviceDF(name, location, siteId,
                               "", ip1, ip2);
      }
      else if (type.equals("switch"))
      {
         device = new DeviceFibre(name, location, serial,
                                  siteId, ip1, ip2,
                                  community);
      }
      else
      {
         error(402, "parameter 'type' must be [storage|switch]");
         return response;
      }
      {
         // Mask 15 selects the low four status bits; value 3 marks the device inactive before its
         // first write.
         if (!enabled) device.setStatus(15, 3); // inactive
      }
      // The record is saved only after every check has passed, so error returns store nothing.
      DataStore.writeRecord(device);
      return "";
   }

   private String delete()
   {
      device = find();
      // find has already set a 404 or 501 response, and that is what gets passed back.
      if (device == null) return response;
      device.setStatus(15, 0);        // retire entry
      LogEntry.add(3104, "Delete Device: "+ device.getField(-2));
      device.delete();
      return "";
   }

   private String list()
   {
      int fieldSelect = 0;
      try
      {
         // A non-numeric value becomes -1 so that it fails the range check below.
         fieldSelect = Integer.parseInt(getParam("field", "0"));
      }
      catch (NumberFormatException e)
      {
         fieldSelect = -1;
      }
      if (fieldSelect < 0 || fieldSelect > FIELD_LIMIT)
      {
         error(402, "parameter 'field' must be 0 to "+ FIELD_LIMIT);
         return response;
      }
      StringBuffer buf = new StringBuffer();
      // Uses the shared device field as the cursor because formatField reads it, which leaves
      // device null afterwards.
      for (device = Device.getFirst(); device != null; device = device.getNextAny())
         buf.append(formatField(fieldSelect)).append('\n');
      // The result is never empty, so it is sent as is, for example " d1=x\n d2='a b'\n200 OK".
      return buf+ "200 OK";
   }

   private String modify()
   {
      device = find();
      if (device == null) return response;
      // Each key is paired with the field number at the same index; only parameters that are
      // present change their field.
      String[] keys = { "location", "serial", "siteid" };
      int[] fields = { 1, 2, 3 };
      for (int ix = 0; ix < keys.length; ++ix)
      {
         String value = getParam(keys[ix], null);
         if (value != null) device.setField(fields[ix], value);
      }
      String ip1 = getParam("ip1", null);
      // ip1 renames the existing first port, while ip2 adds a port instead of replacing one.
      if (ip1 != null) device.getPort(1).setName(ip1);
      String ip2 = getParam("ip2", null);
      if (ip2 != null) device.addPort(ip2);
      String enabled = getParam("enabled", null);
      // "yes" on an inactive device (status 3) sets status 5 and field 4; "yes" on a device that
      // is not inactive changes nothing.
      if (enabled != null && !enabled.equalsIgnoreCase("yes")) device.setStatus(15, 3); // inactive
      else if (enabled != null && (device.getStatus() & 15) == 3)
      {
         device.setStatus(15, 5);      // mark re-enabled
         device.setField(4, "Re-Enabled");
      }
      device.setDate(10);
      device.reWriteAll();
      LogEntry.add(3105, "Modify Device: "+ device.getField(-2));
      return "";
   }

   /** The device named by the 'name' parameter, or null with the error response set. */
   private Device find()
   {
      String name = getParam("name", null);
      if (name == null)
      {
         error(501, "parameter error");
         return null;
      }
      // Matches field 0 exactly and case-sensitively, and the first match wins.
      for (Device d = Device.getFirst(); d != null; d = d.getNextAny())
         if (d.getField(0).equals(name)) return d;
      error(404, "device '"+ name+ "' not found");
      return null;
   }

   /** Splits the line into the command and its key=value parameters; a value may be quoted
    * 'like this', with \\' for a quote.
    */
   private void parse(String line)
   {
      java.util.List words = new java.util.ArrayList();
      StringBuffer word = null;
      boolean quoted = false;
      for (int ix = 0; ix < line.length(); ++ix)
      {
         char c = line.charAt(ix);
         // A backslash escapes only a following quote; any other backslash is kept as a literal
         // character.
         boolean escaped = c == '\\' && line.startsWith("'", ix+ 1);
         if (escaped) c = line.charAt(++ix);
         else if (c == '\'') quoted = !quoted;
         else if (Character.isWhitespace(c) && !quoted)
         {
            if (word != null) words.add(word.toString());
            word = null;
            continue;
         }
         if (word == null) word = new StringBuffer();
         // Unescaped quotes switch quoting on or off but are not stored. For example, add name='a
         // b' note=x\'s yields add, name=a b and note=x's, and '' yields an empty word.
         if (escaped || c != '\'') word.append(c);
      }
      if (word != null) words.add(word.toString());
      // An empty line gives the command "", which is rejected as not recognised.
      command = words.isEmpty() ? "" : ((String)words.remove(0)).toLowerCase();
      args = new String[words.size()];
      params = new String[words.size()];
      for (int ix = 0; ix < args.length; ++ix)
      {
         String w = (String)words.get(ix);
         // Splits at the first '=', so a value may itself contain '='; a word with no '=' gets an
         // empty value.
         int eq = w.indexOf('=');
         args[ix] = eq < 0 ? w : w.substring(0, eq);
         params[ix] = eq < 0 ? "" : w.substring(eq+ 1);
      }
   }

   private String getParam(String name, String defaultValue)
   {
      String value = null;
      // Keys match case-insensitively, and the last occurrence wins because the loop does not stop
      // early.
      for (int ix = 0; args != null && ix < args.length; ++ix)
         if (args[ix].equalsIgnoreCase(name)) value = params[ix];
      // An empty value such as "ip1=" is returned as "" rather than the default, so it counts as
      // present.
      if (value == null) return defaultValue;
      return value;
   }

   //....................................................................................

   static void initialise()
   {
      instance = new CmdInterface();
   }

   /** Reads command lines from the client and dispatches each command,
    * then writes the response.
    */

   private void processCommands()
   {
      // The loop body runs only once, because repeating is cleared at the end of the first pass.
      boolean repeating = true;
      while (repeating)
      {
         try
         {
            String commandLine;
            while ((commandLine = reader.readLine()) != null)
            {
               parse(commandLine);
               if (command.equals("list"))
               {
                  response = list();
               }
               else if (command.equals("delete"))
               {
                  response = delete();
               }
               else if (command.equals("add"))
               {
                  response = add();
               }
               else if (command.equals("modify"))
               {
                  response = modify();
               }

               else
               {
                  error(501, "command '"+ command+ "' not recognised");
               }
               // Handlers return "" on success, which is sent as "200 OK".
               writer.println(response.length() == 0 ? "200 OK" : response);
               writer.flush();
            }
         }
         catch (InterruptedIOException iioe)
         {
            // An interrupted read ends the monitor thread, and the finally block still closes the
            // client socket.
            throw new MonitorThreadTerminateException(true);
         }
         catch (IOException ioExc)
         {
            LogEntry.add(643, "IO Exception: "+ ioExc);
         }
         finally
         {
            try
            {
               // Closing on every exit, including end of stream, lets run go back to accept.
               clientSocket.close();
            }
            catch (IOException closeExc)
            {
            }
         }
         repeating = false;
      }
   }

   public void run()
   {
      // Clients are served one at a time, since the next accept happens only after processCommands
      // returns.
      HitDFmon.INSTANCE.registerDaemonThread(this);
      running = true;
      while (running)
      {
         try
         {
            clientSocket = serverSocket.accept();
            // On close, the socket lingers for up to 3 seconds to send any unsent output.
            clientSocket.setSoLinger(true, 3);
            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            writer = new PrintWriter(clientSocket.getOutputStream());
            InetAddress addr = clientSocket.getInetAddress();
            if (Config.debug(4)) LogEntry.add(140,
                "CmdInterface Connection from "+ addr);
         }
         catch (Exception e)
         {
            // A failed accept or stream setup is logged, and the loop waits for the next client.
            LogEntry.add(644, "CmdInterface connection failed: "+ e);
            continue;
         }
         processCommands();
      }
   }

   private String formatField(int field)
   {
      StringBuffer buf = new StringBuffer();
      buf.append(' ');
      buf.append(device.getField(0));
      buf.append('=');
      String value = device.getField(field);
      // Only values that contain a space are quoted, and quotes are escaped only inside them, for
      // example a b's becomes 'a b\'s'.
      int space = value.indexOf(' ');
      int quote = value.indexOf('\'');
      if (space >= 0)
      {
         buf.append('\'');
         if (quote >= 0)
         {
            for (int ix = 0; ix < value.length(); ++ix)
            {
               char c = value.charAt(ix);
               if (c == '\'') buf.append('\\');
               buf.append(c);
            }
         }
         else buf.append(value);
         buf.append('\'');
      }
      else buf.append(value);
      return buf.toString();
   }

   public boolean start()
   {
      // Reuses the server socket opened by the constructor; run sets running again once it starts.
      thread = new Thread(this, THREAD_NAME);
      thread.setDaemon(true);
      thread.start();
      return true;
   }
}
