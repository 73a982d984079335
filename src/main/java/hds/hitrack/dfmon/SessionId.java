package hds.hitrack.dfmon;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of each user session
 */
final class SessionId {
    private static final int SESSION_ID_BASE = 47000;
    // This is the storage for session identifiers
    private static ConcurrentHashMap sessions = new ConcurrentHashMap();
    private static int idCounter = 1001;
    // Source of unpredictable session cookie values
    private static final SecureRandom cookieRandom = new SecureRandom();

    // List access index
    final static int LASTFUNCTION = 0;
    final static int CLIENTADDRESS = 1;
    final static int STARTED = 2;
    final static int LASTACCESS = 3;
    private static long lastCleanup = 0;

    // Data for the session.
    private SecurityLogonUser user;
    private String cookie;
    private String action;
    private String source;
    private Date started;
    private Date lastAccess;
    private long duration;
    private long timeout;
    private HashMap persistent;

    private SessionId(SecurityLogonUser theUser) {
        started = lastAccess = new Date();
        cookie = generateCookie();
        user = theUser;
        // Remember that duration and timeout are in milliseconds
        duration = user.getDuration()*1000L;
        // 30 minutes of inactivity
        timeout = 1800000L;
        action = "Logon";
        source = "?";
        persistent = new HashMap();
    }
    
    // This function removes this object from the session list and
    // logs the deletion.
    void delete() {
        synchronized (sessions) {
            LogEntry.add(47101,"Deleting Session: "+cookie);
            sessions.remove(cookie);
        }
    }

    // This function scans the sessions and removes those which have
    // exceeded their timeout. To save cycles, no more often than once
    // every 10 minutes
    static void deleteExpiredEntries() {
        long now = new Date().getTime();
        if (now - lastCleanup < 10*60*1000) return;
        lastCleanup = now;
        // Scan until we don't find ones to timeout.
        SessionId timedOut;
        do {
            timedOut = null;
            Iterator test = sessions.keySet().iterator();
            while (test.hasNext() && timedOut == null) {
                String key = (String)test.next();
                SessionId testId = (SessionId)sessions.get(key);
                if (now - testId.lastAccess.getTime() > testId.timeout)
                    timedOut = testId;
                }
            if (timedOut != null)
                timedOut.delete();
        } while (timedOut != null);
    }

    /// Fetch the desired field
    String field(int fieldNum) {
        switch (fieldNum) {
        case LASTFUNCTION: return action;
        case CLIENTADDRESS: return source;
        case STARTED: return Util.date2String(started, Util.dayTime);
        case LASTACCESS: return Util.date2String(lastAccess, Util.dayTime);
        }
        return "invalid: "+fieldNum;
    }

    // Fetch the active list of sessions
    static String[] getList() {
        Vector cookies = new Vector(10);
        Iterator ids = sessions.keySet().iterator();
        while (ids.hasNext()) {
            cookies.add(ids.next());
            }
        return (String[])cookies.toArray(new String[cookies.size()]);
    }

    /** Generate a session ID for this logon.
     * If the user's maximum session count is reached, this is only logged.
     */
    static SessionId getInstance(SecurityLogonUser toUser,String source)
        throws SecurityException {
        int maxCount = toUser.getMaxCount();

        if (maxCount > 0) {
            int currentCount = 0;
            Iterator ids = sessions.keySet().iterator();
            while (ids.hasNext()) {
                // Count the sessions already held by this user.
                SessionId current = (SessionId)sessions.get(ids.next());
                if (current.user == toUser) currentCount++;
                }
            if (currentCount >= maxCount) {
                LogEntry.add(47602,"User Count Exceeded: "+
                             toUser.getName());
                }
            }
        deleteExpiredEntries();
        SessionId sesId = new SessionId(toUser);
        sesId.source = source;
        sessions.put(sesId.getCookie(),sesId);
        return sesId;
    }
    
    /** Find a session ID by its cookie value
     * @return the session, or null if the cookie is unknown
     */
    static SessionId getByCookie(String cookie) {
        return (SessionId)sessions.get(cookie);
    }
    
    String getCookie() { return cookie; }

    // ----- Functions to store or remove a persistent quantity
    // Data types: int, long, String
    /** Get a persistent integer.
     * @param keyName the name for the entry
     * @param config the key to use if value not found, null to bypass.
     * @param dflt default value if nothing else set.
     */
    int getPersistentIntOrConfig(String keyName,String config,int dflt) {
        Integer value = (Integer)persistent.get(keyName);
        // If we got something out, return it
        if (value != null) return value.intValue();
        // If got no config key, return the default value
        if (config == null) return dflt;
        // Return the value from whatever config name was used.
        return Config.getPint(config, dflt);
    }

    /** Get a persistent Long.
     * @param keyName the name for the entry
     * @param dflt default value if nothing else set.
     */
    long getPersistentLong(String keyName,long dflt) {
        try {
            Long value = (Long)persistent.get(keyName);
            return value == null ? dflt : value.longValue();
            }
        catch (Exception e) { return dflt; }
    }

    /** Get a persistent String.
     * @param keyName the name for the entry
     * @param dflt default value if nothing else set.
     */
    String getPersistentString(String keyName,String dflt) {
        try {
            String value = (String)persistent.get(keyName);
            return value != null ? value : dflt;
            }
        catch (Exception e) { return dflt; }
    }

    SecurityLogonUser getUser() { return user; }

    private String generateCookie() {
        long value = cookieRandom.nextLong();
        synchronized (sessions) {
            value += idCounter++;
            if (idCounter > 9999) idCounter = 1001;
            }
        return Util.fmtHexValue(value & 0xFFFFFFFFFFFFL,12);
    }

    /** Set the current action on this session
     */
    void setAction(String type) {
        action = type;
        lastAccess = new Date();
    }

    /** Set a persistent value
     */
    void storePersistent(String keyName,Object object) {
        persistent.put(keyName, object);
    }
}
