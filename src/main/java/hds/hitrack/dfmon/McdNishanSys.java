/*
 * Stores polled rows of a McData/Nishan switch as fan, power-supply and port sub-objects. groups()
 * gives the polled sequences in order, and storeRow maps each row's group index to a sub-type,
 * creating the sub-object on its first row.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A McData/Nishan switch: fans (subType 1), power supplies (2) and ports (4). XML reports. */
final class McdNishanSys extends FibreSystemData {

  /** Nishan subtree of the McData MIB used by this monitor (289.3). */
  static final MibObj nishan = new MibTree(new MibObj(MibObj.enterprises, SnmpMon.enterprises_mcdata), 3);
  static final MibObj fans = new MibTree(nishan, 1), ps = new MibTree(nishan, 2), port = new MibTree(nishan, 3);

  McdNishanSys(DeviceFibre dev, int code) {
    super('n', dev, code);
  }

  McdNishanSys(RandomAccessFile raf) throws IOException {
    super('n', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, McdNishanFan.sequence, McdNishanPs.sequence, McdNishanPort.sequence};
  }

  void storeRow(int group, MibObj column, int[] oid, String value) {
    // The instance index is the sub-id right after the column's id: a column of level L gives
    // oid[L].
    int index = oid[column.getLevel()];
    // Group 1 maps to 1, group 2 to 2, any other group to 4.
    int subType = group == 1 ? 1 : group == 2 ? 2 : 4;
    FibreSubObject o = getSubObject(subType, index);
    // The first column seen for an index creates the sub-object; later columns update it.
    if (o == null) {
      if (group == 1) o = new McdNishanFan(index, getStartAddress());
      else if (group == 2) o = new McdNishanPs(index, getStartAddress());
      else o = new McdNishanPort(index, getStartAddress());
      putSubObject(subType, o);
    }
    o.store(oid, value, new int[1]);
  }
}
