package hds.hitrack.dfmon;

import java.util.StringTokenizer;

/** Implements constants and summary functions used by SNMP loaders.
 */
final class SnmpMon {
    private static final int OID_BASE = 90000;
    
    // Object identifier values
    static final int level_0 = 0;
    static final int iso = 1;
    static final int level_iso = iso;
    static final int iso_org = 3;
    static final int level_org = 2;
    static final int org_dod = 6;
    static final int level_dod = 3;
    static final int dod_internet = 1;
    static final int level_internet = 4;
    static final int internet_directory = 1;
    static final int internet_mgmt = 2;
    static final int internet_experimental = 3;
    static final int internet_private = 4;
    static final int internet_SNMPv2 = 6;
    static final int level_directory = 5;
    static final int level_mgmt = 5;
    static final int mgmt_mib2 = 1;
    static final int level_experimental = 5;
    static final int experimental_fibreChannel = 42;
    static final int experimental_fcmgmt = 94;
    static final int level_private=5; 
    static final int private_enterprises = 1;
    static final int level_enterprises = 6;
    static final int enterprises_cisco = 9;
    static final int enterprises_maxxan = 9937;
    static final int enterprises_mcdata = 289;
    static final int enterprises_netapp = 789;
    
    // Values for Truth Value
    static final String[] enumTruthValue = {null, "True", "False"};
    
    // Check Internet path - used to trap attempts to access data from
    // tables other than the global internet group. These are short
    // entries used to match the integer array this is compared to.
    static final short[] checkInternetPath =
        {iso,iso_org,org_dod,dod_internet};
    
    static final Integer[] nullSet = new Integer[0];

    private SnmpMon() {}
    
    /** Decode a numeric path entry.
     */
    static int[] decodeIndex(String path) {
        int i = 0;
        StringTokenizer st = new StringTokenizer(path, ".");
        int[] ids = new int[st.countTokens()];
        while (st.hasMoreTokens())
            ids[i++] = Integer.parseInt(st.nextToken());
        return ids;
    }
    
    /** Take a path and convert it into a 
     * dotted string, as its probably useful elsewhere.
     */
    static String pathToString(int[] path) {
        StringBuffer retBuf = new StringBuffer();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) retBuf.append('.');
            retBuf.append(path[i]);
        }
        return retBuf.toString();
    }

    static String pathToString(short[] path) {
        StringBuffer retBuf = new StringBuffer();
        for (int i = 0; i < path.length; i++) {
            if (i > 0) retBuf.append('.');
            retBuf.append(path[i]);
        }
        return retBuf.toString();
    }
    
    /** Validate the path to ensure it matches. Basically,
     * the first part should match the check path and if so
     * then return true
     */
    static boolean validatePath(short[] check, int[] path) {
        return validatePath(check, path, true);
    }
    static boolean validatePath(short[] check, int[] path, boolean logEntry) {
        if (path.length < check.length) {
            if (logEntry && Config.debug(64))
                LogEntry.add(90601,"(SnmpMon) INVALID PATH LENGTH: check: "+
                             pathToString(check)+" <-- "+
                             pathToString(path));
            return false;
            }
        for (int i = 0; i < check.length; i++) {
            if (check[i] != path[i]) {
                if (logEntry && Config.debug(64))
                    LogEntry.add(90602,"(SnmpMon) INVALID PATH ENTRY [" +
                                 i + "]: check: " + pathToString(check) + 
                                 " <-- "+pathToString(path));
                return false;
                }
            }
        return true;
    }
}
