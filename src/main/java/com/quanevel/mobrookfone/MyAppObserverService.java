/*
 * Runs as a started service that relays SIP events to the main screen's handler. Call state
 * changes go out as message 2 carrying the call's info, registration results as message 5 carrying
 * a ServiceMessage, and any other handled message is forwarded with its what and obj unchanged.
 * onStartCommand reads the saved logout status and, for a logged-in user, takes or creates the
 * SipManager2 singleton, marks it ready and initializes or reinitializes the SIP manager depending
 * on the start action. The start intent is kept so onRegState can copy its action into the message
 * and then reset it to "-". A logged-out status stops the service instead.
 */
package com.quanevel.mobrookfone;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quanevel.mobrookfone.data.ServiceMessage;
import com.quanevel.mobrookfone.sip.SipCall;
import com.quanevel.mobrookfone.sip.SipCallback;
import com.quanevel.mobrookfone.sip.SipManager;
import com.quanevel.mobrookfone.sip.SipManager2;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class MyAppObserverService extends Service implements Handler.Callback, SipCallback {
    private static MyAppObserverService instance = null;
    /**
     * Shared static reference to the current call; onCall clears it once the call reports the
     * disconnected state.
     */
    public static SipCall activeCall = null;
    private SipManager2 sipManager = null;
    public SipManager manager = null;
    private SharedPreferences logoutPrefs = null;
    private Intent startIntent = null;

    @Override
    public void onCall(SipCall call) {
        // Stays null if getInfo throws, in which case message 2 is still sent, with a null obj.
        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Handler h = MainActivity.handler;
        // Sent before the state check, so the main screen also receives the final disconnected
        // state.
        if(h != null) Message.obtain(h, 2, ci).sendToTarget();

        if(ci != null) {
            if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                activeCall = null;
            }
        }
    }

    @Override
    public void onRegState(pjsip_status_code code, String reason, int expiration) {
        String text = "";

        // An expiration of 0 marks an unregistration, e.g. code 200 with expiration 0 gives
        // "Unregistration successful".
        if (expiration == 0) text += "Unregistration";
        else text += "Registration";

        // Any 2xx code counts as success, since 200/100 and 202/100 both give 2.
        if(code.swigValue()/100 ==2) text += " successful";
        else if(code.swigValue()==408){
            // 408 replaces the whole text, so the registration state check below sees exactly "408".
            text = "408";
        } else if (code.swigValue() == 412 || (reason != null &&  reason.equalsIgnoreCase("call Limit exceeded."))) {
            // The reason is appended with no separator after "Registration" or "Unregistration".
            text += reason;
        } else if(code.swigValue()==403){
            text += reason;
        }else text += " failed: " + reason;

        ServiceMessage message = new ServiceMessage();
        message.setRegStatus(text);
        // The numeric code travels as a string next to the text, so the receiver can branch on the
        // code itself.
        String updatedSwigVal = code.swigValue()+"";
        if (updatedSwigVal!=null){

            message.setSwigValue(updatedSwigVal);
        }
        Log.e("regstate","================>>>>>>"+message.getRegStatus());
        // The action is copied here, before the reset further down, so the receiver sees the
        // action the service was started with.
        if(startIntent!=null) {
            if (startIntent.getAction() != null) {
                message.setIntentAction(startIntent.getAction());
            }
        }
        Message msg = null;
        Handler h = null;
        // Both branches build the same message 5; msg stays null when there is no handler, and
        // nothing is sent.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().getLoginInProgress()) {
            if (MainActivity.handler != null) {
                h = MainActivity.handler;
                msg = Message.obtain(h, 5, message);
            }
        } else {
            if (MainActivity.handler != null) {
                h = MainActivity.handler;
                msg = Message.obtain(h, 5, message);
            }
        }

        // The registration state depends on the exact text. Only the two success strings and "408"
        // map to REGD/UNREGD. Everything else, including a failed unregistration, becomes "v".
        if(text.equals("Registration successful")) SipManager2.getInstance().setRegistrationState("REGD");
        else if(text.equals("Unregistration successful") || text.equals("408")) SipManager2.getInstance().setRegistrationState("UNREGD");
        else SipManager2.getInstance().setRegistrationState("v");

        // Each of these two actions is reset to "-" after one registration result, so later
        // callbacks carry "-" as their action.
        if(startIntent!=null && startIntent.getAction()!=null && startIntent.getAction().equals("dont_call_app_init")){
            startIntent.setAction("-");
        } else {
            if(startIntent!=null && "from_login_activity".equals(startIntent.getAction())){
                startIntent.setAction("-");
            }
        }
        // Sent only after the registration state and the action reset are done.
        if (msg != null) {
            msg.sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Handler h = MainActivity.handler;
        // Re-posted to the main handler with the same what and obj; returning true marks the
        // message as handled.
        if(h != null) Message.obtain(h, msg.what, msg.obj).sendToTarget();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through startService.
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for onRegState, which reads and resets its action.
        startIntent = intent;
        logoutPrefs = getSharedPreferences("app_logout_settings",MODE_PRIVATE);

        String previousStatus = "";
        // A missing key leaves the status empty, so neither branch below runs and the service just
        // returns.
        if(logoutPrefs.contains("app_logout_status")){
            previousStatus = logoutPrefs.getString("app_logout_status","");
        }
        if(previousStatus.equals("logged_in")) {
            if (SipManager2.getInstance() != null) {
                // A restart with this action and an existing manager changes nothing.
                if (intent.getAction() != null && intent.getAction().equals("restarting_service_using_alaram_manager")){

                } else {
                    instance = this;
                    MainActivity.isForeground = false;
                    sipManager = SipManager2.getInstance();

                    sipManager.setReady(true);
                    manager = sipManager.getManager();

                    Log.v("DF1 MyAppObService","1");
                    // With an existing manager, only these two actions trigger init. Any other
                    // action just marks it ready and takes the manager.
                    if ("from_login_activity".equals(intent.getAction())){
                        Log.v("DF1 MyAppObService","2 : \t " + getFilesDir().getAbsolutePath());
                        // A start from login initializes the manager with the app's private files
                        // directory.
                        manager.initWithDirectory(this, getFilesDir().getAbsolutePath());
                    } else if ("dont_call_app_init".equals(intent.getAction())) {
                        Log.v("DF1 MyAppObService","3");
                        manager.reinitialize(this);
                    }
                }
            } else {
                Log.v("DF1 MyAppObService","4");
                if (SipManager2.getInstance() == null) {
                    sipManager = new SipManager2();

                    if (sipManager.isRegistered()) {
                        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                            try {
                                Log.v("DF1 MyAppObService","5");
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    instance = MyAppObserverService.this;
                    MainActivity.isForeground = false;
                    sipManager.setReady(true);
                    manager = sipManager.getManager();
                    Log.v("DF1 MyAppObService","6");
                    // A freshly created SipManager2 is always initialized with the files
                    // directory, whatever the action.
                    manager.initWithDirectory(this,getFilesDir().getAbsolutePath());
                }
            }
        } else if(previousStatus.equals("logged_out")){
          MyAppObserverService.this.stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new starts are pending.
        return START_NOT_STICKY;
    }
}
