package hds.hitrack.dfmon;

/**
 * Names and ranks (1 normal, 2 degraded, 3 failed, 4 not a fault) of the ES-1000 port states,
 * for Es1000Port's enum fields.
 */
final class Ef6000Port {

  static final String[] portPhyState = {null, "Unknown", "No Module", "No Light", "No Sync", "In Sync",
    "Port Fault"};
  static final int[] portStateReport = {0, 4, 4, 4, 2, 1, 3};
  static final String[] portOpStatus = {null, "Online", "Offline", "Testing", "Faulty"};
  static final int[] opStatusReport = {0, 1, 4, 2, 3};
  static final String[] portAdminStatus = {null, "Online", "Offline", "Testing"};
  static final int[] adminStatusReport = {0, 1, 4, 2};

  private Ef6000Port() {}
}
