package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Cisco (MDS) switch: its ENTITY-MIB entries (EntityMib, subType 0), each with its FRU and
 * sensor objects. Binary reports.
 */
final class CiscoSys extends FibreSystemData {

  CiscoSys(DeviceFibre dev, int code) {
    super('c', dev, code);
  }

  CiscoSys(RandomAccessFile raf) throws IOException {
    super('c', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, EntityMib.sequence, CiscoMdsFru.sequence, CiscoMdsSensor.sequence,
      CiscoMdsSensor.thresholds};
  }

  boolean binaryReport() {
    return true;
  }

  /** Each table is indexed by the entity index first. */
  void storeRow(int group, MibObj column, int[] oid, String value) {
    int index = oid[column.getLevel()];
    EntityMib e = (EntityMib) getSubObject(0, index);
    if (e == null) {
      e = new EntityMib(index, this);
      putSubObject(0, e);
    }
    int[] start = new int[1];
    switch (group) {
      case 1: e.store(oid, value, start); break;
      case 2: e.storeFru(oid, value, start); break;
      case 3: e.storeSensor(oid, value, start); break;
      default: e.storeThreshold(oid, value, start);
    }
  }
}
