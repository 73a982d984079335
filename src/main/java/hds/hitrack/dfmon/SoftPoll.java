package hds.hitrack.dfmon;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * The Software poll hands each active software device to its own
 * poll routine.
 */
final class SoftPoll extends DevicePoll {
    private static final int POLL_BASE = 54000;
    
    private static final DecimalFormat threadFormat =
    	new DecimalFormat("SW00");
    
    private static Date lastConfigRead = new Date(0);
    static String	notifyCommError = "no";
    static String	fileStore = "FileStore";
    static int		dayCount = 0;
    
    private DeviceSoftware	device;
    
    // Create an instance of the soft poller.
    SoftPoll(int startAddress) {
        super(startAddress);
        String errorCode = null;
        // Read the configuration data
        lastConfigRead = new Date(0);
        readConfig();
        threadName = threadFormat.format(startAddress);
        controller = PollControl.SW_CONTROL;
        // Start the polling thread
        File storeCheck = new File(fileStore);
        if (!storeCheck.exists())
            if (!storeCheck.mkdir())
                errorCode = " *** CANNOT START ["+
                	threadName+"] FileStore Directory Invalid: "+fileStore;
        if (errorCode == null)
            if (!storeCheck.isDirectory())
                errorCode = " *** CANNOT START ["+
                	threadName+"} FileStore NOT a Directory! "+fileStore;
        if (errorCode == null)
            this.start();
        else
            LogEntry.add(54600, errorCode);
    }

    // Overview processing.
    public void pollOverview(Device device) {
        // This saves the brain damage of lots of casting later.
        this.device = (DeviceSoftware)device;
        if ((this.device.getStatus() & 0x000F) == 0 ||
            (this.device.getStatus() & 0x000F) == 3) {
            LogEntry.add(54100,"Device No Longer Active");
            return;
            }
        this.device.poll();
    }

    /** Read the configuration parameters.
     */
    static synchronized void readConfig() {
        if (Config.changedSince(lastConfigRead)) {
            // Flag the start again.
            LogEntry.add(54145,"Reading Configuration");
            lastConfigRead = new Date();
            notifyCommError	= Config.getPString("NotifyCommError",
            	notifyCommError);
            fileStore	= Config.getPString("FileStore", fileStore);
            dayCount    = Config.getPint("SoftMonDays", 1);
        }
    }
}
