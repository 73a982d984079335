// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent;
  public String description;
  public int statusCode;
  public TelnetConnectionStatusEvent(Object source) { super(source); }
}
