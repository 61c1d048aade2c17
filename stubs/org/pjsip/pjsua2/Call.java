/*
 * Stand-in for the pjsua2 class Call: an outgoing call over JAIN-SIP. The INVITE offers the
 * enabled codecs; its answers move the call through CALLING, EARLY, CONNECTING, CONFIRMED and
 * DISCONNECTED (onCallState), and the SDP answer's direction gives the media status
 * (onCallMediaState). Hold and unhold are re-INVITEs. No RTP flows.
 */
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsua_call_media_status.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.sip.*;
import javax.sip.header.*;
import javax.sip.message.*;

import standin.sip.SipStacks;

public class Call {
    /** Static RTP payload types (RFC 3551); other codecs get dynamic ones from 96 on. */
    private static final Map<String, Integer> STATIC_PAYLOADS = Map.of("PCMU", 0, "GSM", 3, "PCMA", 8, "G729", 18);

    private final Account account;
    private final AudioMedia media = new AudioMedia();
    private final long sessionId = System.currentTimeMillis();
    // Guarded by this; app callbacks are never made while holding it.
    private int sdpVersion;
    private pjsip_inv_state state = PJSIP_INV_STATE_NULL;
    private int lastCode;
    private String lastReason = "";
    private String remoteUri = "";
    private String address;
    private long connectedAt;
    private long endedAt;
    private pjsua_call_media_status mediaStatus = PJSUA_CALL_MEDIA_NONE;
    private Dialog dialog;
    private boolean provisional;
    private boolean hangingUp;
    private boolean reinviting;
    private boolean holdOffered;
    private volatile boolean holding;
    private volatile boolean deleted;
    private volatile ClientTransaction invite;
    private volatile String callId;

    /** callId names an existing pjsua call; a new outgoing call gets its own in makeCall. */
    public Call(Account account, int callId) { this.account = account; }

    /**
     * Reports CALLING and sends the INVITE. A bad URI, or no library, account or codec, throws; a
     * destination that cannot be reached ends the call with 503.
     */
    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        Endpoint.provider();
        Endpoint.addresses.createURI(dstUri);
        if (account.getId() < 0) throw new Exception("makeCall: the account is not created");
        if (Endpoint.enabledCodecs().isEmpty()) throw new Exception("makeCall: no codec is enabled");
        synchronized (this) {
            if (state != PJSIP_INV_STATE_NULL) throw new Exception("makeCall: made already");
            state = PJSIP_INV_STATE_CALLING;
            remoteUri = dstUri;
        }
        Endpoint.calls.add(this);
        report(false);
        try {
            address = account.localAddress(dstUri);
            CallIdHeader id = Account.newCallId();
            Request request = account.request(Request.INVITE, dstUri, dstUri, id, 1,
                    Long.toHexString(Account.random.nextLong()));
            request.setContent(sdp("sendrecv"), Endpoint.headers.createContentTypeHeader("application", "sdp"));
            ClientTransaction ct = Endpoint.provider().getNewClientTransaction(request);
            ct.setApplicationData(this);
            synchronized (this) {
                dialog = ct.getDialog();
            }
            callId = id.getCallId();
            invite = ct;
            ct.sendRequest();
        } catch (Exception e) {
            disconnect(503, "Service Unavailable");
        }
    }

    public synchronized CallInfo getInfo() throws Exception {
        if (state == PJSIP_INV_STATE_NULL || deleted) throw new Exception("Call.getInfo: no such call");
        CallMediaInfoVector v = new CallMediaInfoVector();
        v.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        long connected = connectedAt == 0 ? 0 : (endedAt > 0 ? endedAt : System.currentTimeMillis()) - connectedAt;
        return new CallInfo(state, pjsip_status_code.swigToEnum(lastCode), lastReason, remoteUri,
                new TimeVal(connected), v);
    }

    /** The call's audio port, its one media (index 0). */
    public Media getMedia(int index) { return index == 0 ? media : null; }

    /**
     * An unanswered call is CANCELled (once a provisional answer allows it) and DISCONNECTED by
     * the final answer; an answered one gets a BYE and is DISCONNECTED at once. prm's status code
     * is for answering incoming calls, which the stand-in has none of.
     */
    public void hangup(CallOpParam prm) throws Exception {
        boolean answered;
        boolean cancel;
        synchronized (this) {
            if (state == PJSIP_INV_STATE_NULL || state == PJSIP_INV_STATE_DISCONNECTED || hangingUp) return;
            hangingUp = true;
            answered = state == PJSIP_INV_STATE_CONNECTING || state == PJSIP_INV_STATE_CONFIRMED;
            cancel = provisional;
        }
        if (answered) {
            sendBye();
            disconnect(200, "Normal call clearing");
        } else if (cancel) {
            sendCancel();
        }
    }

    /** A re-INVITE offering a=sendonly. */
    public void setHold(CallOpParam prm) throws Exception { offer(true); }

    /** A re-INVITE; PJSUA_CALL_UNHOLD in prm's flag takes the call off hold (a=sendrecv). */
    public void reinvite(CallOpParam prm) throws Exception {
        offer((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) == 0 && holding);
    }

    /** Releases the call; one still going is hung up, with no more reports. */
    public void delete() {
        synchronized (this) {
            if (deleted) return;
            deleted = true;
        }
        try {
            hangup(new CallOpParam());
        } catch (Exception e) {
            // It ends by itself.
        }
    }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}
    String callId() { return callId; }

    void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        if (event.getClientTransaction() != invite) reinviteAnswered(response);
        else if (code < 200) provisional(code, response.getReasonPhrase());
        else if (code < 300) answered(event);
        else disconnect(code, response.getReasonPhrase());
    }

    void onTimeout(ClientTransaction ct) {
        if (ct == invite) {
            disconnect(408, "Request Timeout");
        } else {
            synchronized (this) {
                reinviting = false;
            }
        }
    }

    /** A BYE from the far end: 200, and the call is DISCONNECTED. */
    void remoteEnd(RequestEvent event) {
        Endpoint.reply(event, 200);
        disconnect(200, "Normal call clearing");
    }

    void disconnect(int code, String reason) {
        synchronized (this) {
            if (state == PJSIP_INV_STATE_DISCONNECTED) return;
            state = PJSIP_INV_STATE_DISCONNECTED;
            lastCode = code;
            lastReason = reason;
            endedAt = System.currentTimeMillis();
            mediaStatus = PJSUA_CALL_MEDIA_NONE;
        }
        Endpoint.calls.remove(this);
        report(false);
    }

    private void provisional(int code, String reason) {
        boolean cancel;
        synchronized (this) {
            if (state != PJSIP_INV_STATE_CALLING && state != PJSIP_INV_STATE_EARLY) return;
            cancel = hangingUp && !provisional;
            provisional = true;
            lastCode = code;
            lastReason = reason;
            if (code > 100) state = PJSIP_INV_STATE_EARLY;
        }
        if (cancel) sendCancel();
        if (code > 100) report(false);
    }

    /** A 2xx to the INVITE: ACK, then CONNECTING, the media, CONFIRMED; or a BYE if hung up meanwhile. */
    private void answered(ResponseEvent event) {
        Response response = event.getResponse();
        boolean bye;
        synchronized (this) {
            if (state == PJSIP_INV_STATE_CONNECTING || state == PJSIP_INV_STATE_CONFIRMED) return;
            if (event.getDialog() != null) dialog = event.getDialog();
            bye = hangingUp || state == PJSIP_INV_STATE_DISCONNECTED;
            if (!bye) {
                state = PJSIP_INV_STATE_CONNECTING;
                lastCode = response.getStatusCode();
                lastReason = response.getReasonPhrase();
                mediaStatus = status(response);
            }
        }
        ack(response);
        if (bye) {
            sendBye();
            disconnect(200, "Normal call clearing");
            return;
        }
        report(false);
        report(true);
        boolean confirmed;
        synchronized (this) {
            confirmed = state == PJSIP_INV_STATE_CONNECTING;
            if (confirmed) {
                state = PJSIP_INV_STATE_CONFIRMED;
                connectedAt = System.currentTimeMillis();
            }
        }
        if (confirmed) report(false);
    }

    private void reinviteAnswered(Response response) {
        if (response.getStatusCode() < 200) return;
        boolean accepted = response.getStatusCode() < 300;
        synchronized (this) {
            reinviting = false;
            if (accepted) {
                holding = holdOffered;
                mediaStatus = status(response);
            }
        }
        if (accepted) {
            ack(response);
            report(true);
        }
    }

    /** The media status from the SDP answer's direction, which is the far end's: its recvonly is our hold. */
    private pjsua_call_media_status status(Response response) {
        byte[] body = response.getRawContent();
        if (body == null) return mediaStatus;
        return switch (SipStacks.direction(new String(body, StandardCharsets.UTF_8))) {
            case "recvonly" -> PJSUA_CALL_MEDIA_LOCAL_HOLD;
            case "sendonly" -> PJSUA_CALL_MEDIA_REMOTE_HOLD;
            case "inactive" -> holding ? PJSUA_CALL_MEDIA_LOCAL_HOLD : PJSUA_CALL_MEDIA_REMOTE_HOLD;
            default -> PJSUA_CALL_MEDIA_ACTIVE;
        };
    }

    private void offer(boolean hold) throws Exception {
        synchronized (this) {
            if (state != PJSIP_INV_STATE_CONFIRMED) throw new Exception("re-INVITE: the call is not confirmed");
            if (reinviting) throw new Exception("re-INVITE: another one is under way");
            reinviting = true;
            holdOffered = hold;
        }
        try {
            Dialog d = dialog();
            Request request = account.route(d.createRequest(Request.INVITE), true);
            request.setContent(sdp(hold ? "sendonly" : "sendrecv"),
                    Endpoint.headers.createContentTypeHeader("application", "sdp"));
            ClientTransaction ct = Endpoint.provider().getNewClientTransaction(request);
            ct.setApplicationData(this);
            d.sendRequest(ct);
        } catch (Exception e) {
            synchronized (this) {
                reinviting = false;
            }
            throw e;
        }
    }

    private void ack(Response response) {
        try {
            Dialog d = dialog();
            d.sendAck(account.route(d.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()), false));
        } catch (Exception e) {
            // The far end sends its answer again, or gives up.
        }
    }

    private void sendCancel() {
        try {
            Endpoint.provider().getNewClientTransaction(invite.createCancel()).sendRequest();
        } catch (Exception e) {
            // The INVITE's final answer ends the call all the same.
        }
    }

    private void sendBye() {
        try {
            Dialog d = dialog();
            d.sendRequest(Endpoint.provider().getNewClientTransaction(account.route(d.createRequest(Request.BYE), false)));
        } catch (Exception e) {
            // The call ends on this side all the same.
        }
    }

    private synchronized Dialog dialog() { return dialog; }

    /** The SDP offer: the enabled codecs, highest priority first, in the given direction. */
    private synchronized String sdp(String direction) {
        StringBuilder formats = new StringBuilder();
        StringBuilder rtpmaps = new StringBuilder();
        int dynamic = 96;
        for (String id : Endpoint.enabledCodecs()) {
            String[] part = id.split("/");
            int pt = STATIC_PAYLOADS.containsKey(part[0]) ? STATIC_PAYLOADS.get(part[0]) : dynamic++;
            formats.append(' ').append(pt);
            rtpmaps.append("a=rtpmap:").append(pt).append(' ').append(part[0]).append('/').append(part[1]).append("\r\n");
        }
        return "v=0\r\no=- " + sessionId + " " + ++sdpVersion + " IN IP4 " + address + "\r\ns=-\r\nc=IN IP4 "
                + address + "\r\nt=0 0\r\nm=audio " + account.rtpPort() + " RTP/AVP" + formats + "\r\n" + rtpmaps
                + "a=" + direction + "\r\n";
    }

    /** Calls the app back unless the call is deleted; the app's exceptions do not reach the SIP side. */
    private void report(boolean mediaChange) {
        if (deleted) return;
        try {
            if (mediaChange) onCallMediaState(new OnCallMediaStateParam());
            else onCallState(new OnCallStateParam());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
