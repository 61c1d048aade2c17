/* Stand-in for the pjsua2 class UaConfig: user agent settings, a plain holder. */
package org.pjsip.pjsua2;

public class UaConfig {
    private String userAgent;
    private long maxCalls;
    private long threadCnt;
    private boolean mainThreadOnly;

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setMaxCalls(long maxCalls) { this.maxCalls = maxCalls; }
    public void setThreadCnt(long threadCnt) { this.threadCnt = threadCnt; }
    public void setMainThreadOnly(boolean mainThreadOnly) { this.mainThreadOnly = mainThreadOnly; }
}
