// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrReportEvent extends java.util.EventObject {

  public SnmpmgrReportEvent(Object source) {
    super(source);
  }
}
