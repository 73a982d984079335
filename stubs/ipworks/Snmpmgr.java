// Stand-in for the IP*Works SNMP manager: the members SnmpPoll calls, doing real SNMP v1/v2c/v3
// (USM user, MD5 authentication) get-next requests through SNMP4J. Indexes are 1-based; values
// come back as ASCII text (numbers in decimal, OIDs dotted).
package ipworks;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.TooManyListenersException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Snmpmgr {
  private SnmpmgrEventListener listener;
  private Snmp snmp;
  private String localHost = "0.0.0.0";
  private int localPort;
  private String remoteHost = "";
  private int remotePort = 161;
  private int timeout = 60;
  private int version = 1;
  private String community = "public";
  private int authProtocol = 1;
  private String user = "";
  private String password = "";
  private byte[] engineId;
  private ArrayList<String> ids = new ArrayList<String>();
  private ArrayList<byte[]> values = new ArrayList<byte[]>();

  public void addSnmpmgrEventListener(SnmpmgrEventListener l) throws TooManyListenersException {
    if (listener != null) throw new TooManyListenersException();
    listener = l;
  }

  public void setLocalPort(int port) throws IPWorksException {
    localPort = port;
  }

  public void setLocalHost(String host) throws IPWorksException {
    localHost = host;
  }

  public String getLocalHost() {
    return localHost;
  }

  public void setRemoteHost(String host) throws IPWorksException {
    remoteHost = host;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemotePort(int port) throws IPWorksException {
    remotePort = port;
  }

  /** Seconds to wait for each reply. */
  public void setTimeout(int seconds) throws IPWorksException {
    timeout = seconds;
  }

  public void setSNMPVersion(int v) throws IPWorksException {
    if (v < 1 || v > 3) throw new IPWorksException(101, "Invalid SNMP version: " + v);
    version = v;
  }

  public int getSNMPVersion() {
    return version;
  }

  public void setCommunity(String c) throws IPWorksException {
    community = c;
  }

  /** 1 = MD5, 2 = SHA. */
  public void setAuthenticationProtocol(int p) throws IPWorksException {
    authProtocol = p;
  }

  public void setUser(String u) throws IPWorksException {
    user = u;
  }

  public void setPassword(String p) throws IPWorksException {
    password = p;
  }

  public void setActive(boolean on) throws IPWorksException {
    if (on == (snmp != null)) return;
    try {
      if (!on) {
        snmp.close();
        snmp = null;
        engineId = null;
        return;
      }
      SecurityProtocols sp = SecurityProtocols.getInstance().addDefaultProtocols();
      sp.addAuthenticationProtocol(new AuthMD5());
      USM usm = new USM(sp, new OctetString(MPv3.createLocalEngineID(new OctetString("mgr" + localPort))), 0);
      MessageDispatcherImpl md = new MessageDispatcherImpl();
      md.addMessageProcessingModel(new MPv1());
      md.addMessageProcessingModel(new MPv2c());
      md.addMessageProcessingModel(new MPv3(usm));
      snmp = new Snmp(md, new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(localHost), localPort)));
      snmp.listen();
    } catch (IOException e) {
      snmp = null;
      throw new IPWorksException(102, "Cannot open SNMP port " + localHost + ":" + localPort + " - " + e.getMessage());
    }
  }

  /** SNMPv3: learns the agent's engine id and adds the user. */
  public void discover() throws IPWorksException {
    setActive(true);
    engineId = snmp.discoverAuthoritativeEngineID(address(), timeout * 1000L);
    if (engineId == null) throw new IPWorksException(301, "Timeout.");
    // The user is added without a privacy protocol, so only the no-auth and
    // auth-without-encryption levels work here, while the IP*Works manager also supports encrypted
    // SNMPv3.
    snmp.getUSM().addUser(new OctetString(user), new OctetString(engineId), new UsmUser(new OctetString(user),
        password.length() > 0 ? (authProtocol == 2 ? AuthSHA.ID : AuthMD5.ID) : null,
        password.length() > 0 ? new OctetString(password) : null, null, null));
    if (listener != null) {
      SnmpmgrDiscoveryResponseEvent e = new SnmpmgrDiscoveryResponseEvent(this);
      e.engineId = engineId;
      e.securityLevel = password.length() > 0 ? 1 : 0;
      e.sourceAddress = remoteHost;
      e.sourcePort = remotePort;
      e.user = user;
      listener.discoveryResponse(e);
    }
  }

  public void setObjCount(int n) throws IPWorksException {
    while (ids.size() > n) ids.remove(ids.size() - 1);
    while (ids.size() < n) ids.add("");
  }

  public int getObjCount() {
    return ids.size();
  }

  public void setObjId(int i, String oid) throws IPWorksException {
    if (i < 1 || i > ids.size()) throw new IPWorksException(103, "Object index out of range: " + i);
    ids.set(i - 1, oid);
  }

  public String getObjId(int i) throws IPWorksException {
    if (i < 1 || i > ids.size()) throw new IPWorksException(103, "Object index out of range: " + i);
    return ids.get(i - 1);
  }

  public byte[] getObjValue(int i) throws IPWorksException {
    if (i < 1 || i > values.size()) throw new IPWorksException(103, "Object index out of range: " + i);
    return values.get(i - 1);
  }

  /** Sends a get-next for the objects set; the reply's objects replace them. */
  public void sendGetNextRequest() throws IPWorksException {
    setActive(true);
    PDU pdu = version == 3 ? new ScopedPDU() : new PDU();
    pdu.setType(PDU.GETNEXT);
    try {
      for (String id : ids) pdu.add(new VariableBinding(new OID(id)));
    } catch (RuntimeException e) {
      throw new IPWorksException(104, "Bad object id: " + ids);
    }
    Target<UdpAddress> t;
    if (version == 3) {
      if (engineId == null) discover();
      t = new UserTarget<UdpAddress>(address(), new OctetString(user),
          engineId, password.length() > 0 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.NOAUTH_NOPRIV);
    } else {
      CommunityTarget<UdpAddress> ct = new CommunityTarget<UdpAddress>(address(), new OctetString(community));
      ct.setVersion(version == 2 ? SnmpConstants.version2c : SnmpConstants.version1);
      t = ct;
    }
    t.setTimeout(timeout * 1000L);
    t.setRetries(0);
    ResponseEvent<UdpAddress> re;
    try {
      re = snmp.send(pdu, t);
    } catch (IOException e) {
      throw new IPWorksException(105, "Send failed: " + e.getMessage());
    }
    PDU r = re.getResponse();
    if (r == null) throw new IPWorksException(301, "Timeout.");
    if (r.getType() == PDU.REPORT) throw new IPWorksException(302, "SNMP report: " + r.getVariableBindings());
    if (r.getErrorStatus() != 0) {
      if (listener != null) {
        SnmpmgrErrorEvent e = new SnmpmgrErrorEvent(this);
        e.errorCode = r.getErrorStatus();
        e.description = r.getErrorStatusText();
        listener.error(e);
      }
      throw new IPWorksException(r.getErrorStatus(), "SNMP error: " + r.getErrorStatusText()
          + " (index " + r.getErrorIndex() + ")");
    }
    ids.clear();
    values.clear();
    for (VariableBinding vb : r.getVariableBindings()) {
      ids.add(vb.getOid().toDottedString());
      values.add(text(vb.getVariable()));
    }
  }

  private UdpAddress address() throws IPWorksException {
    try {
      return new UdpAddress(InetAddress.getByName(remoteHost), remotePort);
    } catch (IOException e) {
      throw new IPWorksException(106, "Bad remote host: " + remoteHost);
    }
  }

  private static byte[] text(Variable v) {
    if (v instanceof OctetString) return ((OctetString) v).getValue();
    if (v instanceof OID) return ((OID) v).toDottedString().getBytes();
    try {
      if (!v.isException()) return String.valueOf(v.toLong()).getBytes();
    } catch (UnsupportedOperationException e) {
    }
    return v.toString().getBytes();
  }
}
