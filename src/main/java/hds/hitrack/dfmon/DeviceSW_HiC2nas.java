package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A HiC2nas software agent, polled over HTTP(S) at its port 1 address. */
final class DeviceSW_HiC2nas extends DeviceSoftware {

  DeviceSW_HiC2nas(String name, String location, String siteId, String ip1, String ip2) {
    super('C', 0x3021, name, location, siteId, ip1, ip2);
  }

  DeviceSW_HiC2nas(RandomAccessFile raf) throws IOException {
    super('C', raf);
  }

  String getModelText() {
    return "HiC2nas";
  }

  String getReportName() {
    return "c2nas";
  }
}
