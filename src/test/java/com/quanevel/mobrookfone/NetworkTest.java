/*
 * Drives connectivity changes on a logged-in app. The first test clears Robolectric's active
 * network and broadcasts the change, waits for the offline status, then restores it and waits for
 * a new registration. The second places a call and calls the recents service's onTaskRemoved
 * directly, then waits for the switch to have no active calls.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanevel.merragold.R;

import org.junit.Test;

/** The network going and coming back, and the app swiped away during a call. */
public class NetworkTest extends AppTest {

    @Test
    public void losingTheNetworkIsShownAndItsReturnRegistersAgain() {
        MainActivity main = loggedIn();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored afterward.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast is what lets the app notice the change; setting the shadow alone sends
        // nothing.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil("the offline status", () -> text(main, R.id.text_readycall).equals("No Internet Connection"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil("the new registration", () -> text(main, R.id.text_readycall).equals("Registered"));
    }

    @Test
    public void swipingTheAppAwayHangsUpTheCall() {
        MainActivity main = loggedIn();
        dial(main, "4416");
        main.findViewById(R.id.btn_calllayout).performClick();
        host.runUntil("the answer", () -> Call_activity.callConnected);

        // Called directly, as the system would when the task is swiped away from recents.
        host.service(OnClearFromRecentService.class).onTaskRemoved(new Intent());

        host.runUntil("the hangup", () -> Host.sipSwitch.getActiveCalls() == 0);
        assertEquals(null, MainActivity.sipCall);
    }
}
