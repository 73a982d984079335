package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A record of the DataStore: its type marker and the address of its slot in the record file. */
abstract class DataStoreEntry {
  char type;
  long startAddress;

  DataStoreEntry(char type) {
    this.type = type;
  }

  /** Writes the record body at the file's current position. */
  abstract void dataStoreWrite(RandomAccessFile raf) throws IOException;

  long getStartAddress() {
    return startAddress;
  }

  char storeType() {
    return type;
  }

  /** Frees the record's slot for reuse and drops it from the store. */
  void delete() {
    DataStore.free(this);
  }

  /** Links this record to the others once every record of the file is loaded. */
  void hookUp() {}

  String showAddress() {
    return "@" + startAddress + " [" + Util.fmtHexValue(type, 2) + "]";
  }
}
