/*
 * Drives the app's login paths under Robolectric: a plain launch showing the form, the
 * first-launch phone-state permission, a form login, a relaunch that logs in with saved
 * credentials, and the failures for empty fields, a rejected SIP password, an HTTP error and no
 * network. Each test gets its activity from inherited helpers such as host, loggedIn and
 * submitLogin. It then moves the app's clock with host.run, or with host.runUntil until a
 * condition holds, before checking views, preferences or the fake switch.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quanevel.merragold.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launch, log in from the form, log in again on relaunch; and the login's errors. */
public class LoginTest extends AppTest {

    /**
     * Returns the resource id the status ImageView's drawable was created from, as Robolectric's
     * shadow records it, so tests can compare it with R.drawable.active or R.drawable.inactive.
     */
    private static int icon(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.statusImageview)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheLoginFormWithTheOperatorCode() {
        MainActivity main = host.launch();

        assertNotNull(host.service(OnClearFromRecentService.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginscreen_layout).getVisibility());
        assertEquals("7788", text(main, R.id.edit_opcode));
        assertEquals(R.drawable.inactive, icon(main));
    }

    @Test
    public void grantingThePhoneStateOnFirstLaunchOpensTheMainScreenOnce() {
        // Denying the permission first makes the splash screen ask for it instead of going
        // straight on.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<Splash_Activity> splash = Robolectric.buildActivity(Splash_Activity.class).setup();
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(splash.get()).getNextStartedActivity().getAction());

        // The permission dialog pauses the splash screen; the answer arrives before it resumes.
        splash.pause();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        splash.resume();
        // Runs the work the splash screen posted to the main looper after resuming.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity takes each intent off the queue, so null here shows MainActivity
        // was started exactly once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void loginRegistersAndShowsTheTabs() {
        MainActivity main = loggedIn();

        assertEquals(View.VISIBLE, main.findViewById(R.id.tabhose_layout).getVisibility());
        assertEquals(R.drawable.active, icon(main));
        assertTrue(Host.sipSwitch.isRegistered("alice"));
        SharedPreferences settings = main.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // The saved switch address and port must match the fake switch the login registered with.
        assertEquals("127.0.0.1", settings.getString("switchip", ""));
        assertEquals(String.valueOf(Host.sipSwitch.getPort()), settings.getString("switch_port", ""));
        assertNotNull(host.service(MyAppObserverService.class));
    }

    @Test
    public void relaunchLogsInAgainWithTheRememberedCredentials() {
        MainActivity first = loggedIn();
        first.finish();
        // Gives the finished activity's teardown time to run before the second launch.
        host.run(java.time.Duration.ofMillis(200));

        boolean[] loadingScreen = new boolean[1];
        // The array lets the lambda set a flag from outside; |= keeps it true once any shown
        // MainActivity had the loading layout visible.
        host.onShow = activity -> loadingScreen[0] |= activity instanceof MainActivity
                && activity.findViewById(R.id.lodinglogin_layout).getVisibility() == View.VISIBLE;
        MainActivity again = host.launch();

        assertTrue(loadingScreen[0]);
        host.runUntil("the tabs", () -> again.findViewById(R.id.tabhose_layout).getVisibility() == View.VISIBLE);
        host.runUntil("registration", () -> text(again, R.id.text_readycall).equals("Registered"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        MainActivity main = submitLogin("", "");
        host.run(java.time.Duration.ofMillis(100));
        assertEquals("Username is Required", snackbar(main));

        submitLogin("alice", "");
        host.run(java.time.Duration.ofMillis(100));
        // The second message is read from the activity on top after the second submit.
        assertEquals("Password is Required", snackbar(host.top()));
    }

    @Test
    public void aWrongSipPasswordShowsTheSwitchCode() {
        MainActivity main = submitLogin("alice", "wrong");

        // The snackbar carries the switch's status code and reason joined by a colon.
        host.runUntil("the switch's answer", () -> "403:Invalid Username/Password".equals(snackbar(main)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginscreen_layout).getVisibility());
        assertEquals(R.drawable.inactive, icon(main));

        // The wake lock taken for the login is let go when the screen goes before registering.
        main.finish();
        host.run(java.time.Duration.ofMillis(100));
        assertFalse(main.wakeLock.isHeld());
    }

    @Test
    public void anHttpErrorFromTheProvisioningApiIsTold() {
        // Points the provisioning calls at a path on the fake web API that the test expects to
        // fail with an HTTP error.
        host.app.saveServerUrl(host.app, "https://127.0.0.1:" + Host.webApi.getPort() + "/ahs/nowhere/");
        MainActivity main = submitLogin("alice", "alice123");

        // The login button being enabled again marks that the failed request has finished.
        host.runUntil("the login button back", () -> main.findViewById(R.id.btn_login).isEnabled());
        assertEquals("Login Failed, Please try again!", dialogMessage());
    }

    @Test
    public void noNetworkIsToldWithoutARequest() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app reports the missing connection before contacting any
        // server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity main = submitLogin("alice", "alice123");
        host.run(java.time.Duration.ofMillis(100));

        assertEquals("No Internet Connection", snackbar(main));
    }
}
