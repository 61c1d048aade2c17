/* Stand-in for the pjsua2 class MediaConfig: media settings, a plain holder (no media flows). */
package org.pjsip.pjsua2;

public class MediaConfig {
    private long ecTailLen;
    private long ptime;

    public void setEcTailLen(long ecTailLen) { this.ecTailLen = ecTailLen; }
    public void setPtime(long ptime) { this.ptime = ptime; }
}
