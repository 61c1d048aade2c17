package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.DialFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: each starts from a fresh install on the host, and drives the app through
 * its screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    /** Launches the app and submits the login form; the caller waits for the answer it expects. */
    protected MainActivity submitLogin(String user, String password) {
        MainActivity main = host.launch();
        ((TextView) main.findViewById(R.id.edit_uname)).setText(user);
        ((TextView) main.findViewById(R.id.edit_pwd)).setText(password);
        main.findViewById(R.id.btn_login).performClick();
        return main;
    }

    /** Logs in as alice and waits until the dial pad reads "Registered". */
    protected MainActivity loggedIn() {
        MainActivity main = submitLogin("alice", "alice123");
        host.runUntil("registration", () -> main.findViewById(R.id.text_readycall) != null
                && text(main, R.id.text_readycall).equals("Registered"));
        return main;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The message of the snackbar showing on the activity, or null. */
    protected static String snackbar(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The message of the newest dialog of the app's alert layouts. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.getWindow().getDecorView(), R.id.dialogmessage_textview);
    }

    protected static <T extends Fragment> T fragment(MainActivity main, Class<T> cls) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Types on the dial pad: each character is its key's tag. */
    protected static void dial(MainActivity main, String number) {
        View pad = fragment(main, DialFragment.class).getView();
        for (char key : number.toCharArray()) {
            pad.findViewWithTag(String.valueOf(key)).performClick();
        }
        assertEquals(number, DialFragment.numberField.getText().toString());
    }
}
