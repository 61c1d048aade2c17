/*
 * Drives a SIP softphone's single screen, which shows one of three layouts: a login form, a
 * blinking loading screen while saved credentials are retried, or a five-tab pager once
 * registration succeeds. Login runs from showLoginForm or the login button through startLogin to
 * authenticate, which posts a Base64-encoded JSON payload via Retrofit. An authenticated reply
 * goes to saveSettings and completeLogin, which configures SipManager2 and starts
 * MyAppObserverService. Registration outcomes reach handleMessage through the static handler, and
 * setupViewPager builds the tabs on a 200 result. Network changes trigger re-registration and an
 * audio re-invite. State is shared through five SharedPreferences files, the App_Sip_On singleton
 * and the static fields below.
 */
package com.quanevel.mobrookfone;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanevel.mobrookfone.Utililties.KeyboardUtils;
import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.interfaces.ApiService;
import com.quanevel.mobrookfone.interfaces.CursorCallback;
import com.quanevel.mobrookfone.interfaces.ToggleCallback;
import com.quanevel.mobrookfone.contacts.CallLogsFragment;
import com.quanevel.mobrookfone.contacts.ContactsFragment;
import com.quanevel.mobrookfone.contacts.DialFragment;
import com.quanevel.mobrookfone.contacts.LoginFragment;
import com.quanevel.mobrookfone.contacts.MoreFragment;
import com.quanevel.mobrookfone.data.ApiPayload;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.data.ServiceMessage;
import com.quanevel.mobrookfone.sip.SipAccount;
import com.quanevel.mobrookfone.sip.SipCall;
import com.quanevel.mobrookfone.sip.SipConfig;
import com.quanevel.mobrookfone.sip.SipManager;
import com.quanevel.mobrookfone.sip.SipManager2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjmedia_type;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the Handler.Callback behind the static handler, as the loader callback for the
 * contacts query and as the network-state callback target. It implements CursorCallback only with
 * empty methods.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, LoaderManager.LoaderCallbacks<Cursor>, NetworkStateReceiver.CallbackHandler, CursorCallback {

    /**
     * Read by the re-invite step in onConnectivityChanged; this class never assigns it, so it
     * stays null unless something else sets it.
     */
    public static SipCall sipCall = null;
    public static SipAccount sipAccountHelper = null;
    public static AccountConfig accountConfig = null;
    /**
     * Created in onCreate around this activity, so every Message sent to it is processed by
     * handleMessage on the main thread.
     */
    public static Handler handler = null;
    public static boolean isForeground = false;
    /**
     * Holds the last reRegistration return code; nonzero is treated as failure. The re-invite loop
     * also sets it to 1 after one re-invite, so later audio streams are skipped until
     * handleMessage resets it to 0.
     */
    public static int reRegistrationStatus = 0;
    public static boolean isActive = false;
    /**
     * Assigned in onCreate and returned by getInstance(), which is how dialogs and callbacks here
     * reach the current activity object.
     */
    static MainActivity instance;
    private static MainActivity activeInstance = null;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public AppBarLayout appBarLayout;
    /**
     * Replaced with a new empty list in setupViewPager and cleared in onLoadFinished; it stays
     * null until the tabs have been built.
     */
    public ArrayList<Contact> contactList;
    public Cursor contactCursor;
    public boolean loginRequested;
    public String vip;
    public String vUsername;
    public String vPassword;
    /**
     * Partial wake lock acquired in onCreate; it is released on the first 200 registration result
     * or in onDestroy, whichever comes first.
     */
    PowerManager.WakeLock wakeLock;
    int screenWidth;
    NetworkStateReceiver connectivityReceiver;
    EditText opcodeEdit, usernameEdit, passwordEdit, callerIdEdit;
    /**
     * The "appsettings" preferences: permission state, decoded server settings, the plain
     * credentials and the "user_auth_failes" flag read by startLogin.
     */
    SharedPreferences appSettings;
    App_Sip_On app;
    private RelativeLayout tabHoseLayout;
    private RelativeLayout loginScreenLayout;
    private RelativeLayout loadingLayout;
    private ProgressHud progressDialog;
    private CoordinatorLayout mainCoordinatorLayout;
    private CoordinatorLayout loginCoordinatorLayout;
    private CoordinatorLayout loadingCoordinatorLayout;
    private Button loginButton;
    private AppCompatImageView tabIcon;
    private CursorCallback contactsListener;
    private boolean contactsReady = false;
    private boolean contactsLoading;
    private ToggleCallback registrationListener;
    private TextView balanceTextView;
    private ImageView statusImageView;
    private Snackbar snackbar;
    /**
     * Editor shared between methods; completeLogin and several handlers write through whichever
     * editor was last assigned here, so reassignments elsewhere change which file gets those
     * writes.
     */
    private SharedPreferences.Editor prefsEditor;
    private Boolean saveLogin, remember;
    /**
     * Together with currentPid, this holds the process ids compared in completeLogin to find an
     * earlier process of the app.
     */
    private String savedPid;
    private String currentPid;
    /**
     * Taken from a string resource in onCreate, not from preferences, so the auto-login check
     * depends on that resource being non-blank.
     */
    private String defaultOpcode;
    private String savedUsername;
    private String savedPassword;
    private String savedCallerId;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private SharedPreferences loginPrefs;
    private TextView footerText;
    /**
     * True while the manual form is on screen; loginButton is only assigned in that branch, so
     * handlers check this before touching the button.
     */
    private boolean showingLogin;
    /**
     * True during an automatic login with saved credentials; a failed registration then clears the
     * saved login and falls back to the manual form.
     */
    private boolean retryingLogin;
    private boolean isConnected;
    private boolean networkWaiting;
    /**
     * Set true in onCreate and false in setupViewPager; while true, handleMessage treats a
     * registration result as the answer to a login attempt.
     */
    private boolean loginInProgress;
    /**
     * Result of checkLoginState (1, 2 or 3), or 0 when the manual form is shown; only 2 lets
     * startLogin skip the server request.
     */
    private int loginState;
    /**
     * Runs the 10-second and 30-second offline checks; removeCallbacksAndMessages(null) on it
     * cancels both kinds together.
     */
    private Handler delayedHandler = new Handler();
    private Intent serviceIntent = null;
    private SharedPreferences credentialPrefs = null;
    private SharedPreferences logoutPrefs = null;
    /**
     * The "mobrookfone_pid" file; its "spid" entry records the process id that completeLogin
     * compares against the running one.
     */
    private SharedPreferences pidPrefs = null;
    private SipManager2 sipHelper = null;
    private int reRegistrationAttempts = 0, spareCounterA = 0, spareCounterB = 0, spareCounterC = 0;
    private boolean passwordVisibleState = false;
    /**
     * Indexed by tab position in setupViewPager, so it must have one entry per fragment added
     * there, in the same order: call logs, contacts, dial pad, settings, more.
     */
    private int[] tabIcons = {
            com.quanevel.merragold.R.drawable.ic_calllogs_tab,
            com.quanevel.merragold.R.drawable.ic_contacts_tab,
            com.quanevel.merragold.R.drawable.ic_dialpad_tab,
            com.quanevel.merragold.R.drawable.ic_settings_tab,
            com.quanevel.merragold.R.drawable.ic_more_tab1
    };
    private boolean contactsSynced = false;
    /**
     * Takes the values "denied_all" (first-run default), "allgranted", "denied" or "neverasked";
     * it is persisted under "permissions" in appSettings, which the login button checks.
     */
    String permissionState = "denied_all";
    /**
     * Requested together under request code 400; checkAndRequestPermissions and hasAllPermissions
     * test the same six permissions one by one.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * On API 23 and later, if any of the six permissions is missing, this launches the system
     * request and returns false, and the answer arrives in onRequestPermissionsResult. Otherwise,
     * including on every older API, it records "allgranted" and returns true.
     */
    private boolean checkAndRequestPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(requiredPermissions, 400);
            return false;
        } else {
            permissionState = "allgranted";
            // commit writes synchronously, so the login button's later read of "permissions"
            // already sees the new value.
            appSettings.edit().putString("permissions", permissionState).commit();
            return true;
        }
    }

    /**
     * Used for the "neverasked" state, where the system prompt will no longer appear. The only way
     * forward it offers is the app's detail page in system settings.
     */
    private void showSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage("Please allow all permissions to Login");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI names this app, so the settings screen opens on its own entry
                // rather than a general list.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        builder.show();
    }

    /**
     * Used for the "denied" state, where the system still allows asking again; Grant re-runs
     * checkAndRequestPermissions.
     */
    private void showGrantDialog() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setTitle("Need all Permissions");
        builder.setMessage("Please allow all permissions to Login");
        builder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                checkAndRequestPermissions();
            }
        });
        builder.show();
    }

    /**
     * Clears "LoginStatus" first, so a later connectivity callback will not try to re-register. It
     * then posts the shutdown with zero delay so the current click finishes before the process
     * ends.
     */
    private void exitApp() {
        progressDialog = ProgressHud.showProgress(this, "", true, true, null);
        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("LoginStatus", false);
        prefsEditor.commit();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (SipManager2.getInstance() != null) {
                    // Resets the two SipManager2 flags before the process dies; each call is
                    // guarded because the singleton may not exist.
                    SipManager2.getInstance().setVideoEnabled(true);
                }
                if (SipManager2.getInstance() != null) {
                    SipManager2.getInstance().setDtmfEnabled(false);
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
                // finish() alone would leave the process, and the SIP stack inside it, running, so
                // the process is killed and exited explicitly.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }, 0);
    }

    /**
     * loadingCoordinatorLayout is only assigned on the automatic-login path of showLoginForm;
     * before that the message falls back to a toast.
     */
    private void showNoInternetMessage() {
        if (loadingCoordinatorLayout != null) {
            final Snackbar bar = Snackbar.make(loadingCoordinatorLayout, "No Internet Connection", Snackbar.LENGTH_SHORT);
            View snackbarView = bar.getView();
            TextView tv = (TextView) snackbarView.findViewById(com.quanevel.merragold.R.id.snackbar_text);
            snackbarView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, com.quanevel.merragold.R.color.appcolor));
            tv.setTextColor(Color.WHITE);
            bar.setDuration(getResources().getInteger(com.quanevel.merragold.R.integer.snackbar_time));
            bar.setAction("Dismiss", new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    bar.dismiss();
                }
            });
            bar.setActionTextColor(Color.RED);
            bar.show();
        } else {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the arguments with the values stored in "user_credentials", ignoring case. It
     * returns 3 if any stored value is empty, 2 if all three match and 1 otherwise. Example:
     * stored "op", "alice", "pw" and arguments "OP", "Alice", "PW" give 2.
     */
    private int checkLoginState(String user, String pass, String domain) {
        String u = credentialPrefs.getString("opcode", "");
        String p = credentialPrefs.getString("username", "");
        String d = credentialPrefs.getString("password", "");
        if (u != null && !u.equalsIgnoreCase("") && p != null && !p.equalsIgnoreCase("") && d != null && !d.equalsIgnoreCase("")) {
            if (u != null && u.equalsIgnoreCase(user) && p != null && p.equalsIgnoreCase(pass) && d != null && d.equalsIgnoreCase(domain)) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 3;
        }
    }

    /**
     * Exit confirmation used by confirmExit: OK dismisses the dialog and calls exitApp, and Cancel
     * only dismisses it.
     */
    private void showOkCancelDialog(Context mContext, String title, String message) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(com.quanevel.merragold.R.layout.alertdialog_okcancel_layout, null, false);
        // Touches outside are ignored, so the dialog closes only through its two buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView tv_title = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogtitle_textview);
        tv_title.setText(title);
        TextView messageView = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogmessage_textview);
        messageView.setText(message);

        Button ok_btn = (Button) dialog.findViewById(com.quanevel.merragold.R.id.dialogok_button);

        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                exitApp();
            }
        });
        Button cancel_btn = (Button) dialog.findViewById(com.quanevel.merragold.R.id.dialogcancel_button);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Single-button alert; when an EditText is passed, OK moves focus to that field and toggles
     * the keyboard so the user can correct it.
     */
    private void showAlertDialog(Context mContext, String title, String message, boolean resetFormAllowed, final EditText mEditText,
                                 String errorCode) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(com.quanevel.merragold.R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        final TextView messageView = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogmessage_textview);
        TextView tv_title = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogtitle_textview);
        tv_title.setText(title);
        messageView.setText(message);
        Button ok_btn = (Button) dialog.findViewById(com.quanevel.merragold.R.id.dialogok_button);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mEditText != null) {
                    mEditText.requestFocus();
                    toggleSoftInput();
                }
            }
        });
        dialog.show();
    }

    /**
     * Entered on a 200 registration during login. It closes the shared progress dialog, swaps the
     * visible layouts to the tab host, builds the pager and tab listeners, and records
     * "LoginStatus" true. It then opens the dial tab and loads contacts if "saveLogin" is set.
     */
    private void setupViewPager(final ViewPager viewPager) {

        // App_Sip_On holds one progress dialog shared between screens; clearing it here keeps a
        // stale dialog from covering the tabs.
        if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
            App_Sip_On.getInstance().getProgressDialog().dismiss();
            App_Sip_On.getInstance().setProgressDialog(null);
        }
        setLoginInProgress(false);
        tabHoseLayout.setVisibility(View.VISIBLE);
        loginScreenLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        setNetworkWaiting(false);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // The order of these calls fixes tab positions: 0 call logs, 1 contacts, 2 dial, 3 login,
        // 4 more. Other code jumps to positions 2 and 3 by number.
        adapter.addFragment(new CallLogsFragment(), "");
        adapter.addFragment(new ContactsFragment(), "");
        adapter.addFragment(new DialFragment(), "");
        adapter.addFragment(new LoginFragment(), "");
        adapter.addFragment(new MoreFragment(), "");

        viewPager.setAdapter(adapter);

        // Keeps the tab indicator in step when the user swipes pages instead of tapping tabs.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Replaces each tab's default view with a custom icon view, taking icon i from
            // tabIcons; more tabs than icons would overrun the array.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                final View customTab = LayoutInflater.from(MainActivity.this).
                        inflate(com.quanevel.merragold.R.layout.tab_layout, null);

                tabIcon = (AppCompatImageView) customTab.findViewById(com.quanevel.merragold.R.id.image);
                tabIcon.setImageResource(tabIcons[i]);
                tabLayout.getTabAt(i).setCustomView(customTab);
            }
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabLayout.getSelectedTabPosition();
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    if (i != 1 && i != 3) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } else {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    // Position 1 is the contacts tab; any selection state in the call log list is
                    // dismissed through that fragment's static instance.
                    if (i == 1) {
                        if (CallLogsFragment.getInstance() != null) {
                            CallLogsFragment.getInstance().hideSelectionMode();
                        }
                    }
                }
                // Hides the keyboard only if an input field currently accepts text, so a tab
                // switch does not leave it open over another page.
                final InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    KeyboardUtils.hideKeyboard(MainActivity.this);
                }

                // Empties the dial pad's number field and re-enables its call button on every tab
                // change, guarded because the fragment may not have built its views.
                if (DialFragment.getInstance() != null) {
                    if (DialFragment.getInstance().numberField != null && DialFragment.getInstance().callButton != null) {
                        DialFragment.getInstance().numberField.setText("");
                        DialFragment.getInstance().numberField.requestFocus();
                        DialFragment.getInstance().callButton.setEnabled(true);
                    }
                }
                // Clears any contacts search text so the list is unfiltered when the user comes
                // back.
                if (ContactsFragment.searchEditText != null && ContactsFragment.searchEditText.getText() != null &&
                        ContactsFragment.searchEditText.getText().length() > 0) {
                    ContactsFragment.searchEditText.setText("");
                }
                // The pager is moved last, after the input and field resets, to the page matching
                // the selected tab.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Expands the app bar during any page scroll, so a collapsed bar from one page
                // does not carry over to the next.
                appBarLayout.setExpanded(true, true);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // onConnectivityChanged reads "LoginStatus" to decide whether to re-register after a
        // network change.
        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("LoginStatus", true);
        prefsEditor.commit();
        // Position 2 is the dial tab, so the dial pad is the first page shown after login.
        viewPager.setCurrentItem(2);
        contactList = new ArrayList<>();
        saveLogin = loginPrefs.getBoolean("saveLogin", false);
        if (saveLogin) {
            requestContacts();
        }
    }

    /**
     * Chooses automatic login when "remember" and "saveLogin" are both set and opcode, username
     * and password are non-blank; otherwise it shows the manual form. An errorCode other than "0"
     * adds a snackbar explaining the last failure.
     */
    private void showLoginForm(String errorCode) {
        remember = loginPrefs.getBoolean("remember", false);
        saveLogin = loginPrefs.getBoolean("saveLogin", false);
        if (remember && saveLogin && defaultOpcode.trim().length() > 0 && savedUsername.trim().length() > 0 && savedPassword.trim().length() > 0) {
            Log.v("DF1", "6");
            tabHoseLayout.setVisibility(View.GONE);
            loginScreenLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Both branches set networkWaiting true; only setupViewPager clears it.
            setNetworkWaiting(true);
            showingLogin = false;
            retryingLogin = true;
            loadingCoordinatorLayout = (CoordinatorLayout) findViewById(com.quanevel.merragold.R.id.coordinatorLayout_loadingscreen);
            ImageView loadingImageView = (ImageView) findViewById(com.quanevel.merragold.R.id.loadingimageView);
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, com.quanevel.merragold.R.anim.blink);
            loadingImageView.startAnimation(myFadeInAnimation);
            isConnected = NetworkStateReceiver.isConnected();
            Log.v("DF1", "6.1");
            // Before starting, the logout status is set to "logged_out"; completeLogin later
            // writes "logged_in", so a connectivity change during the attempt sees the login as
            // unfinished.
            if (NetworkChecker.getInstance(MainActivity.this).isNetworkAvailable()) {
                loginRequested = false;
                SharedPreferences.Editor editor = logoutPrefs.edit();
                editor.putString("app_logout_status", "logged_out");
                editor.commit();
                Log.v("DF1", "6.2");
                // Stored credentials are compared first, so a state of 2 can let startLogin reuse
                // the saved switch address without asking the server.
                loginState = checkLoginState(defaultOpcode.trim(), savedUsername.trim(), savedPassword.trim());
                Log.v("DF1", "6.3 -" + loginState);
                // ifLater is false here because no form is shown: authenticate then skips
                // dismissing the login progress and re-enabling loginButton, which is unassigned
                // on this path.
                startLogin(defaultOpcode.trim(), savedUsername.trim(), savedPassword.trim(), loginState, showingLogin, savedCallerId.trim());
            } else {
                loginRequested = false;
                showNoInternetMessage();
            }
        } else {
            Log.v("DF1", "7");
            saveLogin = loginPrefs.getBoolean("saveLogin", false);
            tabHoseLayout.setVisibility(View.GONE);
            loginScreenLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            // A state of 0 never equals 2, so a login from the form always goes through
            // authenticate.
            loginState = 0;
            setNetworkWaiting(true);
            showingLogin = true;
            retryingLogin = false;
            opcodeEdit = (EditText) findViewById(com.quanevel.merragold.R.id.edit_opcode);
            usernameEdit = (EditText) findViewById(com.quanevel.merragold.R.id.edit_uname);
            passwordEdit = (EditText) findViewById(com.quanevel.merragold.R.id.edit_pwd);
            callerIdEdit = (EditText) findViewById(com.quanevel.merragold.R.id.edit_callerid);
            loginButton = (Button) findViewById(com.quanevel.merragold.R.id.btn_login);
            statusImageView.setImageResource(com.quanevel.merragold.R.drawable.inactive);
            footerText = (TextView) findViewById(com.quanevel.merragold.R.id.footer_text);
            loginCoordinatorLayout = (CoordinatorLayout) findViewById(com.quanevel.merragold.R.id.coordinatorLayout_login);

            // Rejects any input containing whitespace
            InputFilter filter = new InputFilter() {

                // Drops the whole inserted chunk, not just the blank, when any character in it is
                // whitespace. Returning "" replaces the insertion, and null keeps it unchanged.
                // Example: pasting "ab c" inserts nothing.
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (Character.isWhitespace(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            // Only the username field gets this filter.
            usernameEdit.setFilters(new InputFilter[]{filter});
            // The opcode field is filled from the resource string rather than from saved
            // preferences.
            opcodeEdit.setText(getString(com.quanevel.merragold.R.string.opcode_text));
            usernameEdit.setText(savedUsername);
            callerIdEdit.setText(savedCallerId);
            // When a username is already filled in, focus goes straight to the password field.
            if (usernameEdit.getText().toString().length() > 0) {
                passwordEdit.setCursorVisible(true);
                passwordEdit.requestFocus();
                hideSoftInput();
            } else {
                usernameEdit.setCursorVisible(true);
                usernameEdit.requestFocus();
                hideSoftInput();
            }
            // With "remember" set, the saved password is restored and the cursor placed at its
            // end; otherwise the field is cleared.
            if (remember) {
                passwordEdit.setText(savedPassword);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                opcodeEdit.setCursorVisible(false);
                usernameEdit.setCursorVisible(false);
                opcodeEdit.setFocusable(true);
                passwordEdit.setCursorVisible(true);
                KeyboardUtils.hideKeyboard(this);
            } else {
                passwordEdit.setText("");
            }
            // Click and touch handlers turn focus and the cursor back on, which the "remember"
            // branch turned off; the touch handlers return false so normal touch handling still
            // runs.
            usernameEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    usernameEdit.setFocusable(true);
                    usernameEdit.setCursorVisible(true);
                }
            });
            usernameEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    usernameEdit.setFocusable(true);
                    usernameEdit.setCursorVisible(true);
                    return false;
                }
            });
            opcodeEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    opcodeEdit.setFocusable(true);
                    opcodeEdit.setCursorVisible(true);
                }
            });
            opcodeEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    opcodeEdit.setFocusable(true);
                    opcodeEdit.setCursorVisible(true);
                    return false;
                }
            });
            passwordEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passwordEdit.setFocusable(true);
                    passwordEdit.setCursorVisible(true);
                }
            });
            passwordEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    passwordEdit.setFocusable(true);
                    passwordEdit.setCursorVisible(true);
                    return false;
                }
            });
            // The keyboard's Done action only hides the keyboard; returning true consumes the
            // action so no other handling runs.
            passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        KeyboardUtils.hideKeyboard(MainActivity.this);
                        return true;
                    }
                    return false;
                }
            });
            // Toggles password visibility when the right-hand drawable is tapped
            passwordEdit.setOnTouchListener(new View.OnTouchListener() {

                // On finger-up, a touch counts as a tap on the right-hand drawable when its raw X
                // lies within the drawable's width of the field's right edge. Example: right 1000
                // and icon width 60 give toggles for X of 940 or more. Revealing needs a non-empty
                // password; an empty field is re-masked and the touch passes on.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    String pwd = passwordEdit.getText().toString().trim();
                    if (event.getAction() == MotionEvent.ACTION_UP && passwordEdit.getRight() != 0) {
                        if (passwordEdit.getCompoundDrawables() != null && passwordEdit.getCompoundDrawables()[2] != null && passwordEdit
                                .getCompoundDrawables()[2].getBounds() != null) {
                            if (event.getRawX() >= (passwordEdit.getRight() - passwordEdit.getCompoundDrawables()[2].getBounds().width())) {
                                if (passwordVisibleState) {
                                    resetPasswordVisibility(pwd);
                                } else {
                                    if (pwd != null && pwd.length() > 0) {
                                        passwordVisibleState = true;
                                        // A null transformation method shows the characters as
                                        // typed, and the icon switches to the "shown" image.
                                        passwordEdit.setTransformationMethod(null);
                                        passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quanevel.merragold.R.drawable.show_password, 0);
                                        // Changing the transformation can move the cursor, so it
                                        // is put back at the end of the text.
                                        passwordEdit.setSelection(passwordEdit.getText().toString().length());
                                    } else {
                                        resetPasswordVisibility(pwd);
                                        return false;
                                    }
                                }
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            // With long-click and selection disabled, the selection menu cannot open on the
            // password text.
            passwordEdit.setLongClickable(false);
            passwordEdit.setTextIsSelectable(false);
            passwordEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable ed) {
                    // || binds looser than &&, so this resets when the Editable is null, or when
                    // the text is empty while the password is revealed.
                    if (ed == null || ed.toString().equalsIgnoreCase("") && passwordVisibleState) {
                        resetPasswordVisibility("");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    // The icon follows the current masking: no transformation shows the "shown"
                    // icon and a masked field the "hidden" one. An empty field gets no icon at
                    // all, which also disables the toggle because onTouch needs drawable index 2.
                    if (passwordEdit.getText().toString().length() > 0) {
                        if (passwordEdit.getTransformationMethod() == null) {
                            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quanevel.merragold.R.drawable.show_password, 0);
                        } else {
                            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quanevel.merragold.R.drawable.password_invisible, 0);
                        }
                    } else {
                        passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            });
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button is disabled while the fields are checked, and each validation
                    // failure re-enables it so the user can try again.
                    loginButton.setEnabled(false);
                    // The opcode is reset from the resource on every press, so the "Opcode is
                    // Required" branch can only trigger if that resource string is blank.
                    opcodeEdit.setText(getResources().getString(com.quanevel.merragold.R.string.opcode_text));
                    if (opcodeEdit.getText().toString().trim().length() == 0) {
                        loginButton.setEnabled(true);
                        opcodeEdit.requestFocus();
                        showErrorSnackbar("Opcode is Required");
                    } else if (usernameEdit.getText().toString().trim().length() == 0) {
                        loginButton.setEnabled(true);
                        usernameEdit.requestFocus();
                        showErrorSnackbar("Username is Required");
                    } else if (passwordEdit.getText().toString().trim().length() == 0) {
                        loginButton.setEnabled(true);
                        passwordEdit.requestFocus();
                        showErrorSnackbar("Password is Required");
                    } else {
                        String permissonState = appSettings.getString("permissions", "");
                        // Login proceeds only once "allgranted" has been stored; otherwise the
                        // permission request is launched instead.
                        if (permissonState.equalsIgnoreCase("allgranted")) {
                            if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                                loginRequested = false;
                                progressDialog = ProgressHud.showProgress(MainActivity.this, "", true, true, null);
                                SharedPreferences.Editor editor = logoutPrefs.edit();
                                editor.putString("app_logout_status", "logged_out");
                                editor.commit();
                                // ifLater is true here, so on a failed attempt authenticate
                                // dismisses this progress HUD and re-enables the button.
                                startLogin(opcodeEdit.getText().toString().trim(), usernameEdit.getText().toString().trim(), passwordEdit.getText()
                                        .toString().trim(), loginState, true, callerIdEdit.getText().toString().trim());
                            } else {
                                loginRequested = false;
                                loginButton.setEnabled(true);
                                showErrorSnackbar("No Internet Connection");
                            }
                        } else {
                            checkAndRequestPermissions();
                        }
                    }
                }
            });
            footerText.setText("Version- 1.2");
            // Each known SIP status code gets its own message, and anything else gets a generic
            // error. Example: "403" shows "403:Invalid Username/Password". Null or "0" shows
            // nothing.
            if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                switch (errorCode) {
                    case "412":
                        showErrorSnackbar(errorCode + ":Call limit exceeded, Please contact your service provider");
                        return;
                    case "408":
                        showErrorSnackbar(errorCode + ":Request Time out");
                        return;
                    case "401":
                        showErrorSnackbar(errorCode + ":Invalid Username or password");
                        return;
                    case "404":
                        showErrorSnackbar(errorCode + ":Invalid UserName/Password");
                        return;
                    case "403":
                        showErrorSnackbar(errorCode + ":Invalid Username/Password");
                        return;
                    case "407":
                        showErrorSnackbar(errorCode + ":Invalid Username or password");
                        return;
                    case "500":
                        showErrorSnackbar(errorCode + ":Server Internal Error, Please contact your switch provider");
                        return;
                    case "502":
                        showErrorSnackbar(errorCode + ":Bad Gateway, Please contact your switch provider");
                        return;
                    case "503":
                        showErrorSnackbar(errorCode + ":Service Unavailable, Please contact your switch provider");
                        return;
                    case "504":
                        showErrorSnackbar(errorCode + ":Server Time-out, Please contact your switch provider");
                        return;
                    case "402":
                        showErrorSnackbar(errorCode + ":Invalid Username or password");
                        return;
                    default:
                        showErrorSnackbar("Error in Login");
                        return;
                }
            }
        }
    }

    /**
     * Builds a SipConfig from the arguments and hands it to SipManager2 if that exists. It marks
     * the logout status "logged_in", starts or restarts MyAppObserverService, and writes the
     * credentials through prefsEditor. Registration outcomes are then handled by handleMessage's
     * code-5 branch.
     */
    private void completeLogin(String opcode, String username, String password, String switchIp, boolean ifLater, String callerId) {
        SipConfig sipConfig = new SipConfig();
        sipConfig.setSwitchIp(switchIp);
        sipConfig.setOpcode(opcode);
        sipConfig.setUsername(username);
        sipConfig.setPassword(password);
        sipConfig.setCallerId(callerId);
        Log.v("DF1", "10");
        if (SipManager2.getInstance() != null) {
            SipManager2.getInstance().setConfig(sipConfig);
        }
        SharedPreferences.Editor editor = logoutPrefs.edit();
        editor.putString("app_logout_status", "logged_in");
        editor.commit();
        Log.v("DF1", "11");

        // When the service is already running it is stopped first and started again 2000 ms later
        // with the action "dont_call_app_init". A fresh start instead uses "from_login_activity".
        if (isServiceRunning(MyAppObserverService.class)) {
            serviceIntent = new Intent(this, MyAppObserverService.class);
            this.stopService(serviceIntent);
            Log.v("DF1", "12");
            // The stored "spid" is always overwritten with the current process id. If the earlier
            // value was non-empty and different, that process is killed. Example: stored "1234"
            // and current 5678 stores "5678" and kills 1234.
            if (pidPrefs.contains("spid")) {
                Log.v("DF1", "13");
                savedPid = pidPrefs.getString("spid", "");
                currentPid = "" + android.os.Process.myPid();
                SharedPreferences.Editor pidEditor = pidPrefs.edit();
                pidEditor.putString("spid", "" + currentPid);
                pidEditor.commit();
                // A different recorded pid belongs to an earlier process of the app, which is killed
                if (!savedPid.equals("") && !savedPid.equals(currentPid)) {
                    // Integer.parseInt throws NumberFormatException if "spid" holds anything other
                    // than a decimal number.
                    android.os.Process.killProcess(Integer.parseInt(savedPid));
                    Log.v("DF1", "14");
                    // With no SipManager2 singleton available, a new instance is created here and
                    // asked whether it is registered.
                    if (SipManager2.getInstance() == null) {
                        sipHelper = new SipManager2();
                        if (sipHelper.isRegistered()) {
                            Log.v("DF1", "15");
                            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                try {
                                    Thread.sleep(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    savedPid = pidPrefs.getString("spid", "");
                    currentPid = "" + android.os.Process.myPid();
                    Log.v("DF1", "16");
                    SharedPreferences.Editor pidEditor1 = pidPrefs.edit();
                    pidEditor1.putString("spid", "" + android.os.Process.myPid());
                    pidEditor1.commit();
                }
            } else {
                Log.v("DF1", "17");
                SharedPreferences.Editor pidEditor1 = pidPrefs.edit();
                pidEditor1.putString("spid", "" + android.os.Process.myPid());
                pidEditor1.commit();
            }
            // The restart is posted on the main thread, separated from the stop by 2000 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.v("DF1", "18");
                    serviceIntent = new Intent(MainActivity.this, MyAppObserverService.class);
                    serviceIntent.setAction("dont_call_app_init");
                    getApplicationContext().startService(serviceIntent);
                }
            }, 2000);
        } else {
            Log.v("DF1", "19");
            serviceIntent = new Intent(this, MyAppObserverService.class);
            serviceIntent.setAction("from_login_activity");
            getApplicationContext().startService(serviceIntent);
        }
        // These keys are written through prefsEditor, which normally edits "loginPrefs".
        // "remember" is set only when ifLater is true, which is the manual-form path.
        prefsEditor.putString("opcode", opcode);
        prefsEditor.putString("username", username);
        prefsEditor.putString("password", password);
        prefsEditor.putString("userCallerId", callerId);
        if (ifLater) {
            Log.v("DF1", "20");
            prefsEditor.putBoolean("remember", true);
            prefsEditor.commit();
        } else {
            Log.v("DF1", "21");
            prefsEditor.commit();
        }
    }

    /**
     * Posts the opcode and platform to the customer-details endpoint. An "Authenticated" status
     * with a non-empty switch IP continues to saveSettings and completeLogin. Any other outcome
     * shows an alert, and when ifLater is true the progress HUD is dismissed and the login button
     * re-enabled.
     */
    private void authenticate(final String opcode, final String username, final String password, boolean hideProgress, final boolean ifLater,
                              final String callerId) {

        // Both callers in this class pass false, so no HUD is shown here.
        if (hideProgress) {
            progressDialog = ProgressHud.showProgress(MainActivity.getInstance(), "Registering with previous details", true, true, null);
        }
        ApiService apiService = app.getRetrofit().create(ApiService.class);

        // Example payload before encoding: opcode "abc" yields {"opcode": "abc", "platform":
        // "<ostype resource>"}. The opcode is inserted as-is between the quotes.
        String json = "{\"opcode\": \"" + opcode + "\", \"platform\": \"" + getResources().getString(com.quanevel.merragold.R.string.ostype) + "\"}";
        byte[] data = new byte[0];
        try {
            // Every Java platform must support UTF-8, so the empty-array fallback is not expected
            // to be used.
            data = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT wraps output at 76 characters and ends with a newline; trim() removes
        // only that trailing newline.
        String payLoad = Base64.encodeToString(data, Base64.DEFAULT).trim();
        apiService.fetchCustomerDetails(payLoad).enqueue(new Callback<ApiPayload>() {

            @Override
            public void onResponse(Call<ApiPayload> call, Response<ApiPayload> response) {
                try {
                    if (response != null) {
                        if (response.body() != null) {
                            ApiPayload loginResponse = response.body();
                            String response1 = "";
                            // The status field arrives Base64-encoded; a null or empty status
                            // leaves response1 as "", which later produces "No response from
                            // server".
                            if (loginResponse.getStatus() != null && !loginResponse.getStatus().equalsIgnoreCase("")) {
                                response1 = App_Sip_On.decodeBase64(loginResponse.getStatus());
                            }
                            if (response1 != null && response1.equalsIgnoreCase("Authenticated")) {
                                if (loginResponse.getSwitchIp() != null && !loginResponse.getSwitchIp().trim().equalsIgnoreCase("")) {
                                    // saveSettings receives the still-encoded values. The trim()
                                    // calls throw on a null port or bridge field, which the catch
                                    // below turns into "Login Problem".
                                    saveSettings(opcode, username, password, loginResponse.getSwitchIp().trim(),
                                            loginResponse.getSwitchPort().trim(), loginResponse.getBridgeIp().trim(),
                                            loginResponse.getBridgePort().trim(), loginResponse.getHeaderText(),
                                            loginResponse.getFooterColor(), loginResponse.getBgGradientStart(),
                                            loginResponse.getTabSelectedColor(), loginResponse.getTabNormalColor(),
                                            loginResponse.getHeaderFontSize(), loginResponse.getTabContentColor(),
                                            loginResponse.getBridgeStatus(), loginResponse.getPt(), loginResponse.getEp(),
                                            loginResponse.getDspo(), loginResponse.getDrpo(), loginResponse.getRep(),
                                            loginResponse.getKai(), loginResponse.getVip(), loginResponse.getVUname(),
                                            loginResponse.getVpwd(), loginResponse.getIvr(), loginResponse.getFooterText(), callerId);
                                    App_Sip_On.updateAeEnabledFromIvr(MainActivity.this);
                                    app.setDeviceToken(loginResponse.getHeaderText());
                                    String switchIp = loginResponse.getSwitchIp();
                                    // saveSettings decodes its own copy, so the switch IP is
                                    // decoded separately here before it reaches completeLogin and
                                    // SipConfig.
                                    switchIp = App_Sip_On.decodeBase64(switchIp.trim());
                                    completeLogin(opcode, username, password, switchIp, ifLater, callerId);
                                } else {
                                    // ifLater is true only for the manual form, where the HUD and
                                    // loginButton exist.
                                    if (ifLater) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    if (ifLater) {
                                        loginButton.setEnabled(true);
                                    }
                                    showMessageDialog(MainActivity.this, "Login Alert", "Please provide valid Switch IP");
                                }
                            } else {
                                if (ifLater) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                                if (ifLater) {
                                    loginButton.setEnabled(true);
                                }
                                // "Invalid operator" and an empty status each point the alert's OK
                                // button at the opcode field. Any other status text is shown as
                                // the alert message itself.
                                if (loginResponse != null) {
                                    if (response1 != null) {
                                        if (loginResponse != null && response1.equalsIgnoreCase("Invalid operator")) {
                                            showAlertDialog(MainActivity.this, "Login Alert", "Invalid operator", false,
                                                    opcodeEdit, "");
                                        } else if (loginResponse != null && response1.equalsIgnoreCase("")) {
                                            showAlertDialog(MainActivity.this, "Login Alert", "No response from server", false,
                                                    opcodeEdit, "");
                                        } else {
                                            if (loginResponse != null && response1 != null && response1.equalsIgnoreCase("Invalid operator")) {
                                                if (opcodeEdit != null) {
                                                    opcodeEdit.requestFocus();
                                                }
                                            }
                                            showAlertDialog(MainActivity.this, "Login Alert", response1, false,
                                                    null, "");
                                        }
                                    } else {
                                        showAlertDialog(MainActivity.this, "Login Alert", "Authentication Failed", false,
                                                null, "");
                                    }
                                } else {
                                    showAlertDialog(MainActivity.this, "Login Alert", "Authentication Failed", false,
                                            null, "");
                                }
                            }
                        } else {
                            // An HTTP error status or an empty body fails like a request that got no answer.
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                } catch (Exception ex) {
                    // Catches any failure inside the response handling, including null fields in
                    // the payload.
                    ex.printStackTrace();
                    if (ifLater) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    if (ifLater) {
                        loginButton.setEnabled(true);
                    }
                    showAlertDialog(MainActivity.this, "Login Alert", "Login Problem, Please try again!", false,
                            null, "");
                }
            }

            // Setting "user_auth_failes" makes the next startLogin with state 2 contact the server
            // instead of reusing the stored switch IP. Clearing "saveLogin" means the next launch
            // shows the manual form.
            @Override
            public void onFailure(Call<ApiPayload> call, Throwable t) {
                Log.v("error", call.toString());
                if (ifLater) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                if (ifLater) {
                    loginButton.setEnabled(true);
                }
                SharedPreferences.Editor editor = appSettings.edit();
                editor.putBoolean("user_auth_failes", true);
                editor.commit();
                loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                prefsEditor = loginPrefs.edit();
                prefsEditor.putBoolean("saveLogin", false);
                prefsEditor.commit();
                if (app.isLoggedIn()) {
                    showAlertDialog(
                            MainActivity.this,
                            "Login Alert",
                            "Authentication Error",
                            false, null, "");
                } else {
                    showAlertDialog(MainActivity.this, "Login Alert", "Login Failed, Please try again!", false, null, "");

                }
            }
        });
    }

    /**
     * Stores itself as App_Sip_On's shared progress dialog, so the OK branch that clears that
     * dialog normally closes this one. With showAlert set, and either "saveLogin" or App_Sip_On
     * ready, OK jumps to tab 3 and sets SipManager2's video flag false.
     */
    private void showRetryDialog(String title, String message, final boolean showAlert, final boolean vpnStatus) {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(com.quanevel.merragold.R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView tv_title = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogtitle_textview);
        tv_title.setText(title);
        TextView messageView = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogmessage_textview);
        messageView.setText(message);
        Button ok_btn = (Button) dialog.findViewById(com.quanevel.merragold.R.id.dialogok_button);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
                    App_Sip_On.getInstance().getProgressDialog().dismiss();
                    App_Sip_On.getInstance().setProgressDialog(null);
                } else {
                    dialog.dismiss();
                }
                if (showAlert) {
                    saveLogin = loginPrefs.getBoolean("saveLogin", false);
                    if (saveLogin || App_Sip_On.isReady()) {
                        if (MainActivity.getInstance().viewPager != null) {
                            LoginFragment.vpnFailed = vpnStatus;
                            MainActivity.getInstance().viewPager.setCurrentItem(3, true);
                        }
                        if (SipManager2.getInstance() != null) {
                            SipManager2.getInstance().setVideoEnabled(false);
                        }
                    }
                }
            }
        });
        // Any earlier shared dialog is dismissed before it is replaced, so it is not left on
        // screen without a reference.
        if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
            App_Sip_On.getInstance().getProgressDialog().dismiss();
        }
        App_Sip_On.getInstance().setProgressDialog(dialog);
        dialog.show();
    }

    /**
     * Through API 21 the class name must match exactly. Later versions check whether a running
     * service name ends with the class name, within the first 100 entries. From API 26 the system
     * lists only the caller's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        boolean flag = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    flag = true;
                    break;
                }
            }
        } else {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
            if (services.size() > 0) {
                for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                    if (runningServiceInfo.service.getClassName().endsWith(serviceClass.getName())) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * The message body repeats the title. Example: "Login Alert" and "Please provide valid Switch
     * IP" give "Login Alert:", a line break, then the message.
     */
    private void showMessageDialog(Context mContext, String title, String message) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(com.quanevel.merragold.R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView tv_title = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogtitle_textview);
        tv_title.setText(title);
        TextView messageView = (TextView) dialog.findViewById(com.quanevel.merragold.R.id.dialogmessage_textview);
        messageView.setText(title + ":" + "\n" + message);
        Button ok_btn = (Button) dialog.findViewById(com.quanevel.merragold.R.id.dialogok_button);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Masks the password, sets the "hidden" icon and, for a non-empty pwd, moves the cursor to the
     * end; null and "" skip the cursor move.
     */
    private void resetPasswordVisibility(String pwd) {
        passwordVisibleState = false;
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.quanevel.merragold.R.drawable.password_invisible, 0);
        if (pwd != null) {
            if (pwd.length() > 0) {
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        }
    }

    /**
     * The snackbar is kept in a field so onConnectivityChanged can dismiss it. Without the main
     * coordinator layout the message falls back to a long toast.
     */
    private void showSnackbar(String message) {
        if (mainCoordinatorLayout != null) {
            snackbar = Snackbar.make(mainCoordinatorLayout, message, Snackbar.LENGTH_SHORT);
            View snackbarView = snackbar.getView();
            TextView tv = (TextView) snackbarView.findViewById(com.quanevel.merragold.R.id.snackbar_text);
            snackbarView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, com.quanevel.merragold.R.color.appcolor));
            tv.setTextColor(android.support.v4.content.ContextCompat.getColor(this, com.quanevel.merragold.R.color.white));
            snackbar.setDuration(getResources().getInteger(com.quanevel.merragold.R.integer.snackbar_time));
            snackbar.setAction("Dismiss", new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            snackbar.show();
        } else {
            Toast.makeText(this, "" + message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * loginCoordinatorLayout is only assigned in the manual branch of showLoginForm; before that,
     * errors appear as short toasts.
     */
    private void showErrorSnackbar(String message) {
        if (loginCoordinatorLayout != null) {
            final Snackbar bar = Snackbar.make(loginCoordinatorLayout, message, Snackbar.LENGTH_SHORT);
            View snackbarView = bar.getView();
            TextView tv = (TextView) snackbarView.findViewById(com.quanevel.merragold.R.id.snackbar_text);
            snackbarView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, com.quanevel.merragold.R.color.appcolor));
            tv.setTextColor(android.support.v4.content.ContextCompat.getColor(this, com.quanevel.merragold.R.color.white));
            bar.setDuration(getResources().getInteger(com.quanevel.merragold.R.integer.snackbar_time));
            bar.setAction("Dismiss", new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    bar.dismiss();
                }
            });
            bar.setActionTextColor(Color.RED);
            bar.show();
        } else {
            Toast.makeText(this, "" + message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing "valid_details" and "saveLogin" stops the next launch from logging in
     * automatically. loginButton is touched only when the form is showing, since only that branch
     * assigns it.
     */
    private void resetLoginFields(boolean showRetry) {
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        prefsEditor.putBoolean("valid_details", false);
        prefsEditor.putBoolean("saveLogin", false);
        prefsEditor.commit();
        if (showingLogin) {
            loginButton.setEnabled(true);
        }
        if (showRetry) {
            if (usernameEdit != null) {
                usernameEdit.requestFocus();
            }
        }
    }

    /**
     * Returns the activity set in onCreate; it is null until the first onCreate runs.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Evaluates to false on every API below 23 because of the leading version test. On those
     * versions only checkAndRequestPermissions records "allgranted".
     */
    private boolean hasAllPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Queries every contact with at least one phone number, sorted by display name. A null
     * projection returns all columns. requestContacts starts it with loader id 0.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle args) {
        Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
        return new android.support.v4.content.CursorLoader
                (this,
                        baseUri,
                        null,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " != 0",
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    /**
     * Marks the user logged out and, after 1000 ms, clears the SIP flags and dialogs. It schedules
     * Splash_Activity through AlarmManager 100 ms ahead and exits the process.
     */
    public void restartApp(final Context context) {
        progressDialog = ProgressHud.showProgress(context, "", true, true, null);
        SharedPreferences.Editor editor = loginPrefs.edit();
        editor.putBoolean("LoginStatus", false);
        editor.commit();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (SipManager2.getInstance() != null) {
                    SipManager2.getInstance().setVideoEnabled(true);
                }
                if (SipManager2.getInstance() != null) {
                    SipManager2.getInstance().setDtmfEnabled(false);
                }

                if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
                    App_Sip_On.getInstance().getProgressDialog().dismiss();
                    App_Sip_On.getInstance().setProgressDialog(null);
                }
                app.setLoggedIn(false);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Schedules the splash screen to start shortly after this process exits
                Intent launchIntent = new Intent(context.getApplicationContext(), Splash_Activity.class);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code
                // 123456, so repeated restarts schedule only one launch.
                PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 123456, launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager manager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // RTC alarms do not wake a sleeping device, so the splash screen starts when the
                // device is next awake.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + (100), intent);
                System.exit(0);
            }
        }, 1000);
    }

    /**
     * Empty implementation of the NetworkStateReceiver.CallbackHandler method.
     */
    @Override
    public void onStateChanged(Context context, boolean requestRegister) {
    }

    /**
     * Empty implementation of CursorCallback.
     */
    @Override
    public void onCursorLoaded(Context context, boolean requestContacts, Cursor c) {
    }

    public void setContactCursor(Cursor cursor) {
        contactCursor = cursor;
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // The loader manages the cursor's lifetime; it is kept only as a reference, moved to its
        // first row.
        if (cursor != null) {
            cursor.moveToFirst();
            setContactCursor(cursor);
        }
        // Clears the cached contact list and resets the loading and ready flags, then notifies the
        // contacts listener with false so it reads the new cursor.
        if (getContactList() != null) {
            getContactList().clear();
        }
        setContactsLoading(false);
        setContactsReady(false);
        if (this.getContactsListener() != null) {
            this.getContactsListener().onStateChanged(MainActivity.this, false);
        }
    }

    public void setRegistrationListener(ToggleCallback callback) {
        registrationListener = callback;
    }

    public void setContactsListener(CursorCallback callback) {
        contactsListener = callback;
    }

    /**
     * Copies the login arguments into App_Sip_On first. State 2 goes straight to completeLogin
     * with the stored "switchip", provided the last authentication did not fail and that value is
     * non-blank. Every other case calls authenticate. Example: re-entering the saved credentials
     * after a good login skips the network request.
     */
    public void startLogin(String opcode, String username, String password, int loginState, boolean ifLater, String callerId) {
        App_Sip_On.getInstance().setLoginOpcode(opcode);
        App_Sip_On.getInstance().setLoginUsername(username);
        App_Sip_On.getInstance().setLoginPassword(password);
        App_Sip_On.getInstance().setLoginState(loginState);
        App_Sip_On.getInstance().setIfLater(ifLater);
        App_Sip_On.getInstance().setLoginCallerId(callerId);
        if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
            App_Sip_On.getInstance().getProgressDialog().dismiss();
            App_Sip_On.getInstance().setProgressDialog(null);
        }
        // The "bridge_status" value read here is discarded.
        appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);
        appSettings.getString("bridge_status", "");
        Log.v("DF1", "6.4");
        if (loginState == 2) {
            appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);
            Log.v("DF1", "6.5");
            boolean existsAuthFlag = appSettings.getBoolean("user_auth_failes", false);
            String switchIp = credentialPrefs.getString("switchip", "");
            if (!existsAuthFlag && switchIp != null && !switchIp.trim().equalsIgnoreCase("")) {
                Log.v("DF1", "6.6");
                completeLogin(opcode, username, password, switchIp, ifLater, callerId);
            } else {
                Log.v("DF1", "6.7");
                authenticate(opcode, username, password, false, ifLater, callerId);
            }
        } else {
            Log.v("DF1", "6.8");
            authenticate(opcode, username, password, false, ifLater, callerId);
        }
    }

    /**
     * Writes the plain credentials and the still-encoded switch IP to "user_credentials". Each
     * server field is decoded from Base64 and stored in "appsettings", along with both encoded and
     * decoded copies of vip, VUname and Vpwd. "user_auth_failes" is cleared.
     */
    public void saveSettings(String opcode, String username, String password, String switchIp, String switchPort, String bridgeIp,
                             String bridgePort, String headerText, String footerColor, String bgGradientStart, String tabSelectedColor,
                             String tabNormalColor, String headerFontSize, String tabContentColor, String bridgeStatus, String pt,
                             String ep, String dspo, String drpo, String rep, String kai, String vip_enc, String vUsername_enc, String vPassword_enc,
                             String ivr, String footer, String callerId) {
        SharedPreferences.Editor editor = credentialPrefs.edit();
        editor.putString("opcode", opcode);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString("switchip", switchIp);
        editor.putString("userCallerId", callerId);
        // This commit happens before any decoding, so a decoding failure below still leaves
        // "user_credentials" updated while "appsettings" is not committed.
        editor.commit();

        SharedPreferences.Editor editor1 = appSettings.edit();
        editor1.putString("opcode", opcode);
        editor1.putString("username", username);
        editor1.putString("password", password);
        editor1.putString("userCallerId", callerId);

        switchIp = App_Sip_On.decodeBase64(switchIp.trim());
        switchPort = App_Sip_On.decodeBase64(switchPort);
        bridgeIp = App_Sip_On.decodeBase64(bridgeIp.trim());
        bridgePort = App_Sip_On.decodeBase64(bridgePort);
        headerText = App_Sip_On.decodeBase64(headerText);
        footerColor = App_Sip_On.decodeBase64(footerColor);
        bgGradientStart = App_Sip_On.decodeBase64(bgGradientStart);
        tabSelectedColor = App_Sip_On.decodeBase64(tabSelectedColor);
        tabNormalColor = App_Sip_On.decodeBase64(tabNormalColor);
        headerFontSize = App_Sip_On.decodeBase64(headerFontSize);
        tabContentColor = App_Sip_On.decodeBase64(tabContentColor);
        bridgeStatus = App_Sip_On.decodeBase64(bridgeStatus);
        pt = App_Sip_On.decodeBase64(pt);
        ep = App_Sip_On.decodeBase64(ep);
        dspo = App_Sip_On.decodeBase64(dspo);
        drpo = App_Sip_On.decodeBase64(drpo);
        rep = App_Sip_On.decodeBase64(rep);
        // "" + kai turns a null into the text "null". parseInt throws NumberFormatException unless
        // the decoded text is a decimal integer, which ends the method before the commit below.
        int kaiv = Integer.parseInt(App_Sip_On.decodeBase64("" + kai));
        String vipDecoded = App_Sip_On.decodeBase64(vip_enc);
        String vUsernameDecoded = App_Sip_On.decodeBase64(vUsername_enc);
        String vPasswordDecoded = App_Sip_On.decodeBase64(vPassword_enc);
        ivr = App_Sip_On.decodeBase64(ivr);
        footer = App_Sip_On.decodeBase64(footer);


        editor1.putString("switchip", switchIp.trim());
        editor1.putString("switch_port", switchPort);
        editor1.putString("bridge_ip", bridgeIp.trim());
        editor1.putString("bridge_port", bridgePort);
        editor1.putString("header_text", headerText);
        editor1.putString("footer_color", footerColor);
        editor1.putString("bg_gradient_start", bgGradientStart);
        editor1.putString("tab_selected_color", tabSelectedColor);
        editor1.putString("tab_normal_color", tabNormalColor);
        editor1.putString("header_font_size", headerFontSize);
        editor1.putString("tab_content_color", tabContentColor);
        editor1.putString("bridge_status", bridgeStatus);
        editor1.putString("footer_text", footer);
        editor1.putString("pt", pt);
        editor1.putString("ep", ep);
        editor1.putString("dspo", dspo);
        editor1.putString("drpo", drpo);
        editor1.putString("rep", rep);
        editor1.putInt("kai", kaiv);
        editor1.putString("Vip_enc", vip_enc);
        editor1.putString("VUname_enc", vUsername_enc);
        editor1.putString("Vpwd_enc", vPassword_enc);

        // The decoded values also replace the activity's public fields, so readers of vip,
        // vUsername and vPassword see the new login's values at once.
        vip = vipDecoded;
        vUsername = vUsernameDecoded;
        vPassword = vPasswordDecoded;
        editor1.putString("Vip", vipDecoded);
        editor1.putString("VUname", vUsernameDecoded);
        editor1.putString("Vpwd", vPasswordDecoded);
        editor1.putString("ivr", ivr);
        editor1.putBoolean("user_auth_failes", false);
        editor1.commit();

    }

    /**
     * A null balance keeps the current text but still makes the view visible; nothing happens
     * before balanceTextView is assigned.
     */
    public void showBalance(String balance, boolean makeVisible) {
        if (balanceTextView != null) {
            if (makeVisible) {
                if (balance != null) {
                    balanceTextView.setText(balance);
                }
                balanceTextView.setVisibility(View.VISIBLE);
            } else {
                balanceTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Local broadcast, delivered only inside this process, carrying the "Updation" flag and an
     * "Error" string that may be empty.
     */
    public void sendUpdateBroadcast(boolean status, String error) {
        Intent intent = new Intent("com.quanevel.mobrookfone.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", status);
        intent.putExtra("Error", error);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Dismisses any visible snackbar and progress dialogs. On reconnect it cancels pending offline
     * checks and hangs up a pending SIP call, then re-registers if logged in. With a registration
     * listener set it either re-invites an active audio call or schedules the 10-second offline
     * check.
     */
    @Override
    public void onConnectivityChanged(final boolean isConnected) {
        this.isConnected = isConnected;
        Log.v("DFFFFF", "onNetworkConnectionChanged isConnected:" + isConnected);
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        if (app.getUtilityHelper() != null) {
            app.getUtilityHelper().dismiss();
            app.setUtilityHelper(null);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
        }
        if (isConnected) {
            if (delayedHandler != null) {
                // Cancels the 10-second and 30-second offline checks posted while the network was
                // down.
                delayedHandler.removeCallbacksAndMessages(null);
            }
            if (App_Sip_On.getInstance().isSipEnabled()) {
                if (App_Sip_On.getInstance().getSipListener() != null && App_Sip_On.getInstance().getCallOpParam() != null) {
                    try {
                        // Hangs up using the stored CallOpParam, then clears it and the listener
                        // so the same call is not hung up twice.
                        App_Sip_On.getInstance().getSipListener().hangup(App_Sip_On.getInstance().getCallOpParam());
                        App_Sip_On.getInstance().setSipListener(null);
                        App_Sip_On.getInstance().setCallOpParam(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        boolean loginStatus = loginPrefs.getBoolean("LoginStatus", false);
        App_Sip_On.getInstance().getBridgeStatus();
        // With no completed login, reconnecting only clears the shared progress dialog.
        if (isConnected && !loginStatus) {
            if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null) {
                App_Sip_On.getInstance().getProgressDialog().dismiss();
                App_Sip_On.getInstance().setProgressDialog(null);
            }
        } else if (isConnected && loginStatus) {
            SharedPreferences sharedPreferences = getSharedPreferences("app_logout_settings", MODE_PRIVATE);
            String logoutStatus = sharedPreferences.getString("app_logout_status", "");
            // "logged_out" is written before each login attempt, so this branch covers a login
            // that has not reached completeLogin yet.
            if (logoutStatus != null && logoutStatus.equalsIgnoreCase("logged_out")) {
                sendUpdateBroadcast(true, "logged_out");
                if (!App_Sip_On.isConnected()) {
                    showSnackbar("User Loggedout, Re-register app");
                }
            } else {
                if (SipManager.getInstance() != null && SipManager.getInstance().account != null) {
                    // SipManager's account is tried first and set to null afterwards, so a later
                    // network change falls through to SipManager2's account.
                    reRegistrationStatus = SipManager.getInstance().account.reRegistration(SipManager.getInstance().account.getId(),
                            true);
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }

                    Log.v("Re reg statussss.", reRegistrationStatus + "");
                    if (reRegistrationStatus != 0) {
                        if (!App_Sip_On.isConnected() && !App_Sip_On.isRegistered()) {
                            showSnackbar("Please check your Network and Relaunch/Re-register");
                        }
                    }
                    SipManager.getInstance().account = null;
                } else {
                    if (SipManager2.getInstance() != null && SipManager2.getInstance().getAccount() != null) {
                        reRegistrationStatus = SipManager2.getInstance().getAccount().reRegistration(SipManager2.getInstance().getAccount
                                ().getId(), true);
                        Log.v("Re reg status..", reRegistrationStatus + "");
                        if (reRegistrationStatus != 0) {
                            if (!App_Sip_On.isConnected() && !App_Sip_On.isRegistered()) {}
                        }
                    } else {
                        if (!App_Sip_On.isConnected() && !App_Sip_On.isRegistered()) {}
                    }
                }
            }
        }
        if (getRegistrationListener() != null) {
            if (isConnected) {
                sendUpdateBroadcast(true, "");
                // A successful reconnect resets the counter used by the 10-second offline check
                // below.
                reRegistrationAttempts = 0;
                try {
                    final Handler mHandler = new Handler();
                    // A zero delay runs the re-invite on the main thread after this callback
                    // returns. It does anything only when a call object, a stored CallOpParam and
                    // a connected call all exist.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Log.v("D1", "d1");
                            // Re-invites an active audio call after the network comes back
                            if (sipCall != null && App_Sip_On.getInstance().getCallOpParam() != null && Call_activity.callConnected) {
                                try {
                                    Log.v("D1", "d2");
                                    CallOpParam prm_reinvite = new CallOpParam(true);
                                    CallSetting opt = prm_reinvite.getOpt();
                                    // Asks for one audio stream and no video in the re-invite.
                                    opt.setAudioCount(1);
                                    opt.setVideoCount(0);
                                    prm_reinvite.getOpt().setFlag(1);
                                    CallInfo ci = null;
                                    try {
                                        ci = sipCall.getInfo();
                                    } catch (Exception ex) {
                                        // If the call's info cannot be read, the re-invite is
                                        // abandoned.
                                        return;
                                    }
                                    CallMediaInfoVector cmiv = ci.getMedia();
                                    if (cmiv != null && cmiv.size() > 0L) {
                                        if (cmiv.get(0) != null) {
                                            int callIndex = 0;
                                            // Only the first audio stream found while
                                            // reRegistrationStatus is 0 gets a re-invite; setting
                                            // it to 1 skips the rest. Example: media of video,
                                            // audio, audio sends exactly one re-invite, at index
                                            // 1.
                                            if (cmiv.size() > 1L) {
                                                while (callIndex < cmiv.size()) {
                                                    if (cmiv.get(callIndex).getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                                                            reRegistrationStatus == 0) {
                                                        Log.v("D1", "d3");
                                                        sipCall.reinvite(prm_reinvite);
                                                        reRegistrationStatus = 1;
                                                    }
                                                    callIndex++;
                                                }
                                            } else {
                                                if (cmiv.get(0).getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && reRegistrationStatus ==
                                                        0) {
                                                    Log.v("D1", "d4");
                                                    sipCall.reinvite(prm_reinvite);
                                                    reRegistrationStatus = 1;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.v("D1", "d5");
                                    e.printStackTrace();
                                }
                            } else {
                                Log.v("D1", "d6");
                            }
                        }
                    }, 0);
                } catch (Exception ex) {
                    Log.v("D1", "d7");
                    ex.printStackTrace();
                }
            } else {
                // The first runnable run after a disconnect only raises the counter to 1. A second
                // run, before a reconnect resets it, sets it back to 0 and notifies the listener
                // with true. Example: two disconnects in a row notify 10 s after the second.
                delayedHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (reRegistrationAttempts > 0) {
                            Log.v("D1", "d8");
                            reRegistrationAttempts = 0;
                            if (getRegistrationListener() != null) {
                                Log.v("D1", "d9");
                                getRegistrationListener().onStateChanged(MainActivity.this, true);
                            }
                        } else {
                            Log.v("D1", "d10");
                            reRegistrationAttempts++;
                        }
                    }
                }, 10 * 1000);
            }
        }
    }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    /**
     * Rechecks the network itself rather than trusting the caller. When offline it broadcasts an
     * update, shows a snackbar if SIP is neither connected nor registered, and schedules a
     * 30-second check.
     */
    @Override
    public void onDisconnected() {
        boolean success = isNetworkAvailable();
        if (!success) {
            Log.v("D1", "d11");
            sendUpdateBroadcast(true, "");
            if (!App_Sip_On.isConnected() && !App_Sip_On.isRegistered()) {
                showSnackbar("Connect Wifi/Data connection ");
            }
        }
        if (!success) {
            if (getRegistrationListener() != null) {
                try {
                    Log.v("D1", "d12");
                    if (delayedHandler != null) {
                        Log.v("D1", "d13");
                        // All pending offline checks, including the 10-second ones from
                        // onConnectivityChanged, are removed so only this 30-second check remains.
                        delayedHandler.removeCallbacksAndMessages(null);
                    }
                    delayedHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Log.v("D1", "d14");
                            // Notifies the registration listener only if the network is still
                            // unavailable after the 30 seconds.
                            if (!isNetworkAvailable()) {
                                Log.v("D1", "d15");
                                if (getRegistrationListener() != null) {
                                    Log.v("D1", "d16");
                                    getRegistrationListener().onStateChanged(MainActivity.this, true);
                                }
                            }
                        }
                    }, 30 * 1000);
                } catch (Exception ex) {
                    Log.v("D1", "d17");
                    ex.printStackTrace();
                }
            }
        }
    }

    public void setNetworkWaiting(boolean waitingForNetwork) {
        this.networkWaiting = waitingForNetwork;
    }

    public void setContactsLoading(boolean loading) {
        this.contactsLoading = loading;
    }

    public void setContactsReady(boolean ready) {
        this.contactsReady = ready;
    }

    public void setContactsSynced(boolean flag) {
        this.contactsSynced = flag;
    }

    /**
     * Shows the active icon and marks contacts synced only when visible is true and the view
     * exists; every other case takes the inactive branch.
     */
    public void updateStatusIcon(boolean visible) {
        if (visible && statusImageView != null) {
            statusImageView.setImageResource(com.quanevel.merragold.R.drawable.active);
            setContactsSynced(true);
        } else {
            statusImageView.setImageResource(com.quanevel.merragold.R.drawable.inactive);
            setContactsSynced(false);
        }
    }

    /**
     * Local broadcast telling the call-log screen to refresh, carrying only the "Updation" flag.
     */
    public void sendCallLogsUpdate(boolean status) {
        Intent intent = new Intent("com.quanevel.mobrookfone.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", status);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Code 5 carries a registration result, handled as a login answer while a login is in progress
     * and otherwise as a re-registration once App_Sip_On is ready. Codes 2 and 3 are forwarded
     * unchanged to DialFragment's handler. Code 1 is consumed without action, and any other code
     * returns false.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        if (msg.what == 5) {
            ServiceMessage data = (ServiceMessage) msg.obj;
            Log.e("loginact", "================>>>>>>" + data.getRegStatus());
            String status = "";
            String response = "";
            if (data != null) {
                status = data.getRegStatus();
                response = data.getSwigValue();
            }
            try {
                // Closes the login progress HUD and resets the re-registration status before
                // acting on the result code.
                if (getLoginInProgress()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    reRegistrationStatus = 0;
                    // A null value from getSwigValue makes the switch throw, and the catch at the
                    // end of this branch absorbs it.
                    switch (response) {
                        case "200":
                            // A successful login sets "saveLogin", "remember" and "valid_details",
                            // so the next launch logs in automatically. It then builds the tabs
                            // and releases the wake lock held since onCreate.
                            prefsEditor = loginPrefs.edit();
                            prefsEditor.putBoolean("saveLogin", true);
                            prefsEditor.putBoolean("remember", true);
                            prefsEditor.commit();
                            if (showingLogin) {
                                loginRequested = true;
                                loginButton.setEnabled(false);
                            }
                            loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                            prefsEditor = loginPrefs.edit();
                            prefsEditor.putBoolean("valid_details", true);
                            prefsEditor.commit();
                            showingLogin = false;
                            retryingLogin = false;
                            sendUpdateBroadcast(true, "");
                            setupViewPager(viewPager);
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            break;
                        case "408":
                            // During automatic login, resetLoginFields clears "saveLogin", so
                            // showLoginForm(response) takes the manual branch and shows the code.
                            // Example: "401" brings up the form with "401:Invalid Username or
                            // password".
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(false);
                                if (NetworkChecker.getInstance(MainActivity.this).isNetworkAvailable()) {
                                    showErrorSnackbar(response + ":Request Time out");
                                } else {
                                    showErrorSnackbar("No Internet Connection");
                                }
                            }
                            break;
                        case "403":
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                showErrorSnackbar(response + ":Invalid Username/Password");
                            }
                            break;
                        case "404":
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                showErrorSnackbar(response + ":Invalid UserName/Password");
                            }
                            break;
                        case "401":
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                showErrorSnackbar(response + ":Invalid Username or password");
                            }
                            break;
                        case "412":
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                // The call-limit text appears only when a network is available and
                                // the status text equals "Network is unreachable"; every other
                                // case shows a no-internet toast.
                                if (NetworkChecker.getInstance(app).isNetworkAvailable() && status != null
                                        && status.equalsIgnoreCase("Network is unreachable")) {
                                    showErrorSnackbar(
                                            response + ":Call limit exceeded, Please contact your service provider");
                                } else {
                                    Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case "500":
                        case "502":
                        case "503":
                        case "504":
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                if (response.equalsIgnoreCase("500")) {
                                    showErrorSnackbar(response + ":Server Internal Error, Please contact your switch provider");
                                } else if (response.equalsIgnoreCase("502")) {
                                    showErrorSnackbar(response + ":Bad Gateway, Please contact your switch provider");
                                } else if (response.equalsIgnoreCase("503")) {
                                    showErrorSnackbar(response + ":Service Unavailable, Please contact your switch provider");
                                } else {
                                    showErrorSnackbar(response + ":Server Time-out, Please contact your switch provider");
                                }
                            }
                            break;
                        default:
                            if (retryingLogin) {
                                resetLoginFields(false);
                                showLoginForm(response);
                            } else {
                                resetLoginFields(true);
                                showErrorSnackbar(response + ":Invalid Username/Password, Please enter valid details");
                            }
                            break;
                    }
                } else if (App_Sip_On.isReady()) {
                    System.out.println("relaunch m25");
                    reRegistrationStatus = 0;
                    if (app.getUtilityHelper() != null) {
                        app.getUtilityHelper().dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                    prefsEditor = loginPrefs.edit();
                    prefsEditor.putBoolean("valid_details", true);
                    prefsEditor.commit();
                    System.out.println("res:" + response + "| App_Sip_On.isMainActivity_Visible():" + App_Sip_On.isReady());
                    switch (response) {
                        case "200":
                            // When the app is logged in with a non-empty SipConfig opcode, that
                            // configuration's credentials are copied into "loginPrefs" and the
                            // logged-in flag is cleared. The call logs are then told to refresh.
                            app = (App_Sip_On) MainActivity.getInstance().getApplication();
                            if (app.isLoggedIn()) {
                                SipConfig sc = app.getSipConfig();
                                if (sc != null) {
                                    if (sc.getOpcode() != null) {
                                        if (!sc.getOpcode().equalsIgnoreCase("")) {
                                            loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                                            prefsEditor = loginPrefs.edit();
                                            prefsEditor.putBoolean("saveLogin", true);
                                            prefsEditor.putString("opcode", sc.getOpcode());
                                            prefsEditor.putString("username", sc.getUsername());
                                            prefsEditor.putString("password", sc.getPassword());
                                            prefsEditor.putBoolean("valid_details", true);
                                            app.setLoggedIn(false);
                                            prefsEditor.commit();
                                            // The broadcast manager is fetched again before
                                            // sendCallLogsUpdate uses it.
                                            localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
                                            sendCallLogsUpdate(true);
                                        }
                                    }
                                }
                            }
                            sendUpdateBroadcast(true, "");
                            break;
                        case "408":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                        "Request Timeout, Unable to Login.", true, null, response);
                            } else {
                                showSnackbar("Unable to Login, Please try again.:" + response);
                            }
                            break;
                        case "403":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                        "Invalid Username/Password", true, null, response);
                            } else {
                                showSnackbar("Invalid Username/Password:" + response);
                            }
                            break;
                        case "404":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                        "Invalid UserName/Password", true, null, response);
                            } else {
                                showSnackbar("Invalid UserName/Password:" + response);
                            }
                            break;
                        case "401":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                        "Invalid Username or password", true, null, response);
                            } else {
                                showSnackbar("Invalid Username or password:" + response);
                            }
                            break;
                        case "412":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                if (NetworkChecker.getInstance(app).isNetworkAvailable() && status != null
                                        && status.equalsIgnoreCase("Network is unreachable")) {
                                    showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                            "Call limit exceeded, Please contact your service provider", true, null, response);
                                } else {
                                    showSnackbar("No Internet Connection");
                                }
                            } else {
                                if (NetworkChecker.getInstance(app).isNetworkAvailable() && status != null
                                        && status.equalsIgnoreCase("Network is unreachable")) {
                                    showSnackbar("Call limit exceeded, Please contact your service provider:" + response);
                                } else {
                                    showSnackbar("No Internet Connection");
                                }
                            }
                            break;
                        case "500":
                        case "502":
                        case "503":
                        case "504":
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                if (response.equalsIgnoreCase("500")) {
                                    showAlertDialog(MainActivity.this, "Login Alert:" + response,
                                            "Server Internal Error, Please contact your switch provider", false,
                                            null, "");
                                } else if (response.equalsIgnoreCase("502")) {
                                    showAlertDialog(MainActivity.this, "Login Alert:" + response, "Bad Gateway, Please contact your " +
                                            "switch provider", false, null, "");
                                } else if (response.equalsIgnoreCase("503")) {
                                    if (status != null && status.equalsIgnoreCase("Network is unreachable")) {
                                        showAlertDialog(MainActivity.this, "Login Alert:" + response, "Service Unavailable, Please " +
                                                "contact your switch provider", false, null, "");
                                    } else {
                                        showAlertDialog(MainActivity.this, "Login Alert:" + response, "No Internet Connection", false, null, "");
                                    }
                                } else {
                                    showAlertDialog(MainActivity.this, "Login Alert:" + response, "Server Time-out, Please contact your switch " +
                                            "provider", false, null, "");
                                }
                            } else {
                                if (response.equalsIgnoreCase("500")) {
                                    showSnackbar("Server Internal Error, Please contact your switch provider");
                                } else if (response.equalsIgnoreCase("502")) {
                                    showSnackbar("Bad Gateway, Please contact your switch provider");
                                } else if (response.equalsIgnoreCase("503")) {
                                    if (status != null && status.equalsIgnoreCase("Network is unreachable")) {
                                        showSnackbar("Service Unavailable, Please contact your switch provider");
                                    } else {
                                        showSnackbar("No Internet Connection");
                                    }
                                } else {
                                    showSnackbar("Server Time-out, Please contact your switch provider:" + response);
                                }
                            }
                            break;
                        default:
                            if (app.isLoggedIn()) {
                                resetLoginFields(false);
                                sendUpdateBroadcast(true, response);
                                showAlertDialog(MainActivity.getInstance(), "Login Alert:" + response,
                                        "Login Problem, Please contact your Service Provider!", true, null, response);
                            } else {
                                showSnackbar("Login Problem, Please contact your Service Provider!");
                            }
                            break;
                    }
                }
                // Runs after both branches: the status icon shows active only for "200", whichever
                // branch handled the message.
                if (response.equalsIgnoreCase("200")) {
                    updateStatusIcon(true);
                } else {
                    updateStatusIcon(false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (msg.what == 2) {
            // The CallInfo passes through with the same code 2, so DialFragment's handler must
            // expect the same object type.
            CallInfo callInfo = (CallInfo) msg.obj;
            if (DialFragment._uiHandler != null) {
                Message.obtain(DialFragment._uiHandler, 2, callInfo).sendToTarget();
            }
        } else if (msg.what == 3) {
            String callStatus = (String) msg.obj;
            if (DialFragment._uiHandler != null) {
                Message.obtain(DialFragment._uiHandler, 3, callStatus).sendToTarget();
            }
        } else if (msg.what != 1) {
            return false;
        }
        return true;
    }

    public Cursor getContactCursor() {
        return contactCursor;
    }

    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    public boolean getLoginInProgress() {
        return loginInProgress;
    }

    public ToggleCallback getRegistrationListener() {
        return registrationListener;
    }

    public boolean getContactsLoading() {
        return contactsLoading;
    }

    /**
     * Back is intercepted so the activity always closes through confirmExit's dialogs rather than
     * finishing directly.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * The static handler and instance are assigned before anything else. Views, preference files
     * and saved credentials are loaded before showLoginForm("0"), which reads all of them.
     * Permissions are examined after the form is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler = new Handler(this);
        instance = this;
        activeInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(com.quanevel.merragold.R.layout.activity_main);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        mainCoordinatorLayout = (CoordinatorLayout) findViewById(com.quanevel.merragold.R.id.coordinatorLayout);
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        tabHoseLayout = (RelativeLayout) findViewById(com.quanevel.merragold.R.id.tabhose_layout);
        loginScreenLayout = (RelativeLayout) findViewById(com.quanevel.merragold.R.id.loginscreen_layout);
        loadingLayout = (RelativeLayout) findViewById(com.quanevel.merragold.R.id.lodinglogin_layout);
        appBarLayout = (AppBarLayout) findViewById(com.quanevel.merragold.R.id.appbar);
        appBarLayout.setExpanded(true, true);
        viewPager = (ViewPager) findViewById(com.quanevel.merragold.R.id.viewpager);
        tabLayout = (TabLayout) findViewById(com.quanevel.merragold.R.id.tabs);
        // Tabs attach to the pager here, but they only appear once setupViewPager sets an adapter.
        tabLayout.setupWithViewPager(viewPager);
        balanceTextView = (TextView) findViewById(com.quanevel.merragold.R.id.balance_textview);
        statusImageView = (ImageView) findViewById(com.quanevel.merragold.R.id.statusImageview);
        credentialPrefs = getSharedPreferences("user_credentials", MODE_PRIVATE);
        logoutPrefs = getSharedPreferences("app_logout_settings", MODE_PRIVATE);
        app = (App_Sip_On) getApplication();
        appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);
        vip = appSettings.getString("Vip", "");
        vUsername = appSettings.getString("VUname", "");
        vPassword = appSettings.getString("Vpwd", "");
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();

        pidPrefs = getSharedPreferences("mobrookfone_pid", MODE_PRIVATE);
        SharedPreferences.Editor editor = pidPrefs.edit();
        // "spid" is written only on the very first run; completeLogin compares this stored id with
        // the running process later.
        if (!pidPrefs.contains("spid")) {
            editor.putString("spid", "" + android.os.Process.myPid());
            editor.commit();
        }
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        saveLogin = loginPrefs.getBoolean("saveLogin", false);
        remember = loginPrefs.getBoolean("remember", false);
        defaultOpcode = getResources().getString(com.quanevel.merragold.R.string.opcode_text);
        savedUsername = loginPrefs.getString("username", "");
        savedPassword = loginPrefs.getString("password", "");
        savedCallerId = loginPrefs.getString("userCallerId", "");
        // Set true so the first code-5 message is handled as the answer to this login.
        setLoginInProgress(true);
        connectivityReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        // Unregistered in onDestroy; both actions listed here reach connectivityReceiver.
        registerReceiver(connectivityReceiver, filter);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is acquired without a timeout, so it is held until a 200 result or onDestroy
        // releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWake:Lock1");
        wakeLock.acquire();
        Log.v("DF1", "1");
        showLoginForm("0");
        Log.v("DF1", "2");
        if (hasAllPermissions()) {
            Log.v("DF1", "3");
            permissionState = "allgranted";
            appSettings.edit().putString("permissions", permissionState).commit();
        }
        // The first run defaults to "denied_all" and requests permissions, while "neverasked"
        // opens the settings dialog. "denied" and "allgranted" need nothing here.
        permissionState = appSettings.getString("permissions", "denied_all");
        if (permissionState.equalsIgnoreCase("denied_all")) {
            Log.v("DF1", "4");
            checkAndRequestPermissions();
        } else if (permissionState.equalsIgnoreCase("neverasked")) {
            Log.v("DF1", "5");
            showSettingsDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Cleared here and set in onStart, so App_Sip_On.isReady() is true only between start and
        // destroy.
        App_Sip_On.ready = false;
        // Matches the registration in onCreate; without it the system reports a leaked receiver.
        unregisterReceiver(connectivityReceiver);
        // Held since onCreate; a successful registration releases it earlier.
        if (wakeLock != null && wakeLock.isHeld()) {
            // On this path the wake lock is still held because no 200 result arrived.
            wakeLock.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the space key skips the default handling, so space does nothing at
        // the activity level.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 comes from requestContacts, which asks only for READ_CONTACTS, so
        // grantResults[0] is that permission's answer.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestContacts();
            } else {
                Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
            }
        }
        // The loop stops at the first denied permission. It gives "denied" if a rationale may be
        // shown and "neverasked" if the permission is still not granted; granted entries give
        // "allgranted". Example: RECORD_AUDIO refused with "don't ask again" gives "neverasked"
        // and the settings dialog. An empty array leaves the state unchanged.
        if (requestCode == 400) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                Log.v("permission", permission + "state :" + grantResults[i]);
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        permissionState = "denied";
                        break;
                    }
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionState = "neverasked";
                        break;
                    }
                    Log.v("allowed", permission);
                    permissionState = "allgranted";
                } else {
                    permissionState = "allgranted";
                }
            }
            Log.v("permissionstate", "permissionstate: " + permissionState);
            if (permissionState.equalsIgnoreCase("denied")) {
                showGrantDialog();
            } else if (permissionState.equalsIgnoreCase("neverasked")) {
                showSettingsDialog();
            }
            appSettings.edit().putString("permissions", permissionState).commit();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-expands the app bar whenever the activity returns to the foreground.
        appBarLayout.setExpanded(true, true);
        // Register to receive callbacks
        App_Sip_On.getInstance().setCallbackHandler(this);
        // For a saved login that has already finished, the observer service is restarted if it is
        // no longer running, using the same "dont_call_app_init" action as completeLogin.
        if (saveLogin) {
            if (!getLoginInProgress()) {
                if (defaultOpcode.trim().length() > 0 && savedUsername.trim().length() > 0 && savedPassword.trim().length() > 0) {
                    if (!isServiceRunning(MyAppObserverService.class)) {
                        serviceIntent = new Intent(this, MyAppObserverService.class);
                        serviceIntent.setAction("dont_call_app_init");
                        getApplicationContext().startService(serviceIntent);
                    }
                }
            }
        }
        isConnected = NetworkStateReceiver.isConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        App_Sip_On.ready = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean getContactsReady() {
        return contactsReady;
    }

    public CursorCallback getContactsListener() {
        return contactsListener;
    }

    public boolean getContactsSynced() {
        return contactsSynced;
    }

    /**
     * Without READ_CONTACTS on API 23 and later, this requests it under code 100 and returns;
     * onRequestPermissionsResult calls this method again after a grant. Otherwise it marks
     * contacts ready, notifies the listener and starts loader 0, which reuses an existing loader
     * with that id.
     */
    public void requestContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission("android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 100);
                return;
            }
        }
        setContactsReady(true);
        if (this.getContactsListener() != null) {
            this.getContactsListener().onStateChanged(this, true);
        }
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * While the SIP status shows one of the reconnecting texts and the app is logged in, exiting
     * is replaced by a wait message. Otherwise the exit confirmation is shown.
     */
    protected void confirmExit() {
        if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getSipStatus() != null
                && (App_Sip_On.getInstance().getSipStatus().equalsIgnoreCase("Reconnecting") || App_Sip_On.getInstance()
                .getSipStatus().equalsIgnoreCase("Reconnecting..") || App_Sip_On.getInstance().getSipStatus().equalsIgnoreCase("Loggedout,Reregistering app"))
                && app.isLoggedIn()) {
            showRetryDialog("Connection Failed", "Please wait until registered successfully", false, false);
        } else {
            saveLogin = loginPrefs.getBoolean("saveLogin", false);
            if (saveLogin) {
                showOkCancelDialog(MainActivity.this, "Exit", "Are you sure you want to exit?");
            } else {
                showOkCancelDialog(MainActivity.this, "Exit", "Are you sure you want to exit?");
            }
        }
    }

    public void hideSoftInput() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is closed explicitly; calling this again
     * toggles it off.
     */
    public void toggleSoftInput() {
        InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imeManager != null) {
            imeManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Counts only Wi-Fi and mobile networks that are connected or connecting. Example: an active
     * Ethernet network returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            if (activeNetworkInfo.isConnectedOrConnecting()) {
                if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
                    isAvailable = true;
                }
            }
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Tries SipManager's account first and then clears it, so a later call uses SipManager2's
     * account. Only a failed SipManager attempt shows a snackbar.
     */
    public void sendReRegistration() {
        Log.v("A1", "sendReRegistration 1");
        if (SipManager.getInstance() != null && SipManager.getInstance().account != null) {
            reRegistrationStatus = SipManager.getInstance().account.reRegistration(SipManager.getInstance().account.getId(), true);
            Log.v("Re reg status1..", reRegistrationStatus + "");
            if (reRegistrationStatus != 0) {
                showSnackbar("Please check your Network and Relaunch/Re-register");
            }
            SipManager.getInstance().account = null;
        } else {
            if (SipManager2.getInstance() != null && SipManager2.getInstance().getAccount() != null) {
                reRegistrationStatus = SipManager2.getInstance().getAccount().reRegistration(SipManager2.getInstance().getAccount().getId(),
                        true);
                Log.v("Re reg status1", reRegistrationStatus + "");
            } else {
                Log.v("A1", "sendReRegistration 1 else");
            }
        }
    }

    /**
     * Keeps pages in insertion order. FragmentPagerAdapter asks getItem for a position only when
     * the fragment manager has no fragment stored for it yet.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * The title is not stored; tab labels come from the custom icon views built in
         * setupViewPager.
         */
        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
        }
    }

}
