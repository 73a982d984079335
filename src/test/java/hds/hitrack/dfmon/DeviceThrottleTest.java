/*
 * Calls CallHomeControl.isAllowed against one shared list. A control built with false passes and,
 * once listed, blocks nothing. A control built with true passes, and once listed it blocks both
 * kinds.
 */
package hds.hitrack.dfmon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The call-home throttle: a non-comms report locks out the device's reports for ThrottleMinutes. */
class DeviceThrottleTest {
  @Test
  void lockBlocksUntilWindowEnds() {
    List throttle = new ArrayList();
    CallHomeControl comms = new CallHomeControl(false);
    assertTrue(comms.isAllowed(throttle));
    throttle.add(comms);
    CallHomeControl incident = new CallHomeControl(true);
    assertTrue(incident.isAllowed(throttle));
    throttle.add(incident);
    assertFalse(new CallHomeControl(true).isAllowed(throttle));
    assertFalse(new CallHomeControl(false).isAllowed(throttle));

    // With the window set to zero minutes the listed controls have expired, so isAllowed lets the
    // new control through and takes the old ones out of the list, which is why it ends empty.
    Config.set("ThrottleMinutes", "0");
    assertTrue(new CallHomeControl(true).isAllowed(throttle));
    assertTrue(throttle.isEmpty());
  }
}
