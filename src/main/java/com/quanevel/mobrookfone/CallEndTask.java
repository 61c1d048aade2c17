package com.quanevel.mobrookfone;

import android.content.Context;
import android.os.AsyncTask;

import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.sip.SipManager2;

import org.pjsip.pjsua2.CallInfo;

/**
 * Raw AsyncTask. The work runs off the main thread and uses only the first CallInfo; an empty
 * argument array throws.
 */
public class CallEndTask extends AsyncTask {
    public int count = 0;
    private Context context;

    public CallEndTask(Context context) {
        this.context = context;
    }

    protected String recordCallEnd(CallInfo... params) {
        CallInfo ci = params[0];
        int connectDuration = ci.getConnectDuration().getSec();
        // The call's duration is written to its log row only for calls that stayed connected at least one whole second.
        // getSec truncates, e.g. 0.9 s gives 0.
        if(connectDuration > 0){
            DialFragment.getInstance().updateCallDuration(connectDuration);
        }
        if (MainActivity.sipCall != null)
            MainActivity.sipCall = null;

        if(SipManager2.getInstance() != null) {
            SipManager2.getInstance().setDtmfEnabled(false);
            SipManager2.getInstance().setVideoEnabled(true);
        }
        return "ok";
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void finishTask(String result) {
        // Delegates to the base onPostExecute; "ok" is not used further.
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw execute(ci) hands over an Object[], so its one element is passed on as the CallInfo.
        return recordCallEnd((CallInfo) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) { finishTask((String)result); }

}
