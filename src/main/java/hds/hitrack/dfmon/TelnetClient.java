package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Telnet;
import ipworks.TelnetCommandEvent;
import ipworks.TelnetConnectedEvent;
import ipworks.TelnetConnectionStatusEvent;
import ipworks.TelnetDataInEvent;
import ipworks.TelnetDisconnectedEvent;
import ipworks.TelnetDoDoEvent;
import ipworks.TelnetDontEvent;
import ipworks.TelnetErrorEvent;
import ipworks.TelnetEventListener;
import ipworks.TelnetReadyToSendEvent;
import ipworks.TelnetSubOptionEvent;
import ipworks.TelnetWillEvent;
import ipworks.TelnetWontEvent;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;

/**
 * This class is the basic Telnet protocol handler. Incoming data
 * is split into lines on carriage return and queued; the partial
 * line still being received is available as the prompt.
 * The connected flag follows the connect and disconnect events.
 */
final class TelnetClient implements TelnetEventListener {
    private static final int LOG_BASE = 24;
    private static final byte[] LINE_END = {13,10};
    
    // The internal client
    StringBuffer record;
    Telnet client;
    Date lastIn;
    String target;
    LinkedList screen;
    boolean connected;

    /** Create a new telnet client */
    public TelnetClient() {
        record = new StringBuffer(80);
        client = new Telnet();
        screen = new LinkedList();
        lastIn = new Date();
        connected = false;    
    }

    public void close() {
        try {
            client.disconnect();
            }
        catch (IPWorksException e) {}
    }

    public boolean connect(String host) {
        try {
            // Register for events and connect.
            client.addTelnetEventListener(this);
            client.setRemoteHost(host);
            client.connect(host);
            return true;
            }
        catch (Exception e) {
            String className = e.getClass().getName();
            if ("java.io.InterruptedIOException".equals(className) ||
                "java.lang.InterruptedException".equals(className))
                throw new MonitorThreadTerminateException(true);
            }
        return false;
    }

    /** Get the next input line from the network. Returns null
     * if no data is available.
     */
    public synchronized String consumeLine() {
        if (!dataAvailable()) return null;
        return (String)screen.removeFirst();
    }

    /** Test to see if any input data is available.
     */
    public synchronized boolean dataAvailable() {
        return screen.size() > 0;
    }

    public synchronized void discardAll() {
        screen.clear();
    }

    /** Get the current prompt. This gets the line as it stands (even if no
     * carriage return is seen) once input has been quiet for a wait period.
     * The wait is nine seconds if the line is empty, otherwise 100 ms.
     * The thread is terminated if the wait is interrupted.
     */
    public String getPrompt() {
        Date nowDate = new Date();
        while (true) {
            // Read the current time, if we've waited longer than the
            // wait time after the last input close up and quit.
            nowDate = new Date();
            int wait = record.length() < 1 ? 1000*9: 100;
            if (nowDate.getTime() - lastIn.getTime() < wait) {
                // Otherwise wait briefly for more input.
                try { Thread.sleep(60); }
                catch (InterruptedException ex) {
                    throw new MonitorThreadTerminateException(true);
                    }
                }
            else break;
            }
        if (Config.debug(512))
            LogEntry.add(425, "Telnet Prompt = "+record.toString());
        return record.toString();
    }

    /** Send a command. A failed send throws IOException.
     */
    public void send(String cmd) throws IOException {
        if (Config.debug(512))
            LogEntry.add(426, "Send: "+cmd);
        try {
            // Send the command followed by CR LF.
            client.send(cmd.getBytes());
            client.send(LINE_END);
            }
        catch (IPWorksException e) {
            throw new IOException(e.getMessage());
            }
    }
    
    // -------------------------------------------------------------------------
    //
    // The following are events from the client.
    
    public void connectionStatus(TelnetConnectionStatusEvent event) {
        LogEntry.add(
            523, "FTP Connection Event: "+event.connectionEvent+
            ", "+
            event.description+" ["+
            event.statusCode+']');
    }

    public void command(TelnetCommandEvent event) {}

    public void connected(TelnetConnectedEvent event) {
        connected = true;
        }
    
    public synchronized void dataIn(TelnetDataInEvent event) {
        for (int i = 0; i < event.text.length; i++) {
            LogEntry.add(401,"Telnet Character: "+(char)event.text[i]);
            switch (event.text[i]) {
            case 13:
                LogEntry.add(499, "Screen: "+record.toString());
                screen.addLast(record.toString());
                record.setLength(0);
                // Fall through here
            case 10:
                break;
            default:
                // Otherwise add this one to the buffer.
                record.append((char)event.text[i]);
                break;
                }
            // Every time we see one, update the timer to keep the
            // prompt stuff happy
            lastIn = new Date();
            }
    }

    public void disconnected(TelnetDisconnectedEvent event) {
        connected = false; }

    public void doDo(TelnetDoDoEvent event) {}

    public void dont(TelnetDontEvent event) {}

    public void error(TelnetErrorEvent event) {}

    public void readyToSend(TelnetReadyToSendEvent event) {}

    public void subOption(TelnetSubOptionEvent event) {}

    public void will(TelnetWillEvent event) {}

    public void wont(TelnetWontEvent event) {}
}
