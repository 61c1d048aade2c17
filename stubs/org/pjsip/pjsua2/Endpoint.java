/*
 * Stand-in for the pjsua2 class Endpoint: the SIP library, whose state is process-wide; every
 * Endpoint object is a handle onto it. SIP goes through a JAIN-SIP stack over UDP; audio and the
 * licence check are stand-ins (see audDevManager and check_lib_param).
 */
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsua_state.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import standin.sip.SipStacks;

public class Endpoint {
    /** The library's codecs in their default order, all enabled at first. */
    private static final String[] CODEC_IDS = {"speex/16000/1", "speex/8000/1", "iLBC/8000/1",
            "GSM/8000/1", "PCMU/8000/1", "PCMA/8000/1", "G729/8000/1"};
    /** How long libDestroy waits for REGISTERs (e.g. a deleted account's) and hangups under way. */
    private static final long DESTROY_WAIT_MS = 2000;

    private static volatile pjsua_state state = PJSUA_STATE_NULL;
    private static SipStack stack;
    private static ListeningPoint listeningPoint;
    private static volatile SipProvider provider;
    static AddressFactory addresses;
    static HeaderFactory headers;
    static MessageFactory messages;

    private static final Map<String, Short> codecs = new LinkedHashMap<>();
    private static final AudDevManager audDevManager = new AudDevManager();
    private static final List<AudioMedia> ports = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> threadRegistered = ThreadLocal.withInitial(() -> false);
    static final List<Account> accounts = new CopyOnWriteArrayList<>();
    static final List<Call> calls = new CopyOnWriteArrayList<>();
    /** Accounts with a REGISTER under way. */
    static final Set<Account> registering = ConcurrentHashMap.newKeySet();

    public pjsua_state libGetState() { return state; }

    public void libCreate() throws Exception {
        synchronized (Endpoint.class) {
            if (state != PJSUA_STATE_NULL) throw new Exception("libCreate: the library exists already");
            codecs.clear();
            for (String id : CODEC_IDS) codecs.put(id, (short) 128);
            ports.clear();
            ports.add(audDevManager.getCaptureDevMedia());
            state = PJSUA_STATE_CREATED;
        }
    }

    /** Creates the SIP stack. The config is not used: there is no logging or media to set up. */
    public void libInit(EpConfig config) throws Exception {
        synchronized (Endpoint.class) {
            if (state != PJSUA_STATE_CREATED) throw new Exception("libInit: state is " + state);
            SipFactory factory = SipFactory.getInstance();
            stack = SipStacks.create("pjsua");
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            state = PJSUA_STATE_INIT;
        }
    }

    /**
     * Opens the UDP listening point on the configured port (0: a free one) on every local address;
     * requests then name the address that routes to where they go. Returns the transport id.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        synchronized (Endpoint.class) {
            if (stack == null) throw new Exception("transportCreate: libInit has not been called");
            if (provider != null) throw new Exception("transportCreate: the UDP transport exists already");
            listeningPoint = stack.createListeningPoint("0.0.0.0", SipStacks.port("0.0.0.0", (int) config.getPort()),
                    ListeningPoint.UDP);
            provider = stack.createSipProvider(listeningPoint);
            provider.addSipListener(LISTENER);
            return 0;
        }
    }

    public void libStart() throws Exception {
        synchronized (Endpoint.class) {
            if (state != PJSUA_STATE_INIT) throw new Exception("libStart: state is " + state);
            state = PJSUA_STATE_RUNNING;
        }
    }

    /** The library's licence check for the app's package. The stand-in has no licence: it always refuses. */
    public void check_lib_param(String packageName) throws Exception {
        throw new Exception("check_lib_param: no licence for " + packageName);
    }

    /** Ends the calls, unregisters the accounts, then stops the SIP stack: the state is NULL again. */
    public void libDestroy(long flags) throws Exception {
        synchronized (Endpoint.class) {
            if (state == PJSUA_STATE_NULL || state == PJSUA_STATE_CLOSING) return;
            state = PJSUA_STATE_CLOSING;
        }
        hangupAllCalls();
        for (Account account : accounts) account.delete();
        long deadline = System.currentTimeMillis() + DESTROY_WAIT_MS;
        while ((!registering.isEmpty() || !calls.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (Call call : calls) call.disconnect(503, "Library destroyed");
        synchronized (Endpoint.class) {
            if (stack != null) stack.stop();
            stack = null;
            listeningPoint = null;
            provider = null;
            registering.clear();
            state = PJSUA_STATE_NULL;
        }
    }

    /** Releases this handle; the library lives on until libDestroy. */
    public void delete() {}
    public void libRegisterThread(String name) throws Exception { threadRegistered.set(true); }
    public boolean libIsThreadRegistered() { return threadRegistered.get(); }

    public CodecInfoVector codecEnum() throws Exception {
        CodecInfoVector v = new CodecInfoVector();
        synchronized (Endpoint.class) {
            if (state == PJSUA_STATE_NULL) throw new Exception("codecEnum: no library");
            for (String id : codecs.keySet()) v.add(new CodecInfo(id));
        }
        return v;
    }

    /** Sets the priority of the codec with this id (one of codecEnum's); 0 disables it. */
    public void codecSetPriority(String codecId, short priority) throws Exception {
        synchronized (Endpoint.class) {
            if (!codecs.containsKey(codecId)) throw new Exception("codecSetPriority: no codec " + codecId);
            codecs.put(codecId, priority);
        }
    }

    public void hangupAllCalls() {
        for (Call call : calls) {
            try {
                call.hangup(new CallOpParam());
            } catch (Exception e) {
                // The call ends by itself.
            }
        }
    }

    public AudDevManager audDevManager() { return audDevManager; }

    /** The ports of the conference bridge: here only the sound device's, until removed. */
    public AudioMediaVector mediaEnumPorts() throws Exception {
        AudioMediaVector v = new AudioMediaVector();
        for (AudioMedia m : ports) v.add(m);
        return v;
    }

    public void mediaRemove(AudioMedia media) throws Exception { ports.remove(media); }

    /** The enabled codec ids, highest priority first. */
    static List<String> enabledCodecs() {
        synchronized (Endpoint.class) {
            List<String> ids = new ArrayList<>();
            for (String id : codecs.keySet()) if (codecs.get(id) > 0) ids.add(id);
            ids.sort((a, b) -> codecs.get(b) - codecs.get(a));
            return ids;
        }
    }

    static SipProvider provider() throws Exception {
        SipProvider p = provider;
        if (p == null) throw new Exception("no SIP transport: libInit and transportCreate first");
        return p;
    }

    static int localPort() { return listeningPoint.getPort(); }

    /**
     * The local address that routes to host:port (no packet is sent); it also becomes the sent-by
     * of the requests JAIN-SIP builds in dialogs. An unknown or unreachable host throws.
     */
    static String localAddressFor(String host, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(host), port);
            String local = socket.getLocalAddress().getHostAddress();
            listeningPoint.setSentBy(local + ":" + listeningPoint.getPort());
            return local;
        }
    }

    static void reply(RequestEvent event, int code) {
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider().getNewServerTransaction(event.getRequest());
            st.sendResponse(messages.createResponse(code, event.getRequest()));
        } catch (Exception e) {
            // The far end sends it again, or gives up.
        }
    }

    /** Hands JAIN-SIP's events (on its threads) to the account or call they are for. */
    private static final SipListener LISTENER = new SipListener() {
        @Override
        public void processRequest(RequestEvent event) {
            Request request = event.getRequest();
            String method = request.getMethod();
            if (method.equals(Request.ACK)) return;
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            boolean bye = method.equals(Request.BYE);
            for (Call call : calls) {
                if (bye && callId.equals(call.callId())) {
                    call.remoteEnd(event);
                    return;
                }
            }
            // Incoming calls, messages and other requests are not taken.
            reply(event, bye ? 481 : 501);
        }

        @Override
        public void processResponse(ResponseEvent event) {
            Object owner = event.getClientTransaction() == null ? null : event.getClientTransaction().getApplicationData();
            if (owner instanceof Account account) account.onResponse(event);
            else if (owner instanceof Call call) call.onResponse(event);
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
            Object owner = event.isServerTransaction() ? null : event.getClientTransaction().getApplicationData();
            if (owner instanceof Account account) account.onTimeout();
            else if (owner instanceof Call call) call.onTimeout(event.getClientTransaction());
        }

        @Override
        public void processIOException(IOExceptionEvent event) {}

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {}

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {}
    };
}
