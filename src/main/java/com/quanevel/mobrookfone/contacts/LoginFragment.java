/*
 * Login screen that checks the opcode, username and password, then posts the opcode and platform
 * as Base64-encoded JSON to ApiService.fetchCustomerDetails through the app's Retrofit instance.
 * Before the request, applySavedSettings pushes the stored "appsettings" values into the current
 * SIP config, deletes the running account, marks the app logged out and deinitializes the SIP
 * manager. On an "Authenticated" reply, saveUserSettings stores the decoded server values, the
 * credentials go to "loginPrefs" and the App_Sip_On singleton, and markLoggedIn restarts the
 * endpoint unless vpnFailed sends the user to Splash_Activity instead. Failures go out as a local
 * broadcast and a Snackbar, and every failure path re-enables submitButton.
 */
package com.quanevel.mobrookfone.contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.App_Sip_On;
import com.quanevel.mobrookfone.MainActivity;
import com.quanevel.mobrookfone.NetworkChecker;
import com.quanevel.mobrookfone.Splash_Activity;
import com.quanevel.mobrookfone.Utililties.KeyboardUtils;
import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.interfaces.ApiService;
import com.quanevel.mobrookfone.data.ApiPayload;
import com.quanevel.mobrookfone.sip.SipAccount;
import com.quanevel.mobrookfone.sip.SipConfig;
import com.quanevel.mobrookfone.sip.SipManager2;

import java.io.UnsupportedEncodingException;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.StringVector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so it survives across fragment instances; onCreateView sets it from the activity's
     * "isvpnFailed" extra, and when true a successful login skips markLoggedIn, clears the
     * logged-in flag and relaunches Splash_Activity.
     */
    public static boolean vpnFailed = false;

    /**
     * Used only by sendUpdateBroadcast; its intents reach receivers registered with
     * LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    private EditText opcodeField, usernameField, passwordField, callerIdField;
    private Button submitButton, backButton;
    private App_Sip_On app;
    /**
     * Read from the "saveLogin" key of loginPrefs in onCreateView and copied into the new
     * SipConfig on success; nothing in this class writes it.
     */
    private boolean saveLogin;
    /**
     * Four preference files: loginPrefs pre-fills the form, logoutPrefs holds "app_logout_status"
     * ("logged_in" or "logged_out"), credentialsPrefs gets the raw credentials and switch IP, and
     * appSettings gets the decoded server configuration.
     */
    private SharedPreferences loginPrefs, logoutPrefs = null, credentialsPrefs = null, appSettings;
    private TextView  footerText, titleView;
    private ProgressHud progressDialog;
    /**
     * True while the password is shown as plain text; the touch listener sets it and hidePassword
     * clears it, so the two must stay paired with the transformation method.
     */
    private boolean passwordVisible = false;
    private boolean loginPending = false;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the new LinearLayout wrapping the layout, so
        // rootView is that wrapper and all lookups below search its subtree.
        View rootView = inflater.inflate(R.layout.activity_settings, new LinearLayout(getActivity()), true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        app = (App_Sip_On) getActivity().getApplication();
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        app = (App_Sip_On) getActivity().getApplication();
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        backButton = (Button) rootView.findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        coordinatorLayout =   (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        opcodeField = (EditText) rootView.findViewById(R.id.edit_opcode);
        usernameField = (EditText) rootView.findViewById(R.id.edit_uname);
        passwordField = (EditText) rootView.findViewById(R.id.edit_pwd);
        callerIdField = (EditText) rootView.findViewById(R.id.edit_callerid);
        footerText = (TextView) rootView.findViewById(R.id.footer_text);
        titleView = (TextView) rootView.findViewById(R.id.titleTextview);
        // Long-press and text selection are turned off on the password field, so its text can't be
        // selected or copied through the selection menu.
        passwordField.setLongClickable(false);
        passwordField.setTextIsSelectable(false);
        // Load settings
        appSettings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        credentialsPrefs = getActivity().getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
        logoutPrefs = getActivity().getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
        loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        usernameField.setText(loginPrefs.getString("username", ""));
        saveLogin = loginPrefs.getBoolean("saveLogin", false);
        // The opcode always starts from the string resource, even though a successful login also
        // stores "opcode" in loginPrefs.
        opcodeField.setText(getActivity().getResources().getString(R.string.opcode_text));
        // Overwrites the username loaded from loginPrefs just above; after a successful login both
        // files hold the same value, because saveUserSettings and performLogin each write it.
        usernameField.setText(appSettings.getString("username", ""));
        callerIdField.setText(loginPrefs.getString("userCallerId", ""));
        passwordField.setText(loginPrefs.getString("password", ""));
        // Puts the cursor after the trimmed text; the trimmed length never exceeds the full
        // length, so the index is always in range.
        opcodeField.setSelection(opcodeField.getText().toString().trim().length());
        // Checking hasExtra first keeps getExtras from being read when there is no extra; without
        // the extra, vpnFailed keeps whatever static value it already had.
        if (getActivity().getIntent().hasExtra("isvpnFailed")) {
            vpnFailed = getActivity().getIntent().getExtras().getBoolean("isvpnFailed");
        }
        passwordField.setLongClickable(false);
        passwordField.setTextIsSelectable(false);

        // Tapping the trailing drawable of the password field switches between masked and plain
        // text.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String text = passwordField.getText().toString().trim();
                // Only a release on the trailing drawable toggles the password visibility
                if (event.getAction() == MotionEvent.ACTION_UP && passwordField.getRight() != 0
                        && passwordField.getCompoundDrawables() != null
                        && passwordField.getCompoundDrawables()[2] != null
                        && passwordField.getCompoundDrawables()[2].getBounds() != null) {
                    int drawableWidth = passwordField.getCompoundDrawables()[2].getBounds().width();
                    // A release counts as on the drawable when its raw X is at least the field's
                    // right edge minus the drawable width; for example right 600 and width 48
                    // accept any X of 552 or more.
                    if (event.getRawX() >= (passwordField.getRight() - drawableWidth)) {
                        if (!passwordVisible) {
                            // Showing only happens with non-empty text; for an empty field the
                            // mask is reapplied and false is returned, so normal touch handling
                            // such as focus and cursor placement still runs.
                            if (text != null && text.length() > 0) {
                                passwordVisible = true;
                                passwordField.setTransformationMethod(null);
                                passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                                passwordField.setSelection(passwordField.getText().toString().length());
                                return true;
                            } else {
                                hidePassword(text);
                                return false;
                            }
                        } else {
                            // Already visible, so the tap masks the text again and consumes the
                            // event.
                            hidePassword(text);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Keeps the trailing icon in step with the contents: an empty field always gets
        // password_invisible, and non-empty text gets show_password only while no transformation
        // is set.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(passwordField.getText().toString().length()>0){
                    if(passwordField.getTransformationMethod()==null){
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                    }else {
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                    }
                }else {
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because && binds tighter than ||, this reads as null, or empty while visible;
                // clearing a visible password masks the field again, so new typing starts hidden.
                if(s==null || s.toString().equalsIgnoreCase("") && passwordVisible){
                    hidePassword("");
                }
            }
        });


        // The footer is the string resource followed by the literal "1.2".
        footerText.setText(getActivity().getString(R.string.footer_string) + "1.2");
        submitButton.setEnabled(true);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the back and submit buttons are handled; any other id does nothing.
        switch (view.getId()) {
            case R.id.backbutton:
                // Back hides the keyboard, scrolls the pager to page 2, then calls DialFragment's
                // onResume directly so that screen refreshes without a lifecycle change.
                KeyboardUtils.hideSoftInput(getActivity());
                if (MainActivity.getInstance().viewPager != null) {
                    MainActivity.getInstance().viewPager.setCurrentItem(2, true);
                    DialFragment.getInstance().onResume();
                }
                break;
            case R.id.btn_submit:
                // Disabled before validation so a second tap can't start another login; each
                // rejected field below re-enables it.
                submitButton.setEnabled(false);
                    KeyboardUtils.hideSoftInput(getActivity());
                    // Fields are checked in order opcode, username, password, and only the first
                    // empty one is reported; the caller id is optional.
                    if(opcodeField.getText().toString().trim().length()==0){
                        opcodeField.requestFocus();
                        submitButton.setEnabled(true);
                        showSnackbar("Opcode is Required");
                    }else if(usernameField.getText().toString().trim().length()==0){
                        usernameField.requestFocus();
                        submitButton.setEnabled(true);
                        showSnackbar("Username is Required");
                    } else if(passwordField.getText().toString().trim().length()==0){
                        passwordField.requestFocus();
                        submitButton.setEnabled(true);
                        showSnackbar("Password is Required");
                    } else {
                        // While MainActivity.sipCall is set, no login is attempted and the user is
                        // offered only an app relaunch through showRedirectDialog.
                        if (MainActivity.sipCall != null) {
                            submitButton.setEnabled(true);
                            showRedirectDialog(getActivity(), "Please click OK to relaunch App");
                        } else {
                            attemptLogin();
                        }
                    }
        }
    }

    /**
     * The progress HUD is created on the UI thread against MainActivity's instance and stored in
     * progressDialog, where the callbacks in performLogin dismiss it or hand it to the app.
     */
    private void attemptLogin() {
        submitButton.setEnabled(false);
        if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = ProgressHud.showProgress(MainActivity.getInstance(), "Registering, Please wait", true, true, null);
                }
            });
            // The existing SIP session is torn down only when the App_Sip_On singleton exists;
            // performLogin runs either way.
            if (App_Sip_On.getInstance() != null)
                applySavedSettings();
            performLogin(opcodeField.getText().toString().trim(), usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), callerIdField.getText().toString().trim());
        } else {
            // Without a network the request is never sent, so the button is re-enabled at once.
            submitButton.setEnabled(true);
            showSnackbar("No Internet Connection");
        }
    }

    /**
     * Does nothing unless SipManager2 has an instance. Reapplies the stored server settings to the
     * live SIP config and account, then deletes the account, records "logged_out", deinitializes
     * the manager and broadcasts the logout, all before the new login request is sent.
     */
    private void applySavedSettings() {
        if (SipManager2.getInstance() != null) {
            appSettings = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
            if (SipManager2.getInstance().getConfig() != null) {
                SipConfig sipConfig = SipManager2.getInstance().getConfig();
                // The same stored bridge_status value drives both SIP and RTP encryption, with "0"
                // as the default; a non-numeric stored value makes Integer.parseInt throw out of
                // this method.
                String bridge_status = appSettings.getString("bridge_status", "0");
                sipConfig.setSipEncryption(Integer.parseInt(bridge_status));
                sipConfig.setRtpEncryption(Integer.parseInt(bridge_status));

                String ep = appSettings.getString("ep", "0");
                String[] epArray = {"0", "0", "0"};
                // "ep" is stored as three dash-separated integers, for example "1-0-2" gives 1, 0
                // and 2 to the three setters below; the default "0" keeps all three at zero, and
                // fewer than three parts would throw on indexing.
                if (!ep.equals("0")) {
                    epArray = ep.split("-");
                }

                sipConfig.setEpDll(Integer.parseInt(epArray[0]));
                sipConfig.setEpDlt(Integer.parseInt(epArray[1]));
                sipConfig.setEpDtmf(Integer.parseInt(epArray[2]));

                String rep = appSettings.getString("rep", "0");
                String[] repArray = {"0", "0", "0"};
                // "rep" uses the same three-part dash format as "ep", with "0" meaning all zeros.
                if (!rep.equals("0")) {
                    repArray = rep.split("-");
                }

                sipConfig.setRepDll(Integer.parseInt(repArray[0]));
                sipConfig.setRepDlt(Integer.parseInt(repArray[1]));
                sipConfig.setRepDtmf(Integer.parseInt(repArray[2]));

                String pt = appSettings.getString("pt", "0");
                // "pt" is a single integer; the default is "0".
                sipConfig.setPtime(Integer.parseInt(pt));
                SipManager2.getInstance().setConfig(sipConfig);

                if (SipManager2.getInstance() != null && SipManager2.getInstance().getAccount() != null) {
                    SipAccount sipAccount = SipManager2.getInstance().getAccount();
                    AccountConfig accountConfig = SipManager2.getInstance().getAccountConfig();
                    // With bridge_status "0" any configured proxies are removed; otherwise they
                    // are replaced by one entry of the form "sip:" + bridge IP + ":" + bridge
                    // port, taken from the SipConfig.
                    if (bridge_status != null && bridge_status.equalsIgnoreCase("0")) {
                        if (accountConfig.getSipConfig() != null && accountConfig.getSipConfig().getProxies().size() > 0) {
                            accountConfig.getSipConfig().getProxies().delete();
                        }
                    } else {

                        if (accountConfig.getSipConfig() != null && accountConfig.getSipConfig().getProxies().size() > 0) {
                            accountConfig.getSipConfig().getProxies().delete();
                        }
                        StringVector proxiesStrings = new StringVector();
                        proxiesStrings.clear();
                        proxiesStrings.add("sip:" + sipConfig.getBridgeIp() + ":" + sipConfig.getBridgePort());
                        accountConfig.getSipConfig().setProxies(proxiesStrings);
                    }
                    // The stored encryption values are copied from the updated SipConfig onto the
                    // live account, which is then deleted below.
                    if (sipAccount != null) {
                        sipAccount.setSipEncryption(sipConfig.getEpDtmf(), sipConfig.getEpDlt(), sipConfig.getSipEncryption(), sipConfig.getRtpPort());
                        sipAccount.setRTPEncryption(sipConfig.getRepDlt(), sipConfig.getRtpEncryption(), sipConfig.getRepDll(),sipConfig.getRepDtmf());
                    }
                }
            }

            // The account is deleted even when the manager had no config to update.
            if (SipManager2.getInstance().getAccount() != null) {
                SipManager2.getInstance().getAccount().delete();
            }
            SharedPreferences.Editor editor = logoutPrefs.edit();
            editor.putString("app_logout_status","logged_out");
            // commit writes synchronously, so "logged_out" is stored before the manager is
            // deinitialized and receivers are told.
            editor.commit();

            if (SipManager2.getInstance().getManager() != null) {
                SipManager2.getInstance().getManager().deinitialize();
            }
            sendUpdateBroadcast(true,"logged_out");
            }
    }

    /**
     * The title and message are joined as "title:" and a newline and the message; outside taps
     * don't close it, so the OK button is the intended way out.
     */
    private void showAlertDialog(Context context, final String title, final String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.dialogmessage_textview)).setText(title + ":" + "\n" + message);
        ((Button) dialog.findViewById(R.id.dialogok_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog layout as showAlertDialog, but OK dismisses it and then asks MainActivity to
     * restart the app.
     */
    private void showRedirectDialog(Context context, final String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) dialog.findViewById(R.id.dialogmessage_textview)).setText(message);
            ((Button) dialog.findViewById(R.id.dialogok_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    MainActivity.getInstance().restartApp(getActivity());
                }
            });
        dialog.show();
    }

    /**
     * Masks the text, resets the icon and clears passwordVisible; the cursor moves to the end only
     * when the given text is non-empty.
     */
    private void hidePassword(String text) {
        passwordVisible = false;
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
        if(text!=null && text.length()>0)
            passwordField.setSelection(passwordField.getText().toString().length());
    }
    /**
     * Long-duration Snackbar anchored to coordinatorLayout, with the app colour as background and
     * white text, reached through the design library's snackbar_text view id.
     */
    private void showSnackbar(String message){

        Snackbar snackbar =
                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);

        // Changing background and message text color
        View view = snackbar.getView();
        view.setBackgroundColor( android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.appcolor));
        TextView text = (TextView) view.findViewById(R.id.snackbar_text);
        text.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(),R.color.white));

          snackbar.show();
    }

    /**
     * Restarts the SIP endpoint when a manager exists, then records "logged_in" in logoutPrefs
     * with a synchronous commit.
     */
    public void markLoggedIn() {
        if (SipManager2.getInstance().getManager() != null){
              SipManager2.getInstance().getManager().restartEndpoint();
        }
        SharedPreferences.Editor editor1 = logoutPrefs.edit();
        logoutPrefs.edit();
        editor1.putString("app_logout_status", "logged_in");
        editor1.commit();
    }

    public void performLogin(final String opcode, final String username, final String password, final String userCallerId) {
        // Body built by concatenation; for opcode 123 it reads {"opcode": "123", "platform": ...},
        // with the platform taken from the ostype string resource.
        final String jsonLogon = "{\"opcode\": \"" + opcode + "\", \"platform\": \"" + getResources().getString(R.string.ostype) + "\"}";
        byte[] dataLogon = new byte[0];
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, the empty array would encode to an empty string.
            dataLogon = jsonLogon.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT ends the output with a newline and wraps long lines, and trim removes
        // only the trailing newline.
        final String base64Logon = Base64.encodeToString(dataLogon, Base64.DEFAULT).trim();
        ApiService apiService = app.getRetrofit().create(ApiService.class);

        Call<ApiPayload> paylodCall = apiService.fetchCustomerDetails(base64Logon);
        // Retrofit runs the request off the main thread and, on Android, calls these callbacks on
        // the main thread, so they can touch views directly.
        paylodCall.enqueue(new Callback<ApiPayload>() {
            @Override
            public void onFailure(Call<ApiPayload> call, Throwable t) {
                Log.v("error", call.toString());
                if (progressDialog != null)
                    progressDialog.dismiss();
                submitButton.setEnabled(true);
                SharedPreferences.Editor appEditor = appSettings.edit();
                appEditor.putBoolean("user_auth_failes", true);
                appEditor.commit();
                sendUpdateBroadcast(true,"logged_out");
                if(t!=null &&  t.getMessage()!=null && t.getMessage().contains("Connection timed out")) {
                    showSnackbar("Please check your Internet Connection");
                } else {
                    showSnackbar("Authentication Failed");
                }
            }

            @Override
            public void onResponse(Call<ApiPayload> call, Response<ApiPayload> response) {

                try {
                    if( response != null && response.body() != null)
                    {
                        ApiPayload apiPayload = response.body();
                        // A missing or empty status stays "", which the failure branch below
                        // reports as "No response from server".
                        String status = "";
                        if(apiPayload.getStatus()!=null && !apiPayload.getStatus().equalsIgnoreCase(""))
                            status = App_Sip_On.decodeBase64(apiPayload.getStatus());
                        // Only a decoded status equal to "Authenticated", ignoring case, counts as
                        // success; any other value takes the failure branch.
                        if(status!=null && status.equalsIgnoreCase("Authenticated")) {
                            String switchIp = App_Sip_On.decodeBase64(apiPayload.getSwitchIp());
                            // The switch IP is decoded here only to validate it; a blank value
                            // stops the login before anything is saved.
                            if(switchIp==null || switchIp.trim().equalsIgnoreCase("")){
                                submitButton.setEnabled(true);
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showAlertDialog(getActivity(), "Login Alert", "Please provide valid Switch IP");
                            }else {
                                appSettings = MainActivity.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                                // Server values are passed still encoded, and saveUserSettings
                                // decodes them; a null port or bridge field makes trim throw,
                                // which lands in the catch below as "Authentication Failed".
                                saveUserSettings(opcode,
                                        username, password,
                                        apiPayload.getSwitchIp().trim(),
                                        apiPayload.getSwitchPort().trim(),
                                        apiPayload.getBridgeIp().trim(),
                                        apiPayload.getBridgePort().trim(),
                                        apiPayload.getHeaderText(),
                                        apiPayload.getFooterColor(),
                                        apiPayload.getBgGradientStart(),
                                        apiPayload.getTabSelectedColor(),
                                        apiPayload.getTabNormalColor(),
                                        apiPayload.getHeaderFontSize(),
                                        apiPayload.getTabContentColor(),
                                        apiPayload.getBridgeStatus(),
                                        apiPayload.getPt(),
                                        apiPayload.getEp(),
                                        apiPayload.getDspo(),
                                        apiPayload.getDrpo(),
                                        apiPayload.getRep(),
                                        apiPayload.getKai(),
                                        apiPayload.getVip(),
                                        apiPayload.getVUname(),
                                        apiPayload.getVpwd(),
                                        apiPayload.getIvr(),
                                        apiPayload.getFooterText(),
                                        userCallerId);
                                submitButton.setEnabled(false);
                                // The decoded header text is what gets passed to setDeviceToken.
                                String deviceTokenurl = App_Sip_On.decodeBase64(apiPayload.getHeaderText());

                                app.setDeviceToken(deviceTokenurl);
                                // A new SipConfig replaces the manager's config; its opcode is
                                // read from the field, which matches the opcode argument unless
                                // the field was edited while the request was pending.
                                SipConfig sipConfig  = new SipConfig();
                                sipConfig.setOpcode(opcodeField.getText().toString().trim());
                                sipConfig.setUsername(username);
                                sipConfig.setPassword(password);
                                sipConfig.setSaveLogin(saveLogin);
                                sipConfig.setCallerId(userCallerId);

                                app.setSipConfig(sipConfig);
                                app.setLoggedIn(true);
                                SipManager2.getInstance().setConfig(sipConfig);
                                // These are the values onCreateView reads back to pre-fill the
                                // caller id and password next time.
                                loginPrefs = getActivity().getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edt = loginPrefs.edit();
                                edt.putString("opcode", opcode);
                                edt.putString("username", username);
                                edt.putString("password", password);
                                edt.putString("userCallerId", userCallerId);
                                edt.commit();
                                App_Sip_On.getInstance().setLoginOpcode(opcode);
                                App_Sip_On.getInstance().setLoginUsername(username);
                                App_Sip_On.getInstance().setLoginPassword(password);
                                App_Sip_On.getInstance().setLoginCallerId(userCallerId);
                                // The normal path keeps the HUD alive by handing it to the app, so
                                // code outside this class dismisses it once registration proceeds.
                                if(!vpnFailed) {
                                    markLoggedIn();
                                    app.setProgressDialog(progressDialog);
                                    if(MainActivity.getInstance().viewPager!=null) {
                                        MainActivity.getInstance().viewPager.setCurrentItem(2);
                                    }
                                } else {
                                    if(progressDialog!=null)
                                        progressDialog.dismiss();
                                    if(App_Sip_On.getInstance()!=null){
                                        if(App_Sip_On.getInstance().getProgressDialog()!=null){
                                            App_Sip_On.getInstance().getProgressDialog().dismiss();
                                            App_Sip_On.getInstance().setProgressDialog(null);
                                        }
                                    }
                                    // The credentials stay saved, but the app is marked logged out
                                    // and Splash_Activity is started with CLEAR_TOP, removing
                                    // activities above it in the task.
                                    app.setLoggedIn(false);
                                    Intent i = new Intent(getActivity(), Splash_Activity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                }
                                // Re-enabled after both branches, undoing the disable just after
                                // saveUserSettings.
                                submitButton.setEnabled(true);
                            }
                        }else {
                            submitButton.setEnabled(true);
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            SharedPreferences.Editor appEditor = appSettings.edit();
                            appEditor.putBoolean("user_auth_failes", true);
                            appEditor.commit();
                            // status is null only if decodeBase64 returned null. "Invalid
                            // operator" is shown and broadcast as is, an empty status becomes "No
                            // response from server", and any other status is shown verbatim with
                            // "logged_out" broadcast.
                            if(apiPayload!=null && status!=null) {
                                if(apiPayload!=null && status.equalsIgnoreCase("Invalid operator")){
                                    showSnackbar("Invalid operator");
                                    opcodeField.requestFocus();
                                    sendUpdateBroadcast(true,"Invalid operator");

                                } else  if(apiPayload!=null && status.equalsIgnoreCase("")){
                                    showSnackbar("No response from server");
                                    opcodeField.requestFocus();
                                    sendUpdateBroadcast(true,"No response from server");
                                }else {
                                    opcodeField.requestFocus();
                                    showSnackbar(""+status);
                                    sendUpdateBroadcast(true,"logged_out");
                                }
                            } else {
                                showSnackbar("Authentication Failed");
                                sendUpdateBroadcast(true,"Authentication Failed");
                            }
                        }
                    }else {
                        // Null response or empty body: reported as "No response from server" with
                        // the failure flag set.
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        submitButton.setEnabled(true);
                        SharedPreferences.Editor appEditor = appSettings.edit();
                        appEditor.putBoolean("user_auth_failes", true);
                        appEditor.commit();
                        sendUpdateBroadcast(true,"No response from server");
                        showSnackbar("No response from server");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    SharedPreferences.Editor appEditor = appSettings.edit();
                    appEditor.putBoolean("user_auth_failes", true);
                    appEditor.commit();
                    submitButton.setEnabled(true);
                    sendUpdateBroadcast(true,"Authentication Failed");
                    showSnackbar("Authentication Failed");
                }
            }
        });
    }

    public void saveUserSettings(String opcode, String userName, String password, String switchIp, String switchPort,
            String bridgeIp, String bridgePort, String headerText, String footerColor, String bgGradientStart,
            String tabSelectedColor, String tabNormalColor, String headerFontSize, String tabContentColor,
            String bridgeStatus, String pt, String ep, String dspo, String drpo, String rep, String kai, String Vip,
            String VUname, String Vpwd, String ivr, String footerText, String callerId) {
        // The user_credentials commit runs before any decoding, so if decoding or parsing throws
        // later, this file is updated while appsettings is not.
        SharedPreferences.Editor appPrefs = credentialsPrefs.edit();
        appPrefs.putString("opcode", opcode);
        appPrefs.putString("username", userName);
        appPrefs.putString("password", password);
        appPrefs.putString("switchip", switchIp);
        appPrefs.putString("userCallerId", callerId);
        appPrefs.commit();

        SharedPreferences.Editor appEditor = appSettings.edit();
        appEditor.putString("opcode", opcode);
        appEditor.putString("username", userName);
        appEditor.putString("password", password);
        appEditor.putString("userCallerId", callerId);

        // Server values arrive encoded and are stored decoded
        String pSwitchip = App_Sip_On.decodeBase64(switchIp.trim());
        String pSwitchport = App_Sip_On.decodeBase64(switchPort);
        String pBridgeip = App_Sip_On.decodeBase64(bridgeIp);
        String pBridgeport = App_Sip_On.decodeBase64(bridgePort);
        String pHeaderText = App_Sip_On.decodeBase64(headerText);
        String pFooterColor = App_Sip_On.decodeBase64(footerColor);
        String pBgGradientStart = App_Sip_On.decodeBase64(bgGradientStart);
        String pTabSelectColor = App_Sip_On.decodeBase64(tabSelectedColor);
        String pTabNormalColor = App_Sip_On.decodeBase64(tabNormalColor);
        String pheaderTextSize = App_Sip_On.decodeBase64(headerFontSize);
        String pTabContentColor = App_Sip_On.decodeBase64(tabContentColor);
        String pBridgeStatus = App_Sip_On.decodeBase64(bridgeStatus);
        String pPT = App_Sip_On.decodeBase64(pt);
        String pEP = App_Sip_On.decodeBase64(ep);
        String pDSPO = App_Sip_On.decodeBase64(dspo);
        String pDRPO = App_Sip_On.decodeBase64(drpo);
        String pREP = App_Sip_On.decodeBase64(rep);
        // Concatenating with "" turns a null kai into the text "null" before decoding; a decoded
        // value that isn't an integer makes parseInt throw, which the caller's catch handles.
        int pKai = Integer.parseInt(App_Sip_On.decodeBase64(""+kai));
        String mPip = App_Sip_On.decodeBase64(Vip);
        String mPuname = App_Sip_On.decodeBase64(VUname);
        String mPpwd = App_Sip_On.decodeBase64(Vpwd);
        String mIvr = App_Sip_On.decodeBase64(ivr);
        String pFooterText = App_Sip_On.decodeBase64(footerText);


        // The switch and bridge IPs are trimmed again after decoding; a null decode result would
        // throw here.
        appEditor.putString("switchip", pSwitchip.trim());
        appEditor.putString("switch_port", pSwitchport);
        appEditor.putString("bridge_ip", pBridgeip.trim());
        appEditor.putString("bridge_port", pBridgeport);
        appEditor.putString("header_text", pHeaderText);
        appEditor.putString("footer_color", pFooterColor);
        appEditor.putString("bg_gradient_start", pBgGradientStart);
        appEditor.putString("tab_selected_color", pTabSelectColor);
        appEditor.putString("tab_normal_color", pTabNormalColor);
        appEditor.putString("header_font_size", pheaderTextSize);
        appEditor.putString("tab_content_color", pTabContentColor);
        appEditor.putString("bridge_status", pBridgeStatus);
        appEditor.putString("footer_text", pFooterText);
        appEditor.putString("pt", pPT);
        appEditor.putString("ep", pEP);
        appEditor.putString("dspo", pDSPO);
        appEditor.putString("drpo", pDRPO);
        appEditor.putString("rep", pREP);
        appEditor.putInt("kai", pKai);

        appEditor.putString("Vip", mPip);
        appEditor.putString("VUname", mPuname);
        appEditor.putString("Vpwd", mPpwd);
        appEditor.putString("ivr", mIvr);

        // These three values are also kept in their received, still-encoded form under "_enc" keys
        // next to the decoded copies.
        appEditor.putString("Vip_enc", Vip);
        appEditor.putString("VUname_enc", VUname);
        appEditor.putString("Vpwd_enc", Vpwd);
        // Clears the flag that each failure path in performLogin sets, so it reads false only
        // after a full save.
        appEditor.putBoolean("user_auth_failes", false);
        appEditor.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // App_Sip_On.connected is true from onStart until onDestroy sets it back to false.
        App_Sip_On.connected = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the password here fires the TextWatcher, which resets the icon to
        // password_invisible.
        opcodeField.setText("");
        usernameField.setText("");
        passwordField.setText("");

        App_Sip_On.connected = false;
    }

   /**
    * Sends the "REQUEST_UPDATE" action with "Updation" and "Error" extras; the states used in this
    * class are "logged_out", "Invalid operator", "No response from server" and "Authentication
    * Failed".
    */
   public void sendUpdateBroadcast(boolean updation, String state) {
        Intent intent = new Intent("com.quanevel.mobrookfone.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        intent.putExtra("Error", state);
        broadcastManager.sendBroadcast(intent);
    }
}
