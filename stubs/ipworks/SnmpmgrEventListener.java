// Stand-in for the IP*Works SNMP manager listener: the events SnmpPoll handles.
package ipworks;

public interface SnmpmgrEventListener extends java.util.EventListener {
  void badPacket(SnmpmgrBadPacketEvent e);
  void discoveryRequest(SnmpmgrDiscoveryRequestEvent e);
  void discoveryResponse(SnmpmgrDiscoveryResponseEvent e);
  void error(SnmpmgrErrorEvent e);
  void informRequest(SnmpmgrInformRequestEvent e);
  void packetTrace(SnmpmgrPacketTraceEvent e);
  void report(SnmpmgrReportEvent e);
  void response(SnmpmgrResponseEvent e);
  void trap(SnmpmgrTrapEvent e);
}
