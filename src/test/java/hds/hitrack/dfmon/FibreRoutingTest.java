/*
 * Tests FibreSystemData in two ways. First, create maps a sysObjectID string to a record class, or
 * to none. Second, a full poll against SnmpAgent serving cisco.oids routes each reply to EntityMib
 * rows and their FRU and sensor sub-objects, which are rewritten and read back from the record
 * file. The loop does what a poller does: startPoll, then performPoll and store for each returned
 * object until store answers allDone.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import ipworks.Snmpmgr;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SnmpAgent;

/** sysObjectID picks the class; reply objects reach the right (nested) sub-object and reload. */
class FibreRoutingTest {
  @TempDir
  Path tmp;

  @Test
  void typeFromSysObjectId() throws Exception {
    DataStore.open(tmp.resolve("dfmon.dat").toString());
    DeviceFibre dev = new DeviceFibre("sw", "lab", "", "SITE1", "127.0.0.1", "", "public");
    // An unrecognised ID and a NUL string both return null and leave status bits 4 to 11 at zero;
    // the McdNishanSys ID below sets them to 576.
    assertNull(FibreSystemData.create(dev, "1.3.6.1.4.1.289.4.1"));
    assertNull(FibreSystemData.create(dev, "\0"));
    assertEquals(0, dev.getStatus() & 0xff0);
    assertTrue(FibreSystemData.create(dev, "1.3.6.1.4.1.289.3.1") instanceof McdNishanSys);
    assertEquals(576, dev.getStatus() & 0xff0);
    // This ID gets a plain FibreSystemData rather than a subclass, whose field -1 reads "NetApp".
    FibreSystemData g = FibreSystemData.create(dev, "1.3.6.1.4.1.789.2");
    assertEquals(FibreSystemData.class, g.getClass());
    assertEquals("NetApp", g.field(-1));
  }

  @Test
  void ciscoTablesRouteToEntityFruAndSensor() throws Exception {
    String records = tmp.resolve("dfmon.dat").toString();
    DataStore.open(records);
    int port = FibreSnmpPollTest.freeUdp();
    SnmpAgent agent = new SnmpAgent(port, "stubs/standin/cisco.oids", "public", null, null);
    DeviceFibre dev = new DeviceFibre("mds", "lab", "", "SITE1", "127.0.0.1", "", "public");
    Snmpmgr m = new Snmpmgr();
    m.setRemoteHost("127.0.0.1");
    m.setRemotePort(port);
    m.setTimeout(2);
    m.setObjCount(1);
    // A GetNext from START_OBJECT returns the agent's first object, whose value determineType uses
    // to pick the data record.
    m.setObjId(1, FibreSystemData.START_OBJECT);
    m.sendGetNextRequest();
    dev.determineType(new String(m.getObjValue(1)));
    FibreSystemData d = dev.getDataRecord();
    // The SNMP version comes from the chosen record, so it can only be set after determineType.
    m.setSNMPVersion(d.getSnmpV1V2());
    d.startPoll();
    FibreSystemData.storeRtn r = FibreSystemData.storeRtn.carryOn;
    // The 50-round cap ends the loop if store never reaches allDone, so the assertion below fails
    // instead of the test hanging.
    for (int n = 0; r == FibreSystemData.storeRtn.carryOn && n < 50; n++) {
      d.performPoll(m);
      for (int i = 1; i <= m.getObjCount(); i++) r = d.store(m.getObjId(i), m.getObjValue(i));
    }
    agent.close();
    m.setActive(false);
    assertEquals(FibreSystemData.storeRtn.allDone, r);
    assertEquals(32, dev.getStatus() & 0xff0);
    assertEquals("Cisco MDS switch", d.field(FibreSystemData.DESCR));
    assertEquals(2, d.getSubObjects(0).size());
    EntityMib ps = (EntityMib) d.getSubObject(0, 2);
    assertEquals("Chassis", d.getSubObject(0, 1).field(EntityMib.CLASS));
    assertEquals("Up", ps.field(EntityMib.STATUS));
    assertEquals("PS0001", ps.field(EntityMib.SERIAL_NUMBER));
    assertEquals("On", ps.getFru(false).field(CiscoMdsFru.OPER));
    assertEquals("60", ps.getSensor(false).field(CiscoMdsSensor.THRESHOLD));
    assertEquals("35", ps.getSensor(false).field(CiscoMdsSensor.VALUE));
    assertNull(((EntityMib) d.getSubObject(0, 1)).getFru(false));
    assertEquals("yes", ps.field(EntityMib.ISFRU));  // TruthValue: 1 true, 2 false
    assertEquals("no", d.getSubObject(0, 1).field(EntityMib.ISFRU));
    // the report layout puts the description where report() writes it, after the pad
    int at = new String(ps.report(), "ISO-8859-1").indexOf("Power Supply 1");
    // The offset at which report() wrote the description must equal the first column of the
    // Description row in showLayout(1), with a width of 40.
    assertTrue(EntityMib.showLayout(1).contains("<tr><td>" + at + "</td><td>40</td><td>String</td><td>Description</td>"));

    // The device and its sub-objects are rewritten so that reopening the file can rebuild the
    // EntityMib rows together with their sensor and FRU links.
    dev.reWriteAll();
    DataStore.open(records);
    FibreSystemData back = ((DeviceFibre) DataStore.getSpecific(dev.getStartAddress())).getDataRecord();
    EntityMib ps2 = (EntityMib) back.getSubObject(0, 2);
    assertEquals("Power Supply 1", ps2.field(EntityMib.DESCRIPTION));
    assertEquals("Ok", ps2.getSensor(false).field(CiscoMdsSensor.STATUS));
    assertNotNull(ps2.getFru(false));
  }
}
