// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetSubOptionEvent extends java.util.EventObject {
  public TelnetSubOptionEvent(Object source) { super(source); }
}
