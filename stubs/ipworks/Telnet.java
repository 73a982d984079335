// Stand-in for the IP*Works Telnet component: connects to host[:port] (port 23 by default) with
// Commons Net's telnet client; a reader thread fires dataIn for each chunk received and
// disconnected at the end of the stream.
package ipworks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.TooManyListenersException;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Connects with Commons Net and starts a daemon reader only when a listener is registered, firing
 * just connected, dataIn and disconnected; unlike IP*Works, which reports telnet option
 * negotiation, this stub never fires the will, wont, doDo, dont or command events.
 */
public class Telnet {
  private TelnetEventListener listener;
  private TelnetClient client;
  private String remoteHost = "";

  public void addTelnetEventListener(TelnetEventListener l) throws TooManyListenersException {
    if (listener != null) throw new TooManyListenersException();
    listener = l;
  }

  public void setRemoteHost(String host) throws IPWorksException {
    remoteHost = host;
  }

  public void connect(String host) throws IPWorksException, InterruptedIOException {
    if (host != null) remoteHost = host;
    int port = 23;
    String name = remoteHost;
    int colon = name.lastIndexOf(':');
    if (colon > 0 && name.indexOf(':') == colon) {
      port = Integer.parseInt(name.substring(colon + 1).trim());
      name = name.substring(0, colon);
    }
    final TelnetClient c = new TelnetClient();
    c.setConnectTimeout(15000);
    try {
      c.connect(name, port);
    } catch (InterruptedIOException e) {
      throw e;
    } catch (IOException e) {
      throw new IPWorksException(e.toString());
    }
    client = c;
    if (listener == null) return;
    listener.connected(new TelnetConnectedEvent(this));
    Thread reader = new Thread("TelnetReader") {
      public void run() {
        byte[] buf = new byte[1024];
        try {
          InputStream in = c.getInputStream();
          int n;
          while ((n = in.read(buf)) > 0) {
            TelnetDataInEvent e = new TelnetDataInEvent(Telnet.this);
            e.text = java.util.Arrays.copyOf(buf, n);
            listener.dataIn(e);
          }
        } catch (IOException e) {
          // the connection is gone either way
        }
        listener.disconnected(new TelnetDisconnectedEvent(Telnet.this));
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  public void send(byte[] data) throws IPWorksException {
    if (client == null) throw new IPWorksException("Not connected");
    try {
      client.getOutputStream().write(data);
      client.getOutputStream().flush();
    } catch (IOException e) {
      throw new IPWorksException(e.toString());
    }
  }

  public void disconnect() throws IPWorksException {
    if (client == null) return;
    try {
      client.disconnect();
    } catch (IOException e) {
      throw new IPWorksException(e.toString());
    } finally {
      client = null;
    }
  }
}
