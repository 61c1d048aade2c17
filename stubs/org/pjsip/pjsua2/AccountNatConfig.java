/* Stand-in for the pjsua2 class AccountNatConfig: NAT keep-alive and contact rewriting, a plain holder. */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private long udpKaIntervalSec;
    private int contactRewriteUse;
    private int contactRewriteMethod;

    public void setUdpKaIntervalSec(long udpKaIntervalSec) { this.udpKaIntervalSec = udpKaIntervalSec; }
    public void setContactRewriteUse(int contactRewriteUse) { this.contactRewriteUse = contactRewriteUse; }
    public void setContactRewriteMethod(int contactRewriteMethod) { this.contactRewriteMethod = contactRewriteMethod; }
}
