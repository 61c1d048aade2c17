/*
 * Wraps a pjsua2 call: when media comes up it wires the sound device to the call's audio, and when
 * the call state changes it reports to SipManager.callback and, on disconnect, resets app-wide
 * call state and frees the native call. The static current always points at the most recently
 * constructed SipCall.
 */
package com.quanevel.mobrookfone.sip;

import android.util.Log;

import com.quanevel.mobrookfone.App_Sip_On;
import com.quanevel.mobrookfone.MainActivity;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {

    private AudioMedia audioMedia;
    private Media media;
    /**
     * Assigned in the constructor and never cleared here, so it can still point at a call that
     * delete() has released.
     */
    private static SipCall current = null;

    public SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
        current = this;
    }

    public AudioMedia getAudioMedia() {
        return audioMedia;
    }

    public Media getCurrentMedia(){
        return media;
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;

        try {
            ci = getInfo();
        } catch (Exception e) {
            // If getInfo throws, the media event is dropped without wiring any audio.
            return;
        }
        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);

            // Remote hold still counts, so audio stays connected while the far side holds; if
            // several audio streams match, the fields keep the last one.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    &&
                    (cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {

                media = getMedia(i);
                audioMedia = AudioMedia.typecastFromMedia(media);

                // Connect microphone to the call and the call to the speaker
                try {
                    // Two links: capture device into the call, then the call into the playback
                    // device; a failure in either is only printed.
                    SipManager.endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                    audioMedia.startTransmit(SipManager.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        Log.v("D1", "onCallState d1");
        // The callback fires on every state change, before the state is read.
        SipManager.callback.onCall(this);
        try {
            CallInfo ci = getInfo();

            Log.v("D1", "onCallState ci.getState() d2" + ci.getState());

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                Log.v("D1", "onCallState d3");
                MainActivity.sipCall = null;
                App_Sip_On.getInstance().setCallOpParam(null);
                App_Sip_On.getInstance().setSipEnabled(true);
                App_Sip_On.getInstance().setSipListener(MainActivity.sipCall);
                // delete() comes last because it releases the native call; nothing may use this
                // object after it.
                delete();
            }
        } catch (Exception e) {
            Log.v("D1", "onCallState d4");
            e.printStackTrace();
        }
    }
}
