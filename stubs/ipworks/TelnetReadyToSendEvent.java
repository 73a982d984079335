// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetReadyToSendEvent extends java.util.EventObject {
  public TelnetReadyToSendEvent(Object source) { super(source); }
}
