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
      if (port < 1)
      {
         LogEntry.add(141, "CmdInterface is not enabled");
         return;
      }
      try
      {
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
   }

   /** Creates a device from the command parameters.
    * @return an empty string on success, otherwise the current response.
    */

   private String add()
   {
      String type = getParam("type", null).toLowerCase();
      String ip1 = getParam("ip1", null);
      String ip2 = getParam("ip2", "");
      String name = getParam("name", "");
      String location = getParam("location", "");
      String serial = getParam("serial", "");
      String siteId = getParam("siteid", Config.getPString("SiteId", ""));
      String community = getParam("community", Config.getPString("community", "public"));
      String enabledKeyword = getParam("enabled", "yes").toLowerCase();
      boolean enabled = enabledKeyword.equals("yes");
      if ( ip1 == null
           || type == null)
      {
         error(501, "parameter error");
         return response;
      }
      else if (type.equals("storage"))
      {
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
         if (!enabled) device.setStatus(15, 3); // inactive
      }
      return "";
   }

   private String delete()
   {
      return null;
   }

   private String list()
   {
      int fieldSelect = 0;
      int format = 0;
      return null;
   }

   private String modify()
   {
      return null;
   }

   private String getParam(String name, String defaultValue)
   {
      String value = "";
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
      boolean repeating = true;
      while (repeating)
      {
         try
         {
            String commandLine;
            while ((commandLine = reader.readLine()) != null)
            {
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
                  writer.println("501 command '"+ command+ "' not recognised");
               }
            }
         }
         catch (InterruptedIOException iioe)
         {
            throw new MonitorThreadTerminateException(true);
         }
         catch (IOException ioExc)
         {
            LogEntry.add(643, "IO Exception: "+ ioExc);
         }
         writer.println(response);
      }
   }

   public void run()
   {
      HitDFmon.INSTANCE.registerDaemonThread(this);
      running = true;
      while (running)
      {
         try
         {
            clientSocket = serverSocket.accept();
            clientSocket.setSoLinger(true, 3);
            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            writer = new PrintWriter(clientSocket.getOutputStream());
            InetAddress addr = clientSocket.getInetAddress();
            if (Config.debug(4)) LogEntry.add(140,
                "CmdInterface Connection from "+ addr);
         }
         catch (Exception e)
         {
         }
         processCommands();
      }
   }

   private String formatField(int fn)
   {
      StringBuffer buf = new StringBuffer();
      buf.append(' ');
      buf.append(device.getField(0));
      buf.append('=');
      String value = device.getField(fn);
      int s = value.indexOf(' ');
      int s2 = value.indexOf('\'');
      if (s >= 0)
      {
         buf.append('\'');
         if (s2 >= 0)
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
      return true;
   }
}
