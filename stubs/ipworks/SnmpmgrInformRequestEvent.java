// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrInformRequestEvent extends java.util.EventObject {

  public SnmpmgrInformRequestEvent(Object source) {
    super(source);
  }
}
