// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrDiscoveryResponseEvent extends java.util.EventObject {
  public int engineBoots;
  public byte[] engineId;
  public int engineTime;
  public int securityLevel;
  public String sourceAddress;
  public int sourcePort;
  public String user;
  public SnmpmgrDiscoveryResponseEvent(Object source) {
    super(source);
  }
}
