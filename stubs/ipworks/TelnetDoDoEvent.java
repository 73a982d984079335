// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetDoDoEvent extends java.util.EventObject {
  public TelnetDoDoEvent(Object source) { super(source); }
}
