package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/** A McData ES-1000 / ED-6000 / EOS switch: B and H ports (Es1000Port, subType 2). Binary reports. */
final class Ef6000Sys extends FibreSystemData {

  /** Port subtree of the McData ES-1000 MIB used by this monitor (289.1.1). */
  static final MibObj e1Port = new MibTree(new MibObj(new MibObj(MibObj.enterprises,
      SnmpMon.enterprises_mcdata), 1), 1);

  /** Port counts the device reported in the last poll, -1 before. */
  private int bPorts = -1, hPorts = -1;

  Ef6000Sys(DeviceFibre dev, int code) {
    super('e', dev, code);
  }

  Ef6000Sys(RandomAccessFile raf) throws IOException {
    super('e', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, {Es1000Port.bCount, Es1000Port.hCount},
      Es1000Port.getPortMib(false), Es1000Port.getPortMib(true)};
  }

  boolean binaryReport() {
    return true;
  }

  void storeRow(int group, MibObj column, int[] oid, String value) {
    if (group == 1) {
      try {
        if (column == Es1000Port.bCount) bPorts = Integer.parseInt(value.trim());
        else hPorts = Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        LogEntry.add(90504, "Invalid Port Count: " + value);
      }
      return;
    }
    int index = oid[column.getLevel()] | (group == 2 ? Es1000Port.BPORT_INDEX : 0);
    FibreSubObject o = getSubObject(2, index);
    if (o == null) {
      o = new Es1000Port(index, this);
      putSubObject(2, o);
    }
    o.store(oid, value);
    ((Es1000Port) o).finishSetup();                // the caption shows the stored port number
  }

  /** Also false when the ports found differ from the counts the device gave. */
  boolean validate(DeviceFibre fibre) {
    if (!super.validate(fibre)) return false;
    int b = 0, h = 0;
    List ports = getSubObjects(2);
    for (int i = 0; i < ports.size(); i++) {
      if (((Es1000Port) ports.get(i)).isBport()) b++;
      else h++;
    }
    return (bPorts < 0 || bPorts == b) && (hPorts < 0 || hPorts == h);
  }
}
