/*
 * Part of the SIP stand-ins, shared by the pjsua2 library stand-in (org.pjsip.pjsua2) and the
 * stand-in for the operator's SIP switch (SipSwitch): quiet JAIN-SIP stacks, free ports, digest
 * hashes and the SDP direction attribute.
 */
package standin.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.SipStack;

public final class SipStacks {
    private SipStacks() {}

    /**
     * A new JAIN-SIP stack. Its name is unique in the process (SipFactory hands back an existing
     * stack of the same name), and it logs through QuietLog. Only javax.sip types are used, as the
     * gov.nist classes may come from another class loader.
     */
    public static SipStack create(String name) throws PeerUnavailableException {
        Properties props = new Properties();
        props.setProperty("javax.sip.STACK_NAME", name + "-" + UUID.randomUUID());
        props.setProperty("gov.nist.javax.sip.STACK_LOGGER", "standin.sip.QuietLog");
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        return factory.createSipStack(props);
    }

    /** The port itself, or for 0 a UDP port free on host just now (JAIN-SIP takes no port 0). */
    public static int port(String host, int port) throws IOException {
        if (port != 0) return port;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(host))) {
            return socket.getLocalPort();
        }
    }

    /**
     * The digest response of RFC 2617 with MD5 (RFC 3261 section 22): with qop "auth" it covers nc
     * and cnonce, without qop (null) it does not.
     */
    public static String digest(String user, String realm, String password, String method, String uri,
                                String nonce, String nc, String cnonce, String qop) {
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        return md5(qop == null ? ha1 + ":" + nonce + ":" + ha2
                : ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    /** The direction attribute of an SDP body: sendonly, recvonly, inactive, or sendrecv by default. */
    public static String direction(String sdp) {
        for (String d : new String[] {"sendonly", "recvonly", "inactive"}) {
            if (sdp.contains("a=" + d)) return d;
        }
        return "sendrecv";
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
