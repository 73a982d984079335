/*
 * Builds BrocadeSys and McdNishanSys records by hand, sets status fields on their sub-objects and
 * runs compare(dev). It then reads errorCount, warnCount, buf and report from the CompareReturn.
 * Sensors not marked scanned are dropped by deleteNotScanned before comparing, and a sensor with
 * no status set is not judged.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** compare: a status ranked 3 is an error, ranked 2 a warning, a vanished sub-object a warning. */
class FibreCompareTest {
  @TempDir
  Path tmp;

  /**
   * Puts the sensor in sub-object list 0 of sys, sets its status text when one is given and marks
   * it scanned so deleteNotScanned keeps it.
   */
  private static BrocadeSensor sensor(BrocadeSys sys, int index, String status) {
    BrocadeSensor s = new BrocadeSensor(index, sys);
    sys.putSubObject(0, s);
    if (status != null) s.dBFields[BrocadeSensor.STATUS].set(status);
    s.scanned = true;
    return s;
  }

  @Test
  void errorsWarningsAndVanished() throws Exception {
    DataStore.open(tmp.resolve("dfmon.dat").toString());
    DeviceFibre dev = new DeviceFibre("sw", "lab", "", "SITE1", "127.0.0.1", "", "public");
    BrocadeSys sys = (BrocadeSys) FibreSystemData.create(dev, "1.3.6.1.4.1.65016.1.9");
    BrocadeSensor faulty = sensor(sys, 1, "Faulty");
    sensor(sys, 2, "Absent");
    sensor(sys, 3, null);  // no status polled: not judged
    sensor(sys, 4, "Nominal").scanned = false;
    // Only sensor 4 is unscanned, so three of the four sensors remain.
    sys.deleteNotScanned();
    assertEquals(3, sys.getSubObjects(0).size());
    CompareReturn cr = sys.compare(dev);
    assertEquals(1, cr.errorCount);
    assertEquals(1, cr.warnCount);
    assertEquals("Sensor [1] Faulty", cr.buf.toString());
    // The one error sets report. The warning is not the Absent sensor: the second compare below,
    // with the same three sensors, counts none, so the warning comes from sensor 4 having
    // vanished.
    assertTrue(cr.report);

    faulty.dBFields[BrocadeSensor.STATUS].set("Nominal");
    cr = sys.compare(dev);
    assertEquals(0, cr.errorCount + cr.warnCount);
    // With no error and no warning, report stays false.
    assertFalse(cr.report);

    dev = new DeviceFibre("ips", "lab", "", "SITE1", "127.0.0.1", "", "public");
    McdNishanSys nishan = (McdNishanSys) FibreSystemData.create(dev, "1.3.6.1.4.1.289.3.1");
    McdNishanFan fan = new McdNishanFan(1, nishan.getStartAddress());
    fan.dBFields[McdNishanFan.OPERSTATUS].set("Warning");
    nishan.putSubObject(1, fan);
    McdNishanPort port = new McdNishanPort(1, nishan.getStartAddress());
    port.dBFields[McdNishanPort.OPERSTATUS].set("Down");
    port.dBFields[McdNishanPort.ADMINSTATUS].set("Disable");  // down while disabled is no fault
    nishan.putSubObject(4, port);
    cr = nishan.compare(dev);
    assertEquals(0, cr.errorCount);
    assertEquals(1, cr.warnCount);
    assertEquals("Warning: Fan [1] Warning", cr.buf.toString());
    // A warning on its own leaves report false, unlike the error above, and its text is prefixed
    // with "Warning: ".
    assertFalse(cr.report);
  }
}
