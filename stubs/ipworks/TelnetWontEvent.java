// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetWontEvent extends java.util.EventObject {
  public TelnetWontEvent(Object source) { super(source); }
}
