/*
 * Stand-in for the pjsua2 class Account: registers with its registrar over JAIN-SIP, answering
 * digest challenges with its credentials, and reports each outcome through onRegState (it does
 * not refresh the registration by itself). The maker's SIP and RTP encryption calls only keep
 * their values.
 */
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.Endpoint.addresses;
import static org.pjsip.pjsua2.Endpoint.headers;

import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.atomic.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import standin.sip.SipStacks;

public class Account {
    private static final AtomicInteger nextId = new AtomicInteger();
    static final SecureRandom random = new SecureRandom();

    private int id = -1;
    private volatile boolean deleted;
    // From the AccountConfig at create(); later changes to the config do not reach the account.
    private String idUri;
    private String registrar;
    private String proxy;
    private long expires;
    private int rtpPort;
    private final List<AuthCredInfo> creds = new ArrayList<>();
    // The registration: one Call-ID and From tag, rising CSeq numbers.
    private CallIdHeader callId;
    private final String tag = Long.toHexString(random.nextLong());
    private long cseq;
    private volatile String localAddress;
    private int[] sipEncryption;
    private int[] rtpEncryption;

    public void create(AccountConfig config) throws Exception {
        if (id >= 0) throw new Exception("Account.create: created already");
        Endpoint.provider();
        idUri = config.getIdUri();
        registrar = config.getRegConfig().getRegistrarUri();
        StringVector proxies = config.getSipConfig().getProxies();
        proxy = proxies.size() > 0 ? proxies.get(0) : null;
        for (String uri : new String[] {idUri, registrar, proxy}) {
            if (uri != null) addresses.createURI(uri);
        }
        expires = config.getRegConfig().getTimeoutSec();
        long port = config.getMediaConfig().getTransportConfig().getPort();
        rtpPort = port > 0 ? (int) port : 4000;
        AuthCredInfoVector v = config.getSipConfig().getAuthCreds();
        for (int i = 0; i < v.size(); i++) creds.add(v.get(i));
        callId = newCallId();
        id = nextId.getAndIncrement();
        Endpoint.accounts.add(this);
        register(expires);
    }

    public int getId() { return id; }

    public AccountInfo getInfo() throws Exception {
        if (id < 0 || deleted) throw new Exception("Account.getInfo: no such account");
        return new AccountInfo();
    }

    /**
     * Sends a REGISTER for account accId (this one): renew asks for the configured expiry, false
     * unregisters. 0 once sent, non-zero if it could not be; the outcome comes through onRegState.
     */
    public int reRegistration(int accId, boolean renew) {
        if (accId != id || deleted) return 1;
        return register(renew ? expires : 0);
    }

    /** Ends the account: unregisters without reporting it, and reports nothing more. */
    public void delete() {
        if (deleted) return;
        deleted = true;
        Endpoint.accounts.remove(this);
        if (id >= 0) register(0);
    }

    public void setSipEncryption(int dlt, int dll, int enable, int dtmf) {
        sipEncryption = new int[] {dlt, dll, enable, dtmf};
    }

    public void setRTPEncryption(int dlt, int dll, int enable, int dtmf) {
        rtpEncryption = new int[] {dlt, dll, enable, dtmf};
    }

    public void onRegState(OnRegStateParam prm) {}
    public void onIncomingCall(OnIncomingCallParam prm) {}
    public void onInstantMessage(OnInstantMessageParam prm) {}

    /** A new request from this account, with its Contact and outbound proxy. */
    Request request(String method, String target, String to, CallIdHeader callIdHeader, long seq, String fromTag)
            throws Exception {
        return route(Endpoint.messages.createRequest(addresses.createURI(target), method, callIdHeader,
                headers.createCSeqHeader(seq, method), headers.createFromHeader(addresses.createAddress(idUri), fromTag),
                headers.createToHeader(addresses.createAddress(to), null), new ArrayList<>(List.of(via())),
                headers.createMaxForwardsHeader(70)), true);
    }

    /** Sets the Contact (the id URI's user at the local address) if asked, and adds the outbound proxy's Route. */
    Request route(Request request, boolean contact) throws Exception {
        if (contact) {
            String user = ((SipURI) addresses.createURI(idUri)).getUser();
            request.setHeader(headers.createContactHeader(addresses.createAddress(
                    "sip:" + (user == null ? "" : user + "@") + localAddress + ":" + Endpoint.localPort())));
        }
        if (proxy != null) {
            SipURI uri = (SipURI) addresses.createURI(proxy);
            uri.setLrParam();
            request.addFirst(headers.createRouteHeader(addresses.createAddress(uri)));
        }
        return request;
    }

    /** The local address toward the next hop (the outbound proxy, else target), found anew each time. */
    String localAddress(String target) throws Exception {
        SipURI hop = (SipURI) addresses.createURI(proxy != null ? proxy : target);
        localAddress = Endpoint.localAddressFor(hop.getHost(), hop.getPort() > 0 ? hop.getPort() : 5060);
        return localAddress;
    }

    int rtpPort() { return rtpPort; }

    /** A random Call-ID (JAIN-SIP's own would name the wildcard address the transport listens on). */
    static CallIdHeader newCallId() throws Exception {
        return headers.createCallIdHeader(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
    }

    private ViaHeader via() throws Exception {
        return headers.createViaHeader(localAddress, Endpoint.localPort(), ListeningPoint.UDP, null);
    }

    /** Sends a REGISTER for the given expiry; one that cannot be sent is reported as 503. */
    private int register(long expiry) {
        try {
            localAddress(registrar);
            Request r = request(Request.REGISTER, registrar, idUri, callId, nextCSeq(), tag);
            r.addHeader(headers.createExpiresHeader((int) expiry));
            send(r);
            return 0;
        } catch (Exception e) {
            finish(503, "Service Unavailable", 0);
            return 1;
        }
    }

    private synchronized long nextCSeq() { return ++cseq; }

    private void send(Request request) throws Exception {
        ClientTransaction ct = Endpoint.provider().getNewClientTransaction(request);
        ct.setApplicationData(this);
        Endpoint.registering.add(this);
        ct.sendRequest();
    }

    void onResponse(ResponseEvent event) {
        Response response = event.getResponse();
        int code = response.getStatusCode();
        if (code < 200) return;
        Request sent = event.getClientTransaction().getRequest();
        if (code == 401 && sent.getHeader(AuthorizationHeader.NAME) == null) {
            try {
                Request retry = authorize(sent, response);
                if (retry != null) {
                    send(retry);
                    return;
                }
            } catch (Exception e) {
                // Reported below as the challenge itself.
            }
        }
        finish(code, response.getReasonPhrase(), code / 100 == 2 ? granted(sent, response) : 0);
    }

    void onTimeout() { finish(408, "Request Timeout", 0); }

    /** The expiry granted: our Contact's expires in the answer, else its Expires, else what was asked. */
    private int granted(Request sent, Response response) {
        int asked = sent.getExpires().getExpires();
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        if (asked == 0) return 0;
        if (contact != null && contact.getExpires() >= 0) return contact.getExpires();
        return response.getExpires() != null ? response.getExpires().getExpires() : asked;
    }

    /** The request again with the next CSeq, a new branch and a digest answer; null if no credential fits the realm. */
    private Request authorize(Request sent, Response challenge) throws Exception {
        WWWAuthenticateHeader ch = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
        AuthCredInfo cred = null;
        for (AuthCredInfo c : creds) {
            if (ch != null && cred == null && (c.getRealm().equals("*") || c.getRealm().equals(ch.getRealm()))) cred = c;
        }
        if (cred == null) return null;
        Request r = (Request) sent.clone();
        r.removeHeader(ViaHeader.NAME);
        r.addFirst(via());
        ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).setSeqNumber(nextCSeq());
        AuthorizationHeader auth = headers.createAuthorizationHeader("Digest");
        String qop = ch.getQop() != null && ch.getQop().contains("auth") ? "auth" : null;
        String cnonce = Long.toHexString(random.nextLong());
        auth.setUsername(cred.getUsername());
        auth.setRealm(ch.getRealm());
        auth.setNonce(ch.getNonce());
        auth.setURI(r.getRequestURI());
        auth.setAlgorithm("MD5");
        if (ch.getOpaque() != null) auth.setOpaque(ch.getOpaque());
        if (qop != null) {
            auth.setQop(qop);
            auth.setNonceCount(1);
            auth.setCNonce(cnonce);
        }
        auth.setResponse(SipStacks.digest(cred.getUsername(), ch.getRealm(), cred.getData(), r.getMethod(),
                r.getRequestURI().toString(), ch.getNonce(), "00000001", cnonce, qop));
        r.addHeader(auth);
        return r;
    }

    /** The end of a REGISTER, reported unless the account is deleted. */
    private void finish(int code, String reason, int expiration) {
        Endpoint.registering.remove(this);
        if (deleted) return;
        try {
            onRegState(new OnRegStateParam(code, reason, expiration));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
