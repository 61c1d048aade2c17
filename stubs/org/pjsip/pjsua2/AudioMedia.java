/*
 * Stand-in for the pjsua2 class AudioMedia: an audio port of the conference bridge (the sound
 * device's, or a call's). No audio flows here: it keeps the connections and levels it is given.
 */
package org.pjsip.pjsua2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioMedia extends Media {
    private final List<AudioMedia> sinks = new CopyOnWriteArrayList<>();
    private float txLevel = 1;
    private float rxLevel = 1;

    public static AudioMedia typecastFromMedia(Media media) { return (AudioMedia) media; }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void adjustTxLevel(float level) throws Exception { txLevel = level; }
    public void adjustRxLevel(float level) throws Exception { rxLevel = level; }
}
