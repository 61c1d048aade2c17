/*
 * Stand-in for the pjsua2 class AudDevManager: the sound device. There is none here: it keeps the
 * devices it is told to use, and its one AudioMedia stands for both capture and playback.
 */
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia devMedia = new AudioMedia();
    private int captureDev = -1;
    private int playbackDev = -2;
    private boolean noDev;

    public AudioMedia getCaptureDevMedia() { return devMedia; }
    public AudioMedia getPlaybackDevMedia() { return devMedia; }

    public void setCaptureDev(int captureDev) throws Exception {
        this.captureDev = captureDev;
        noDev = false;
    }

    public void setPlaybackDev(int playbackDev) throws Exception {
        this.playbackDev = playbackDev;
        noDev = false;
    }

    /** Detaches the sound device until a device is set again. */
    public void setNoDev() { noDev = true; }
    public void delete() {}
}
