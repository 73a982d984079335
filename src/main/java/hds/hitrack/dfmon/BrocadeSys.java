package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A Brocade switch: its sensors (subType 0). XML reports. */
final class BrocadeSys extends FibreSystemData {

  /** Root of the Brocade system MIB used by this monitor (enterprise 65016, subtree 1.1). */
  static final MibObj system = new MibTree(new MibObj(new MibObj(MibObj.enterprises, 65016), 1), 1);

  BrocadeSys(DeviceFibre dev, int code) {
    super('b', dev, code);
  }

  BrocadeSys(RandomAccessFile raf) throws IOException {
    super('b', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, BrocadeSensor.sequence};
  }

  void storeRow(int group, MibObj column, int[] oid, String value) {
    int index = oid[column.getLevel()];
    FibreSubObject o = getSubObject(0, index);
    if (o == null) {
      o = new BrocadeSensor(index, this);
      putSubObject(0, o);
    }
    // true: the info text, the caption's source, was stored
    if (o.store(oid, value) && value.length() > 0) o.caption = value;
  }
}
