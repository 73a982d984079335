package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** An FC-MGMT connectivity unit (CNT / Inrange): its revisions (subType 0). Binary reports. */
final class FcConnUnit extends FibreSystemData {

  /** Revisions table of the FC management MIB used by this monitor (fcmgmt.90). */
  static final MibObj revisions = new MibObj(MibObj.fcmgmt, 90);

  FcConnUnit(DeviceFibre dev, int code) {
    super('f', dev, code);
  }

  FcConnUnit(RandomAccessFile raf) throws IOException {
    super('f', raf);
  }

  MibObj[][] groups() {
    return new MibObj[][] {sysSequence, FcConnRevision.sequence};
  }

  boolean binaryReport() {
    return true;
  }

  /** A row's index is its last sub-id (the revision number within the unit). */
  void storeRow(int group, MibObj column, int[] oid, String value) {
    int index = oid[oid.length - 1];
    FibreSubObject o = getSubObject(0, index);
    if (o == null) {
      o = new FcConnRevision(index, this);
      putSubObject(0, o);
    }
    o.store(oid, value);
  }
}
