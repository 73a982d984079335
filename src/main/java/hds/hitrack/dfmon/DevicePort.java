package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One address of a device ("host[:port]"), the local interface to reach it from, its contact
 * status and the date of the last communication.
 */
final class DevicePort extends DataStoreEntry {
  private static final int NAME = 0;
  private static final int LOCAL = 1;
  private static final int STATUS = 2;
  private static final int COMM_DATE = 3;

  private FieldType[] dBFields;
  private InetAddress localWorking;

  DevicePort(String name) {
    super('P');
    synchronized (DataStore.lock) {
      startAddress = DataStore.findSpace(type);
      initFields();
      dBFields[NAME].set(name);
      DataStore.writeRecord(this);
    }
  }

  DevicePort(RandomAccessFile raf) throws IOException {
    super('P');
    initFields();
    FieldType.readFields(dBFields, raf);
  }

  private void initFields() {
    dBFields = new FieldType[4];
    dBFields[NAME] = new FieldString("Name", 64);
    dBFields[LOCAL] = new FieldString("Local Interface", 40);
    dBFields[STATUS] = new FieldInt("Status");
    dBFields[COMM_DATE] = new FieldLong("Last Communication");
  }

  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    FieldType.writeFields(dBFields, raf);
  }

  String getName() {
    return dBFields[NAME].toString();
  }

  void setName(String name) {
    dBFields[NAME].set(name);
    DataStore.writeRecord(this);
  }

  String getLocal() {
    return dBFields[LOCAL].toString();
  }

  void setLocal(String local) {
    dBFields[LOCAL].set(local);
    DataStore.writeRecord(this);
  }

  int getStatus() {
    return (int) dBFields[STATUS].toNumber();
  }

  /** Clears the bits of clearMask, then sets setBits. */
  void setStatus(int clearMask, int setBits) {
    ((FieldInt) dBFields[STATUS]).set((getStatus() & ~clearMask) | setBits);
  }

  void setCommunicationDate() {
    ((FieldLong) dBFields[COMM_DATE]).set(new Date().getTime());
  }

  void setLocalWorking(InetAddress address) {
    localWorking = address;
  }

  InetAddress[] getLocalAddressList() {
    return getLocalAddressList(getLocal(), localWorking);
  }

  /**
   * The local addresses to bind to for the interface spec (an interface name or one of this
   * machine's addresses), the last one that worked first. Empty or NOT_SET, or a spec naming no
   * interface here, gives the wildcard address: any local address.
   */
  static InetAddress[] getLocalAddressList(String ifaceSpec, InetAddress lastGood) {
    List list = new ArrayList();
    String spec = ifaceSpec == null ? "" : ifaceSpec.trim();
    if (spec.length() > 0 && !spec.equals("NOT_SET")) {
      try {
        NetworkInterface ni = NetworkInterface.getByName(spec);
        if (ni == null) {
          InetAddress a = InetAddress.getByName(spec);
          if (NetworkInterface.getByInetAddress(a) != null) list.add(a);
        } else {
          list.addAll(Collections.list(ni.getInetAddresses()));
        }
      } catch (IOException e) {
        // not a name or address of this machine
      }
      if (list.isEmpty()) LogEntry.add(206, "No local interface " + spec + ", using any");
    }
    if (list.isEmpty()) list.add(new InetSocketAddress(0).getAddress());
    if (lastGood != null && list.remove(lastGood)) list.add(0, lastGood);
    return (InetAddress[]) list.toArray(new InetAddress[list.size()]);
  }
}
