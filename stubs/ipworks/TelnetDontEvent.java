// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetDontEvent extends java.util.EventObject {
  public TelnetDontEvent(Object source) { super(source); }
}
