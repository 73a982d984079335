// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetDisconnectedEvent extends java.util.EventObject {
  public TelnetDisconnectedEvent(Object source) { super(source); }
}
