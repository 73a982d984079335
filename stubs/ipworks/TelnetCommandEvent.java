// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetCommandEvent extends java.util.EventObject {
  public TelnetCommandEvent(Object source) { super(source); }
}
