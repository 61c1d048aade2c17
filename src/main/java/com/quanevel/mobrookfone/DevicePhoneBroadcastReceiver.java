/*
 * Relays device phone-state broadcasts as a local broadcast for the call screen: an off-hook state
 * sends Updation true, while ringing or idle sends false. onReceive fetches the
 * LocalBroadcastManager before any send, so sendCallStateBroadcast depends on onReceive having run
 * first on the same receiver object.
 */
package com.quanevel.mobrookfone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class DevicePhoneBroadcastReceiver extends BroadcastReceiver {

    private LocalBroadcastManager broadcastManager;

    public void sendCallStateBroadcast(boolean hold){
        Intent localIntent = new Intent("com.quanevel.mobrookfone.Call_activity.REQUEST_UPDATE");
        localIntent.putExtra("Updation", hold);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        broadcastManager = LocalBroadcastManager.getInstance(context);

        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            System.out.println("state: " + state);
            // The three checks are independent, and a state matching none of them sends nothing.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                sendCallStateBroadcast(false);

            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                sendCallStateBroadcast(false);

            }
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                sendCallStateBroadcast(true);

            }
        }

    }
}
