// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrDiscoveryRequestEvent extends java.util.EventObject {

  public SnmpmgrDiscoveryRequestEvent(Object source) {
    super(source);
  }
}
