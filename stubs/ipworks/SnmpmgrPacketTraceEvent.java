// Stand-in for the IP*Works SNMP manager event of that name.
package ipworks;

public class SnmpmgrPacketTraceEvent extends java.util.EventObject {
  public byte[] packet;
  public int direction;
  public SnmpmgrPacketTraceEvent(Object source) {
    super(source);
  }
}
