package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A SAN switch or other device polled by SNMP. Field 15 holds its security id; its type and the
 * data polled from it are in its FibreSystemData record.
 */
final class DeviceFibre extends Device {
  FibreSystemData dataRecord;

  DeviceFibre(String name, String location, String serial, String siteId, String ip1, String ip2,
              String securityId) {
    super('F', 0x2001, name, location, serial, siteId, ip1, ip2);
    setField(15, securityId);
    reWrite();
  }

  DeviceFibre(RandomAccessFile raf) throws IOException {
    super('F', raf);
  }

  FibreSystemData getDataRecord() {
    return dataRecord;
  }

  /** Picks the data record for the sysObjectID value; it stays null when the value is unknown. */
  void determineType(String v) {
    dataRecord = FibreSystemData.create(this, v);
  }

  String getStartObject() {
    return FibreSystemData.START_OBJECT;
  }

  void reWriteAll() {
    super.reWriteAll();
    if (dataRecord != null) dataRecord.reWriteAll();
  }

  void delete() {
    if (dataRecord != null) dataRecord.delete();
    super.delete();
  }
}
