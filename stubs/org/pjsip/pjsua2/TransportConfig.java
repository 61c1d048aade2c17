/* Stand-in for the pjsua2 class TransportConfig: the local port of a SIP or RTP transport (0: any). */
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;

    public long getPort() { return port; }
    public void setPort(long port) { this.port = port; }
}
