package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A HiRSA software agent, polled over HTTP(S) at its port 1 address. */
final class DeviceSW_HiRsa extends DeviceSoftware {

  DeviceSW_HiRsa(String name, String location, String siteId, String ip1) {
    super('H', 0x3011, name, location, siteId, ip1, null);
  }

  DeviceSW_HiRsa(RandomAccessFile raf) throws IOException {
    super('H', raf);
  }

  String getModelText() {
    return "HiRSA";
  }

  String getReportName() {
    return "hirsa";
  }
}
