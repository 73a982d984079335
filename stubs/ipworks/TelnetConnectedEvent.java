// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetConnectedEvent extends java.util.EventObject {
  public TelnetConnectedEvent(Object source) { super(source); }
}
