package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for a DF storage array on its SVP port, for the monitor's DF poller (DFpoll). It is
 * a TCP server speaking the SVP protocol and answering INQUIRY, MODE SENSE pages 0x33, 48, 58
 * and 62 and REQUEST SENSE with the bytes of the files inquiry, pc33, pc48, pc58, pc62 and
 * (optional) sense in a directory, re-read on every request: edit a file between polls to make
 * a fault appear. A changed file gives one CHECK CONDITION (unit attention) whose sense the next
 * REQUEST SENSE returns; a missing file gives an Illegal Request.
 * FLAGS are the device flags: 0x02 padded messages, served only to sessions opened with the
 * session-id start request (others get Illegal Request; use with 0x04), 0x04 one command per session.
 * It also holds the array's web side, which the simple trace asks on port 80 (WEBPORT) of the same
 * address: each HTTP request path is served from the file DIR/web/PATH, re-read, 404 when missing.
 *
 * Usage: java standin.DfArray [HOST:]PORT DIR [FLAGS [WEBPORT]]  |  java standin.DfArray -sample DIR [DF600|DF700|DF800]
 */
public class DfArray implements Runnable {
  private static final byte[] GOOD = {0x37, 0, 0, 2, 0, 0, 0, 0};
  private static final byte[] CHECK_CONDITION = {0x37, 0, 0, 2, 2, 0, 0, 0};

  private ServerSocket server;
  private HttpServer web;
  private File dir;
  private int flags;
  private long lastChange;
  private byte[] pendingSense;

  public DfArray(int port, File dir, int flags) throws IOException {
    this(new InetSocketAddress(port), dir, flags, -1);
  }

  /** Also serves DIR/web on webPort of the same address, unless webPort is negative. */
  public DfArray(InetSocketAddress address, File dir, int flags, int webPort) throws IOException {
    server = new ServerSocket(address.getPort(), 50, address.getAddress());
    this.dir = dir;
    this.flags = flags;
    lastChange = newestFile();
    Thread t = new Thread(this, "DfArray");
    t.setDaemon(true);
    t.start();
    if (webPort < 0) return;
    try {
      web = HttpServer.create(new InetSocketAddress(address.getAddress(), webPort), 0);
      web.createContext("/", this::page);
      web.start();
    } catch (IOException e) {
      System.out.println("DfArray: no web side on port " + webPort + ": " + e.getMessage());
    }
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public int getWebPort() {
    return web == null ? -1 : web.getAddress().getPort();
  }

  public void close() throws IOException {
    server.close();
    if (web != null) web.stop(0);
  }

  private void page(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    byte[] b = path.contains("..") ? null : read("web" + path);
    x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
    if (b != null) x.getResponseBody().write(b);
    x.close();
  }

  public void run() {
    try {
      while (true) {
        Socket s = server.accept();
        try {
          session(s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
          System.out.println("DfArray: session ended: " + e);
        }
        s.close();
      }
    } catch (IOException e) {
      System.out.println("DfArray: stopped");
    }
  }

  private void session(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    if (in.read(buf) < 8 || buf[0] != (byte) 0x91) return;
    boolean withSessionId = buf[7] == 0x1f;
    boolean refuse = (flags & 2) != 0 && !withSessionId;
    int f = refuse ? flags & ~2 : flags;
    int pad = (f & 2) != 0 ? 2 : 0;
    byte[] cdbRequest = f == 0 ? new byte[] {0x13, 0, 0, 0} : new byte[] {0x13, 0, 0, 2, 0, (byte) f};
    out.write(cdbRequest);
    while (in.read(buf) >= 14 && buf[0] == 0x14) {
      byte[] cdb = Arrays.copyOfRange(buf, 4, 14);
      boolean more = (buf[(f & 1) != 0 ? 19 : 13] & 1) != 0;
      byte[] data = null;
      byte[] status = GOOD;
      boolean attention = false;
      if (refuse) {
        status = senseStatus(5, 0x20);
      } else if (newestFile() != lastChange) {
        lastChange = newestFile();
        pendingSense = sense(6, 0x2a);
        status = CHECK_CONDITION;
        attention = true;
      } else {
        data = answer(cdb);
        if (data == null) status = senseStatus(5, 0x24);
      }
      if (data != null) {
        out.write(new byte[] {0x25, 0, 0, 0});
        if (in.read(buf) < 4 + pad || buf[0] != 0x26) return;
        byte[] msg = new byte[4 + pad + data.length];
        msg[0] = 0x29;
        for (int i = 0; i < 2 + pad; i++) msg[3 + pad - i] = (byte) (data.length >> (8 * i));
        System.arraycopy(data, 0, msg, 4 + pad, data.length);
        out.write(msg);
        if (in.read(buf) < 4 + pad || buf[0] != 0x28) return;
      }
      out.write(new byte[] {0x35, 0, 0, 0});
      if (in.read(buf) < 4 || buf[0] != 0x36) return;
      out.write(status);
      if ((f & 4) != 0 || in.read(buf) < 4 || buf[0] != 0x38) return;
      if (attention || (status == GOOD && more)) {
        out.write(cdbRequest);
      } else {
        out.write(new byte[] {(byte) 0x99, 0, 0, 0});
        return;
      }
    }
  }

  /** The data for a CDB, null when the array has none. */
  private byte[] answer(byte[] cdb) throws IOException {
    int op = cdb[0] & 0xff;
    byte[] d = null;
    int allocation = cdb[4] & 0xff;
    if (op == 0x12) {
      d = read("inquiry");
    } else if (op == 0x03) {
      d = new File(dir, "sense").exists() ? read("sense") : pendingSense != null ? pendingSense : sense(0, 0);
      pendingSense = null;
    } else if (op == 0x5a) {
      int page = cdb[2] & 0x3f;
      d = read(page == 0x33 ? "pc33" : "pc" + page);
      allocation = ((cdb[7] & 0xff) << 8) | (cdb[8] & 0xff);
    }
    return d == null || d.length <= allocation ? d : Arrays.copyOf(d, allocation);
  }

  private byte[] read(String name) throws IOException {
    File file = new File(dir, name);
    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  private long newestFile() {
    long t = 0;
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) t = Math.max(t, files[i].lastModified());
    return t;
  }

  private static byte[] sense(int key, int asc) {
    byte[] s = new byte[18];
    s[0] = 0x70;
    s[2] = (byte) key;
    s[7] = 10;
    s[12] = (byte) asc;
    return s;
  }

  /** A status message carrying fixed-format sense data. */
  private static byte[] senseStatus(int key, int asc) {
    byte[] s = sense(key, asc);
    byte[] msg = new byte[6 + s.length];
    msg[0] = 0x37;
    msg[3] = (byte) (2 + s.length);
    msg[4] = 2;
    System.arraycopy(s, 0, msg, 6, s.length);
    return msg;
  }

  public static void sample(File dir) throws IOException {
    sample(dir, "DF800");
  }

  /**
   * Writes a DF600, DF700 or DF800 sample, all components present and good (pc33 sized and serial
   * placed for the model), and the web pages its simple trace walks to a finished trace.
   */
  public static void sample(File dir, String model) throws IOException {
    if (!model.matches("DF[678]00")) throw new IllegalArgumentException("model: DF600, DF700 or DF800");
    boolean df600 = model.equals("DF600"), df700 = model.equals("DF700");
    dir.mkdirs();
    byte[] inq = new byte[36];
    Arrays.fill(inq, 8, 36, (byte) ' ');
    System.arraycopy(("HITACHI " + model).getBytes(), 0, inq, 8, 13);
    write(dir, "inquiry", inq);
    byte[] pc = new byte[df600 ? 1200 : df700 ? 2000 : 4100];
    System.arraycopy("87012345".getBytes(), 0, pc, df600 ? 96 : 32, 8);
    int[][] comps = {{2, 2, 6}, {4, 2, 2}, {5, 2, 2}, {7, 2, 15}, {8, 2, 2}, {11, 3, 1}, {18, 2, 2}};
    int cell = 528;
    for (int c = 0, i = 0; c < 32; c++) {
      if (i < comps.length && comps[i][0] == c) {
        pc[464 + 2 * c] = (byte) comps[i][1];
        pc[465 + 2 * c] = (byte) comps[i][2];
        for (int k = 0; k < comps[i][1] * comps[i][2]; k++, cell += 2) pc[cell + 1] = (byte) (c == 7 ? 0x61 : 0x21);
        i++;
      }
    }
    write(dir, "pc33", pc);
    write(dir, "pc48", new byte[64]);
    write(dir, "pc58", new byte[16]);
    write(dir, "pc62", "0870/A-M".getBytes());
    String trace = "SIMPLE TRACE " + model + " 87012345\n";
    String[] web = df700 ? new String[] {"strc_start", "MESSAGE:STARTED\r\nSTATUS:OK\r\nURL:strc_status\r\n",
        "strc_status", "MESSAGE:COMPLETED-NORMAL\r\nSIZE: " + trace.length() + "\r\nSTATUS:END\r\nURL:strc_trace\r\n",
        "strc_trace", trace}
      : new String[] {"normal/ssa/smpl_trc_dec.htm", "<html><body>Simple Trace</body></html>\n",
        "normal/ssa/smpl_trc_exe.htm", "<html><head><meta http-equiv=\"refresh\" content=\"5;URL=/normal/cga/"
        + "SmplTrcChg.cgi/RES\"></head><body>Simple Trace: Now Executing</body></html>\n",
        "normal/cga/SmplTrcChg.cgi/RES", "<html><body>Simple Trace: Completed"
        + " <input type=\"button\" name=\"btn\" value=\"Download\"></body></html>\n",
        "normal/cga/GetTrace.cgi/0/SMPL", trace};
    for (int i = 0; i < web.length; i += 2) {
      File f = new File(dir, "web/" + web[i]);
      f.getParentFile().mkdirs();
      write(f.getParentFile(), f.getName(), web[i + 1].getBytes());
    }
  }

  private static void write(File dir, String name, byte[] b) throws IOException {
    FileOutputStream out = new FileOutputStream(new File(dir, name));
    out.write(b);
    out.close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length >= 2 && args[0].equals("-sample")) {
      sample(new File(args[1]), args.length > 2 ? args[2].toUpperCase() : "DF800");
      return;
    }
    int colon = args[0].lastIndexOf(':');
    InetSocketAddress at = colon < 0 ? new InetSocketAddress(Integer.parseInt(args[0]))
        : new InetSocketAddress(args[0].substring(0, colon), Integer.parseInt(args[0].substring(colon + 1)));
    int webPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
    DfArray a = new DfArray(at, new File(args[1]), args.length > 2 ? Integer.decode(args[2]) : 0, webPort);
    System.out.println("DfArray on port " + a.getPort() + " (web " + a.getWebPort() + ") serving " + args[1]);
    Thread.currentThread().join();
  }
}
