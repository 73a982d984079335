// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrTrapEvent extends java.util.EventObject {

  public SnmpmgrTrapEvent(Object source) {
    super(source);
  }
}
