/*
 * Receives callbacks from the ipworksssl HTTPS component and turns them into log entries, each
 * numbered as the constructor's logBase plus a fixed offset. Most callbacks log only when
 * Config.debug(debugMask) is true. Errors, redirects, cookies and rejected certificates are logged
 * whatever the mask. The status callback also keeps the last HTTP status code, which the owner
 * reads through getStatus after a request.
 */
package hds.hitrack.dfmon;

import ipworksssl.HttpsConnectedEvent;
import ipworksssl.HttpsConnectionStatusEvent;
import ipworksssl.HttpsDisconnectedEvent;
import ipworksssl.HttpsEndTransferEvent;
import ipworksssl.HttpsErrorEvent;
import ipworksssl.HttpsEventListener;
import ipworksssl.HttpsHeaderEvent;
import ipworksssl.HttpsRedirectEvent;
import ipworksssl.HttpsSSLServerAuthenticationEvent;
import ipworksssl.HttpsSSLStatusEvent;
import ipworksssl.HttpsSetCookieEvent;
import ipworksssl.HttpsStartTransferEvent;
import ipworksssl.HttpsStatusEvent;
import ipworksssl.HttpsTransferEvent;

final class HttpsListener implements HttpsEventListener {
    /**
     * Added to every log number, so a logBase of 5000 puts the connected entry at 5420 and the
     * error entry at 5625.
     */
    private int logBase = 0;
    private int debugMask = 0;
    /**
     * Set only by status(), so it stays 0 until the first status event and keeps the last code
     * seen; this class never resets it.
     */
    private int status = 0;

    HttpsListener(int logBase, int debugMask){
        this.logBase = logBase;
        this.debugMask = debugMask;
    }

    int getStatus() {
        return(status);
    }

    public void connected(HttpsConnectedEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+420, "Connected: "+event.description+" ("+event.statusCode+")");}
    }
    public void connectionStatus(HttpsConnectionStatusEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+421, "ConnectStatus: Event-"+event.connectionEvent+" - "+event.description+" ("+event.statusCode+")");}
    }
    public void disconnected(HttpsDisconnectedEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+422, "Disconnected: "+event.description+" ("+event.statusCode+")");}
    }
    public void endTransfer(HttpsEndTransferEvent event) {
        if ( Config.debug(debugMask) ) {
            // The labels treat direction 0 as client and 1 as server; any other value is logged as
            // its raw number under offset 424.
            switch (event.direction ) {
                case 0:
                    LogEntry.add(logBase+423, "End Client Transfer");
                    break;
                case 1:
                    LogEntry.add(logBase+423, "End Server Transfer");
                    break;
                default:
                    LogEntry.add(logBase+424, "End Transfer: "+event.direction);
                    break;
            }
        }
    }
    /**
     * Logged even when debugging is off, under a higher offset than the debug entries.
     */
    public void error(HttpsErrorEvent event) {
        LogEntry.add(logBase+625, "ERROR: "+event.description+" ("+event.errorCode+")");
    }
    public void header(HttpsHeaderEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+426, "Header: "+event.field+ "=" + event.value);}
    }
    public void redirect(HttpsRedirectEvent event) {
        // Only reports whether the component accepted the redirect; event.accept is not changed
        // here.
        LogEntry.add(logBase+227, "Redirect "+(event.accept ? "accept" : "REJECT")+" location: "+event.location);
    }
    public void setCookie(HttpsSetCookieEvent event) {
        LogEntry.add(logBase+100, "SetCookie: domain("+event.domain+") expires("+event.expires+") name("+event.name+") path("+event.path+") secure("+event.secure+") value("+event.value+")");
    }
    /**
     * With debugging on, a rejected certificate is logged twice, once here and once
     * unconditionally below under offset 130.
     */
    public void SSLServerAuthentication(HttpsSSLServerAuthenticationEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+429, "SSL Authentication: "+(event.accept ? "Accepted!" : "REJECTED")
                                                                 + "  Issuer("+event.certIssuer+") Subject("+event.certSubject+") Status("+event.status+")");}
        if (!event.accept) {
            LogEntry.add(logBase+130, "Certificate rejected: Issuer("+event.certIssuer+") Subject("+event.certSubject+") Status("+event.status+")");
        }
    }
    public void SSLStatus(HttpsSSLStatusEvent event) {
        if ( Config.debug(debugMask) ) {LogEntry.add(logBase+431, "SSL Status: "+event.message);}
    }
    public void startTransfer(HttpsStartTransferEvent event) {
        if ( Config.debug(debugMask) ) {
            switch (event.direction ) {
                case 0:
                    LogEntry.add(logBase+432, "Start Client Transfer");
                    break;
                case 1:
                    LogEntry.add(logBase+432, "Start SERVER Transfer");
                    break;
                default:
                    LogEntry.add(logBase+433, "Start Transfer: "+event.direction);
                    break;
            }
        }
    }
    public void status(HttpsStatusEvent event) {
        if ( Config.debug(debugMask) ) {
            LogEntry.add(logBase+434, "Status: Description("+event.description+") HTTPversion("+event.HTTPVersion+") status("+event.statusCode+")");
        }
        // Taken after the debug log and regardless of the mask, so getStatus works with debugging
        // off.
        status = event.statusCode;
    }
    public void transfer(HttpsTransferEvent event) {
        if ( Config.debug(debugMask) ) {
            // Direction 0 is worded "from" client and every other value "TO" client.
            LogEntry.add(logBase+435, "Transfer "+event.bytesTransferred+" bytes "+(event.direction == 0 ? "from" : "TO") +" client");
            if (event.direction == 1) {
                // The transferred text is logged only for direction 1, and only when both this
                // listener's mask and debug flag 1024 are on.
                if ( Config.debug(1024) ) {LogEntry.add(logBase+436, new String(event.text) );}
            }
        }
    }
}
