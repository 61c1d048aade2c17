/*
 * Runs the screen for one outgoing SIP voice call made through pjsua2. onCreate reads the number,
 * call-log record and call type from the intent, then sets up the audio mode, proximity wake lock
 * and controls, and places the call through placeCall unless the screen was reopened from its own
 * ongoing notification. Call state arrives as Message objects (what 2 carrying a CallInfo) on the
 * handler published in the static activeHandler; handleMessage either shows an alert for two known
 * failure reasons or passes the info to handleCallState, which drives the status text, ringback
 * tone and call timer. The end button, a remote disconnect and the registration callback reset the
 * UI, broadcast a balance update when the timer ran, and finish, while the back-press dialog hangs
 * up and finishes. The static flags callConnected and holdAllowed and MainActivity.sipCall carry
 * call state between methods and instances.
 */
package com.quanevel.mobrookfone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.Utililties.KeyboardUtils;
import com.quanevel.mobrookfone.utils.ContactUtils;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.interfaces.ToggleCallback;
import com.quanevel.mobrookfone.session.SessionState;
import com.quanevel.mobrookfone.sip.SipConfig;
import com.quanevel.mobrookfone.sip.SipCall;
import com.quanevel.mobrookfone.sip.SipManager;
import com.quanevel.mobrookfone.sip.SipManager2;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * Activity for a single call screen. It is its own Handler.Callback for call-state messages, its
 * own click listener for the mute, hold, speaker and add-contact buttons, and a ToggleCallback so
 * that registration changes can end the call.
 */
public class Call_activity extends Activity implements Handler.Callback, View.OnClickListener, ToggleCallback {
    /**
     * Set in onCreate and cleared in onDestroy; nothing shown here reads it.
     */
    private static Call_activity instance = null; //to check whether the current activity is running
    private final Handler handler = new Handler(this);
    /**
     * Published in onCreate so call-state messages can be posted to this screen; hangUp, endCall
     * and onDestroy set it back to null.
     */
    public static Handler activeHandler = null;
    private LinearLayout speakerButtonLayout, holdButtonLayout, muteButtonLayout, addUserButtonLayout, endCallContainer, endCallButtonLayout;
    private ImageView speakerImage, holdImage, muteImage, addUserImage;
    private Chronometer callTimer; // Timer to be displayed after call is attended
    private LinearLayout optionsLayout;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private ImageView statusImage;
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Static, so it keeps the last CallInfo that came with what 2 across instances; written only
     * in handleMessage.
     */
    private static CallInfo lastCallInfo = null; // last call info received by the handler
    private String phoneNumber, callFrom;
    /**
     * Serializable UserProfile from the "call_log" extra; it supplies the number shown on screen
     * and the extra put into the ongoing notification.
     */
    private UserProfile callLog = null;
    private TextView usernameText;
    private ImageView contactImage;
    private NotificationManager notificationManager;
    private CoordinatorLayout coordinatorLayout;

    private boolean onHold = false; // Flag to check whether the call is currently on hold or not
    private boolean muted = false;
    private boolean speakerOn = false;

    /**
     * Static. It is true from the CONFIRMED state until a disconnect or hang-up, and it gates the
     * mute and hold buttons and the hold broadcast.
     */
    public static boolean callConnected = false; //Flag to check whether the current call is connected or not
    /**
     * Static. Reset to true each time onCreate places a call, and set false by changeHold when an
     * unhold finds nothing to unhold, which then blocks later holds and unholds as well.
     */
    public static boolean holdAllowed = true;

    /**
     * The call created by placeCall. changeHold reads its info and reinvites through it, while
     * hold and hangup go through MainActivity.sipCall.
     */
    private SipCall call = null;
    /**
     * Built by placeCall as the ":port" suffix of the SIP URI.
     */
    private String port = "";

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver updateReceiver;
    public AudioManager audioManager;

    /**
     * Milliseconds since the timer started, updated on every chronometer tick. Above zero at the
     * end of a call means a balance update is broadcast; zero means RESULT_CANCELED.
     */
    private long callDuration = 0;
    KeyboardUtils utils;
    TextView statusText; //TextView to display Text messages during call
    /**
     * Starts as the R.raw.ring player from onCreate; playRingtone swaps it for a player on the
     * default ringtone.
     */
    private MediaPlayer ringtonePlayer = null;
    /**
     * Records whether the ring player was started here, because start and stop run on background
     * threads and check this flag before acting.
     */
    private boolean ringtonePlaying = false;
    /**
     * Gain passed to adjustRxLevel and adjustTxLevel when the call reaches connecting, ringing or
     * confirmed; setMute also restores rxLevel on unmute.
     */
    private float rxLevel = 1.5f;
    private float txLevel = 1.5f;
    App_Sip_On sipApp;
    LinearLayout imageLayout;


    /**
     * Audio mode read in onCreate before MODE_IN_COMMUNICATION is set, so that hangUp and endCall
     * can put it back.
     */
    private int originalAudioMode;
    private int pendingMode = AudioManager.MODE_NORMAL;
    /**
     * Taken from the "call_type" extra. A value of 1 plays the ring locally, hides the controls
     * and enables the ringback in handleCallState; any other value shows the controls and switches
     * to communication mode.
     */
    private int callType = 0;

    /**
     * Shows a modal confirm dialog whose message reads "title:\nmsg". When cancel is true the No
     * button is hidden, so OK is the only way out, and OK always ends the call and finishes the
     * activity.
     */
    private void showAlertDialog(String msg, String title, boolean cancel) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogSignOutView = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
        // Touching outside does not dismiss, so the dialog stays until a button is pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogSignOutView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final TextView dialogTitleText = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
        dialogTitleText.setText(title);
        final TextView dialogMessageText = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        dialogMessageText.setText(title + ":" + "\n" + msg);
        final Button yesButton = (Button) dialog.findViewById(R.id.dialogok_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers this thread through SipManager before hangUp reaches the SIP call.
                SipManager.registerThread();
                // Posted with a zero delay, so hangUp(false) runs on a later pass of the main
                // looper, after the finish below has been requested. hangUp(false) sends the SIP
                // hangup when the network is up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hangUp(false);
                        if (SipManager2.getInstance() != null) {
                            SipManager2.getInstance().setVideoEnabled(true);
                        }
                    }
                }, 0);

                finish();
            }

        });
        Button noButton = (Button) dialog.findViewById(R.id.dialogcancel_button);
        // The back-press dialog passes false and keeps both buttons; the call-alert dialogs from
        // handleMessage pass true.
        if (cancel) {
            noButton.setVisibility(View.GONE);
        } else {
            noButton.setVisibility(View.VISIBLE);
        }

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /* To handle various call states by displaying appropriate messages to the user
    	and to enable controls for the user based on call state.*/
    private void handleCallState(CallInfo ci) {
        // Called from handleMessage for what 2. Every state update re-enables the end button and
        // writes "OnCALL" true to loginPrefs, which resetCallUi sets back to false. Branch order
        // matters: the invite state is tested for DISCONNECTED, CONFIRMED, CONNECTING and CALLING
        // before the last status code is examined.
        endCallButtonLayout.setEnabled(true);
        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("OnCALL", true);
        prefsEditor.commit();
        Log.v("call state", "" + ci.getState());
        try {
            if (ci != null) {
                // Remote or final end. It stops the ringback, clears callConnected, resets the UI
                // and hands the CallInfo to a new CallEndTask built with SessionState's target. It
                // then broadcasts a balance update if the timer ran and finishes without calling
                // hangUp.
                if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
                    endCallButtonLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    stopRingbackTone();
                    callConnected = false;
                    statusText.setText("Call disconnected from other side");

                    resetCallUi();

                    new CallEndTask(SessionState.getInstance().getTarget()).execute(ci);

                    // callDuration is above zero only if CONFIRMED started the timer and at least
                    // one tick has run.
                    if (callDuration > 0) {
                        sendBalanceUpdate(true);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    callDuration = 0;
                    finish();
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
                    endCallButtonLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    stopRingbackTone();
                    startCallTimer();
                    callConnected = true;
                    statusText.setText("Call Answered");
                    SipManager2.getInstance().setDtmfEnabled(true);

                    try {
                        // Each link of the chain is checked for null before the capture device's
                        // levels are set to txLevel and rxLevel. Any exception is only logged, so
                        // the state change still completes.
                        if (call != null && call.getAudioMedia() != null && SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
                    statusText.setText("Connecting");
                    try {
                        if (call != null && call.getAudioMedia() != null && SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CALLING)) {
                    statusText.setText("Calling");
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING) {
                    if (callType == 1) {
                        startRingbackTone();
                    }
                    statusText.setText("Ringing");
                    try {
                        if (call != null && call.getAudioMedia() != null) {
                            call.getAudioMedia().adjustTxLevel(txLevel);
                            call.getAudioMedia().adjustRxLevel(rxLevel);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING || ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PROGRESS) {
                    statusText.setText("Ringing");

                    try {
                        if (call != null && call.getAudioMedia() != null && SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
                    if (callType == 1) {
                        startRingbackTone();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only "on" or "off"; any other string changes nothing. The local AudioManager, taken
     * from the application context, hides the field of the same name.
     */
    private void setSpeaker(String val) {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (val.equals("on")) {
            speakerOn = true;
            audioManager.setSpeakerphoneOn(true);

        } else if (val.equals("off")) {
            speakerOn = false;
            audioManager.setSpeakerphoneOn(false);

        }
    }

    /**
     * "mute" sets the Rx level of the call's audio media to 0, and "unmute" restores rxLevel. If
     * the call or its media is missing, the exception is logged and muted keeps its old value.
     */
    private void setMute(String val) {
        try {
            if (val.equals("mute")) {
                call.getAudioMedia().adjustRxLevel(0f);
                muted = true;
            } else if (val.equals("unmute")) {
                call.getAudioMedia().adjustRxLevel(rxLevel);
                muted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* To show the selected message on the screen by using Snackbar class*/
    private void showSnackbar(String msg) {
        // Shows msg in the coordinator layout, with the text colour resolved through
        // NetworkChecker.appContext, which must already be set.
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Used only for call type 1. It points the pjsua audio devices at the same index pair
     * placeCall selects, then replaces the ring player with a looping player on the device's
     * default ringtone.
     */
    private void playRingtone() {
        if (SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null) {
            try {

                SipManager.endpoint.audDevManager().setPlaybackDev(-2);
                SipManager.endpoint.audDevManager().setCaptureDev(-1);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Each case writes back the mode it just read, so the ringer mode is left as it was; only
        // the log line differs.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp", "Silent mode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp", "Vibrate mode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("MyApp", "Normal mode");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
        }

        // A player that is already looping and playing is stopped and released first, so two
        // players never ring at once.
        if (ringtonePlayer != null && ringtonePlayer.isLooping() && ringtonePlayer.isPlaying()) {
            ringtonePlayer.setLooping(false);
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
            ringtonePlaying = false;
        }

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // The ring player prepared in onCreate is let go before it is replaced.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
        }
        // MediaPlayer.create returns null when the URI cannot be played. The checks below then
        // throw inside the try, and the catch leaves ringtonePlaying false.
        ringtonePlayer = MediaPlayer.create(getApplicationContext(), notification);
        try {
            if (!ringtonePlayer.isLooping() && !ringtonePlayer.isPlaying()) {
                // Lollipop and later route the ring through AudioAttributes (game usage, music
                // content); older releases use STREAM_MUSIC.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    ringtonePlayer.setAudioAttributes(audioAttributes);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                ringtonePlayer.start();
                // Looping is set after start, and ringtonePlaying marks the player so
                // startRingbackTone will not start it a second time.
                ringtonePlayer.setLooping(true);
                ringtonePlaying = true;

            }
        } catch (Exception e) {
            ringtonePlaying = false;
            e.printStackTrace();
        }
    }

    /**
     * Posts an ongoing notification with id 1 that reopens this activity SINGLE_TOP with the same
     * number and call log plus "notification" = true; onCreate uses that extra to skip placing a
     * second call. callLog must be non-null here, and onDestroy removes the notification with
     * cancelAll.
     */
    private void showCallNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, Call_activity.class);
        intent.putExtra("islocalextention", false);
        intent.putExtra("phno", callLog.getNumber());
        intent.putExtra("call_log", callLog);
        intent.putExtra("notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with request code 0 makes each new call overwrite the extras of an
        // existing pending intent instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker("Calling");
        builder.setContentTitle("mobrookfone");
        builder.setContentText("Calling..");
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_launcher);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }
        Notification notification = builder.build();

        notificationManager.notify(1, notification);
    }

    /**
     * Builds, but does not register, the receiver for the "...Call_activity.REQUEST_UPDATE"
     * action; onStart registers it and onDestroy unregisters it. An "Updation" value of true puts
     * a connected call on hold, and false or missing takes it off hold. Each acts only when the
     * hold state differs and mirrors the hold button's steps.
     */
    private void createUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getBooleanExtra("Updation", false)) {
                    if (callConnected && !onHold) {
                        holdImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.blue_calling));
                        onHold = true;
                        muteButtonLayout.setEnabled(false);
                        changeHold("hold");
                    }
                } else {
                    if (callConnected && onHold) {
                        holdImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.grey_dark));
                        onHold = false;
                        muteButtonLayout.setEnabled(true);
                        changeHold("unhold");
                    }
                }

            }
        };
    }

    /**
     * Runs on a new thread so handleCallState is not held up. It starts the ring player only when
     * the player exists, is not marked as playing, and is neither looping nor playing.
     */
    private void startRingbackTone() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (ringtonePlayer != null && !ringtonePlaying) {
                        if (!ringtonePlayer.isLooping() && !ringtonePlayer.isPlaying()) {
                            ringtonePlayer.start();
                            ringtonePlayer.setLooping(true);
                            ringtonePlaying = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on a new thread and stops and releases the ring player only if it was started here and
     * is still playing; otherwise nothing happens.
     */
    private void stopRingbackTone() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (ringtonePlayer != null && ringtonePlaying && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                        ringtonePlayer.release();
                        ringtonePlaying = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    //region Outgoing Call
    public void placeCall() {
        // An outgoing call needs both a SipManager2 instance and its SIP account. Without
        // either, the user is asked to re-register and the activity finishes before any call
        // object exists.
        if (SipManager2.getInstance() != null && SipManager2.getInstance().getAccount() != null) {
            // Registers this thread through SipManager before the pjsua2 call objects below are
            // created.
            SipManager.registerThread();
            call = new SipCall(SipManager2.getInstance().getAccount(), 0);
            CallOpParam prm = new CallOpParam();

            CallSetting opt = prm.getOpt();
            // One audio stream and no video are offered.
            opt.setAudioCount(1);
            opt.setVideoCount(0);


            SipConfig config = null;
            if (SipManager2.getInstance() != null) {
                config = SipManager2.getInstance().getConfig();
            }

            // Without a config, the domain stays empty and the port stays "-".
            String domain = "";
            port = "-";

            if (config != null) {
                domain = config.getSwitchIp();
                port = config.getSwitchPort();
            }

            // Worked example: a switch port of "0" becomes "5060" and then ":5060", giving
            // sip:<number>@<domain>:5060. A port such as "5080" is kept as is and becomes ":5080".
            if (port.equals("0")) {
                port = "5060";
            } else {
                port = port;
            }
            if (port.equals("0")) {
                port = "";
            } else {
                port = ":" + port;
            }

            String sip_url;
            // By this point port always starts with ":", so the URI takes the second form.
            if (port.equals("")) {
                sip_url = "sip:" + phoneNumber + "@" + domain;
            } else {
                sip_url = "sip:" + phoneNumber + "@" + domain + port;
            }


            // A call is placed only when MainActivity.sipCall is empty. Otherwise no INVITE is
            // sent, and the screen stays up while the existing call is left in place.
            if (MainActivity.sipCall == null) {
                try {
                    // The CallOpParam is stored in App_Sip_On before the call is made.
                    App_Sip_On.getInstance().setCallOpParam(prm);
                    if (SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null) {
                        // Selects the playback and capture device indices on the pjsua audio
                        // device manager before the call starts its media.
                        SipManager.endpoint.audDevManager().setPlaybackDev(-2);
                        SipManager.endpoint.audDevManager().setCaptureDev(-1);
                    }
                    call.makeCall(sip_url, prm);

                    // Published only after makeCall returns, so hangUp, endCall and the hold path
                    // of changeHold act on this call through MainActivity.sipCall.
                    MainActivity.sipCall = call;
                    SipManager2.getInstance().setDtmfEnabled(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    // No call exists, so the screen does not stay on Calling.
                    finish();
                }


            }

        } else {
            Toast.makeText(this, "Please Re-register to connect call ", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    //endregion

    @Override
    public void onStateChanged(Context context, final boolean registered) {
        // Called through the registration listener set in onCreate. A registered value of true
        // ends the call through endCall; false does nothing.
        if (registered) {
            endCall();
        }
    }

    /**
     * Works only on the first media entry of the call info, and if getInfo throws, the request is
     * dropped silently. "hold" asks MainActivity.sipCall to hold when that media is active and
     * holds are allowed; "unhold" reinvites through call when that media is audio, allowed and not
     * active.
     */
    protected void changeHold(String val) {
        CallInfo ci = null;
        try {
            ci = call.getInfo();
        } catch (Exception e) {
            return;
        }
        try {
            CallMediaInfo cmInfo = ci.getMedia().get(0);
            if (val.equals("hold")) {
                if (cmInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && holdAllowed) {
                    // CallOpParam(true) starts from the pjsua2 default call settings.
                    CallOpParam prm = new CallOpParam(true);
                    MainActivity.sipCall.setHold(prm);
                }
            } else if (val.equals("unhold")) {
                if (cmInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && holdAllowed
                        && cmInfo.getStatus() != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {

                    CallOpParam prm = new CallOpParam();
                    CallSetting opt = prm.getOpt();
                    opt.setAudioCount(1);
                    opt.setVideoCount(0);
                    // The unhold flag is set from the enum and then overwritten with 1 on the next
                    // line, so 1 is the flag value the reinvite carries.
                    opt.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                    prm.getOpt().setFlag(1);
                    call.reinvite(prm);
                } else {
                    // Any other unhold case (media still active, media not audio, or holds already
                    // disallowed) disables hold until the next onCreate places a call.
                    holdAllowed = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hangs up the call, resets the call UI, requests a balance update when the call
     * had a duration and finishes the activity.
     */
    public void endCallAndReset(final boolean hangUp) {
        // The hang-up itself is posted, so resetCallUi, the balance broadcast and the finish
        // request all run before it, and hangUp then finishes again. The argument passes straight
        // to hangUp as skipStackHangup, so false sends the SIP hangup.
        try {
            SipManager.registerThread();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCallButtonLayout.setEnabled(false);
                    hangUp(hangUp);

                    if (SipManager2.getInstance() != null) {
                        SipManager2.getInstance().setVideoEnabled(true);
                    }


                }
            }, 0);
            endCallButtonLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // resetCallUi stops the chronometer, but callDuration keeps its last tick value for
            // the check below.
            resetCallUi();

            if (callDuration > 0) {
                sendBalanceUpdate(true);
            } else {
                setResult(RESULT_CANCELED);
            }
            // Zeroed so that a later ending path on the same instance does not broadcast a second
            // balance update.
            callDuration = 0;

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Used to start the call timer when the call is successfully placed or got successfully. */
    public void startCallTimer() {
        // Hides the status text and shows the chronometer. Its tick listener stores callDuration
        // and formats the text itself instead of using the default format.
        statusText.setVisibility(View.GONE);
        callTimer.setVisibility(View.VISIBLE);
        callTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chrono) {
                // Worked example: 3,725,000 ms gives h = 1, m = 125,000 / 60,000 = 2 and s = 5,000
                // / 1000 = 5, shown as "01:02:05".
                long time = SystemClock.elapsedRealtime() - chrono.getBase();

                callDuration = time;

                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;

                // Each field is padded to two digits; hours from 100 upward show with more digits.
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";

                chrono.setText(hh + ":" + mm + ":" + ss);
            }
        });
        // The base is set to now just before start, so the duration counts from the moment the
        // call was answered.
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    /* Common method used for ending the current running call, restoring the audio mode,
        releasing the wake lock and finishing the activity. */
    public void hangUp(boolean skipStackHangup) {
        // The audio mode goes back to the one saved in onCreate before anything else is torn down.
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
        }
        // Clearing the published handler and callConnected first means later state messages no
        // longer reach this screen and the buttons treat the call as over.
        activeHandler = null;
        callConnected = false;
        if (SipManager2.getInstance() != null) {
            SipManager2.getInstance().setDtmfEnabled(false);
        }
        // Call type 1 stops the ringback here, and again below when a SIP call exists. The second
        // stop does nothing, because stopRingbackTone checks ringtonePlaying.
        if (callType == 1) {
            stopRingbackTone();
        }
        if (MainActivity.sipCall != null) {
            CallOpParam prm = new CallOpParam();
            if (callType == 1) {
                stopRingbackTone();
            }

            // With skipStackHangup false and the network up, the call is hung up with status
            // DECLINE; with no network, only a snackbar is shown. In both cases the same
            // CallOpParam and call are then handed to App_Sip_On.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                if (NetworkChecker.getInstance(this).isNetworkAvailable()) {
                    if (!skipStackHangup) {
                        MainActivity.sipCall.hangup(prm);
                    }
                } else {
                    showSnackbar("No Internet Connection");
                }

                App_Sip_On.getInstance().setSipEnabled(true);
                App_Sip_On.getInstance().setCallOpParam(prm);
                App_Sip_On.getInstance().setSipListener(MainActivity.sipCall);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Releasing the proximity lock stops the sensor from blanking the screen after the call.
        releaseWakeLock();

        // The mode is restored once more through a fresh AudioManager, and the speaker is forced
        // off so the next screen does not inherit speakerphone.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setMode(originalAudioMode);
        am.setSpeakerphoneOn(false);

        finish();
    }

    /* Used to reset the UI for the completed or interrupted call. */
    public void resetCallUi() {

        // Only calls started from the call-log view trigger onHangupComplete(true), which has an
        // empty body. The "OnCALL" flag is then cleared and the chronometer is stopped, zeroed and
        // hidden, while callDuration is left unchanged.
        if (callFrom != null && callFrom.equalsIgnoreCase("from_callogview")) {
            onHangupComplete(true);
        }

        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("OnCALL", false);
        // commit writes synchronously, so the flag is stored before the activity finishes.
        prefsEditor.commit();
        callTimer.stop();
        callTimer.setText("00:00:00");
        callTimer.setVisibility(View.GONE);

    }

    /* Broadcasts a balance update request. */
    public void sendBalanceUpdate(boolean force) {
        // Sends a local broadcast with the DialActivity REQUEST_UPDATE action and the force value
        // under "Balance"; only receivers registered with LocalBroadcastManager in this process
        // see it.
        Intent balanceUpdate = new Intent("com.quanevel.mobrookfone.DialActivity.REQUEST_UPDATE");
        balanceUpdate.putExtra("Balance", force);
        localBroadcastManager.sendBroadcast(balanceUpdate);
    }

    /**
     * Hangs up the call from a posted task, resets the call UI, requests a balance
     * update when the call had a duration and finishes the activity.
     */
    public void endCall() {
        // Unlike endCallAndReset, the posted task does its own teardown without calling hangUp. It
        // attempts the SIP hangup whenever the network is up and enables SIP in App_Sip_On only
        // after that hangup call returns. It does not release the wake lock or reset the speaker;
        // onDestroy covers the wake lock.
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (audioManager != null) {
                        audioManager.setMode(originalAudioMode);
                    }
                    endCallButtonLayout.setEnabled(false);

                    activeHandler = null;
                    callConnected = false;
                    if (SipManager2.getInstance() != null) {
                        SipManager2.getInstance().setDtmfEnabled(false);
                    }
                    if (MainActivity.sipCall != null) {
                        CallOpParam prm = new CallOpParam();
                        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                        try {
                            if (NetworkChecker.getInstance(sipApp).isNetworkAvailable()) {
                                MainActivity.sipCall.hangup(prm);
                                App_Sip_On.getInstance().setSipEnabled(true);
                            } else {
                                showSnackbar("No Internet Connection");
                            }

                            App_Sip_On.getInstance().setCallOpParam(prm);
                            App_Sip_On.getInstance().setSipListener(MainActivity.sipCall);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (SipManager2.getInstance() != null) {
                        SipManager2.getInstance().setVideoEnabled(true);
                    }

                    finish();


                }
            }, 0);
            endCallButtonLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetCallUi();

            if (callDuration > 0) {
                sendBalanceUpdate(true);
            } else {
                setResult(RESULT_CANCELED);
            }
            callDuration = 0;

            // finish is requested here and again by the posted task, which runs after this method
            // returns.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty body; resetCallUi calls it with true for calls started from the call-log view.
     */
    public void onHangupComplete(boolean balanceEmpty) {

    }

    /**
     * Acquire a {@link android.os.PowerManager.WakeLock} to prevent
     * the phone from sleeping while in the call.
     */
    public void acquireWakeLock() {
        // The lock is created once and then reused. PROXIMITY_SCREEN_OFF turns the screen off
        // while the sensor is covered, and the lock is held without a timeout until
        // releaseWakeLock runs from hangUp, the add-contact button or onDestroy.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "incall");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Release the {@link android.os.PowerManager.WakeLock}.
     */
    public void releaseWakeLock() {
        // The isHeld check lets this run several times, for example from hangUp and then
        // onDestroy, without releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    //  Handler methods
    @Override
    public boolean handleMessage(Message msg) {
        // Every message is assumed to carry a CallInfo in obj, which is cast and its last reason
        // read before what is checked. Two exact reason texts (case ignored) open a one-button
        // alert and stop there, so that state never reaches handleCallState. Only what 2 is
        // handled; any other value returns false, so the Handler treats it as unhandled.
        CallInfo ci = (CallInfo) msg.obj;

        String lastReason = ci.getLastReason();
        // true hides the dialog's No button, leaving only OK, which ends the call.
        boolean cancel = true;
        if (lastReason != null && lastReason.equalsIgnoreCase("Call Limit Exceeded, Please contact your Provider.")) {
            showAlertDialog("Call Limit Exceeded, Please contact your Provider.", "Call Alert", cancel);
            return true;
        } else if (lastReason != null && lastReason.equalsIgnoreCase("Invalid IP or IP Updated , Please Re-Register through Settings_fragment")) {
            showAlertDialog("Invalid IP or IP Updated , Please Re-Register through Settings_fragment", "Call Alert", cancel);
            return true;
        }
        switch (msg.what) {
            case 2:
                lastCallInfo = ci;
                handleCallState(ci);
                break;

            default:
                return false;
        }
        return true;
    }

    //region Basic Activity methods
    @Override
    public void onBackPressed() {
        // Back does not leave the screen directly and super is not called. The dialog asks first:
        // OK hangs up and finishes, while Cancel only closes the dialog.
        showAlertDialog("Do You Want to End this Call?", "End Call", false);

    }

    @Override
    public void onClick(View v) {
        // Dispatches the four control buttons by view id; the end button has its own listener set
        // in onCreate.
        switch (v.getId()) {
            case R.id.adduserbutton_layout:
                // The proximity lock is released first so the sensor does not blank the screen
                // while the contact editor is open. Nothing here acquires it again.
                releaseWakeLock();
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/contact");
                intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
                // Opens the system contact-insert screen with an empty name and phone, using
                // request code 0.
                startActivityForResult(intent, 0);
                break;
            case R.id.mutebutton_layout:
                if (callConnected) {
                    // Mute and hold lock each other out: muting disables the hold button and
                    // holding disables the mute button, and each is re-enabled when undone.
                    if (muted) {
                        muteImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.grey_dark));
                        holdButtonLayout.setEnabled(true);
                        setMute("unmute");
                    } else {
                        muteImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.blue_calling));
                        holdButtonLayout.setEnabled(false);
                        setMute("mute");
                    }
                } else {
                    Toast.makeText(this, "Mute can be enabled after Call is Answered.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.holdbutton_layout:
                if (callConnected) {
                    // The REQUEST_UPDATE receiver runs these same hold and unhold steps.
                    if (!onHold) {
                        holdImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.blue_calling));
                        onHold = true;
                        muteButtonLayout.setEnabled(false);
                        changeHold("hold");
                    } else {
                        holdImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.grey_dark));
                        onHold = false;
                        muteButtonLayout.setEnabled(true);
                        changeHold("unhold");
                    }
                } else {
                    Toast.makeText(this, "Hold can be enabled after Call is Answered.", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.speakerbuttton_layout:
                // The speaker works before the call is answered; only mute and hold wait for
                // callConnected.
                if (speakerOn) {
                    speakerImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.grey_dark));

                    setSpeaker("off");
                } else {
                    speakerImage.setColorFilter(android.support.v4.content.ContextCompat.getColor(NetworkChecker.appContext, R.color.blue_calling));

                    setSpeaker("on");
                }
                break;
        }

    }

    /**
     * Step order matters. The handler is published first so early state messages reach this
     * instance, the original audio mode is saved before it changes, and the ring player, views and
     * call type are set before playRingtone and placeCall use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        activeHandler = handler;
        instance = this;
        setContentView(R.layout.call_activity);


        // Registers this activity for onStateChanged calls. MainActivity.getInstance must be
        // non-null here, and onDestroy clears the listener.
        MainActivity.getInstance().setRegistrationListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sipApp = (App_Sip_On) getApplication();
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Each extra is optional. "phno" is the number dialed, "call_log" the UserProfile shown
        // and notified, "call_from" selects the call-log hang-up hook, and "call_type" picks local
        // ringing.
        if (getIntent().hasExtra("phno")) {
            phoneNumber = (getIntent().getExtras().getString("phno"));
        }
        if (getIntent().hasExtra("call_log")) {
            callLog = (UserProfile) getIntent().getExtras().getSerializable("call_log");
        }
        if (getIntent().hasExtra("call_from")) {
            callFrom = (getIntent().getExtras().getString("call_from"));
        }

        if (getIntent().hasExtra("call_type")) {
            callType = (getIntent().getExtras().getInt("call_type"));
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        //initialize audiomanager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Saved before MODE_IN_COMMUNICATION is set below.
        originalAudioMode = audioManager.getMode();

        try {
            // This player rings only for call type 1, until playRingtone replaces it. A failure
            // leaves the field null, and the ring methods then skip it.
            ringtonePlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring);
        } catch (Exception e) {
            e.printStackTrace();
        }

        utils = new KeyboardUtils();
        usernameText = (TextView) findViewById(R.id.text_username);

        contactImage = (ImageView) findViewById(R.id.image_from);
        imageLayout = (LinearLayout) findViewById(R.id.img_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.callingcoordinatorLayout);
        statusImage = (ImageView) findViewById(R.id.statusImageview);
        // The status icon shows whether MainActivity reports contacts as synced.
        if(MainActivity.getInstance()!=null && MainActivity.getInstance().getContactsSynced()){
            statusImage.setImageResource(R.drawable.active);

        }else{
            statusImage.setImageResource(R.drawable.inactive);
        }
        // The shown name falls back from the contact's display name, to the call-log number, to
        // "Unknown". With no number, the contact image keeps whatever the layout sets.
        String name = "Unknown";
        if (callLog != null) {
            if (callLog.getNumber() != null && !callLog.getNumber().equalsIgnoreCase("")) {
                Contact contact = ContactUtils.lookupContact(this, callLog.getNumber());
                name = callLog.getNumber();

                if (contact != null) {
                    if (contact.getName() != null && !contact.getName().equalsIgnoreCase("")) {
                        name = contact.getName();
                    }
                    if (contact.getPhoto() != null) {
                        contactImage.setImageBitmap(contact.getPhoto());
                    } else {
                        contactImage.setImageResource(R.drawable.ic_contact_user1);
                    }
                } else {
                    contactImage.setImageResource(R.drawable.ic_contact_user1);
                }

            }
        }
        usernameText.setText(name);

        // endCallButtonLayout and endCallContainer are the same endcall_layout view, so hiding the
        // container for call type 1 also hides the end button.
        endCallButtonLayout = (LinearLayout) findViewById(R.id.endcall_layout);
        holdButtonLayout = (LinearLayout) findViewById(R.id.holdbutton_layout);
        holdButtonLayout.setOnClickListener(this);
        muteButtonLayout = (LinearLayout) findViewById(R.id.mutebutton_layout);
        muteButtonLayout.setOnClickListener(this);
        speakerButtonLayout = (LinearLayout) findViewById(R.id.speakerbuttton_layout);
        speakerButtonLayout.setOnClickListener(this);
        addUserButtonLayout = (LinearLayout) findViewById(R.id.adduserbutton_layout);
        addUserButtonLayout.setOnClickListener(this);

        optionsLayout = (LinearLayout) findViewById(R.id.options_layout1);
        endCallContainer = (LinearLayout) findViewById(R.id.endcall_layout);
        speakerImage = (AppCompatImageView) findViewById(R.id.speakerimageview);
        holdImage = (AppCompatImageView) findViewById(R.id.holdimageview);

        muteImage = (AppCompatImageView) findViewById(R.id.muteimageview);
        addUserImage = (AppCompatImageView) findViewById(R.id.adduserbutton);
        statusText = (TextView) findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) findViewById(R.id.chronometer);
	    /* Call type 1 rings locally and hides the call controls; any other type shows them */
        if (callType == 1) {
            // Both branches register this thread with SipManager before any SIP or audio-device
            // work; only the branch for other types switches to MODE_IN_COMMUNICATION.
            SipManager.registerThread();
            optionsLayout.setVisibility(View.GONE);
            endCallContainer.setVisibility(View.GONE);
            playRingtone();
        } else {
            SipManager.registerThread();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            optionsLayout.setVisibility(View.VISIBLE);
            endCallContainer.setVisibility(View.VISIBLE);
        }


        // Worked example: a model "SM-J700F" splits into "SM" and "J700F"; the second part starts
        // with 'J', so rxLevel is set to 1.5. A model without a hyphen that contains "Lenovo" sets
        // both levels.
        String deviceName = Build.MODEL;
        if (deviceName != null && deviceName.contains("-")) {
            String[] names = deviceName.split("-");
            if (names != null && names.length > 1 && names[1].length() > 0) {
                if (names[1].charAt(0) == 'J' || names[1].charAt(0) == 'j') {
                    rxLevel = 1.5f;
                } else if (names[1].charAt(0) == 'A' || names[1].charAt(0) == 'A') {
                    txLevel = 1.5f;
                    rxLevel = 1.5f;
                }
            }

        } else if (deviceName != null && deviceName.contains("Lenovo")) {
            txLevel = 1.5f;
            rxLevel = 1.5f;
        }
        // The end button ends the call through endCallAndReset(false), which sends the SIP hangup.
        endCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SipManager.registerThread();
                    endCallAndReset(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        statusText = (TextView) findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) findViewById(R.id.chronometer);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    /*Create the receiver for call information updates*/
        createUpdateReceiver();

        // A call is placed only when the network is up and the intent did not come from this
        // screen's own notification; reopening from the notification only rebuilds the screen.
        // Without network, no call is placed and the screen stays open showing a snackbar.
        if (NetworkChecker.getInstance(sipApp).isNetworkAvailable()) {
            if (!getIntent().hasExtra("notification")) {

                callTimer.setText("00:00:00");
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                SipManager.registerThread();
                placeCall();
                // holdAllowed is reset after placeCall, so a disallow left over from an earlier
                // call does not carry over.
                holdAllowed = true;
                setSpeaker("off");
                speakerOn = false;
                showCallNotification();
            }
        } else {
            showSnackbar("No Internet Connection");
        }
        // The wake lock is acquired even when no call was placed.
        acquireWakeLock();

    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate and onStart set up. It releases the ring player, sets MODE_NORMAL
        // with the speaker off, cancels notifications, unregisters the receiver, detaches the
        // pjsua sound device and clears the registration listener.
        super.onDestroy();
        instance = null;
        activeHandler = null;
        if (ringtonePlayer != null) {
            ringtonePlaying = false;
            ringtonePlayer.release();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.abandonAudioFocus(null);
        }

        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not only id 1.
            notificationManager.cancelAll();
        }
        // The far end's hangup finishes the screen without hangUp, so the proximity lock goes here.
        releaseWakeLock();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        if (SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null) {
            // setNoDev detaches pjsua from any sound device once the call screen is gone.
            SipManager.endpoint.audDevManager().setNoDev();
        }

        // MainActivity.getInstance must still be non-null here; registered goes back to false,
        // matching the true set in onStart.
        MainActivity.getInstance().setRegistrationListener(null);
        App_Sip_On.registered = false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the voice-call stream and show the system volume UI. Any other key
        // returns false and super is not called.
        boolean retValue = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            default:
                retValue = false;
                break;
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        // Lets the call screen appear over the lock screen and wake the display each time it
        // resumes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onDestroy, and the receiver object must
        // already exist from onCreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.quanevel.mobrookfone.Call_activity.REQUEST_UPDATE"));
        App_Sip_On.registered = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
