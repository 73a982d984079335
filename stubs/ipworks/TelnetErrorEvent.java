// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetErrorEvent extends java.util.EventObject {
  public TelnetErrorEvent(Object source) { super(source); }
}
