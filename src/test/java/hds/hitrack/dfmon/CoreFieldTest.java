package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Field types: fixed-width storage, parsing of set(String), report lines. */
class CoreFieldTest {
  @TempDir Path dir;

  private static FieldType[] fields() {
    return new FieldType[] {new FieldString("S", 5), new FieldPassword("P", 8), new FieldInt("I"),
        new FieldEnum("E", new String[] {null, "up", "down"}, new int[] {0, 1, 3}), new FieldLong("L"),
        new FieldShort("H"), new FieldByte("B"), new FieldDate("D"),
        new FieldBitField("F", new short[] {1, 4}, new String[] {"one", "four"}), new FieldWWN("W", 16)};
  }

  @Test
  void everyFieldReadsBackWhatItWrote() throws Exception {
    FieldType[] f = fields();
    f[0].set("abcdefg");
    f[1].set("secret");
    f[2].set(" -42 ");
    f[3].set("DOWN");
    f[4].set("123456789012");
    ((FieldShort) f[5]).set(-7);
    ((FieldByte) f[6]).set('B');
    ((FieldDate) f[7]).set(new Date(1700000000000L));
    ((FieldBitField) f[8]).setBits((short) 5);
    ((FieldBitField) f[8]).resetBits((short) 1);
    f[9].set("10:00:00:00:c9:12:34:56");
    try (RandomAccessFile raf = new RandomAccessFile(dir.resolve("f").toFile(), "rw")) {
      raf.writeInt(99);
      for (FieldType t : f) t.write(raf);
      assertEquals(4 + 5 + 8 + 4 + 4 + 8 + 2 + 1 + 8 + 2 + 8, raf.length());
      FieldType[] g = fields();
      raf.seek(4);
      FieldType.readFields(g, raf);
      String[] want = {"abcde", "secret", "-42", "down", "123456789012", "-7", "66",
          f[7].toString(), "four", "10000000C9123456"};
      for (int i = 0; i < g.length; i++) assertEquals(want[i], g[i].toString(), g[i].title());
      assertEquals(2, g[3].toNumber());
      assertEquals(3, ((FieldEnum) g[3]).rank());
      assertEquals(1700000000000L, g[7].toNumber());
      assertEquals(4, g[8].toNumber());
    }
  }

  @Test
  void setTakesNumbersNamesOffsetsAndFormats() throws Exception {
    FieldEnum e = new FieldEnum("E", new String[] {"Automatic", "Always"});
    e.set("1");
    assertEquals("Always", e.toString());
    e.set(7);
    assertEquals("7", e.toString());
    FieldInt i = new FieldInt("I", -1);
    i.setReadOffset(-1);
    i.set("5");
    assertEquals(4, i.toNumber());
    i.set("junk");
    assertEquals(Integer.valueOf(4), i.toKey());
    FieldDate d = new FieldDate("D");
    d.setFormat(Util.dateFormat);
    d.set("2024/02/03");
    assertEquals("2024/02/03", d.toString());
    FieldWWN w = new FieldWWN("W", 4);
    w.set("\u0001\u00ff");
    assertEquals("01FF", w.toString());
    FieldType.readFields(fields(), null);
  }

  @Test
  void reportLineIsTheTagThenFixedColumnsInOrder() {
    FieldInt n = new FieldInt("N");
    n.set(7);
    FieldEnum e = new FieldEnum("E", new String[] {"a", "b", "c"});
    e.set(2);
    FieldString s = new FieldString("S", 4);
    s.set("ab");
    FieldType[] f = {n, e, s};
    byte[] line = FieldType.reportLine("TAG", f, new short[] {2, 0, 1, 5});
    assertEquals("TAGab  \0\0\0\7\2", new String(line, StandardCharsets.ISO_8859_1));
    String layout = FieldType.layoutReport(f, new short[] {2, 0, 1, 5}, "TAG", "T");
    assertTrue(layout.contains("<td>7</td><td>4</td>"), layout);
  }
}
