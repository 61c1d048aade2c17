/*
 * Stand-in for the pjsua2 class CallSetting: per-call options. Only the flag is acted on
 * (PJSUA_CALL_UNHOLD in Call.reinvite); calls always carry one audio stream.
 */
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag;
    private long audioCount = 1;
    private long videoCount;

    public long getFlag() { return flag; }
    public void setFlag(long flag) { this.flag = flag; }
    public void setAudioCount(long audioCount) { this.audioCount = audioCount; }
    public void setVideoCount(long videoCount) { this.videoCount = videoCount; }
}
