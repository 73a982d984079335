package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * class ByteRecord
 * Simply a memory buffer of a fixed length which is associated with space in the DataStore.
 * Access to the data is via by byte only, the address used for the first byte is not tracked.
 */

final class ByteRecord extends DataStoreEntry {
  private byte[] data;
  private int length;
  
  ByteRecord(int dataLen) {
    super((char)5);
    length = dataLen;
    data = new byte[length];
    startAddress = DataStore.findSpace(length);
    DataStore.writeRecord(this);
  }

  ByteRecord(byte[] data) {
    super((char)5);
    this.length = data.length;
    this.data = data;
    startAddress = DataStore.findSpace(length);
    DataStore.writeRecord(this);
  }

  ByteRecord(RandomAccessFile raf) throws IOException {
    super((char)5);
    length = raf.readInt();
    data = new byte[length];
    for (int i=0; i<length; i++) {
      data[i] = raf.readByte();
    }
  }

  void dataStoreWrite(RandomAccessFile raf) throws IOException {
    raf.writeInt(length);
    for (int i=0; i<length; i++) {
      raf.writeByte(data[i]);
    }
  }

  byte[] getData() {
    return data;
  }

  int getLength() {
    return length;
  }

  long reWrite() {
    DataStore.writeRecord(this);
    return startAddress;
  }

  void storeRecord(byte[] buf, int start) {
    for (int i=0; i<length; i++) {
      if (i >= buf.length - start) {
        data[i] = (byte)0;
      } else {
        data[i] = buf[i + start];
      }  
    }
    DataStore.writeRecord(this); 
  }
}
