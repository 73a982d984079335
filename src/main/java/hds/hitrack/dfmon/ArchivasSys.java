package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** An Archivas (HCAP) cluster: its nodes (subType 0) and storage (subType 1). XML reports. */
final class ArchivasSys extends FibreSystemData {

  /** Root of the Archivas MIB used by this monitor (enterprise 65112). */
  static final MibObj archivas = new MibTree(new MibObj(MibObj.enterprises, 65112), 1);

  ArchivasSys(DeviceFibre dev, int code) {
    super('a', dev, code);
  }

  ArchivasSys(RandomAccessFile raf) throws IOException {
    super('a', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, ArchivasNode.sequence, ArchivasStorage.sequence};
  }

  void storeRow(int group, MibObj column, int[] oid, String value) {
    int index = oid[column.getLevel()];
    FibreSubObject o = getSubObject(group - 1, index);
    if (o == null) {
      o = group == 1 ? new ArchivasNode(index, this) : new ArchivasStorage(index, this);
      putSubObject(group - 1, o);
    }
    // true: the row's last column is stored, so its caption (with the node's address) is complete
    if (o.store(oid, value)) o.caption = o.toString();
  }
}
