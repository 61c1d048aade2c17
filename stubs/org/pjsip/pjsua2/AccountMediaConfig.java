/* Stand-in for the pjsua2 class AccountMediaConfig: the RTP transport, whose port goes into the SDP. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private final TransportConfig transportConfig = new TransportConfig();

    public TransportConfig getTransportConfig() { return transportConfig; }
}
