// Stand-in for the IP*Works event of this name: the fields its listeners read, filled by Telnet.
package ipworks;

public class TelnetDataInEvent extends java.util.EventObject {
  public byte[] text;
  public TelnetDataInEvent(Object source) { super(source); }
}
