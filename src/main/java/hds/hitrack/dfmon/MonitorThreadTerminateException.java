package hds.hitrack.dfmon;

/**
 * Ends a monitor thread. The flag is true when the interrupt that caused it was already consumed.
 */
final class MonitorThreadTerminateException extends RuntimeException {
  MonitorThreadTerminateException(boolean interrupted) {
    super(interrupted ? "Monitor thread interrupted" : "Monitor thread terminated");
  }
}
