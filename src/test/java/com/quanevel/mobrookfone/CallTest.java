/*
 * Places calls from a logged-in dial pad against the SIP switch that Host runs, covering ringing,
 * answer, hangup from either end, the in-call controls and a phone-state broadcast that holds the
 * call. Checks read the call screen's views, the first media status of the static
 * MainActivity.sipCall, the switch's call count and last media direction, and the call log
 * database. The static call fields and the switch outlive each test, so endCalls hangs up
 * everything after each one and waits until sipCall is null.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;

import org.junit.After;
import org.junit.Test;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** An outgoing call from the dial pad, its controls, and a GSM call during it. */
public class CallTest extends AppTest {

    /**
     * Dials, taps call, then waits first for Call_activity to be on top and then for the static
     * callConnected flag, so callers receive a connected call.
     */
    private Call_activity call(MainActivity main, String number) {
        dial(main, number);
        main.findViewById(R.id.btn_calllayout).performClick();
        host.runUntil("the call screen", () -> host.top() instanceof Call_activity);
        Call_activity call = (Call_activity) host.top();
        host.runUntil("the answer", () -> Call_activity.callConnected);
        return call;
    }

    /** Whether the app's call has the media status it reached through its re-INVITE's answer. */
    private static boolean media(pjsua_call_media_status status) {
        // Any exception, such as no call or no media entry yet, counts as no match, so runUntil
        // keeps stepping instead of failing.
        try {
            // Only the first media entry is read: LOCAL_HOLD after a hold, ACTIVE after it is
            // released.
            return MainActivity.sipCall.getInfo().getMedia().get(0).getStatus() == status;
        } catch (Exception e) {
            return false;
        }
    }

    /** A call a failed test leaves up is ended from the switch, so the next test starts idle. */
    @After
    public void endCalls() {
        // Hangs up from the switch side, the same path that theFarEndHangingUpEndsTheCall uses.
        Host.sipSwitch.hangUpAll();
        host.runUntil("no call", () -> MainActivity.sipCall == null);
    }

    private List<UserProfile> callLog() {
        // The application is the context, so this still works after the call screen is gone. The
        // database is closed after each read because runUntil may poll this many times.
        CallLogDao dao = new CallLogDao(host.app);
        dao.open();
        List<UserProfile> logs = dao.getRecentCallLogs("alice");
        dao.closeDatabase();
        return logs;
    }

    @Test
    public void aCallRingsIsAnsweredAndItsDurationIsLogged() {
        MainActivity main = loggedIn();
        dial(main, "4412");
        main.findViewById(R.id.btn_calllayout).performClick();
        host.runUntil("the call screen", () -> host.top() instanceof Call_activity);
        Call_activity call = (Call_activity) host.top();
        // The newest entry, get(0), is already logged once the call screen is on top, before any
        // answer.
        assertEquals("4412", callLog().get(0).getNumber());
        host.runUntil("ringing", () -> text(call, R.id.text_callstatus).equals("Ringing"));
        host.runUntil("the answer", () -> text(call, R.id.text_callstatus).equals("Call Answered"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer).getVisibility());
        // Wall-clock time 1.5 s ahead; stepping until it has passed keeps the call up for more
        // than a second, so the logged duration is above 0.
        long talk = System.currentTimeMillis() + 1500;
        host.runUntil("a second of talk", () -> System.currentTimeMillis() > talk);
        // Sets the balance label to "Bal:-" before the hangup, so the last wait passes only when
        // the balance text is set again.
        main.showBalance("Bal:-", true);

        call.findViewById(R.id.endcall_layout).performClick();

        host.runUntil("the dial pad", () -> host.top() == main);
        // The switch's active count drops to 0 once the app's hangup reaches it.
        host.runUntil("the far end's goodbye", () -> Host.sipSwitch.getActiveCalls() == 0);
        // The duration is written after the call ends, so it is polled, not read once.
        host.runUntil("the duration in the log", () -> callLog().get(0).getCallDuration() > 0);
        host.runUntil("the balance", () -> text(main, R.id.balance_textview).equals("Bal:12.50"));
    }

    @Test
    public void anEmptyNumberTakesTheLastDialledOne() {
        MainActivity main = loggedIn();
        // With an empty field and nothing dialled before, tapping call shows this snackbar and
        // places no call.
        main.findViewById(R.id.btn_calllayout).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertEquals("Please Enter PhoneNumber along with Country code", snackbar(main));

        Call_activity call = call(main, "5550");
        call.findViewById(R.id.endcall_layout).performClick();
        host.runUntil("the dial pad", () -> host.top() == main);
        // With the field empty after a call to 5550, the tap puts that number back. The check runs
        // without stepping, so the field is filled during the click itself.
        main.findViewById(R.id.btn_calllayout).performClick();

        assertEquals("5550", DialFragment.numberField.getText().toString());
    }

    @Test
    public void theFarEndHangingUpEndsTheCall() {
        ShadowBuild.setModel("SM-");
        Call_activity call = call(loggedIn(), "4413");
        // The private wakeLock field is read by reflection so that it can still be checked after
        // the screen is destroyed.
        PowerManager.WakeLock proximity = ReflectionHelpers.getField(call, "wakeLock");

        // From the app's side, the far end has ended the call.
        Host.sipSwitch.hangUpAll();

        // The status text is checked while the screen is finishing but still exists; a later Host
        // step destroys it.
        host.runUntil("the far end's hangup", () -> call.isFinishing());
        assertEquals("Call disconnected from other side", text(call, R.id.text_callstatus));
        assertFalse(Call_activity.callConnected);
        host.runUntil("the call screen gone", () -> call.isDestroyed());
        assertFalse(proximity.isHeld());
    }

    @Test
    public void inCallControlsHoldMuteAndSwitchTheSpeaker() {
        Call_activity call = call(loggedIn(), "4414");

        // Hold is confirmed by the local media status and by the "sendonly" direction the switch
        // last saw; mute stays disabled while the call is on hold.
        call.findViewById(R.id.holdbutton_layout).performClick();
        host.runUntil("hold", () -> media(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD));
        assertEquals("sendonly", Host.sipSwitch.getLastDirection());
        assertFalse(call.findViewById(R.id.mutebutton_layout).isEnabled());
        call.findViewById(R.id.holdbutton_layout).performClick();
        host.runUntil("unhold", () -> media(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        assertEquals("sendrecv", Host.sipSwitch.getLastDirection());

        call.findViewById(R.id.mutebutton_layout).performClick();
        // While muted, hold is disabled, mirroring mute being disabled while the call is on hold.
        assertFalse(call.findViewById(R.id.holdbutton_layout).isEnabled());
        call.findViewById(R.id.speakerbuttton_layout).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // Starts an ACTION_INSERT intent for another app, which Host records in external without
        // starting it.
        call.findViewById(R.id.adduserbutton_layout).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertEquals(Intent.ACTION_INSERT, host.external.get(host.external.size() - 1).getAction());

        // Back during a call opens the End Call dialog, and its OK button hangs up.
        call.onBackPressed();
        assertEquals("End Call", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogtitle_textview));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok_button).performClick();
        host.runUntil("the hangup", () -> Host.sipSwitch.getActiveCalls() == 0);
    }

    @Test
    public void aGsmCallHoldsTheSipCallUntilItEnds() {
        call(loggedIn(), "4415");

        // The broadcast that Android sends when a phone call goes off-hook holds the SIP call
        // ("sendonly"); the IDLE broadcast below resumes it ("sendrecv").
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        host.runUntil("hold", () -> media(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD));
        assertEquals("sendonly", Host.sipSwitch.getLastDirection());
        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        host.runUntil("unhold", () -> media(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        assertEquals("sendrecv", Host.sipSwitch.getLastDirection());
    }
}
