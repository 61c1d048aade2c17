/*
 * Started service whose only real work happens when the user removes the app's task. It then sets
 * the SIP manager's video flag on and its DTMF flag off, hangs up any current call with a Decline
 * status, clears the call references held by MainActivity and App_Sip_On, and stops itself.
 */
package com.quanevel.mobrookfone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quanevel.mobrookfone.sip.SipManager2;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class OnClearFromRecentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (SipManager2.getInstance() != null){
            SipManager2.getInstance().setVideoEnabled(true);
        }
        if (SipManager2.getInstance() != null){
            SipManager2.getInstance().setDtmfEnabled(false);
        }
        if (MainActivity.sipCall != null) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

            try {
                // A failed hangup skips the clearing below, so MainActivity.sipCall keeps the
                // call.
                MainActivity.sipCall.hangup(prm);
                MainActivity.sipCall = null;
                App_Sip_On.getInstance().setCallOpParam(null);
                App_Sip_On.getInstance().setSipEnabled(true);
                // sipCall was set to null just above, so the listener passed here is null.
                App_Sip_On.getInstance().setSipListener(MainActivity.sipCall);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        stopSelf();
    }
}
