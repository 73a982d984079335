// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetWillEvent extends java.util.EventObject {
  public TelnetWillEvent(Object source) { super(source); }
}
