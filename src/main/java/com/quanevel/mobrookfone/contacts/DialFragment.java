/*
 * Runs the dial-pad screen of a SIP calling app: keypad presses edit a number field, the call
 * button checks registration and network and then logs the call and opens Call_activity, and
 * registration and balance results are shown in a status line and through MainActivity. SIP events
 * reach the screen as messages on the static _uiHandler, which handleMessage splits by what: 3 for
 * registration results, 2 for call state, 1 for incoming calls. Static fields (instance,
 * _uiHandler, numberField, statusText, savedNumber, _currentCall) let other classes reach the last
 * created fragment. The call log of the current call is parked in SipManager2 by saveCallLog and
 * later updated by updateCallDuration. A local broadcast receiver and a partial wake lock follow
 * the onStart/onStop/onDestroy lifecycle, and the lock is also released when a balance request
 * finishes.
 */
package com.quanevel.mobrookfone.contacts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.App_Sip_On;
import com.quanevel.mobrookfone.Call_activity;
import com.quanevel.mobrookfone.CallEndTask;
import com.quanevel.mobrookfone.MainActivity;
import com.quanevel.mobrookfone.NetworkChecker;
import com.quanevel.mobrookfone.Utililties.KeyboardUtils;
import com.quanevel.mobrookfone.Utililties.NoKeyboardEditText;
import com.quanevel.mobrookfone.interfaces.ApiService;
import com.quanevel.mobrookfone.data.BalanceResponse;
import com.quanevel.mobrookfone.data.Contact;
import com.quanevel.mobrookfone.data.UserProfile;
import com.quanevel.mobrookfone.database.CallLogDao;
import com.quanevel.mobrookfone.utils.ContactUtils;
import com.quanevel.mobrookfone.sip.SipManager;
import com.quanevel.mobrookfone.sip.SipManager2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements Handler.Callback so that messages posted to _uiHandler end up in handleMessage on the
 * looper of the thread that built callbackHandler.
 */
public class DialFragment extends Fragment implements Handler.Callback {

    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created
     * fragment, or null before the first onCreate.
     */
    static DialFragment instance = null;

    /**
     * Holds the CallInfo of the most recent incoming-call message (what 1). It is set before the
     * Call_activity check, so it changes even when no call screen is opened.
     */
    public static CallInfo _currentCall=null;
    private CoordinatorLayout coordinatorLayout;
    TextView headerText;
    SharedPreferences prefs;

    /**
     * Points at callbackHandler once onCreate has run; until then it is null, and anything posting
     * to it has nothing to reach.
     */
    public static Handler _uiHandler;

    private SharedPreferences settings;
    App_Sip_On app;


    /**
     * One animation object is shared by the call, contacts and backspace buttons; startAnimation
     * replays it on whichever view was pressed.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(5F, 0.8F);
    /**
     * Static and shared by all instances. onResume copies a non-null value into the field, and
     * onPause resets it to the empty string.
     */
    public static  String savedNumber=null;
    /**
     * Static so that code outside this fragment can read or set the number; it is reassigned each
     * time onCreateView inflates the layout.
     */
    public static NoKeyboardEditText numberField;


    public static DialFragment getInstance() {
        return instance;
    }

    /**
     * Static status line. startCall and placeCall decide whether dialling is allowed by comparing
     * its text with "Registered", so its text is part of the call logic, not only display.
     */
    public static TextView statusText;


    private LocalBroadcastManager broadcastManager;


    DialButtonListener digitClickListener;

    public LinearLayout callButton;
    LinearLayout contactsButton;
    LinearLayout backspaceButton;

    LinearLayout button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    LinearLayout starButton, hashButton;


    RelativeLayout rootLayout;
    private BroadcastReceiver updateReceiver;

    String dialedNumber = "";
    /**
     * Cleared in handleMessage when a DISCONNECTED call state arrives.
     */
    boolean disconnectPending = false;


    /**
     * Rereads the username and header text from the "appsettings" preferences. prefs points at the
     * same file, so both reads see the same data; the header falls back to "MobrookFone" when no
     * header_text is stored.
     */
    private void loadSettings() {
        settings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        if (settings.contains("username")) {
            username = settings.getString("username", "");
        } else {
            username = "";
        }
        if (prefs.contains("header_text")) {
            headerText.setText(prefs.getString("header_text", "MobrookFone"));
        } else {
            headerText.setText("MobrookFone");
        }

    }

    /**
     * The function is to Save incoming/outgoing calls in database
     */

    private UserProfile saveCallLog(UserProfile uProfile) {
        // Get time_stamp,name,username, profileimage type details and then
        // Insert into calllogs database
        UserProfile ePro = null;

        // The photo comes from the device contact matching the number. name keeps the number, which
        // is what the number column stores; the list looks the contact's name up when it shows the row.
        if (uProfile != null && uProfile.getNumber() != null && !uProfile.getNumber().equalsIgnoreCase("")) {
            // Matches the dialled or incoming number against device contacts; when nothing matches
            // or the contact has no photo, the profile keeps whatever photo it already had.
            Contact contact =  ContactUtils.lookupContact(getActivity(), uProfile.getNumber());
            if (contact != null && contact.getPhoto() != null) {
                uProfile.setPhoto(contact.getPhoto());
            }
        }
        // The row is tagged with the logged-in username, so call logs are kept per account.
        uProfile.setUsername(username);
        uProfile.setTimestamp(new Date().getTime());
        // The date string is day/month/year with two-digit day and month, produced in the device's
        // default time zone.
        uProfile.setDate((new SimpleDateFormat("dd/MM/yyyy")).format(new Date()));
        Context context = getActivity().getApplicationContext();
        CallLogDao data = new CallLogDao(context);
        data.open();
        // Rows without a number are never inserted, so ePro stays null and no call-log broadcast
        // is sent.
        if (uProfile.getNumber() != null && !uProfile.getNumber().equals("")) {
            ePro = data.insertCallLog(uProfile);
            if (ePro != null && ePro.getNumber() != null) {
                notifyCallLogsUpdate(true, "");
            }
        }

        // Both the database and its helper are closed on every path, after the insert and before
        // the call log is handed to SipManager2.
        data.closeDatabase();
        data.closeHelper();
        // Stored as the current call log even when the insert returned null; updateCallDuration
        // later updates this entry.
        SipManager2.getInstance().setCallLog(ePro);
        return ePro;
    }

    /**
     * The function is to get top current running Activity name
     */

    private ComponentName getTopActivity() {
        // Asks for one running task and reads its top activity; handleMessage uses the class name
        // to avoid opening a second Call_activity over an existing one.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        return manager.getRunningTasks(1).get(0).topActivity;
    }

    /**
     * Long-pressing 0 inserts "+" at the cursor. Returning true consumes the long press, so the
     * normal click does not also insert "0".
     */
    private void setupZeroLongPress() {
        button0.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (v.getId() == R.id.btn_0) {
                    insertDigit("+");
                }
                return true;
            }
        });
    }

    /**
     * Creates the receiver for registration and balance updates.
     */

    private void registerUpdateReceiver() {
        // Only creates the receiver. It is registered in onStart() and unregistered in onDestroy(), so it
        // listens only between those two calls.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents flagged "Updation" refresh the status. The Error extra, when
                // present, holds a numeric code that is mapped to text below.
                boolean updation = intent.getBooleanExtra("Updation", false);
                if (updation) {
                    if (intent.hasExtra("Error")) {
                        String error = intent.getStringExtra("Error");
                        // Codes without a mapping pass through unchanged; for example "480" is
                        // shown as "480". A null Error extra reaches updateStatus as null, which
                        // resolveStatus treats like an empty error.
                        if (error != null && error.equalsIgnoreCase("403")) {
                            error = "Invalid UserName/Password";
                        } else if (error != null && error.equalsIgnoreCase("404")) {
                            error = "Invalid Username/Password";
                        } else if (error != null && error.equalsIgnoreCase("408")) {
                            error = "408-Re-register";
                        } else if (error != null && error.equalsIgnoreCase("500")) {
                            error = "No Internet Connection";
                        } else if (error != null && error.equalsIgnoreCase("502")) {
                            error = "Bad Gateway, Please contact your switch provider";
                        } else if (error != null && error.equalsIgnoreCase("503")) {
                            error = "Service Unavailable, Please contact your switch provider";
                        }
                        // The text is sent through updateStatus and resolveStatus, so a non-empty
                        // error always becomes the status line and hides the balance.
                        updateStatus(error);
                    } else {
                        // No error means the status is derived from the SipManager2 registration
                        // state in resolveStatus.
                        String error = "";
                        updateStatus(error);
                    }
                    // Settings are reloaded after each registration update because username and
                    // header text may have changed, and the balance is requested again with them.
                    loadSettings();
                    refreshBalance();
                }

                // A balance-only broadcast skips the status update and just fetches the balance.
                boolean balanceupdation = intent.hasExtra("Balance") && intent.getBooleanExtra("Balance", false);
                if (balanceupdation) {
                    refreshBalance();
                }

            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dial_activity, container, false);

        /*
         * Create UI components and listeners
		 */
        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        // The Application is cast to App_Sip_On; the network checker and refreshBalance's Retrofit
        // instance come from it.
        app = (App_Sip_On) getActivity().getApplication();

        rootLayout = (RelativeLayout) v.findViewById(R.id.root);
        // settings and prefs both open the "appsettings" file; they are separate fields, but they
        // read the same stored values.
        this.settings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        if (settings.contains("username")) {
            username = settings.getString("username", "");
        } else {
            username = "";
        }
        prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);


        digitClickListener = new DialButtonListener();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());


        numberField = (NoKeyboardEditText) v.findViewById(R.id.edit_num);
        numberField.setText("");
        // Digits come from the on-screen pad, so the system keyboard is suppressed on focus and
        // hidden again on click.
        numberField.setShowSoftInputOnFocus(false);
        numberField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtils.hideKeyboard(getActivity());
            }
        });
        // Returning false leaves editor actions to the default handling.
        numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {


                return false;
            }

        });
        headerText = (TextView) v.findViewById(R.id.header_textview);
        // The header text repeats loadSettings' logic because loadSettings also runs later in this
        // method; both fall back to "MobrookFone".
        if (prefs.contains("header_text")) {
            headerText.setText(prefs.getString("header_text", "MobrookFone"));
        } else {
            headerText.setText("MobrookFone");
        }
        statusText = (TextView) v.findViewById(R.id.text_readycall);
        button1 = (LinearLayout) v.findViewById(R.id.btn_1);
        button2 = (LinearLayout) v.findViewById(R.id.btn_2);
        button3 = (LinearLayout) v.findViewById(R.id.btn_3);
        button4 = (LinearLayout) v.findViewById(R.id.btn_4);
        button5 = (LinearLayout) v.findViewById(R.id.btn_5);
        button6 = (LinearLayout) v.findViewById(R.id.btn_6);
        button7 = (LinearLayout) v.findViewById(R.id.btn_7);
        button8 = (LinearLayout) v.findViewById(R.id.btn_8);
        button9 = (LinearLayout) v.findViewById(R.id.btn_9);
        button0 = (LinearLayout) v.findViewById(R.id.btn_0);
        starButton = (LinearLayout) v.findViewById(R.id.btn_star);
        hashButton = (LinearLayout) v.findViewById(R.id.btn_hash);
        backspaceButton = (LinearLayout) v.findViewById(R.id.btn_backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.startAnimation(buttonClick);
                // Sending a DEL key event lets the EditText delete the character before the
                // cursor, or the selection, using its own editing rules.
                numberField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        // Long press clears the whole number. Returning false does not consume the long press, so
        // the click listener still runs on release and sends DEL to the now-empty field.
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberField.setText("");
                return false;
            }
        });
        contactsButton = (LinearLayout) v.findViewById(R.id.btn_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonClick);

                // An empty or whitespace-only field shows a prompt instead of opening the
                // insert-contact screen.
                String phoneNumber = numberField.getText().toString().trim();
                if (phoneNumber.length() == 0) {


                    showSnackbar("Please Enter Number");
                } else {
                    DialFragment.this.addToContacts(phoneNumber);
                }
            }
        });
        // All twelve keys share one listener, which reads the character to insert from each view's
        // tag.
        button1.setOnClickListener(digitClickListener);
        button2.setOnClickListener(digitClickListener);
        button3.setOnClickListener(digitClickListener);
        button4.setOnClickListener(digitClickListener);
        button5.setOnClickListener(digitClickListener);
        button6.setOnClickListener(digitClickListener);
        button7.setOnClickListener(digitClickListener);
        button8.setOnClickListener(digitClickListener);
        button9.setOnClickListener(digitClickListener);
        button0.setOnClickListener(digitClickListener);
        starButton.setOnClickListener(digitClickListener);
        hashButton.setOnClickListener(digitClickListener);
        // Must run after button0 is looked up above, since it attaches the long-press listener to
        // that view.
        setupZeroLongPress();
        // Returning false leaves the touch to the field, so cursor placement by tapping still
        // works.
        numberField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                return false;
            }
        });

        callButton = (LinearLayout) v.findViewById(R.id.btn_calllayout);
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once to block repeated taps. startCall enables it again at its start
                // and disables it only when placeCall is reached.
                callButton.setEnabled(false);
                if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                    String bridgeEpm = settings.getString("bridge_status", "");
                    // Both branches call startCall, so the bridge_status setting and isAeEnabled
                    // do not change what a tap does.
                    if (App_Sip_On.getInstance().isAeEnabled(getActivity()) && bridgeEpm != null && bridgeEpm.equalsIgnoreCase("1")) {
                        startCall(v);
                    } else {
                        startCall(v);
                    }
                } else {
                    callButton.setEnabled(true);
                    showSnackbar("No Internet Connection");
                }
            }
        });


        // Keeps the soft keyboard hidden for the whole window while this screen is showing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        loadSettings();

        // Must run before any tap on the call button, since startCall reads the status text that
        // this call sets.
        updateStatus("");
        // Only creates the receiver object; onStart registers it, and onStart runs after
        // onCreateView.
        registerUpdateReceiver();
        refreshBalance();

        return v;
    }

    private void startCall(View v) {
        callButton.setEnabled(true);
        // Dialling requires MainActivity.reRegistrationStatus to be 0 and the status text to read
        // "Registered". The decision rests on the displayed text, so updateStatus must have run
        // first.
        if (MainActivity.reRegistrationStatus == 0) {//Checking for Signalling server connection status:
            // For example, a status of "Registered" lets dialling continue, while "No Internet
            // Connection" is shown as a snackbar.
            String mUserStatus = statusText.getText().toString().trim();
            if (mUserStatus.equalsIgnoreCase("Registered")) {
                callButton.setEnabled(true);
                v.startAnimation(buttonClick);
                final String phoneNumber = numberField.getText().toString().trim();
                // An empty field makes the first tap load a number from the latest call log into
                // the field; a second tap then dials it.
                if (phoneNumber.length() == 0) {

                    // Passes the username as the lookup key of getLatestCallLog; the returned
                    // profile's number fills the field and the cursor is moved to its end.
                    UserProfile uProfile = findCallLogByNumber(username);
                    if (uProfile != null && uProfile.getNumber() != null && !uProfile.getNumber().equalsIgnoreCase("")) {
                        numberField.setText(uProfile.getNumber());
                        numberField.setSelection(numberField.getText().toString().trim().length());
                    } else {

                        showSnackbar("Please Enter PhoneNumber along with Country code");
                    }
                } else {
                    // Only one call at a time: while MainActivity.sipCall is set, nothing is
                    // dialled.
                    if (MainActivity.sipCall == null) {
                        if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                            callButton.setEnabled(false);
                            placeCall(phoneNumber);
                        } else {
                            callButton.setEnabled(true);

                            showSnackbar("No Internet Connection");
                        }
                    } else {
                        callButton.setEnabled(true);
                        showSnackbar("Please wait, until the previous call gets disconnected");
                    }
                }
            } else {
                callButton.setEnabled(true);
                // The timeout status gets a longer message, so the user sees "408-Re-register:
                // Request Time Out".
                if (mUserStatus != null && mUserStatus.equalsIgnoreCase("408-Re-register")) {
                    mUserStatus = mUserStatus + ": Request Time Out";
                }

                showSnackbar(mUserStatus);
            }
        } else {
            showSilentMessage("Please check your Network & Re-register..");
        }

    }

    /**
     * Opens the DAO, reads one profile and closes both database and helper before returning; null
     * is returned when the DAO finds nothing.
     */
    private UserProfile findCallLogByNumber(String contactNumber) {

        // Read the last call log entry from the calllogs database
        Context context = getActivity();
        CallLogDao data = new CallLogDao(context);
        data.open();

        UserProfile uProfile = data.getLatestCallLog(contactNumber);
        data.closeDatabase();
        data.closeHelper();
        return uProfile;
    }

    private void showSnackbar(String da) {
        final Snackbar snackbar = Snackbar
                .make(coordinatorLayout, da, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView text = (TextView) view.findViewById(R.id.snackbar_text);
        text.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.appcolor));
        // The integer resource replaces the LENGTH_LONG set in make, so the visible time comes
        // from the resources.
        int snakeBarTime = getResources().getInteger(
                R.integer.snackbar_time);
        snackbar.setDuration(snakeBarTime);
        snackbar.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }

    // Intentionally shows nothing.
    private void showSilentMessage(String da) {
    }

    private void addToContacts(String number) {
        // Opens the system insert-contact screen with the number filled in and an empty name.
        // Request code 2 routes the result to the refresh branch of onActivityResult(int, int, Intent).
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, "" + number);
        getActivity().startActivityForResult(intent, 2);

    }


    private String username = "";
    /**
     * Created at construction, so it is bound to the looper of the thread that constructs the
     * fragment; onCreate publishes it as _uiHandler.
     */
    private final Handler callbackHandler = new Handler(this);

    /**
     * The function is to set UI status details
     */
    private String statusMessage = "Re-register or wait";

    /**
     * Resolves statusMessage, hides the balance unless the result is "Registered", then writes the
     * message to the status line and to App_Sip_On.
     */
    private void updateStatus(String error) {
        String authstatus = getActivity().getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", "");

        // Without a network the incoming error is replaced, so "No Internet Connection" takes
        // priority over every SIP error.
        if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
            resolveStatus(error);
        } else {
            resolveStatus("No Internet Connection");
        }
        // The comparison ignores case, so any status other than "Registered" (for example
        // "logged_out") shows a bare "Bal:" label.
        if (!statusMessage.equalsIgnoreCase("Registered")) {

            MainActivity.getInstance().showBalance("Bal:", false);

        }

        statusText.setText(statusMessage);

        // Copies the status into the application object so other screens can read it too.
        App_Sip_On.getInstance().setSipStatus(statusMessage);
    }

    /**
     * A non-empty error becomes the status text, except "logged_out", which is shown as
     * "Loggedout,Reregistering app". An empty or null error derives the status from SipManager2.
     */
    private void resolveStatus(String error) {
        if (error != null && !error.equalsIgnoreCase("")) {
            if (error.equalsIgnoreCase("No Internet Connection")) {

                statusMessage = error;

            } else if (error != null && error.equalsIgnoreCase("logged_out")) {

                statusMessage = "Loggedout,Reregistering app";
            } else if (error != null
                    && (error.equalsIgnoreCase("Registering please wait")
                    || error.equalsIgnoreCase("Authentication Failed")
                    || error.equalsIgnoreCase("Invalid operator") || error
                    .equalsIgnoreCase("No response from server"))) {

                statusMessage = error;
            } else {


                statusMessage = error;
            }
            // Any error hides the balance and marks contacts as not synced.
            MainActivity.getInstance().showBalance(null, false);
            MainActivity.getInstance().setContactsSynced(false);
        } else {
            // When SipManager2 has no instance, statusMessage keeps its previous value, which
            // starts as "Re-register or wait".
            if (SipManager2.getInstance() != null) {

                // "Registered" requires both the REGD state and an account; only this case shows
                // the balance.
                if (SipManager2.getInstance().getRegistrationState().equalsIgnoreCase("REGD") && SipManager2.getInstance().getAccount() != null) {

                    statusMessage = "Registered";
                    MainActivity.getInstance().showBalance(null, true);
                } else if (SipManager2.getInstance().getAccount() == null) {
                    statusMessage = "logged_out";
                    MainActivity.getInstance().showBalance(null, false);
                } else {
                    MainActivity.getInstance().showBalance(null, false);
                    if (error != null && !error.equalsIgnoreCase("")) {
                        statusMessage = error;
                    } else {
                        System.out.println("C.ALERT_TYPE_ERROR_SIP_LOGIN_STATUS_MSG4 error:" + error);
                        statusMessage = "Invalid Username/Password";
                    }
                }
                MainActivity.getInstance().setContactsSynced(true);
            }
        }
    }

    private void placeCall(String phoneNumber) {
        // Checks the live SIP registration state again; the status text checked in startCall can
        // be stale.
        if (SipManager2.getInstance().getRegistrationState().equalsIgnoreCase("REGD")) {

            UserProfile uProfile = new UserProfile();
            uProfile.setNumber(phoneNumber);
            // The log keeps the number as typed, while the dialled number has formatting stripped;
            // see stripFormatting for which characters go.
            phoneNumber = stripFormatting(phoneNumber);
            Pattern pattern;
            Matcher matcher;
            String patternString = "^[+].*";
            pattern = Pattern.compile(patternString);
            matcher = pattern.matcher(phoneNumber);
            uProfile.setCallType(0);
            // The character class matches a first character of '+', '|' or '0'. For example
            // "447700" becomes "00447700", "+447700" (stripped to "447700") becomes "00447700",
            // and "0044" is kept as it is.
            if (!(Pattern.compile("^[+|00].*").matcher(phoneNumber).matches())) {
                uProfile.setNumberWithZeros("00" + phoneNumber);
            } else if (matcher.matches()) {
                uProfile.setNumberWithZeros("00"
                        + phoneNumber.substring(1));
            } else {
                uProfile.setNumberWithZeros(phoneNumber);
            }
            uProfile.setIncoming(false);
            // Saves the outgoing call before the call screen opens and publishes its log entry in
            // SipManager2.
            UserProfile userProfile = saveCallLog(uProfile);
            Intent intent = new Intent(getActivity(), Call_activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("islocalextention", true);
            intent.putExtra("phno", ""
                    + phoneNumber);
            intent.putExtra("call_type", 0);
            // The saved log entry travels with the intent. The field is cleared before the
            // activity starts, and request code 10 marks a dial-pad call in onActivityResult.
            intent.putExtra("call_log", userProfile);

            numberField.setText("");
            getActivity().startActivityForResult(intent, 10);
        } else {

            // A stale "Registered" label is refreshed through updateStatus; both messages here go
            // to showSilentMessage.
            if (statusText != null && (statusText.getText().toString().trim().equalsIgnoreCase("Registered"))) {
                updateStatus("");

                showSilentMessage("Please check your internet or Re-register");
            } else {
                callButton.setEnabled(true);
                showSilentMessage("Call not allowed");
            }
        }
    }

    /**
     * Removes every copy of only the first of '+', '-', '_', '!', '@' and '%' that occurs, checked
     * in that order. For example "+1-202" becomes "1-202", and "20-2_5" becomes "202_5".
     */
    private String stripFormatting(String number) {
        if (number.contains("+")) {
            number = number.replace("+", "");
        } else if (number.contains("-")) {
            number = number.replace("-", "");
        } else if (number.contains("_")) {
            number = number.replace("_", "");
        } else if (number.contains("!")) {
            number = number.replace("!", "");
        } else if (number.contains("@")) {
            number = number.replace("@", "");
        } else if (number.contains("%")) {
            number = number.replace("%", "");
        }
        return number;
    }

    /**
     * The function is to handle dialfragment press
     */

    private void insertDigit(String enterDigit) {
        // Rebuilds the text one character at a time, with counter as the 1-based index of the
        // current character. The key text goes after character number cursorPosition, or before
        // the first character when the cursor is at 0.
        int cursorPosition = numberField.getSelectionStart();
        String value = numberField.getText().toString();
        char characters[] = value.toCharArray();

        String finalValue = "";
        // Example: "123" with the cursor at 2 and key "4" gives "1243" and a new cursor of 3. With
        // the cursor at 0 it gives "4123" and a new cursor of 1.
        if (value.length() > 0) {
            int counter = 1;
            for (char c : characters) {
                // A "-1" tag drops the character before the cursor instead of inserting, or the
                // first character when the cursor is at 0, and moves the cursor back by one.
                if (counter == 1 && cursorPosition == 0) {
                    if (enterDigit.equals("-1")) {

                        finalValue = "" + finalValue;

                    } else {
                        finalValue = finalValue + enterDigit + c;

                    }
                } else if (counter == cursorPosition) {
                    if (enterDigit.equals("-1")) {

                        finalValue = "" + finalValue;

                    } else {
                        finalValue = finalValue + c + enterDigit;
                    }
                } else {
                    finalValue = finalValue + c;
                }
                counter = counter + 1;
            }
        } else {
            finalValue = enterDigit;
        }
        // The cursor advances by one on insert and moves back by one on delete.
        int newPosition = 0;
        if (finalValue.length() > 0) {
            if (enterDigit.equals("-1")) {
                newPosition = cursorPosition - 1;
            } else {
                newPosition = cursorPosition + 1;
            }
        }
        numberField.setText(finalValue);

        // set position

        numberField.requestFocus();
        // Up to 15 characters the computed cursor is used. Longer text puts the cursor before the
        // last character, so for 16 characters it lands at 15.
        if (finalValue.length() <= 15) {
            numberField.setSelection(newPosition);
        } else {
            numberField.setSelection(finalValue.length() - 1);
        }
    }

    public class DialButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The digit, "*", "#" or "-1" comes from the view's tag, so a key's behaviour is set
            // in the layout, not here.
            String enterDigit = (String) v.getTag();
            insertDigit(enterDigit);
        }
    }

    /**
     * Writes the call's duration into the log entry that saveCallLog stored in SipManager2, then
     * tells the call-log list to refresh.
     */
    public void updateCallDuration(int callDuration) {
        UserProfile uProfile = null;
        if (SipManager2.getInstance() != null) {
            uProfile = SipManager2.getInstance().getCallLog();
            uProfile.setCallDuration(callDuration);
        }

        Context mContext = getActivity().getApplicationContext();
        CallLogDao data = new CallLogDao(mContext);
        data.open();
        data.updateCallDuration(uProfile);
        data.closeDatabase();
        data.closeHelper();
        notifyCallLogsUpdate(true, "");
    }

    private PowerManager.WakeLock wakeLock;


    /**
     * Fetches the balance asynchronously with the stored username and opcode, or empty strings
     * when no username is saved, and shows it through MainActivity.
     */
    public void refreshBalance() {
        if (app != null && app.getRetrofit() != null) {
            ApiService apiService = app.getRetrofit().create(ApiService.class);
            String username = "";
            String opcode = "";

            if (prefs.contains("username")) {
                username = prefs.getString("username", "");
                opcode = prefs.getString("opcode", "");
            }
            // enqueue runs the request off the main thread and delivers onResponse or onFailure
            // later.
            Call<BalanceResponse> balanceResponseCall = apiService.fetchBalance(username, opcode);
            balanceResponseCall.enqueue(new Callback<BalanceResponse>() {
                @Override
                public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
                    try {
                        // Any exception in formatting or display is caught and printed, so the
                        // wake-lock release below still runs.
                        if (response.body() != null && response.body().getBalance() != null && !response.body().getBalance().equalsIgnoreCase("")) {
                            String balanceDetails = "" + response.body().getBalance();

                            settings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                            String bg_gradient_start = "";
                            if (settings.contains("bg_gradient_start")) {
                                bg_gradient_start = settings.getString("bg_gradient_start", "");
                            }

                            Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
                            // With bg_gradient_start "1" the text keeps only digits, '.', '\' and
                            // 'd'; for example "$12.50" becomes "12.50".
                            if (bg_gradient_start != null && bg_gradient_start.equalsIgnoreCase("1")) {
                                balanceDetails = balanceDetails.replaceAll("[^0-9\\\\d.]", "");
                            } else if (pattern.matcher(balanceDetails).find()) {
                                MainActivity.getInstance().showBalance("Bal:" + balanceDetails, true);
                            } else if (balanceDetails
                                    .matches(".*\\d+.*")
                                    || balanceDetails
                                    .matches("[0-9]+")) {
                                Double bal = Double.parseDouble(balanceDetails);
                                DecimalFormat df = new DecimalFormat("##.####");
                                balanceDetails = "" + Double.parseDouble(df.format(bal));
                            }
                            MainActivity.getInstance().showBalance("Bal:" + balanceDetails, true);
                        } else {
                            // Without a balance, the server message is shown if there is one,
                            // otherwise a bare "Bal:".
                            if (response.body() != null && response.body().getMessage() != null && !response.body().getMessage().equalsIgnoreCase("")) {
                                MainActivity.getInstance().showBalance("Bal:" + response.body().getMessage(), true);
                            } else {
                                MainActivity.getInstance().showBalance("Bal:", true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // The partial wake lock taken in onStart() is released on both response and failure,
                    // so the device can sleep again once the balance request has finished.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                @Override
                public void onFailure(Call<BalanceResponse> call, Throwable t) {
                    Log.v("error", call.toString());
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            });
        }
    }

    /**
     * The function is to get callback from outside the app
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is a call placed from placeCall; request code 2 is the insert-contact
        // screen opened by addToContacts.
        if (requestCode == 10
                && resultCode == Activity.RESULT_OK) { // Call from dialpad
            // update numbers
            refreshBalance();
        } else if (requestCode != 10 && (resultCode == Activity.RESULT_OK || requestCode == 2)) { // Call from outside the application(Contacts screen or from another app)
            // get phono number
            String phoneNumber = numberField.getText().toString().trim();
            // The lists are refreshed only when the number field still holds text; the number is
            // sent as "addednumber".
            if (phoneNumber != null && phoneNumber.length() > 0) {
                notifyCallLogsUpdate(true, phoneNumber);
                notifyContactsUpdate(true);
            }

        } else if (resultCode == Activity.RESULT_OK
                && requestCode == 10) {
            Toast.makeText(getActivity(), "Incoming call onActivityResult",
                    Toast.LENGTH_LONG).show();
        }
        // Every result clears the field and enables the call button again, which ends the disabled
        // state set in startCall.
        numberField.setText("");
        callButton.setEnabled(true);
    }

    /**
     * Sends on the local broadcast manager, so only receivers in this app process that listen for
     * this action get the update.
     */
    public void notifyContactsUpdate(boolean updation) {

        Intent intent = new Intent("com.quanevel.mobrookfone.ContactsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty phno is sent after each call log insert or duration update.
     */
    public void notifyCallLogsUpdate(boolean updation, String phno) {
        Intent intent = new Intent("com.quanevel.mobrookfone.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        intent.putExtra("addednumber", phno);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // instance and _uiHandler are published here, before onCreateView, so SIP messages can
        // arrive before the views exist.
        instance = this;
        _uiHandler = callbackHandler;
        this.app = (App_Sip_On) getActivity().getApplication();


    }


    /**
     * App Result
     */

    @Override
    public boolean handleMessage(Message msg) {

        // what 3 carries a status string; only "Registration successful" marks SipManager2
        // registered and any other text is shown as invalid credentials.
        if (msg.what == 3) {
            String alertStatus = ((String) msg.obj);
            if (alertStatus.equalsIgnoreCase("Registration successful")) {
                if (SipManager2.getInstance() != null) {
                    SipManager2.getInstance().setRegistered(true);
                }
                statusMessage = "Registered";
                statusText.setText(statusMessage);

            } else {
                if (SipManager2.getInstance() != null) {
                    SipManager2.getInstance().setRegistered(false);
                }
                System.out.println("C.ALERT_TYPE_ERROR_SIP_LOGIN_STATUS_MSG4:Invalid Username/Password");
                statusMessage = "Invalid Username/Password";
                statusText.setText(statusMessage);
            }
        } else if (msg.what == 2) {
            // what 2 carries call-state updates; they go to the open call screen through its
            // static handler, if there is one.
            CallInfo ci = (CallInfo) msg.obj;

            if (Call_activity.activeHandler != null) {
                Message.obtain(Call_activity.activeHandler, 2, ci).sendToTarget();
            }


            // A disconnected call is handed to CallEndTask, built with the Activity of the
            // fragment that getInstance returns.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                CallEndTask callEndTask = new CallEndTask(getInstance().getActivity());

                callEndTask.execute(ci);

                if (DialFragment.this.disconnectPending) {
                    DialFragment.this.disconnectPending = false;

                }

            }

        } else if (msg.what == 1) {
            // what 1 is an incoming call. The call screen opens only when Call_activity is not
            // already the top activity.
            CallInfo ci = (CallInfo) msg.obj;
            _currentCall = ci;
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);

            if (!getTopActivity().getClassName().equals(Call_activity.class.getName())) {
                String callFrom = ci.getRemoteUri();
                String number = "";
                String regex = "\"([^\"]*)\"";

                Pattern p = Pattern.compile(regex);

                Matcher m = p.matcher(callFrom);
                // matches requires the whole remote URI to be a quoted string; then the last
                // quoted part is the number.
                if (m.matches()) {

                    m.reset();
                    while (m.find()) {
                        number = m.group(1);
                    }

                } else {
                    // Otherwise the number is the text between the first ':' and the first '@';
                    // for example "\"Bob\" <sip:12345@host>" gives "12345".
                    int tmp = callFrom.indexOf(":");
                    number = callFrom.substring(tmp + 1, callFrom.indexOf("@"));
                }

                UserProfile uProfile = new UserProfile();
                uProfile.setNumber(number);
                uProfile.setCallType(1);

                Pattern pattern;
                Matcher matcher;
                String patternString = "^[+].*";
                pattern = Pattern.compile(patternString);
                matcher = pattern.matcher(number);


                // Same prefix rule as placeCall, but the number is not stripped first, so "+4477"
                // becomes "004477".
                if (!(Pattern.compile("^[+|00].*").matcher(number).matches())) {
                    uProfile.setNumberWithZeros("00"
                            + number);
                } else if (matcher.matches()) {

                    uProfile.setNumberWithZeros("00"
                            + number.substring(1));
                } else {

                    uProfile.setNumberWithZeros(number);
                }
                uProfile.setIncoming(true);
                // The incoming call is logged before the call screen opens, and SipManager2
                // receives the CallInfo so that screen can use it.
                UserProfile userProfile = saveCallLog(uProfile);
                SipManager2.getInstance().setCallInfo(ci);
                Intent intent = new Intent(getActivity(), Call_activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("islocalextention", true);
                intent.putExtra("phno", ""
                        + number);
                intent.putExtra("call_log", userProfile);
                intent.putExtra("call_type", 1);
                intent.putExtra("call_from", "from_callogview");

                SipManager.registerThread();

                try {
                    Thread.sleep(0L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Started from the fragment, with the flags and extras set above; call_type 1
                // marks an incoming call.
                startActivity(intent);

            }

        }
        // Returns true for every message, so the handler never falls back to its own handling.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager)
                getActivity().getSystemService(Context.POWER_SERVICE);
        // Held until the next balance response or failure, or onStop(), releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "no sleep");
        wakeLock.acquire();
        // Listens only for the dial-screen update action; onReceive handles registration and
        // balance updates.
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(updateReceiver,
                        new IntentFilter("com.quanevel.mobrookfone.DialActivity.REQUEST_UPDATE"));

    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores a number kept in savedNumber. onPause() sets it to "", so after onPause() the field is set
        // empty here.
        if (savedNumber != null && numberField != null) {
            numberField.setText(savedNumber);
            numberField.setSelection(numberField.getText().toString().trim().length());
        }
        if (numberField != null) {
            numberField.setFocusableInTouchMode(true);
            numberField.requestFocus();
        }

        if (this.callButton != null) {
            this.callButton.setEnabled(true);
        }

        // When the auth-failure flag is set, no re-registration is attempted on resume.
        boolean authFailed = settings.getBoolean("user_auth_failes", false);

        // Re-registration through MainActivity runs only when the status line does not read
        // "Registered" and the network is available.
        if (statusText != null && !statusText.getText().equals("Registered") && !authFailed) {


            MainActivity mainActivity = (MainActivity) getActivity();
            if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                mainActivity.sendReRegistration();
            } else {
                showSnackbar("No Internet Connection");
            }

        }
    }

    @Override
    public void onPause() {
        DialFragment.savedNumber = "";
        super.onPause();


    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart() takes a new lock when the screen shows again.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Pairs with the registration in onStart().
        LocalBroadcastManager

                .getInstance(getActivity())
                .unregisterReceiver(updateReceiver);
    }


}
