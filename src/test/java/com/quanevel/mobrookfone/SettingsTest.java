/*
 * Tests the settings tab, the LoginFragment page of the main screen's pager. settingsTab selects
 * the tab and keeps the fragment's view in the settings field, so submit works only after it. One
 * test logs in again as another user and expects the old registration gone. The other checks the
 * kept credentials, an empty username, an unknown operator code and the tab's Back button, which
 * returns the pager to page 2.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.LoginFragment;

import org.junit.Test;

/** The settings tab logs in again with other credentials; its checks and its Back. */
public class SettingsTest extends AppTest {

    /**
     * The settings fragment's root view, set by settingsTab; null until then.
     */
    private View settings;

    private MainActivity settingsTab(MainActivity main) {
        main.tabLayout.getTabAt(3).select();
        host.run(java.time.Duration.ofMillis(200));
        // Read after the 200 ms wait, once the fragment's view exists.
        settings = fragment(main, LoginFragment.class).getView();
        return main;
    }

    private void submit(String opcode, String user, String password) {
        ((TextView) settings.findViewById(R.id.edit_opcode)).setText(opcode);
        ((TextView) settings.findViewById(R.id.edit_uname)).setText(user);
        ((TextView) settings.findViewById(R.id.edit_pwd)).setText(password);
        // Fills the three fields and presses submit; the view must already be set by settingsTab.
        settings.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void otherCredentialsLogOutAndRegisterAgain() {
        MainActivity main = settingsTab(loggedIn());

        submit("7788", "bob", "bob123");

        host.runUntil("bob's registration", () -> Host.sipSwitch.isRegistered("bob"));
        // The pager returns to page 2 and the status reads Registered once the new login
        // completes.
        host.runUntil("the dial pad", () -> main.viewPager.getCurrentItem() == 2
                && text(main, R.id.text_readycall).equals("Registered"));
        // Registering bob also ends alice's registration on the switch.
        assertFalse(Host.sipSwitch.isRegistered("alice"));
    }

    @Test
    public void fieldsKeptEmptyFieldsAnUnknownOperatorAndBack() {
        MainActivity main = loggedIn();
        main.tabLayout.getTabAt(4).select();
        host.run(java.time.Duration.ofMillis(200));
        main.findViewById(R.id.about_layout1).performClick();
        host.runUntil("About", () -> host.top() instanceof AboutActivity);
        host.top().onBackPressed();
        host.runUntil("the main screen", () -> host.top() == main);
        settingsTab(main);
        // The fields show the credentials of the current login.
        assertEquals("7788", text(settings, R.id.edit_opcode));
        assertEquals("alice", text(settings, R.id.edit_uname));
        assertEquals("alice123", text(settings, R.id.edit_pwd));

        submit("7788", "", "x");
        host.run(java.time.Duration.ofMillis(100));
        assertEquals("Username is Required", snackbar(main));

        submit("1234", "alice", "alice123");
        // Code 1234 is not a known operator, and the status text reports it.
        host.runUntil("the operator check", () -> "Invalid operator".equals(text(main, R.id.text_readycall)));

        settings.findViewById(R.id.backbutton).performClick();
        host.run(java.time.Duration.ofMillis(100));
        // The tab's own back button returns the pager to page 2.
        assertEquals(2, main.viewPager.getCurrentItem());
    }
}
