/*
 * Stand-in for the operator's SIP switch, on JAIN-SIP over UDP on loopback: a registrar that
 * challenges REGISTERs (digest, MD5, qop auth) and checks them against its accounts file
 * (username=password lines); it answers INVITEs from registered users with 100, 180 and, after a
 * second of ringing, 200 with SDP on a codec both sides have; it takes ACK, BYE, CANCEL and re-INVITEs
 * (sendonly answered recvonly, ...), and can end calls itself. No RTP flows.
 *
 * Alone: java -cp <classes>:<jain-sip-ri jar> standin.sip.SipSwitch <port> <accounts file>
 */
package standin.sip;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

public class SipSwitch implements SipListener {
    private static final String HOST = "127.0.0.1";
    private static final String REALM = "standin";
    private static final int MAX_EXPIRES = 3600;
    /** The RTP port put in SDP answers (no RTP flows). */
    private static final int MEDIA_PORT = 40000;
    /** How long an INVITE rings before the 200. */
    private static final long RING_DELAY_MS = 1000;
    /** The codecs the switch takes, by their static RTP payload types (RFC 3551). */
    private static final Map<String, String> CODECS = Map.of("0", "PCMU", "8", "PCMA", "18", "G729");

    /** One call through the switch. */
    private static class Leg {
        final String callId;
        final ServerTransaction invite;
        final String tag = Long.toHexString(new SecureRandom().nextLong());
        Dialog dialog;
        boolean answered;
        boolean confirmed;
        boolean byeOnAck;
        boolean ended;

        Leg(String callId, ServerTransaction invite) {
            this.callId = callId;
            this.invite = invite;
        }
    }

    private final Properties accounts = new Properties();
    /** Registered users and when their binding expires (ms). */
    private final Map<String, Long> bindings = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Leg> legs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String lastDirection;
    private ScheduledExecutorService timer;
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private int port;

    public SipSwitch(String accountsFile) throws IOException {
        try (Reader in = Files.newBufferedReader(Path.of(accountsFile), StandardCharsets.UTF_8)) {
            accounts.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SipSwitch <port> <accounts file>");
            System.exit(2);
        }
        SipSwitch sw = new SipSwitch(args[1]);
        sw.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(sw::stop));
        System.out.println("SIP switch listening on udp " + HOST + ":" + sw.getPort());
        Thread.currentThread().join();
    }

    /** Starts listening on loopback; port 0 picks a free one (see getPort). */
    public synchronized void start(int port) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        stack = SipStacks.create("switch");
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sip-switch-timer");
            t.setDaemon(true);
            return t;
        });
        ListeningPoint lp = stack.createListeningPoint(HOST, SipStacks.port(HOST, port), ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        this.port = lp.getPort();
    }

    public synchronized void stop() {
        if (timer != null) timer.shutdownNow();
        if (stack != null) stack.stop();
        stack = null;
    }

    public int getPort() { return port; }

    public boolean isRegistered(String user) {
        Long until = bindings.get(user);
        return until != null && until > System.currentTimeMillis();
    }

    /** The direction of the last SDP offer received (sendrecv, sendonly, recvonly, inactive). */
    public String getLastDirection() { return lastDirection; }

    /** Calls answered (200 sent) and not yet ended. */
    public int getActiveCalls() {
        return (int) legs.values().stream().filter(l -> l.answered && !l.ended).count();
    }

    /** Ends every answered call with a BYE from the switch; one not yet ACKed gets it on the ACK. */
    public void hangUpAll() {
        for (Leg leg : legs.values()) {
            synchronized (leg) {
                leg.byeOnAck = leg.answered;
            }
            bye(leg);
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            switch (request.getMethod()) {
                case Request.REGISTER -> register(event);
                case Request.INVITE -> invite(event);
                case Request.ACK -> ack(request);
                case Request.BYE -> respond(event, end(legs.get(callId(request))) ? 200 : 481);
                case Request.CANCEL -> cancel(event);
                default -> respond(event, 405);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 401 with a fresh nonce without credentials; 403 for an unknown user or a wrong digest; else 200. */
    private void register(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            nonces.add(nonce);
            WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(REALM);
            challenge.setNonce(nonce);
            challenge.setAlgorithm("MD5");
            challenge.setQop("auth");
            Response response = messages.createResponse(401, request);
            response.addHeader(challenge);
            transaction(event).sendResponse(response);
            return;
        }
        String user = auth.getUsername();
        String password = accounts.getProperty(user);
        String nc = auth.getQop() == null ? null : String.format("%08x", auth.getNonceCount());
        if (password == null || !user.equals(user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()))
                || !SipStacks.digest(user, REALM, password, request.getMethod(), auth.getURI().toString(),
                auth.getNonce(), nc, auth.getCNonce(), auth.getQop()).equals(auth.getResponse())) {
            respond(event, 403);
            return;
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
                : request.getExpires() != null ? request.getExpires().getExpires() : MAX_EXPIRES;
        expires = Math.min(expires, MAX_EXPIRES);
        Response response = messages.createResponse(200, request);
        if (contact != null && expires == 0) {
            bindings.remove(user);
        } else if (contact != null) {
            bindings.put(user, System.currentTimeMillis() + expires * 1000L);
            contact.setExpires(expires);
            response.addHeader(contact);
            response.addHeader(headers.createExpiresHeader(expires));
        }
        transaction(event).sendResponse(response);
    }

    /** A new INVITE from a registered user rings, then is answered; one in a dialog is a re-INVITE. */
    private void invite(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String answer = answer(request);
        if (((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null) {
            int code = !legs.containsKey(callId(request)) ? 481 : answer == null ? 488 : 200;
            Response response = messages.createResponse(code, request);
            if (code == 200) answer(response, answer);
            transaction(event).sendResponse(response);
            return;
        }
        if (!isRegistered(user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()))) {
            respond(event, 403);
            return;
        }
        if (answer == null) {
            respond(event, 488);
            return;
        }
        ServerTransaction st = transaction(event);
        st.sendResponse(messages.createResponse(100, request));
        Leg leg = new Leg(callId(request), st);
        legs.put(leg.callId, leg);
        st.sendResponse(tagged(180, leg));
        timer.schedule(() -> pickUp(leg, answer), RING_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void pickUp(Leg leg, String answer) {
        try {
            synchronized (leg) {
                if (leg.ended) return;
                Response ok = tagged(200, leg);
                answer(ok, answer);
                leg.invite.sendResponse(ok);
                leg.dialog = leg.invite.getDialog();
                leg.answered = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ack(Request request) {
        Leg leg = legs.get(callId(request));
        if (leg == null) return;
        boolean bye;
        synchronized (leg) {
            if (!leg.answered || leg.confirmed) return;
            leg.confirmed = true;
            bye = leg.byeOnAck;
        }
        if (bye) bye(leg);
    }

    /** 200 to the CANCEL, and 487 to its INVITE if that is still ringing. */
    private void cancel(RequestEvent event) throws Exception {
        respond(event, 200);
        Leg leg = legs.get(callId(event.getRequest()));
        if (leg == null) return;
        synchronized (leg) {
            if (leg.answered || !end(leg)) return;
            leg.invite.sendResponse(tagged(487, leg));
        }
    }

    /** Sends BYE on a confirmed call. */
    private void bye(Leg leg) {
        try {
            synchronized (leg) {
                if (!leg.confirmed || !end(leg)) return;
            }
            leg.dialog.sendRequest(provider.getNewClientTransaction(leg.dialog.createRequest(Request.BYE)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Marks a call ended and forgets it; false if there is none or it had ended already. */
    private boolean end(Leg leg) {
        if (leg == null) return false;
        synchronized (leg) {
            if (leg.ended) return false;
            leg.ended = true;
        }
        legs.remove(leg.callId);
        return true;
    }

    /**
     * The SDP answer to a request's offer (noting its direction): the first offered codec the
     * switch takes, and the direction turned round; null when no codec is in common.
     */
    private String answer(Request request) {
        String offer = request.getRawContent() == null ? "" : new String(request.getRawContent(), StandardCharsets.UTF_8);
        String direction = lastDirection = SipStacks.direction(offer);
        String[] media = offer.lines().filter(l -> l.startsWith("m=audio ")).findFirst().orElse("").trim().split(" ");
        for (int i = 3; i < media.length; i++) {
            if (!CODECS.containsKey(media[i])) continue;
            direction = direction.equals("sendonly") ? "recvonly" : direction.equals("recvonly") ? "sendonly" : direction;
            return "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\nm=audio " + MEDIA_PORT
                    + " RTP/AVP " + media[i] + "\r\na=rtpmap:" + media[i] + " " + CODECS.get(media[i]) + "/8000\r\na="
                    + direction + "\r\n";
        }
        return null;
    }

    private void answer(Response response, String sdp) throws Exception {
        response.addHeader(headers.createContactHeader(addresses.createAddress("sip:switch@" + HOST + ":" + port)));
        response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
    }

    private Response tagged(int code, Leg leg) throws Exception {
        Response response = messages.createResponse(code, leg.invite.getRequest());
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(leg.tag);
        return response;
    }

    private void respond(RequestEvent event, int code) throws Exception {
        transaction(event).sendResponse(messages.createResponse(code, event.getRequest()));
    }

    private ServerTransaction transaction(RequestEvent event) throws Exception {
        ServerTransaction st = event.getServerTransaction();
        return st != null ? st : provider.getNewServerTransaction(event.getRequest());
    }

    private static String callId(Request request) {
        return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String user(URI uri) { return uri instanceof SipURI sip ? sip.getUser() : null; }

    @Override
    public void processResponse(ResponseEvent event) {}

    @Override
    public void processTimeout(TimeoutEvent event) {}

    @Override
    public void processIOException(IOExceptionEvent event) {}

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {}

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {}
}
