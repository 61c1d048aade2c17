/*
 * Checks the more tab and Back on a logged-in main screen. One test shares an invite through a
 * chooser, opens About, and reads each tab fragment's private wakeLock field by reflection to show
 * the lock is released while About covers the main screen. The other expects an exit confirmation
 * dialog on Back.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.Fragment;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.contacts.MoreFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The more tab's invite and About, and Back on the main screen. */
public class MoreTest extends AppTest {

    private static PowerManager.WakeLock wakeLock(MainActivity main, Class<? extends Fragment> cls) {
        // Reads the private field named wakeLock from the fragment of that class; a rename of the
        // field breaks this.
        return ReflectionHelpers.getField(fragment(main, cls), "wakeLock");
    }

    @Test
    public void inviteSharesAndAboutOpens() {
        MainActivity main = loggedIn();
        main.tabLayout.getTabAt(4).select();
        host.run(java.time.Duration.ofMillis(200));

        main.findViewById(R.id.invite_layout1).performClick();
        host.run(java.time.Duration.ofMillis(100));
        // The last intent handed outside the app is the chooser; its EXTRA_INTENT holds the share
        // itself.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        main.findViewById(R.id.about_layout1).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertTrue(host.top() instanceof AboutActivity);

        // The tabs' wake locks are let go while the main screen is stopped, each time.
        assertFalse(wakeLock(main, MoreFragment.class).isHeld());
        host.top().onBackPressed();
        host.runUntil("the main screen", () -> host.top() == main);
        // Taken after the return to the main screen, so the check below covers the second stop.
        PowerManager.WakeLock dialPad = wakeLock(main, DialFragment.class);
        main.findViewById(R.id.about_layout1).performClick();
        host.run(java.time.Duration.ofMillis(100));
        assertFalse(dialPad.isHeld());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity main = loggedIn();

        main.onBackPressed();

        assertEquals("Exit", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogtitle_textview));
        assertEquals("Are you sure you want to exit?", dialogMessage());
    }
}
