/*
 * Stand-in for the pjsua2 class AccountRegConfig: the registrar and the registration expiry
 * (timeoutSec, sent as Expires). The retry intervals are only kept: the stand-in does not retry.
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300;
    private long firstRetryIntervalSec;
    private long retryIntervalSec;

    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String registrarUri) { this.registrarUri = registrarUri; }
    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long timeoutSec) { this.timeoutSec = timeoutSec; }
    public void setFirstRetryIntervalSec(long firstRetryIntervalSec) { this.firstRetryIntervalSec = firstRetryIntervalSec; }
    public void setRetryIntervalSec(long retryIntervalSec) { this.retryIntervalSec = retryIntervalSec; }
}
