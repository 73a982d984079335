/*
 * Runs one polling thread that talks to a DF storage device over a TCP socket, sending
 * opcode-framed messages and CDBs and reading back page data and status. pollOverview drives each
 * poll: it reloads shared settings, finds the device type through tryPort and checkPort when it is
 * not yet known, then checkDevice queues page-code commands that runCommands retries and
 * runSession carries out as a request/response state machine over send and read. These methods
 * share their outcome through instance fields: resultCode (low three bits 1, 2 or 4 for success,
 * failure or retry, plus a cause bit in 0xff0), errorSummary and errorDetail. A poll ends in
 * processPageCode33, which compares the fresh pc33 with the saved one, or in report, which updates
 * device and port status and may send a call-home report.
 */
package hds.hitrack.dfmon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Polls DF storage devices through the SVP socket protocol, trying port A and port B.
 */
final class DFpoll extends DevicePoll {
    //
    // constants
    //

    private static final int DEFAULT_TIMEOUT = 1000 * 6;
    /**
     * Produces thread names such as DP03 for poll index 3, with the number padded to at least two
     * digits.
     */
    private static final DecimalFormat DEVICE_THREAD_FORMAT = new DecimalFormat("DP00");
    /**
     * Low three bits of a result code: 1 means success, 2 a failure that runCommands returns at
     * once, 4 a failure that runCommands retries.
     */
    private static final int STATUS_CODE_MASK = 0x7;
    /**
     * Cause bits of a result code; the same mask is also applied to the device status word, whose
     * masked value is compared with 64, 176 and 192 and whose zero value makes isTypeKnown false.
     */
    private static final int STATUS_MASK_FF0 = 0xff0;
    /**
     * Set in protocolFlags by default; cleared when the tuning text contains nosessionid, and
     * without it runSession always sends START_REQUEST_A.
     */
    private static final int SESSION_ID = 0x01;
    /**
     * Used in two flag words: in protocolFlags, tryPort sets it after an Illegal Request to select
     * START_REQUEST_B; in responseFlags, it turns on padding of short messages and the 4-byte
     * length field of paramSend.
     */
    private static final int FLAG_2 = 0x02;
    /**
     * In responseFlags, tells runSession to end the session after the status message instead of
     * sending STATUS_RESPONSE.
     */
    private static final int FLAG_4 = 0x04;
    /**
     * Cause bit paired with failure code 2 for read timeouts, dropped connections and sense
     * errors.
     */
    private static final int FLAG_16 = 0x10;
    /**
     * Cause bit paired with retry code 4 when a write to the socket fails.
     */
    private static final int SEND_FAILED = 0x20;
    /**
     * Cause bit paired with failure code 2 when no local address could connect to the device.
     */
    private static final int NO_ROUTE = 0x40;
    /**
     * Cause bit that makes runCommands fetch sense data with a nested DfscSense batch.
     */
    private static final int SENSE_REQUIRED = 0x80;
    /**
     * Cause bit paired with retry code 4 for interface errors and unexpected opcodes, or with code
     * 2 when read sees an unexpected opcode.
     */
    private static final int PROTOCOL_ERROR = 0x100;
    /**
     * Cause bit set when the device ended a session before all queued commands ran; runCommands
     * then resumes without counting a retry.
     */
    private static final int COMMANDS_LEFT = 0x200;
    private static final int SENSE_FLAG_1 = 0x01;
    private static final int SENSE_FLAG_2 = 0x02;
    /**
     * buildCdb tests OPTION_1 and OPTION_8 in responseFlags to lengthen the CDB message by 16 and
     * 32 bytes.
     */
    private static final int OPTION_1 = 0x01;
    private static final int OPTION_2 = 0x02;
    private static final int OPTION_4 = 0x04;
    private static final int OPTION_8 = 0x08;

    //
    // message definitions, opcode
    //

    static final byte utilityStartRequest = 0x91 - 256;
    /**
     * Opcodes are the first byte of every message; read compares the first received byte with the
     * one send recorded as expected.
     */
    static final byte CDBsendRequest = 0x13;
    static final byte sendCDB = 0x14;
    static final byte paramRcvRequest = 0x25;
    static final byte paramRcvPrepare = 0x26;
    static final byte paramReceive = 0x28;
    static final byte paramSend = 0x29;
    static final byte statusRcvRequest = 0x35;
    static final byte statusRcvPrepare = 0x36;
    static final byte statusSend = 0x37;
    static final byte statusResponse = 0x38;
    /**
     * Subtracting 256 gives the negative value that holds 0x99 in a signed byte, so it can be a
     * case label against receiveBuffer[0].
     */
    static final byte svpQuit = 0x99 - 256;

    //
    // fixed messages
    //

    private static final byte[] START_REQUEST_A = {
        utilityStartRequest, 0x00, 0x00, 0x04,
        0x11, 0x00, 0x00, 0x03
    };

    /**
     * Differs from START_REQUEST_A only in its last byte; runSession picks it when SESSION_ID is
     * on and either the masked status is 176 or FLAG_2 is set in protocolFlags.
     */
    private static final byte[] START_REQUEST_B = {
        utilityStartRequest, 0x00, 0x00, 0x04,
        0x11, 0x00, 0x00, 0x1f
    };

    private static final byte[] CDB_PC_48 = {
        sendCDB, 0, 0, 10, 0x5a, 0, 0x33, 0,
        0, 0, 0, (byte) 0xce, 0x10, 0x00
    };

    private static final byte[] CDB_PC_18 = {
        sendCDB, 0, 0, 10, 0x12, 0, 0, 0,
        0x7c, 0, 0, 0, 0, 0
    };

    private static final byte[] CDB_PC_03 = {
        sendCDB, 0, 0, 10, 0x03, 0, 0, 0,
        0x40, 0, 0, 0, 0, 0
    };

    /**
     * Fixed four-byte replies; insertPadding widens PARAM_PREPARE and PARAM_RECEIVE to six bytes
     * when the device's FLAG_2 is set, while STATUS_PREPARE and STATUS_RESPONSE go through the
     * unpadded send.
     */
    private static final byte[] PARAM_PREPARE = {paramRcvPrepare, 0, 0, 0};
    private static final byte[] PARAM_RECEIVE = {paramReceive, 0, 0, 0};
    private static final byte[] STATUS_PREPARE = {statusRcvPrepare, 0, 0, 0};
    private static final byte[] STATUS_RESPONSE = {statusResponse, 0, 0, 0};

    /**
     * Compared with errorSummary by tryPort; the statusSend handler sets this text for sense key
     * 5.
     */
    private static final String ILLEGAL_REQUEST_TEXT = "Illegal Request";

    /**
     * Initialised to true and used by checkPort as the starting value of forceCheckPC33, so pc33
     * is read even when the status already holds a type.
     */
    private static boolean alwaysCheckPc33 = true;

    /**
     * Static, so shared by all poll threads; runCommands makes at most this many counted attempts,
     * and a COMMANDS_LEFT resumption does not count as one.
     */
    private static int maxRetries = 5;            // trys to 'clear device'
    private static int retryDelayMs = 1000;       // delay between trys
    /**
     * Reloaded from the DFport setting by refreshConfig, which falls back to 2000 when the setting
     * is absent.
     */
    private static int dfPort = 2000;             // configurable port
    /**
     * Compared case-insensitively in report: no stops comms-failure call-homes entirely, local
     * still sends email but skips produceReport for them.
     */
    private static String notifyCommError = "no"; // call home for comm failures ?

    /**
     * Static, so the time of the last settings reload is shared by every DFpoll thread.
     */
    private static Date lastConfigTime = new Date(0);


    //
    // instance variables, each thread
    //


    private PollCommand pollCommand;
    /**
     * Command batch of the current checkPort or checkDevice step, kept so results can be read from
     * it after runCommands returns.
     */
    private DF_StorageCommand[] storageCommands;
    private DeviceDF device;
    private DevicePort port;

    /**
     * Parsed pc33 from the last successful checkDevice, or null; processPageCode33 acts on it.
     */
    private PageCode33 pageCode33;
    /**
     * Taken from byte 5 of the device's CDBsendRequest message when byte 3 exceeds 1; reset to 0
     * at each session start and used for padding, CDB length and ending the session early.
     */
    private byte responseFlags;       // protocol flags returned by the device

    /**
     * Loop condition of runSession; cleared on quit, read failures, protocol errors and when
     * FLAG_4 ends the session.
     */
    private boolean running;

    /**
     * pollOverview fills savedPageCode48 before checkDevice and processPageCode33 rereads
     * pageCode48 afterwards, so compare sees page code 48 from before and after the check.
     */
    private byte[] pageCode48;        // passed to PageCode33 compare
    private byte[] savedPageCode48;   // saved for compare

    /**
     * Assembles one full paramSend payload across packets; starts at 24000 bytes and only grows,
     * through ensureResponseCapacity.
     */
    private byte[] responseBuffer;    // response buffer

    private String portName;          // temp holder for port name
    private String statusText;        // temp holder for log text
    /**
     * errorSummary and errorDetail are set by read, runSession and runCommands and passed to
     * report; tryPort also tests errorSummary for Illegal Request.
     */
    private String errorSummary;      // reporting summary
    private String errorDetail;       // reporting detail

    //
    // each poll duplicate...
    //

    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Raw socket read buffer of 2048 bytes, recreated for each connection; receivedCount tells how
     * much of it the last read filled.
     */
    private byte[] receiveBuffer;
    /**
     * Only SESSION_ID and FLAG_2 are used here; FLAG_2 is cleared at the start of every
     * pollOverview.
     */
    private int protocolFlags;        // behavior modifiers, dependant on tuning directives
    private int receivedCount;        // length of last receive
    private int resultCode;           // result code for this session
    private byte lastSentOpcode;
    /**
     * Opcode that read accepts next, stored by send before each write; statusRcvOpcode is accepted
     * as well at any point.
     */
    private byte expectedResponse;
    private byte statusRcvOpcode;

    /**
     * Names the thread from the poll index, allocates the response buffer and picks protocol flags
     * from the DF controller's tuning text, calling start only after all of these are set.
     */
    DFpoll(int pollIndex) {
        super(pollIndex);
        threadName = DEVICE_THREAD_FORMAT.format(index);
        controller = PollControl.DF_CONTROL;
        responseBuffer = new byte[24000];

        //
        // determine comms features based on tuning directive
        //

        protocolFlags = SESSION_ID;
        // The search is case-insensitive, so any tuning text containing NoSessionId in any case
        // clears all protocol flags.
        if (controller.tuning.toLowerCase().indexOf("nosessionid") >= 0) {
            protocolFlags = 0;
        }

        start();
    }

    /**
     * Acts on the pc33 stored by checkDevice: an incomplete one resets the device type so it is
     * found again on the next poll, while a complete one updates identification text, compares
     * against the saved pc33 and page code 48, and reports either a change as status 6 or Okay as
     * status 1.
     */
    private void processPageCode33() {
        if (pageCode33 != null) {
            if (pageCode33.isStoreGood() == false) {
                report(2, "Short Response", "Response did not contain all requested data");
                // Field 15 set to *unknown and the 0xff0 status bits cleared make isTypeKnown
                // false, so the next pollOverview runs tryPort again.
                pageCode33 = null;
                device.setField(15, "*unknown");
                device.setStatus(STATUS_MASK_FF0, 0);
                device.deletePc33();
                return;
            }
        }

        String triggerText;
        PageCode33 saved;

        if (pageCode33 != null) {
            // The port letter follows portSelect: 1 gives A and any other value gives B.
            pageCode33.fromPort = (device.portSelect() == 1 ? 'A' : 'B');
            pageCode33.setDeviceType(device.getModel());

            //
            // persist the identification text taken from pc33
            //

            byte[] b = pageCode33.getData();

            // Offset and length of the identification text depend on the model: 456 and 4 for 64,
            // 96 and 8 for 144 and 160, 32 and 8 for 176 and 192; the bytes are decoded with the
            // platform default charset and trimmed.
            switch (device.getModel()) {
                case 64:
                    device.setField(2, (new String(b, 456, 4)).trim());
                    break;

                case 144:
                case 160:
                    device.setField(2, (new String(b, 96, 8)).trim());
                    break;

                case 176: {
                    device.setField(2, (new String(b, 32, 8)).trim());
                    // For model 176, byte 3 of pc33 equal to 1 sets status bit 0x100000 and any
                    // other value clears it; the log entry is written only when the bit actually
                    // changes.
                    if (b[3] == 1) {
                        if ((device.getStatus() & 0x100000) == 0) {
                            device.setStatus(0, 0x100000);
                            LogEntry.add(6131, "DF700 Changed to type H");
                        }
                    } else {
                        if ((device.getStatus() & 0x100000) != 0) {
                            device.setStatus(0x100000, 0);
                            LogEntry.add(6131, "DF700 Changed From Type H");
                        }
                    }
                }
                break;

                case 192: {
                    device.setField(2, (new String(b, 32, 8)).trim());
                }
                break;

                default:
                    LogEntry.add(6605, "UNKNOWN TYPE !! " + device.getModel());
            }

            //
            // look for changes from last time
            //

            boolean changed = false;

            // Data from the previous poll; compare gets the old and new pc33 plus the page code 48
            // copied before checkDevice and the one read from the device object after it.
            saved = device.getPageCode33();            // saved from last time....

            pageCode48 = device.getPageCodeXX(48);

            changed = pageCode33.compare(saved, port, savedPageCode48, pageCode48);

            // A non-empty trigger text goes into field 5 first; report may then overwrite field 5
            // from its detail argument.
            if ((triggerText = pageCode33.getTriggerText()) != null && triggerText.length() > 0) {
                device.setField(5, triggerText);
            }

            // Status 6 becomes status 4 inside report and can lead to a call-home and automatic
            // trace; status 1 only updates status fields.
            if (changed) {
                report(6, pageCode33.getFailText(), pageCode33.getTriggerText());
            } else {
                report(1, "Okay", null);
            }

            // Any fail text other than No Error sets the low status nibble to 4 after report has
            // run, even when no change was found.
            if ("No Error".equals(pageCode33.getFailText()) == false) {
                device.setStatus(0xf, 4);
                device.setField(4, pageCode33.getFailText());
            }
        }
    }

    /**
     * socket is set to null only when closing succeeds; callers that need it null afterwards set
     * it themselves.
     */
    void close() {
        try {
            socket.close();
            socket = null;

        } catch (IOException e) {
            LogEntry.add(6600, "FAILED TO CLOSE SOCKET !");
        }
    }

    /**
     * Tries each local address from the port in order, binding to it with an ephemeral port and
     * connecting to the port's name at dfPort; the first that connects is recorded with
     * setLocalWorking and ends the loop because socket is no longer null. Returns false when the
     * address list is empty, every address fails, or the streams cannot be created.
     */
    boolean connectToDevice(DevicePort port) {
        socket = null;
        // A fresh 2048-byte buffer per connection; read fills it and runSession copies long
        // replies into responseBuffer.
        receiveBuffer = new byte[2048];        // buffer for socket reads

        IpAddressPort ip = new IpAddressPort(port.getName(), dfPort);
        InetAddress[] ipList = port.getLocalAddressList();

        for (int i = 0; socket == null && i < ipList.length; i++) {
            try {
                socket = new Socket();
                // The 5-second read timeout makes read fail with a timeout rather than block the
                // thread; connect has its own 3-second limit.
                socket.setSoTimeout(1000 * 5);        // 5 sec
                socket.bind(new InetSocketAddress(ipList[i], 0));
                socket.connect(new InetSocketAddress(ip.ipAddress, ip.port), (1000 * 3));        // use 3 seconds for connection
                port.setLocalWorking(ipList[i]);
            } catch (UnknownHostException e) {
                // close clears socket, so the loop condition moves on to the next local address.
                close();
                socket = null;
            } catch (IOException e) {
                close();
                socket = null;
            }
        }

        if (socket != null) {
            try {
                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = new DataOutputStream(socket.getOutputStream());
            }

            catch (IOException e) {
                LogEntry.add(6600, "Unable to create Socket DataStreams");
                close();
                socket = null;
            }
        }

        return (socket != null);
    }

    //
    // just a wrapper for checkPort to make code easier to read
    // if illegal request rec'd, a change is made to the protocol bits and another attempt
    // is made.
    //

    private boolean tryPort(char portLetter) {
        if (checkPort(portLetter)) {
            return true;
        }
        // Only sense key 5 sets this text; FLAG_2 then stays in protocolFlags for the rest of this
        // poll, so checkDevice's sessions also start with START_REQUEST_B.
        if (ILLEGAL_REQUEST_TEXT.equals(errorSummary)) {
            protocolFlags |= FLAG_2;
            return checkPort(portLetter);
        }
        return false;
    }

    /**
     * Finds the device type through the given port and returns true only when the pc33 length
     * identified it; a successful SCSI inquiry fills field 15 but still yields false unless the
     * pc33 read also succeeds. Port letters map to indexes by ('B' - 'A') + 1 = 2, and A to 1.
     */
    private boolean checkPort(char portLetter) {
        int rc;
        boolean typeDetermined;
        boolean forceCheckPC33 = alwaysCheckPc33;

        typeDetermined = false;


        port = device.getPort(((portLetter - 'A') + 1));

        if (port == null) {
            LogEntry.add(6200, "Port " + portLetter + " null");
            return false;
        }

        // statusText is only used in log entries.
        portName = port.getName();
        statusText =
                device.getField(0) +
                        '/' +
                        device.getField(1) +
                        '/' +
                        portName +
                        " Port " + portLetter +
                        " Status 0x" + Util.fmtHexValue(device.getStatus(), 8);

        //
        //if needed determine type by SCSI inquiry
        //

        if (device.getField(15).equals("*unknown")) {
            // The inquiry runs only while field 15 is *unknown; a DF400 or DF600 answer forces the
            // pc33 read below.
            storageCommands = new DF_StorageCommand[1];
            storageCommands[0] = new DfscInquiry(device);

            rc = runCommands(storageCommands);
            if ((rc & STATUS_CODE_MASK) == 1) {
                String type;

                type = ((DfscInquiry) storageCommands[0]).getType();
                device.setField(15, type);
                device.setType(type);
                if (type.startsWith("DF400") || type.startsWith("DF600")) {
                    forceCheckPC33 = true;
                }
                LogEntry.add(6107, "Determine Type by SCSI Inquiry: [" + type + "]  " + statusText);
            } else {
                LogEntry.add(6211, "DF Device Inquiry Failed: 0x" + Util.fmtHexValue(rc, 4));
            }
        }

        //
        // pick up pc33 from the device to be sure it has something
        // and to determine the device type if needed.
        //

        if (((device.getStatus() & STATUS_MASK_FF0) == 0) || forceCheckPC33) {
            //
            // check pc33 for validity, determine type if needed
            //

            storageCommands = new DF_StorageCommand[] {new DfscPageCode33(device, false)};

            rc = runCommands(storageCommands);

            // The pc33 length picks the type, tested from largest down: 1800 bytes is above 1700
            // but not above 4000, giving DF700; 400 bytes or fewer leave the type undetermined.
            if ((rc & STATUS_CODE_MASK) == 1) {
                typeDetermined = true;
                byte[] pc33 = storageCommands[0].getData();
                LogEntry.add(6107, "Determine Type by pc33 value: [" + responseBuffer.length + "]  " + statusText);
                if (pc33.length > 4000) {
                    device.setType("DF800");
                } else if (pc33.length > 1700) {
                    device.setType("DF700");
                    // For DF700, byte 3 equal to 1 sets status bit 0x100000, the bit
                    // processPageCode33 keeps in step for model 176.
                    if (pc33[3] == 1) {
                        device.setStatus(0, 0x100000);
                    }
                } else if (pc33.length > 1300) {
                    device.setType("DF600H");
                } else if (pc33.length > 900) {
                    device.setType("DF600");
                } else if (pc33.length > 400) {
                    device.setType("DF500");
                } else {
                    LogEntry.add(612, "FAILED TO DETERMINE TYPE BY PAGECODE33: " + pc33.length +
                            "[ 0x" + Util.fmtHexValue(pc33[21], 2) + ", 0x" + Util.fmtHexValue(pc33[22], 2) + "] ");
                    typeDetermined = false;
                }
            } else {
                LogEntry.add(6211, "DF Device pc33 typeCheck Failed: 0x" + Util.fmtHexValue(rc, 4));
            }
        }

        // Stamped even when both commands failed; runSession also stamps it at the start of each
        // session.
        port.setCommunicationDate();

        if (!typeDetermined) {
            LogEntry.add(6526, "Type Not Determined");
        }


        return typeDetermined;
    }


    //
    // with FLAG_2 set, short messages get two zero bytes inserted after the second byte
    //

    private byte[] insertPadding(byte[] b, byte deviceFlags) {
        byte[] padded;
        int i, j;

        if ((deviceFlags & FLAG_2) == 0) {  // no padding
            return b;
        }

        // Messages longer than 10 bytes, such as CDBs, pass through unchanged.
        if (b.length > 10) { // could be any data
            return b;
        }

        padded = new byte[b.length + 2];

        // Example: PARAM_PREPARE {0x26,0,0,0} becomes {0x26,0,0,0,0,0}: bytes 0 and 1, two
        // inserted zeros, then bytes 2 and 3.
        for (i = 0, j = 0; j < b.length; j++) {
            padded[i++] = b[j];
            if (j == 1) {
                padded[i++] = 0;
                padded[i++] = 0;
            }
        }
        return padded;
    }

    /**
     * Repeats runSession until it returns a code other than 4 or maxRetries counted attempts are
     * used, waiting retryDelayMs before each retry. Code 1 and code 2 return at once, code 2 with
     * SENSE_REQUIRED first running a nested DfscSense batch. When retries run out it reports
     * failure and returns 2 ORed with every cause bit seen, e.g. a send failure and a protocol
     * error give 2|0x20|0x100 = 0x122.
     */
    private int runCommands(DF_StorageCommand[] commands) {
        int attempt;
        int causeBits = 0;

        attempt = 0;
        while (attempt < maxRetries) {
            // Checked once per attempt so a terminate request stops the poll between retries.
            if (threadId.isInterrupted()) {
                throw new MonitorThreadTerminateException(false);
            }
            if (attempt != 0) {
                LogEntry.add(6525, "Retry nr " + attempt +
                        " for command 0x" + Util.fmtHexValue(commands[0].getCDB()[0], 2));
                Util.sleep(retryDelayMs);
            }

            resultCode = runSession(commands);

            // Date slot 7 is stamped after every session attempt, successful or not.
            device.setDate(7);

            switch (resultCode & STATUS_CODE_MASK) {
                case 2:
                    if ((resultCode & STATUS_MASK_FF0) == SENSE_REQUIRED) {
                        DF_StorageCommand[] request = new DF_StorageCommand[1];

                        request[0] = new DfscSense(device);
                        int senseSet = resultCode;    // the sense session sets resultCode anew
                        // The nested call retries and reports on its own; its result is dropped so
                        // the caller still sees the SENSE_REQUIRED code.
                        runCommands(request);
                        resultCode = senseSet;
                    }
                    break;

                case 4:
                    if ((resultCode & STATUS_MASK_FF0) == COMMANDS_LEFT) {
                        // This decrement and the increment below cancel out. Only the first queued
                        // command is dropped, so a batch of 4 continues with its last 3.
                        attempt--;    // does not count as a retry
                        DF_StorageCommand[] request = new DF_StorageCommand[commands.length - 1];
                        for (int k = 0; k < request.length; k++) {
                            request[k] = commands[k + 1];
                        }
                        commands = request;
                    }
                    // Every retryable cause is collected for the final result.
                    causeBits |= resultCode & STATUS_MASK_FF0;
                    attempt++;
                    continue;

                default:
                    break;
            }

            return resultCode;
        }

        // return status per what occured

        switch (causeBits) {
            // When causeBits is exactly one of these three bits the texts from the last failed
            // session stay; any other value, including a mix of bits, becomes Multiple Errors.
            case FLAG_16:
            case SEND_FAILED:
            case NO_ROUTE:
                break;

            default:
                errorSummary = "Multiple Errors";
                errorDetail = "Multiple Errors";
        }

        report(2, errorSummary, errorDetail);
        return 2 | causeBits;
    }

    /**
     * Runs one connection as a state machine keyed on the first byte of each reply: after the
     * start request, CDBsendRequest gets a CDB, paramRcvRequest gets PARAM_PREPARE, paramSend has
     * its payload read and gets PARAM_RECEIVE, statusRcvRequest gets STATUS_PREPARE, and
     * statusSend is checked and answered with STATUS_RESPONSE, until svpQuit or an error stops it.
     * Commands run in array order. Returns resultCode as the handlers or read left it,
     * 4|SEND_FAILED after a failed write, or 2|NO_ROUTE without a connection.
     */
    private int runSession(DF_StorageCommand[] commands) {
        byte[] cdb = null;
        int commandIndex = 0;
        boolean sent;
        boolean processingResponse = false;
        String errorText;

        port.setCommunicationDate();
        // Cleared per session so flags from an earlier connection do not change padding or CDB
        // length before the device sends new ones.
        responseFlags = 0;

        // Zero means no outcome yet; svpQuit turns it into 1 only if nothing else has set it.
        resultCode = 0;

        //
        // connect and setup streams
        //

        if (!connectToDevice(port)) {
            LogEntry.add(6530, "No Route to device at IP " + portName);
            // Port status nibble 0xf0 becomes 0x10, the value report also uses for comms failures.
            port.setStatus(0xf0, 0x10);
            errorSummary = "No Route";
            errorDetail = "Did Not Connect";
            return 2 | NO_ROUTE;
        }

        running = true;
        statusRcvOpcode = statusRcvRequest;

        // Every case not matching SESSION_ID plus either a masked status of 176 or FLAG_2 uses
        // START_REQUEST_A.
        if ((protocolFlags & SESSION_ID) != 0
                && (((device.getStatus() & STATUS_MASK_FF0) == 176)
                || (protocolFlags & FLAG_2) != 0)) {
            sent = send(START_REQUEST_B, CDBsendRequest);
        } else {
            sent = send(START_REQUEST_A, CDBsendRequest);
        }

        // The non-short-circuit & evaluates both flags; the loop ends as soon as the session
        // finishes or a send fails.
        while (running & sent) {
            if (threadId.isInterrupted()) {
                throw new MonitorThreadTerminateException(false);
            }

            // set watchdog
            this.watchDog = new Date().getTime();


            // read response
            if (!read(true)) {
                running = false;
                continue;
            }
            // process response

            switch (receiveBuffer[0]) {
                // Quit ends the session; a zero resultCode becomes 1, while an error already
                // recorded, such as a sense failure, is kept.
                case svpQuit: {
                    running = false;
                    if (resultCode == 0) {
                        resultCode = 1;
                    }
                    continue;
                }

                case CDBsendRequest: {
                    processingResponse = false;

                    //
                    // pick up the protocol flags from the device
                    //

                    if (receiveBuffer[3] > 1) {
                        // Only when byte 3 is above 1 is byte 5 taken as the flags; otherwise the
                        // value from earlier in this session, or 0, stays.
                        responseFlags = receiveBuffer[5];
                    }

                    // send a CDB to the device...

                    cdb = buildCdb(commands[commandIndex], (commandIndex + 1 < commands.length));

                    // The more-commands bit is set in the CDB while further commands follow this
                    // one in the array.
                    sent = send(cdb, paramRcvRequest);
                    break;
                }
                case paramRcvRequest: {
                    // Padded when the device's FLAG_2 is set.
                    sent = send(PARAM_PREPARE, paramSend, responseFlags);
                    break;
                }
                case paramSend: {
                    int responseLength;

                    // Marks that statusSend should hand responseBuffer to the current command;
                    // reset when the next CDBsendRequest arrives.
                    processingResponse = true;

                    // The total length counts the header: without FLAG_2 it is the 2-byte number
                    // at offset 2 plus 4, so 256 gives 260 bytes; with FLAG_2 it is the 4-byte
                    // number at offset 2 plus 6, matching the padded header.
                    if ((responseFlags & FLAG_2) == 0) {
                        responseLength = (int) Util.byteArrayToNumber(receiveBuffer, 2, 2);
                        responseLength += 4;
                    } else {
                        responseLength = (int) Util.byteArrayToNumber(receiveBuffer, 2, 4);
                        responseLength += 6;
                    }

                    // copy into responseBuffer, reading further packets as needed;
                    // the buffer grows with the data actually received
                    int bIndex;
                    // Capacity is ensured before each copy, so a payload above 24000 bytes grows
                    // the buffer instead of overflowing it.
                    ensureResponseCapacity(receivedCount, responseLength);
                    for (bIndex = 0; bIndex < receivedCount; bIndex++) {
                        responseBuffer[bIndex] = receiveBuffer[bIndex];
                    }
                    // Continuation packets are read without an opcode check because they carry
                    // payload data; a read failure stops the session and keeps the resultCode read
                    // set.
                    while (bIndex < responseLength) {
                        if (!read(false)) {
                            LogEntry.add(6627, "FAILED TO READ ADDITIONAL BYTES");
                            running = false;
                            break;
                        }
                        ensureResponseCapacity(bIndex + receivedCount, responseLength);
                        for (int c = 0; c < receivedCount; c++) {
                            responseBuffer[bIndex++] = receiveBuffer[c];
                        }
                    }

                    sent = send(PARAM_RECEIVE, statusRcvRequest, responseFlags);
                    break;
                }

                case statusRcvRequest:
                    sent = send(STATUS_PREPARE, statusSend);

                    break;

                case statusSend: {
                    // Byte 1 equal to 0x40 selects an interface error keyed by byte 4; this is the
                    // only statusSend case that ends the session at once and uses retry code 4.
                    if (receiveBuffer[1] == 0x40) {
                        switch (receiveBuffer[4]) {
                            case 0x01:
                                errorText = "Protocol Error";
                                break;
                            case 0x11:
                                errorText = "Initiator Illegal";
                                break;
                            case 0x12:
                                errorText = "Target Illegal";
                                break;
                            case 0x13:
                                errorText = "LUN illegal";
                                break;
                            case 0x21:
                                errorText = "Parameter Illegal";
                                break;
                            default:
                                errorText = "Unknown";
                        }

                        running = false;
                        resultCode = 4 | PROTOCOL_ERROR;
                        errorSummary = errorText;
                        errorDetail = "SCP Send Failure [Interface Error]: " + errorText;

                    } else if (receiveBuffer[6] == 0x70) {

                        // Byte 6 equal to 0x70 selects a sense key from byte 8; the failure code 2
                        // is set, even with an empty summary for key 0, but the session goes on to
                        // STATUS_RESPONSE.
                        switch (receiveBuffer[8]) {
                            case 0x00:
                                errorText = "";
                                break;
                            case 0x1:
                                errorText = "Recovered Error";
                                break;
                            case 0x2:
                                errorText = "Not Ready";
                                break;
                            case 0x4:
                                errorText = "Hardware Error";
                                break;
                            case 0x5:
                                errorText = "Illegal Request";
                                break;
                            case 0x6:
                                errorText = "Unit Attention";
                                break;
                            default:
                                errorText = "Unknown Sense( 0x" + Util.fmtHexValue(receiveBuffer[8], 2) + " )";
                        }

                        resultCode = 2 | FLAG_16;
                        errorSummary = errorText;
                        errorDetail = "SCP Send Failure: " + errorText;

                    } else if (receiveBuffer[1] == 0x00) {

                        // Bytes 3 and 4 both equal to 2 request sense data; runCommands follows
                        // this code with a DfscSense batch.
                        if (receiveBuffer[3] == 2 && receiveBuffer[4] == 2) {
                            resultCode = 2 | SENSE_REQUIRED;
                            errorSummary = "Sense Set";
                            errorDetail = "Sense Codes Required";
                        }
                    }

                    //
                    // give the command for this session a single pass
                    // for processing.
                    //

                    if (processingResponse) {
                        // Each command's processRetrieved runs once, with the whole buffer and the
                        // session's flags; a status without a preceding payload leaves
                        // commandIndex where it is.
                        commands[commandIndex++].processRetrieved(responseBuffer, responseFlags);
                    }

                    // With FLAG_4 the device ends the session itself: a clean end gives 1 when all
                    // commands ran, else 4|COMMANDS_LEFT, e.g. 0x204 with 3 commands and
                    // commandIndex 2, so runCommands resumes.
                    if ((responseFlags & FLAG_4) != 0) {
                        running = false;
                        if (resultCode == 0) {
                            resultCode = commandIndex >= commands.length ? 1 : 4 | COMMANDS_LEFT;
                        }
                        continue;
                    }
                    // The expected reply tells read whether another CDB request or the quit comes
                    // next.
                    sent = send(STATUS_RESPONSE, commandIndex < commands.length ? CDBsendRequest : svpQuit);
                    break;
                }
                default: {
                    // Records a retryable protocol error and ends the session.
                    running = false;
                    LogEntry.add(6509, "BAD VALUE FROM DF - " + receiveBuffer[0]);
                    errorSummary = "Protocol Error";
                    errorDetail = "Unknown Response from DF - " + receiveBuffer[0];
                    resultCode = 4 | PROTOCOL_ERROR;
                }
            }
        }

        // Closed on every path that connected, before the result is returned.
        close();

        // A failed write overrides any resultCode and is reported at once; runCommands then
        // retries it as code 4.
        if (!sent) {
            LogEntry.add(6533, "Reporting Send Failure");
            report(2, "Send Failure", "Transmit to Device failed");
            port.setStatus(0xf0, 0x10);
            return 4 | SEND_FAILED;
        }

        return resultCode;
    }

    /**
     * Grows responseBuffer to at least needed, preferring doubling capped by the expected total:
     * with 24000 bytes, needed 25000 and expected 26000 give 26000, while needed 30000 and
     * expected 50000 give 48000. Arrays.copyOf keeps the bytes already copied.
     */
    private void ensureResponseCapacity(int needed, int expected) {
        if (responseBuffer.length >= needed) {
            return;
        }
        int size = Math.max(needed, Math.min(expected, responseBuffer.length * 2));
        responseBuffer = Arrays.copyOf(responseBuffer, size);
        LogEntry.add(6132, "ReSize response buffer to " + size);
    }

    /**
     * Writes a log line only when debug level 8 is on; outgoing messages are summarised by opcode
     * unless debug 1024 asks for a hex dump, which covers at most length bytes and is empty for a
     * negative length.
     */
    private void traceBytes(byte[] b, int length, char direction) {
        //
        // no debug, no trace
        //
        if (!Config.debug(8)) {
            return;
        }

        StringBuffer to = new StringBuffer(length * 3 + 30);

        to.append(direction);
        to.append(' ');

        if (direction == '>' && !Config.debug(1024)) {
            switch (b[0]) {
                case sendCDB:
                    to.append("CDB Send CDB [0x");
                    to.append(Util.fmtHexValue(b[4], 2));
                    to.append(']');
                    break;
                case paramRcvPrepare:
                    to.append("Param Rx Prepare Response");
                    break;
                case paramReceive:
                    to.append("Param Rx Response");
                    break;
                case statusRcvPrepare:
                    to.append("Status Rx Prepare Response");
                    break;
                case statusResponse:
                    to.append("Status Rx Response");
                    break;
                case utilityStartRequest:
                    to.append("SVP Start Request");
                    break;
                default:
                    to.append(Util.fmtHexValue(b[0], 2));
            }
            LogEntry.add(420, to.toString());
            return;
        }
        for (int i = 0; i < length && i < b.length; i++) {
            to.append(' ');
            to.append(Util.fmtHexValue(b[i], 2));
        }

        LogEntry.add(6420, to.toString());
    }

    /**
     * checkDevice
     *
     * @return true if the pc33 is refreshed
     */

    private boolean checkDevice() {
        int rc;
        int code;
        char portLetter;


        // Index 0 is the port this check polls; the letter in the log text comes separately from
        // portSelect.
        port = device.getPort(0);

        portLetter = (device.portSelect() == 1 ? 'A' : 'B');

        portName = port.getName();
        statusText =
                device.getField(0) +
                        '/' +
                        device.getField(1) +
                        '/' +
                        portName +
                        " Port " + portLetter +
                        " Status 0x" + Util.fmtHexValue(device.getStatus(), 8);

        if (threadId.isInterrupted()) {
            throw new MonitorThreadTerminateException(false);
        }

        code = device.getStatus() & STATUS_MASK_FF0;
        pageCode33 = null;

        LogEntry.add(6104, "Check " + device.getModelText() + ": " + statusText);

        // Model code 64 runs three commands (pc33, page 48, page 58); codes 176 and 192 add
        // Dfsc700pc3e, all others page 62 with a second argument of 8.
        boolean readPage62 = (code != 64);

        storageCommands = new DF_StorageCommand[(readPage62 ? 4 : 3)];

        DfscPageCode33 pc33Command = new DfscPageCode33(device, true);
        storageCommands[0] = pc33Command;
        storageCommands[1] = new DfscPageCodeXX(48, device);
        storageCommands[2] = new DfscPageCodeXX(58, device);
        if (readPage62) {
            if (code == 176 || code == 192) {
                storageCommands[3] = new Dfsc700pc3e(device);
            } else {
                storageCommands[3] = new DfscPageCodeXX(62, 8, device);
            }
        }

        // The batch runs in one session where the device allows; code 1 means the whole batch
        // completed.
        rc = runCommands(storageCommands);

        code = rc & STATUS_CODE_MASK;

        if (code == 1) {
            // Date slot 8 is stamped only here, so report measures commsFailureDelay from the last
            // fully successful check.
            device.setDate(8);
            // Port status nibble 0x20 marks a successful check; report tests this bit on the
            // alternate port.
            port.setStatus(0xf0, 0x20);

            pageCode33 = pc33Command.getPageCode33();
        } else {
            port.setStatus(0xf0, 0x10);
        }

        return code == 1;
    }

    /**
     * Reloads the shared static settings only after a configuration change newer than the last
     * reload, so frequent polls do not reread them each time.
     */
    private void refreshConfig() {
        //
        // tune parameters only when configuration saves
        //

        if (Config.changedSince(lastConfigTime)) {
            lastConfigTime = new Date();
            notifyCommError = Config.getPString("NotifyCommError", notifyCommError);
            dfPort = Config.getPint("DFport", 2000);
        }
    }

    /**
     * pollOverview - polls the given device
     */
    public void pollOverview(Device polled) {
        boolean changed = false;

        device = (DeviceDF) polled;

        refreshConfig();
        // try: proto without padding
        protocolFlags &= ~FLAG_2;
        // Type detection is skipped once known; otherwise port A is tried first and B only if A
        // fails. If neither works, the device is not checked and the failure texts from the last
        // attempt are reported.
        if (isTypeKnown() || tryPort('A') || tryPort('B')) {
            // The copy keeps page code 48 as it was before checkDevice, for processPageCode33's
            // comparison.
            pageCode48 = device.getPageCodeXX(48);

            // save copy for compare
            savedPageCode48 = new byte[pageCode48.length];
            for (int i = 0; i < savedPageCode48.length; i++) {
                savedPageCode48[i] = pageCode48[i];
            }

            //
            // check device to see if the configuration changed
            //

            changed = checkDevice();

            // on failure try the other port when the device has two

            if (!changed && (device.getStatus() & 0x40000) != 0) {
                // Status bit 0x40000 allows a second check through the other port before failure
                // is reported.
                device.switchPort();
                changed = checkDevice();
            }

        }

        if (changed) {
            processPageCode33();
        } else {
            report(2, errorSummary, errorDetail);
        }

        // These steps run after every poll, whether or not the check succeeded; watchDog is
        // refreshed last.
        device.setDate(7);
        device.switchPort();
        device.reWriteAll();
        watchDog = new Date().getTime();
    }

    /**
     * read
     *
     * read the socket ...
     *
     * side effect: sets result code and error texts in case of error
     *
     * @param checkResponse if true, the received opcode is compared for correctness
     * @return true if good read
     *         false if no data or any error on socket
     */
    boolean read(boolean checkResponse) {
        try {
            // DataInputStream.read returns what is available, up to 2048 bytes, or -1 at end of
            // stream, which the count check below treats like no data.
            receivedCount = inputStream.read(receiveBuffer);
            traceBytes(receiveBuffer, receivedCount, '<');
        } catch (SocketTimeoutException e) {
            LogEntry.add(6500, "Read Timed Out (2)");
            errorSummary = "Read Failure";
            errorDetail = "Read Timed Out";
            resultCode = 2 | FLAG_16;
            return false;
        } catch (InterruptedIOException ie) {
            String msg = ie.getMessage();
            if (msg != null && msg.indexOf("timed") >= 0 && msg.indexOf("out") >= 0) {
                LogEntry.add(6500, "Read Timed Out");
                errorSummary = "Read Failure";
                errorDetail = "Read Timed Out";
                resultCode = 2 | FLAG_16;
            } else {
                throw new MonitorThreadTerminateException(true);
            }
            return false;
        } catch (IOException e) {
            // Other socket errors become an empty read, so they are reported as the device ending
            // the connection.
            LogEntry.add(6615, "FAILED TO READ SOCKET: " + e);
            receivedCount = 0;
        }

        if (receivedCount < 1) {
            LogEntry.add(6208, "No more Data " + Util.fmtHexValue(lastSentOpcode, 2));
            errorSummary = "Read Failure";
            errorDetail = "Device Terminated Connection";
            resultCode = 2 | FLAG_16;
            return false;
        } else {
            if (!checkResponse) {
                return true;
            }
        }

        // check the correct response
        byte actualResponseOpcode = receiveBuffer[0];
        // statusRcvRequest is accepted at any point, letting the device go straight to the status
        // phase.
        if (actualResponseOpcode != expectedResponse &&
                (actualResponseOpcode != statusRcvOpcode)) {
            // protocol error ?....
            LogEntry.add(6513, "Different response(0x" + Util.fmtHexValue(actualResponseOpcode, 2) +
                    ") to expected(0x" + Util.fmtHexValue(expectedResponse, 2) + ")");
            errorSummary = "Protocol Error";
            errorDetail = "Unexpected Response";
            resultCode = 2 | PROTOCOL_ERROR;
            return false;
        }
        return true;
    }

    //
    // report
    //

    private void report(int internalReportStatus, String summary, String detail) {
        // Status codes used: 1 okay, 2 comms failure, 3 and 4 return after updating status, 6 a
        // detected change that continues as 4; only 2 when not suppressed, 6 and unlisted values
        // reach the throttled call-home steps below.
        DevicePort altPort = null;  // secondary port
        int modelNr;

        modelNr = device.getModel();
        altPort = device.getPort(-1);
        LogEntry.add(6423, "Report (" + internalReportStatus + ") - " + summary);

        //
        // ensure we have a primary port
        //

        if (port == null) {
            // Without a current port the alternate one becomes primary, else port 1, then port 2;
            // with none, nothing is reported.
            if (altPort != null) { // swap ports...
                port = altPort;
                altPort = null;
                LogEntry.add(6100, "Report: swap ports");
            } else {
                port = device.getPort(1);
                if (port != null) {
                    LogEntry.add(6100, "Report: Use Port 'A'");
                } else {
                    port = device.getPort(2);
                    if (port == null) {
                        LogEntry.add(6100, "Report: could not resolve port");
                        return;
                    }
                    LogEntry.add(6100, "Report: Use Port 'B'");
                }
            }
        }

        //
        // save failing detail as message, cleared otherwise
        //

        if (internalReportStatus != 1) {
            // Every status but 1 rewrites field 5, with an empty string when detail is null.
            if (detail != null) {
                device.setField(5, detail);
            } else {
                device.setField(5, "");
            }
        }

        //
        // comms failures set their status below
        //

        if (internalReportStatus != 2) {
            // Non-comms reports set the low status nibble and field 4 and clear port bit 0x100,
            // which lets the next comms failure call home again.
            device.setStatus(0xf, internalReportStatus);
            device.setField(4, summary);

            port.setStatus(0x100, 0);
        }

        switch (internalReportStatus) {

            case 1:
                // An Okay result while the alternate port's nibble is not 0x20 shows Single Port
                // instead.
                if (altPort != null && (altPort.getStatus() & 0xf0) != 0x20 && "Okay".equalsIgnoreCase(summary)) {
                    device.setField(4, "Single Port");
                }
                return;

            //
            // comms failure 'on either port'
            //

            case 2:

                //
                // comms failure(s) are subject to a commsFailureDelay
                // if last communications - 'occurs < commsFailureDelay seconds ago...
                //

                if (((new Date().getTime() - device.getDate(8).getTime())
                        < (PollControl.commsFailureDelay * 1000L))) {
                    // Example: commsFailureDelay 300 with the last success 120 s ago appends
                    // (NoReport), which stops the call-home below while status is still updated.
                    LogEntry.add(6144, "Report cancelled as last-successful(" +
                            ((new Date().getTime() - device.getDate(8).getTime()) / 1000L)
                            + ") < CommsFailureDelay (" + PollControl.commsFailureDelay + ')');
                    summary = summary + "(NoReport)";
                }

                port.setStatus(0xf0, 0x10);
                // Device status becomes a comms failure only when no alternate port has bit 0x20
                // set, so one working port keeps the device status.
                if ((altPort == null || (altPort.getStatus() & 0x20) == 0)) {  // not cleared
                    device.setStatus(0xf, internalReportStatus);
                    device.setField(4, summary);
                    if (detail != null) {
                        device.setField(5, detail);
                    }

                }

                //
                // return when no comms failure reporting
                //

                if (notifyCommError.equalsIgnoreCase("no")) {
                    return;
                }

                if (summary.endsWith("(NoReport)")) {
                    return;
                }

                // if in comm reporting state suppress further reporting
                // until a non-comms report clears it

                if ((port.getStatus() & 0x100) != 0) {
                    return;
                }

                port.setStatus(0, 0x100);    //suppress further reporting
                break;

            case 3:
                return;

            case 4:
                return;

            //
            // used for compare
            //

            case 6:
                // A change is reported with status 4, which also enables the automatic trace
                // below.
                internalReportStatus = 4;
                device.setStatus(0xf, internalReportStatus);
                break;

            default:
                break;
        }

        // throttle !

        List throttle = device.getThrottle();

        // The control's flag is false only for comms failures; isAllowed decides against the
        // device's earlier entries, and an allowed control is added to that list.
        CallHomeControl control = new CallHomeControl(internalReportStatus != 2);
        if (!control.isAllowed(throttle)) {
            LogEntry.add(6118, "Call Home Throttled ! " + device.getField(-2));
            return;
        }

        throttle.add(control);

        try {
            // With notifyCommError set to local, comms failures send email only.
            if (internalReportStatus != 2
                    || !notifyCommError.equalsIgnoreCase("local")) {
                device.produceReport('I');
                device.setDate(11);
            }

            (new EmailUser(device)).report();

            if (internalReportStatus == 4) {
                // AutoSimpleTrace defaults to yes; models 144 and 160 run the trace in this
                // thread, 176 and 192 start a fetch, and other models get none.
                if (Config.getPString("AutoSimpleTrace", "yes").equalsIgnoreCase("yes")) {
                    switch (modelNr) {
                        case 144:
                        case 160:
                            CGI_DFSimpleTrace trace = new CGI_DFSimpleTrace(new StringBuffer(), device);
                            trace.setIncident(true);
                            trace.process();
                            break;

                        case 176:
                        case 192:
                            device.startFetch("SIMPLETRACE");
                            break;

                        default:
                    }
                }
            }
        }

        catch (Exception e) {
            // Matching is by exact class name, so subclasses such as SocketTimeoutException are
            // only logged.
            String type = e.getClass().getName();
            if ("java.io.InterruptedIOException".equals(type)
                    || "java.lang.InterruptedException".equals(type)
                    ) {
                throw new MonitorThreadTerminateException(true);
            }
            LogEntry.add(6619, "FAILED TO WRITE REPORT FILE - " + e);
        }
    }

    /**
     * Lengthens the CDB message when the device's flags ask for it: 4 bytes plus 16 for OPTION_1
     * and 32 for OPTION_8, zero-filled after the original bytes, with byte 3 holding the length
     * minus 4; with neither option the array from getCDB is used as is. OPTION_1 alone gives 20
     * bytes, byte 3 = 16, and puts the more-commands bit in byte 19; otherwise it goes in byte 13.
     */
    private byte[] buildCdb(DF_StorageCommand sc, boolean notTheLast) {
        byte[] cdb = sc.getCDB();
        int length = 4;

        if ((responseFlags & OPTION_1) != 0) {
            length += 16;
        }
        if ((responseFlags & OPTION_8) != 0) {
            length += 32;
        }
        if (length > 4) {
            byte[] longCdb = new byte[length];
            for (int i = 0; i < longCdb.length; i++) {
                longCdb[i] = (i < cdb.length ? cdb[i] : 0);
            }
            longCdb[3] = (byte) (length - 4);
            cdb = longCdb;
        }
        if (notTheLast) {
            int flagByte = 13;
            if ((responseFlags & OPTION_1) != 0) {
                flagByte += 6;
            }
            cdb[flagByte] |= 1;    // more commands follow in this session
        }
        return cdb;
    }

    /**
     * expectedResponse is set before writing so read checks the reply against it; lastSentOpcode
     * changes only after a successful write and appears in read's log text.
     */
    boolean send(byte[] b, byte expectedResponseOpcode) {
        expectedResponse = expectedResponseOpcode;
        try {
            traceBytes(b, b.length, '>');
            outputStream.write(b);
            lastSentOpcode = b[0];
        } catch (InterruptedIOException ie) {
            // An interrupted write ends the poll thread instead of counting as a send failure.
            throw new MonitorThreadTerminateException(true);
        } catch (IOException e) {
            LogEntry.add(6721, "FAILED TO WRITE BUFFER - " + e);
            return false;
        }
        return true;
    }

    /**
     * Used for messages that may need padding, based on the device's flags.
     */
    boolean send(byte[] b, byte expectedResponse, byte deviceFlags) {
        return send(insertPadding(b, deviceFlags), expectedResponse);
    }

    private void checkBufferSize(byte[] buffer) {
        if (buffer.length < 1900) {
            return;
        }
        if (buffer.length < 4000) {
            return;
        }
    }

    /**
     * The type counts as known only when field 15 is not *unknown and the masked status is
     * non-zero; processPageCode33 resets both after a short pc33.
     */
    private boolean isTypeKnown() {
        return !(device.getField(15).equals("*unknown") ||
                (device.getStatus() & STATUS_MASK_FF0) == 0);
    }

}
