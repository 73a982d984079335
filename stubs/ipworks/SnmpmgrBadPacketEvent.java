// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrBadPacketEvent extends java.util.EventObject {
  public int errorCode;
  public String errorDescription;
  public SnmpmgrBadPacketEvent(Object source) {
    super(source);
  }
}
