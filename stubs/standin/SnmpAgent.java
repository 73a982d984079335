// Stand-in for a SAN switch (the device the SNMP poller watches): an SNMP agent on SNMP4J that
// answers GET and GET-NEXT for one community (v1/v2c) and one v3 user (MD5 authentication) from a
// text file of "OID = value" lines, read again whenever the file changes.
// Values: digits = INTEGER, dotted numbers = OBJECT IDENTIFIER, "quoted" or other text = OCTET STRING.
// Usage: java standin.SnmpAgent PORT FILE [COMMUNITY [V3USER V3PASSWORD]]
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder {
  private final File file;
  private final String community;
  private final Snmp snmp;
  private long stamp = -1;
  private TreeMap<OID, Variable> mib = new TreeMap<OID, Variable>();

  public SnmpAgent(int port, String file, String community, String user, String password) throws IOException {
    this.file = new File(file);
    this.community = community;
    SecurityProtocols.getInstance().addDefaultProtocols().addAuthenticationProtocol(new AuthMD5());
    USM usm = new USM(SecurityProtocols.getInstance(),
        new OctetString(MPv3.createLocalEngineID(new OctetString("agent" + port))), 0);
    if (user != null) usm.addUser(new UsmUser(new OctetString(user), AuthMD5.ID, new OctetString(password), null, null));
    MessageDispatcherImpl md = new MessageDispatcherImpl();
    md.addMessageProcessingModel(new MPv1());
    md.addMessageProcessingModel(new MPv2c());
    md.addMessageProcessingModel(new MPv3(usm));
    // Listens only on the loopback address, so unlike a switch on the network it is reachable only
    // from the same host.
    snmp = new Snmp(md, new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("127.0.0.1"), port)));
    snmp.addCommandResponder(this);
    snmp.listen();
  }

  public void close() throws IOException {
    snmp.close();
  }

  private synchronized TreeMap<OID, Variable> mib() throws IOException {
    long now = file.lastModified() ^ file.length();
    if (now != stamp) {
      TreeMap<OID, Variable> m = new TreeMap<OID, Variable>();
      for (String line : Files.readAllLines(file.toPath())) {
        int eq = line.indexOf('=');
        if (line.trim().startsWith("#") || eq < 0) continue;
        String v = line.substring(eq + 1).trim();
        Variable var;
        if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) var = new OctetString(v.substring(1, v.length() - 1));
        else if (v.matches("-?\\d{1,9}")) var = new Integer32(Integer.parseInt(v));
        else if (v.matches("\\d+")) var = new Counter64(Long.parseLong(v));
        else if (v.matches("\\d+(\\.\\d+)+")) var = new OID(v);
        else var = new OctetString(v);
        m.put(new OID(line.substring(0, eq).trim().replaceFirst("^\\.", "")), var);
      }
      mib = m;
      stamp = now;
    }
    return mib;
  }

  public void processPdu(CommandResponderEvent event) {
    PDU pdu = event.getPDU();
    // GETBULK, SET and every other request type get no reply at all, so a manager times out,
    // whereas a standard SNMPv2c/v3 agent answers GETBULK with the bindings that follow and
    // answers SET with a response, carrying an error status when the object cannot be written.
    if (pdu == null || (pdu.getType() != PDU.GET && pdu.getType() != PDU.GETNEXT)) return;
    boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
    if (event.getMessageProcessingModel() != MPv3.ID && !community.equals(new String(event.getSecurityName()))) return;
    event.setProcessed(true);
    PDU r = (PDU) pdu.clone();
    r.setType(PDU.RESPONSE);
    r.setErrorStatus(0);
    r.setErrorIndex(0);
    try {
      // Values, counters included, stay fixed until the file changes, unlike a live device whose
      // counters keep moving.
      TreeMap<OID, Variable> m = mib();
      for (int i = 0; i < r.size(); i++) {
        VariableBinding vb = r.get(i);
        Map.Entry<OID, Variable> e = pdu.getType() == PDU.GET ? null : m.higherEntry(vb.getOid());
        Variable v = pdu.getType() == PDU.GET ? m.get(vb.getOid()) : e == null ? null : e.getValue();
        if (v != null) {
          if (e != null) vb.setOid(e.getKey());
          vb.setVariable(v);
        } else if (v1) {
          r.setErrorStatus(PDU.noSuchName);
          r.setErrorIndex(i + 1);
          vb.setVariable(Null.instance);
        } else {
          vb.setVariable(pdu.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
        }
      }
    } catch (IOException e) {
      r.setErrorStatus(PDU.genErr);
    }
    try {
      event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
          event.getSecurityName(), event.getSecurityLevel(), r, event.getMaxSizeResponsePDU(),
          event.getStateReference(), new StatusInformation());
    } catch (Exception e) {
      System.err.println("SnmpAgent: reply failed: " + e);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: SnmpAgent PORT FILE [COMMUNITY [V3USER V3PASSWORD]]");
      System.exit(1);
    }
    new SnmpAgent(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "public",
        args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
    System.out.println("SnmpAgent serving " + args[1] + " on 127.0.0.1:" + args[0]);
    Thread.currentThread().join();
  }
}
