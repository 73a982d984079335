// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrResponseEvent extends java.util.EventObject {

  public SnmpmgrResponseEvent(Object source) {
    super(source);
  }
}
