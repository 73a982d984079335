// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SnmpmgrErrorEvent(Object source) {
    super(source);
  }
}
