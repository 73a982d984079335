package hds.hitrack.dfmon;

/**
 * Ends a monitor thread. The flag is true when the interrupt that caused it was already consumed.
 */
final class MonitorThreadTerminateException extends RuntimeException {
  final boolean interrupted;

  MonitorThreadTerminateException(boolean interrupted) {
    super("Monitor thread terminated");
    this.interrupted = interrupted;
  }
}
