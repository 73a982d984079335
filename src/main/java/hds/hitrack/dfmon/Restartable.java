package hds.hitrack.dfmon;

/** A daemon the HitDFmon watchdog restarts when checkForRestart() says it has died. */
interface Restartable extends Runnable {
  public boolean checkForRestart();
  public boolean start();
}
