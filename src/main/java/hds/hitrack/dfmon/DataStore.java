package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * The record file. A 12-byte header, then one slot per record from address 12 on: the type
 * marker (char), the slot's body size (int, negative when the slot is free) and the body the
 * entry writes. Records of one type have one size, so a freed slot is reused by the next record
 * of that size; ByteRecords take any free ByteRecord slot large enough.
 */
final class DataStore {
  static final Object lock = new Object();
  static final int HEADER = 12;
  private static RandomAccessFile raf;
  private static long end = HEADER;
  private static final TreeMap<Long, DataStoreEntry> entries = new TreeMap<Long, DataStoreEntry>();
  private static final Map<Long, Integer> slots = new HashMap<Long, Integer>();
  private static final Map<Character, Integer> sizes = new HashMap<Character, Integer>();
  private static final ArrayList<long[]> freeSlots = new ArrayList<long[]>();   // address, size, type
  private static final HashSet<Long> provisional = new HashSet<Long>();
  private static final int PROVISIONAL = 4096;

  private DataStore() {}

  /** Opens (or creates) the record file, loads every record, then hooks each one up. */
  static void open(String path) {
    ArrayList<DataStoreEntry> loaded = new ArrayList<DataStoreEntry>();
    synchronized (lock) {
      close();
      forget();
      sizes.clear();
      try {
        raf = new RandomAccessFile(path, "rw");
        if (raf.length() < HEADER) {
          raf.setLength(HEADER);
          LogEntry.add(121, "Created record file " + path);
        }
        long length = raf.length();
        while (end + 6 <= length) {
          raf.seek(end);
          char t = raf.readChar();
          int size = raf.readInt();
          long a = end;
          end += 6 + Math.abs(size);
          slots.put(a, Math.abs(size));
          if (size < 0) {
            freeSlots.add(new long[] {a, -size, t});
            continue;
          }
          if (t != 5 && (sizes.get(t) == null || sizes.get(t) > size)) sizes.put(t, size);
          try {
            DataStoreEntry e = load(t, raf);
            e.startAddress = a;
            entries.put(a, e);
            loaded.add(e);
          } catch (Exception x) {
            LogEntry.add(522, "Unreadable record at " + a + " type 0x" + Util.fmtHexValue(t, 2) + ": " + x);
          }
        }
      } catch (IOException x) {
        LogEntry.add(722, "RECORD FILE " + path + " FAILED: " + x);
      }
    }
    for (DataStoreEntry e : loaded) {
      try {
        e.hookUp();
      } catch (RuntimeException x) {
        LogEntry.add(523, "Record " + e.showAddress() + " not linked: " + x);
      }
    }
    LogEntry.add(122, "Loaded " + loaded.size() + " records from " + path);
  }

  /** Builds the entry of a record type from the body at the file's position. */
  private static DataStoreEntry load(char t, RandomAccessFile f) throws IOException {
    switch (t) {
      case 5: return new ByteRecord(f);
      case 'D': return new DeviceDF(f);
      case 'F': return new DeviceFibre(f);
      case 'H': return new DeviceSW_HiRsa(f);
      case 'C': return new DeviceSW_HiC2nas(f);
      case 'P': return new DevicePort(f);
      case 'g': return new FibreSystemData(f);
      case 'a': return new ArchivasSys(f);
      case 'b': return new BrocadeSys(f);
      case 'c': return new CiscoSys(f);
      case 'e': return new Ef6000Sys(f);
      case 'f': return new FcConnUnit(f);
      case 'n': return new McdNishanSys(f);
      case 'm': return new CiscoMdsFru(f);
      case 's': return new CiscoMdsSensor(f);
      case '\u0011': return new FcConnRevision(f);
      case '\u00a1': return new ArchivasNode(f);
      case '\u00a2': return new ArchivasStorage(f);
      case '1': return new BrocadeSensor(f);
      case 'R': return new EntityMib(f);
      case '#': return new Es1000Port(f);
      case '\u0092': return new McdNishanFan(f);
      case '\u0093': return new McdNishanPs(f);
      case '\u0095': return new McdNishanPort(f);
      default: throw new IOException("unknown record type");
    }
  }

  static void close() {
    synchronized (lock) {
      try {
        if (raf != null) raf.close();
      } catch (IOException e) {}
      raf = null;
    }
  }

  /** A slot for a record of this type: a freed one of the type, else one at the end. */
  static long findSpace(char type) {
    synchronized (lock) {
      Integer size = sizes.get(type);
      for (int i = 0; i < freeSlots.size(); i++) {
        long[] s = freeSlots.get(i);
        if (s[2] == type && (size == null || s[1] >= size)) return freeSlots.remove(i)[0];
      }
      if (size != null) return allocate(size);
      provisional.add(end);   // the first record of a type fixes its size when written
      return allocate(PROVISIONAL);
    }
  }

  /** A slot for a ByteRecord of length data bytes. */
  static long findSpace(int length) {
    synchronized (lock) {
      for (int i = 0; i < freeSlots.size(); i++) {
        long[] s = freeSlots.get(i);
        if (s[2] == 5 && s[1] >= 4 + length) return freeSlots.remove(i)[0];
      }
      return allocate(4 + length);
    }
  }

  private static long allocate(int size) {
    long a = end;
    slots.put(a, size);
    end += 6 + size;
    return a;
  }

  /** Writes the entry into its slot. */
  static void writeRecord(DataStoreEntry e) {
    synchronized (lock) {
      long a = e.startAddress;
      Integer slot = slots.get(a);
      for (int i = 0; slot != null && i < freeSlots.size(); i++)
        if (freeSlots.get(i)[0] == a) slot = null;
      if (slot == null) {
        LogEntry.add(524, "Record without a slot not written: " + e.getClass().getSimpleName());
        return;
      }
      try {
        raf.seek(a + 6);
        e.dataStoreWrite(raf);
        int n = (int) (raf.getFilePointer() - a - 6);
        if (provisional.remove(a)) {
          if (e.type != 5) sizes.put(e.type, n);
          if (a + 6 + slot == end) {
            slot = n;
            slots.put(a, n);
            end = a + 6 + n;
          }
        }
        if (n > slot) LogEntry.add(723, "RECORD " + e.showAddress() + " OVERRUNS ITS SLOT: " + n + " > " + slot);
        raf.seek(a);
        raf.writeChar(e.type);
        raf.writeInt(slot);
        entries.put(a, e);
      } catch (IOException x) {
        LogEntry.add(525, "Record " + e.showAddress() + " not written: " + x);
      }
    }
  }

  /** Marks the entry's slot free and drops the entry. */
  static void free(DataStoreEntry e) {
    synchronized (lock) {
      long a = e.startAddress;
      Integer slot = slots.get(a);
      if (entries.get(a) != e || slot == null) return;
      entries.remove(a);
      try {
        raf.seek(a + 2);
        raf.writeInt(-slot);
        freeSlots.add(new long[] {a, slot, e.type});
      } catch (IOException x) {
        LogEntry.add(526, "Record " + e.showAddress() + " not freed: " + x);
      }
    }
  }

  /** The entry at this address, null if none. */
  static DataStoreEntry getSpecific(long addr) {
    synchronized (lock) {
      return entries.get(addr);
    }
  }

  /** The entry with the smallest address above addr, null at the end. */
  static DataStoreEntry getNext(long addr) {
    synchronized (lock) {
      Map.Entry<Long, DataStoreEntry> next = entries.higherEntry(addr);
      return next == null ? null : next.getValue();
    }
  }

  /** Drops what is known of the slots and records (the record sizes stay). */
  private static void forget() {
    entries.clear();
    slots.clear();
    freeSlots.clear();
    provisional.clear();
    end = HEADER;
  }

  /** Removes every record. */
  static void empty() {
    synchronized (lock) {
      forget();
      try {
        raf.setLength(HEADER);
      } catch (IOException x) {
        LogEntry.add(527, "Record file not emptied: " + x);
      }
    }
  }

  /** Bulk updates run with the cache off; turning it on again forces the file to disk. */
  static void cacheEnable(boolean on) {
    synchronized (lock) {
      try {
        if (on && raf != null) raf.getFD().sync();
      } catch (IOException x) {
        LogEntry.add(528, "Record file not synchronised: " + x);
      }
    }
  }
}
