/*
 * Process-wide application object for a SIP calling app. On start it records itself as the shared
 * instance, stores the web-service base URL and builds a Retrofit client whose HTTPS connections
 * trust a CA certificate bundled as a raw resource. It also holds mutable login, SIP and call
 * state behind getters and setters, plus static flags and UI references shared across screens.
 * Static helpers read and write the appsettings preferences, where the countryCode and ivr values
 * feed updateAeEnabledFromIvr, and the aeEnable flag it writes is read back by isAeEnabled.
 */
package com.quanevel.mobrookfone;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.sip.SipCall;
import com.quanevel.mobrookfone.sip.SipConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import org.pjsip.pjsua2.CallOpParam;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App_Sip_On extends Application {

    /**
     * Set in onCreate; getInstance creates an object itself only while this is still null.
     */
    private static App_Sip_On instance = null;
    /**
     * Static status flags, written from outside this class and read through isReady, isConnected
     * and isRegistered.
     */
    public static boolean ready = false;
    /**
     * Reassigned by each static helper to the appsettings preferences of the context passed in, so
     * it reflects whichever caller ran last.
     */
    private static SharedPreferences prefs = null;
    public static boolean connected = false;
    public static boolean registered = false;
    /**
     * Static UI helpers set through instance setters, so every caller shares them regardless of
     * which object set them.
     */
    public static ProgressHud utilityHelper;
    public static Dialog progressDialog;

    private boolean ifLater;
    private boolean loggedIn;
    public boolean sipEnabled;
    private int loginState;
    private SipConfig sipConfig;
    private String sipStatus;
    private String loginUsername;
    private String loginOpcode;
    private String loginCallerId;
    private String deviceToken;
    private String loginPassword;
    public CallOpParam callOpParam;
    private String opcode = "";
    private Retrofit retrofit;
    /**
     * Points at the user_credentials file, which is separate from appsettings; assigned in
     * saveServerUrl.
     */
    private SharedPreferences credentialPrefs = null;
    public SipCall sipListener = null;
    public int callState = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Recorded first so that getInstance returns this platform-created object rather than
        // constructing a new one.
        instance = App_Sip_On.this;
        prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // Writes the base URL to user_credentials and builds the Retrofit client immediately, so
        // getRetrofit is non-null once application startup completes.
        saveServerUrl(App_Sip_On.this, "https://api.voip.example/ahs/webservices/");

        // An absent key yields an empty string.
        opcode = prefs.getString("opcode", "");

        // The platform's handler then reports the crash and ends the process.
        final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                // Prints the trace first, then delegates so the earlier handler still runs; if no
                // earlier handler was installed, only the printed trace is produced.
                ex.printStackTrace();
                if (platformHandler != null) {
                    platformHandler.uncaughtException(thread, ex);
                }
            }
        });

    }

    /**
     * Builds a TLS context whose only trust anchor is the certificate in R.raw.ca, so a server
     * must present a chain leading to that CA; the platform's default trust store is not used
     * here.
     */
    protected static SSLContext createSslContext(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;
        // try-with-resources closes the raw resource stream even when parsing fails. A resource
        // that is not a valid X.509 certificate makes generateCertificate throw
        // CertificateException to the caller.
        try (InputStream caInput = context.getResources().openRawResource(R.raw.ca)) {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        }
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null initialises an empty keystore; setCertificateEntry would throw
        // KeyStoreException on a keystore that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // tmf is initialised with the bundled CA and handed to the SSL context
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        SecureRandom secureRandom = new SecureRandom();
        // Null key managers mean no client certificate is offered; the SecureRandom supplies
        // randomness for the handshake.
        sslContext.init(null, tmf.getTrustManagers(), secureRandom);

        return sslContext;
    }

    /**
     * Rebuilds the Retrofit client for base_url and stores it in the retrofit field. If
     * createSslContext throws any of the listed exceptions, the trace is printed and the OkHttp
     * client is built without a custom socket factory, so it uses OkHttp's default trust.
     * Retrofit's baseUrl rejects an unparseable URL and requires a URL with a path to end in a
     * slash, as the one passed from onCreate does.
     */
    public void configureRetrofit(Context context, String base_url) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(base_url);
        OkHttpClient.Builder okHttpClient = new OkHttpClient().newBuilder();
        try {
            okHttpClient.sslSocketFactory(createSslContext(context).getSocketFactory());
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Gson converts request and response bodies to and from JSON.
        retrofit = builder
                .client(okHttpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        setRetrofit(retrofit);
    }


    /**
     * commit writes synchronously; its success result is discarded.
     */
    public static void setAeEnabled(Context context, boolean value) {
        prefs = context.getSharedPreferences("appsettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("aeEnable", value);
        editor.commit();
    }


    /**
     * Derives aeEnable from whether the stored countryCode appears in the ivr setting, ignoring
     * case. ivr holds either a comma-separated list or a single code.
     */
    public static void updateAeEnabledFromIvr(Context context) {
        prefs = context.getSharedPreferences("appsettings",
                Context.MODE_PRIVATE);
        String countryCodeFromTwo = prefs.getString("countryCode", "");
        String ivrpath = prefs.getString("ivr", "");

        if (ivrpath != null) {
            if (!ivrpath.equalsIgnoreCase("")) {
                // For the list form, with ivr "IN,US" and country "us", the loop writes false for
                // "IN", then writes true for "US" and returns. Without a match, every entry writes
                // false. String.split drops trailing empty entries, so "US," acts as a one-element
                // list.
                if (ivrpath.contains(",")) {
                    String ivrlist[] = ivrpath.split(",");
                    if (ivrlist != null) {
                        if (ivrlist.length > 0) {
                            for (int i = 0; i < ivrlist.length; i++) {
                                String twoCodeIvr = ivrlist[i];
                                if (twoCodeIvr.toUpperCase().equalsIgnoreCase(
                                        countryCodeFromTwo.toUpperCase())) {
                                    setAeEnabled(context, true);
                                    return;
                                } else {
                                    setAeEnabled(context, false);
                                }
                            }
                        }
                    }
                } else {
                    // For a single code, a match writes true, but a mismatch writes nothing and
                    // leaves the earlier aeEnable value in place.
                    if (countryCodeFromTwo.toUpperCase().equalsIgnoreCase(
                            ivrpath.toUpperCase())) {
                        setAeEnabled(context, true);
                    }
                }
            } else {
                // Reached only when ivrpath is empty, so this condition always holds and false is
                // written.
                if (ivrpath.toUpperCase().equalsIgnoreCase("")) {
                    setAeEnabled(context, false);
                } else {
                    setAeEnabled(context, true);
                }
            }
        } else {
            setAeEnabled(context, false);
        }

    }


    public static void setCountryCode(Context context, String code) {
        prefs = context.getSharedPreferences("appsettings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("countryCode", code);
        editor.commit();
    }

    /**
     * Returns an empty string until setCountryCode has stored a value.
     */
    public static String getCountryCode(Context context) {
        prefs = context.getSharedPreferences("appsettings",
                Context.MODE_PRIVATE);
        String value = prefs.getString("countryCode", "");
        return value;
    }

    public static boolean isAeEnabled(Context context) {
        prefs = context.getSharedPreferences("appsettings",
                Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean("aeEnable", false);
        return value;
    }


    /**
     * Returns an empty string for null or for the text "null" in any letter case; otherwise it
     * decodes with Base64.DEFAULT and reads the bytes as UTF-8. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public static String decodeBase64(String toDecode) {
        String decodedmsg = "";
        byte[] data = null;
        if (toDecode != null) {
            if (!toDecode.equalsIgnoreCase("null")) {
                data = Base64.decode(toDecode, Base64.DEFAULT);
                try {
                    decodedmsg = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return decodedmsg;
    }

    /**
     * synchronized so that concurrent first calls cannot create two objects. After onCreate has
     * run, this always returns the instance the platform created.
     */
    synchronized public static App_Sip_On getInstance() {
        if (instance == null) {
            instance = new App_Sip_On();
        }

        return instance;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isRegistered() {
        return registered;
    }

    public String getSipStatus() {
        return sipStatus;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    /**
     * Writes the static field, so the dialog is shared by all callers.
     */
    public void setProgressDialog(Dialog progressDialog) {
        App_Sip_On.progressDialog = progressDialog;
    }

    public void setUtilityHelper(ProgressHud utilityHelper) {
        App_Sip_On.utilityHelper = utilityHelper;
    }

    /**
     * Stores the handler in NetworkStateReceiver's static listener field, not on this object.
     */
    public void setCallbackHandler(NetworkStateReceiver.CallbackHandler listener) {
        NetworkStateReceiver.listener = listener;
    }

    public void setSipListener(SipCall sipListener) {
        this.sipListener = sipListener;
    }

    public void setSipConfig(SipConfig sipConfig) {
        this.sipConfig = sipConfig;
    }


    public void setSipStatus(String sipStatus) {
        this.sipStatus = sipStatus;
    }

    public void setCallOpParam(CallOpParam call) {
        this.callOpParam = call;
    }

    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public int getCallState() {
        return callState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    /**
     * Each call stores the URL in user_credentials and then rebuilds the Retrofit client, so
     * changing the server replaces the client that getRetrofit returns.
     */
    public void saveServerUrl(Context context, String server_url) {
        credentialPrefs = context.getSharedPreferences("user_credentials", MODE_PRIVATE);
        SharedPreferences.Editor editor = credentialPrefs.edit();
        editor.putString("url", server_url);
        editor.commit();
        configureRetrofit(context, server_url);
    }

    public void setLoginOpcode(String loginOpcode) {
        this.loginOpcode = loginOpcode;
    }

    public void setSipEnabled(boolean sipEnabled) {
        this.sipEnabled = sipEnabled;
    }

    public void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    public void setIfLater(boolean ifLater) {
        this.ifLater = ifLater;
    }

    public ProgressHud getUtilityHelper() {
        return utilityHelper;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setLoginCallerId(String loginCallerId) {
        this.loginCallerId = loginCallerId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isSipEnabled() {
        return sipEnabled;
    }

    public CallOpParam getCallOpParam() {
        return callOpParam;
    }

    public SipCall getSipListener() {
        return sipListener;
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Reads bridge_status from appsettings and returns an empty string when it is unset. It uses
     * this object's own context, unlike the static helpers.
     */
    public String getBridgeStatus() {
        prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        String bridge_status = prefs.getString("bridge_status", "");
        return bridge_status;
    }
}
