/* Stand-in for the pjsua2 class CallInfo: a snapshot of a call, from Call.getInfo(). */
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final String lastReason;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, pjsip_status_code lastStatusCode, String lastReason, String remoteUri,
             TimeVal connectDuration, CallMediaInfoVector media) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.connectDuration = connectDuration;
        this.media = media;
    }

    public pjsip_inv_state getState() { return state; }
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
    public String getLastReason() { return lastReason; }
    public String getRemoteUri() { return remoteUri; }

    /** Time since the call was confirmed, or its length once it has ended. */
    public TimeVal getConnectDuration() { return connectDuration; }
    public CallMediaInfoVector getMedia() { return media; }
}
