/*
 * Builds SIP settings from the "user_credentials" and "appsettings" preference files, runs a
 * PJSUA2 endpoint with one UDP transport and registers a single account from those settings.
 * startEndpoint and restartEndpoint follow one sequence: merge settings into SipManager2's config,
 * create the library only when its state is PJSUA_STATE_NULL, apply log, UA and media config,
 * init, open the transport, call registerAccounts, then start. reinitialize and loadConfig redo
 * only the settings and account on the endpoint already in place. deinitialize tears down audio,
 * calls, account and then the library. The static endpoint, callback and instance are shared with
 * SipAccount, registerThread and callers of getInstance.
 */
package com.quanevel.mobrookfone.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quanevel.mobrookfone.App_Sip_On;
import com.quanevel.mobrookfone.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaVector;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SipManager {

    private String                   configDir;
    private final String             configFileName        = "pjsua2.json";
    private final int                bindPort              = 0;
    /**
     * Seconds. registerAccounts uses it as the registration timeout and as both the first and
     * later retry intervals, one hour each.
     */
    private final int                regExpirySec          = 3600;
    private String                   registerMessage       = "Re-register or wait";
    /**
     * Latest account made by createAccount; set to null when creation fails and by deleteAccount.
     */
    public SipAccount                account               = null;
    private AccountInfo              accountInfo           = null;
    private String                   lastStatus            = "";
    /**
     * Static so SipAccount.onRegState can reach it without a manager reference; startEndpoint and
     * reinitialize assign it before registerAccounts runs.
     */
    public static SipCallback        callback;
    private boolean                  ready                 = false;
    /**
     * createAccount appends each account whose native creation succeeds; failed ones are not
     * added.
     */
    public ArrayList<SipAccount>     accounts              = new ArrayList<SipAccount>();
    /**
     * Stays null until startEndpoint, restartEndpoint or reinitialize creates it, and
     * registerAccounts (and so loadConfig) needs it non-null. registerAccounts keeps it at one
     * entry.
     */
    private List<AccountBundle>      accountBundles        = null;
    private EpConfig                 epConfig              = new EpConfig();
    private TransportConfig          transportConfig       = new TransportConfig();
    private MediaConfig              mediaConfig           = new MediaConfig();
    private PjsuaLogWriter           logWriter;
    /**
     * Static and shared with registerThread. startEndpoint and restartEndpoint replace it with a
     * new Endpoint, and deinitialize sets it to null after destroying the library.
     */
    public static Endpoint         endpoint              = null;
    /**
     * Last manager constructed; deleteAccount works through it rather than through this.
     */
    private static SipManager instance            = null;
    private SipConfig                settings              = null;
    private boolean                  accountCreated        = false;
    /**
     * True only when this manager's own libCreate call ran because the library state was
     * PJSUA_STATE_NULL. libInit, transport creation and libStart run only then, so an existing
     * library is reused as it is.
     */
    private boolean                  libCreated            = false;
    private SharedPreferences        prefs                 = null;
    /**
     * Reset to "0" by startEndpoint, restartEndpoint and reinitialize; the setup code turns "0"
     * into "5060", and registerAccounts then rewrites it as ":5060", or as "" when it is still
     * "0".
     */
    private String port            = "0";
    private String localPort            = "0";
    private String rtpPort            = "0";
    private CodecInfoVector codecs = null;

    /**
     * Each construction replaces the static instance, so getInstance returns the newest manager.
     */
    public SipManager() {
        super();
        ready = true;
        instance = this;
    }



    /**
     * Copies preference values into settings. Integer.parseInt throws NumberFormatException on any
     * non-numeric value, so a stored "bridge_status" must be an integer string; a missing one
     * counts as "0".
     */
    private SipConfig applySettings(SipConfig settings, SharedPreferences prefs)
    {
        // A missing key stores "" as the bridge status, so the equals("1") checks in
        // registerAccounts and the port code fail. The encryption parse below reads the same key
        // with "0" as its default instead.
        settings.setBridgeStatus(prefs.getString("bridge_status", ""));
        settings.setSwitchIp(prefs.getString("switchip", "0"));
        settings.setBridgeIp(prefs.getString("bridge_ip", "0"));
        settings.setSwitchPort(prefs.getString("switch_port", "0"));
        settings.setBridgePort(prefs.getString("bridge_port", "0"));
        // Every call picks a fresh SIP port from 10000 to 20000, which the transport created
        // afterwards binds to.
        settings.setLocalPort(randomPort());
        // "drpo" is the RTP port. A missing key gives 0, and a non-numeric value throws
        // NumberFormatException out to the caller.
        settings.setRtpPort(Integer.parseInt(prefs.getString("drpo", "0")));
        String bridgeStatus  = prefs.getString("bridge_status", "0");
        // SIP and RTP encryption both start as the "bridge_status" integer; the checks below may
        // zero each one.
        settings.setSipEncryption(Integer.parseInt(bridgeStatus));
        settings.setRtpEncryption(Integer.parseInt(bridgeStatus));
        String ep = prefs.getString("ep", "0");
        Log.v("GKS","enc_params:"+ep);
        // SIP encryption is forced to 0 only when "bridge_status" is "1" and "ep" is "0-0-0".
        if(bridgeStatus!=null && bridgeStatus.equalsIgnoreCase("1") && ep!=null && ep.equalsIgnoreCase("0-0-0"))
            settings.setSipEncryption(0);
         Log.v("GKS", "EnableEnc:" + settings.getSipEncryption());
        // "ep" is three integers joined by "-", e.g. "3-10-2" gives DLL 3, DLT 10, DTMF 2. The
        // default "0" leaves all three 0; fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] enc = {"0","0","0"};
        if(!ep.equals("0"))
            enc = ep.split("-");
            // Only the split depends on the if. These three parses run on every call, on the
            // {"0","0","0"} array when ep is "0".
            settings.setEpDll(Integer.parseInt(enc[0]));
            settings.setEpDlt(Integer.parseInt(enc[1]));
            settings.setEpDtmf(Integer.parseInt(enc[2]));

        String rep = prefs.getString("rep", "0");
        Log.v("GKS","rtpEncParams:"+rep);
        if(bridgeStatus!=null && bridgeStatus.equalsIgnoreCase("1") && rep!=null && rep.equalsIgnoreCase("0-0-0"))
            settings.setRtpEncryption(0);
        Log.v("GKS","RTP EnableEnc:"+settings.getRtpEncryption());
        // "rep" follows the same three-part rule and feeds the RTP DLL, DLT and DTMF values.
        enc = new String[]{"0", "0", "0"};
        if(!rep.equals("0"))
            enc = rep.split("-");
            // As with "ep", the split is conditional but the three RTP parses always run.
            settings.setRepDll(Integer.parseInt(enc[0]));
            settings.setRepDlt(Integer.parseInt(enc[1]));
            settings.setRepDtmf(Integer.parseInt(enc[2]));
        settings.setPtime(Integer.parseInt(prefs.getString("pt", "0")));
        // Read as an int preference with default 5; registerAccounts uses it as the UDP keep-alive
        // interval in seconds.
        settings.setKeepAliveInterval(prefs.getInt("kai",5));
        // Stores this object in SipManager2, so the next startEndpoint, restartEndpoint or
        // loadConfig finds a config there and updates it in place instead of building a new one.
        SipManager2.getInstance().setConfig(settings);

        return settings;
    }

    /**
     * Builds one AccountBundle from settings and replaces the stored bundle with it. It then
     * creates the account through createAccount and hands the account, its config and the settings
     * to SipManager2. Only codecs whose id contains G729 are kept. The account routes through the
     * bridge proxy when bridge status is "1" and registers against the switch address either way.
     */
    private void registerAccounts(SharedPreferences prefs){
        AccountBundle acc_cfg = new AccountBundle();

        // Turns the sentinel into a suffix: "0" becomes "" and "5060" becomes ":5060".
        if(port.equals("0"))
            port = "";
        else
            port = ":" + port;
        try {
            // Priority 255 is the highest PJSUA2 allows and 0 disables a codec, so after the loop
            // only ids containing G729 in any case, e.g. "G729/8000/1", stay enabled. Any
            // exception, including one from a null endpoint, is printed and account setup goes on
            // with the priorities already set.
            codecs = endpoint.codecEnum();
            if(codecs != null){
                for(int i=0;i<codecs.size();i++){
                    final String id = codecs.get(i).getCodecId();
                    if(id.toUpperCase().contains("G729"))
                        endpoint.codecSetPriority(id,(short) 255);
                    else
                    {
                        endpoint.codecSetPriority(id,(short) 0);
                        codecs.get(i).delete();
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

            // With bridge status "1" the account uses one outbound proxy,
            // "sip:<bridge_ip>:<bridge_port>"; the identity and registrar below still name the
            // switch.
            if(settings.getBridgeStatus().equals("1"))
        {
            StringVector stringVector = new StringVector();

            stringVector.clear() ;
            stringVector.add("sip:" + settings.getBridgeIp() + ":" + settings.getBridgePort());
            acc_cfg.config.getSipConfig().setProxies(stringVector);
        }
        else if(acc_cfg.config.getSipConfig() != null)
        {
            if(acc_cfg.config.getSipConfig().getProxies().size() > 0)
            acc_cfg.config.getSipConfig().getProxies().delete();
        }

        // For username 100, switch host H and port 5060 this gives "sip:100@H:5060"; the registrar
        // URI is the same without "100@".
        String cniUri = "sip:" + settings.getUsername() + "@" + settings.getSwitchIp() + ":" + settings.getSwitchPort();

        System.out.println("nn nn nn:"+cniUri);

        acc_cfg.config.setIdUri(cniUri);

        String proxyUri = "sip:" + settings.getSwitchIp() + ":" + settings.getSwitchPort();
        acc_cfg.config.getRegConfig().setRegistrarUri(proxyUri);
        System.out.println("nn myacc_cfg.accCfg.getIdUri():"+acc_cfg.config.getIdUri());
        System.out.println("nn myacc_cfg.accCfg.getRegConfig().getRegistrarUri():"+ acc_cfg.config.getRegConfig().getRegistrarUri());
        // RTP transport port from the "drpo" preference; 0 lets the library choose one.
        acc_cfg.config.getMediaConfig().getTransportConfig().setPort(settings.getRtpPort());
        acc_cfg.config.getNatConfig().setUdpKaIntervalSec(settings.getKeepAliveInterval());
        // All three registration timers use the one-hour value.
        acc_cfg.config.getRegConfig().setTimeoutSec(regExpirySec);
        acc_cfg.config.getRegConfig().setFirstRetryIntervalSec(regExpirySec);
        acc_cfg.config.getRegConfig().setRetryIntervalSec(regExpirySec);

        // The "footer_color" preference controls contact rewriting. A missing or "" value sets use
        // and method to 1, "0" or "1" sets both to that number, and any other value leaves the
        // library defaults.
        String fc = prefs.getString("footer_color", "");
        if(fc == null || fc.equalsIgnoreCase("")) {
            acc_cfg.config.getNatConfig().setContactRewriteUse(1);
            acc_cfg.config.getNatConfig().setContactRewriteMethod(1);
        }
        else if(fc.equalsIgnoreCase("0") || fc.equalsIgnoreCase("1")) {
            int anInt = Integer.parseInt(fc);
            acc_cfg.config.getNatConfig().setContactRewriteUse(anInt);
            acc_cfg.config.getNatConfig().setContactRewriteMethod(anInt);
        }
        System.out.println("userCreds:" + settings.getSwitchIp());

        // Realm "*" lets the credential answer a challenge from any realm; data type 0 means the
        // last argument is the plain-text password.
        AuthCredInfo cred = new AuthCredInfo("digest",
                "*", settings.getUsername(), 0,
                settings.getPassword());

        acc_cfg.config.getSipConfig().getAuthCreds().add(cred);


        // The list holds at most one bundle when this runs. The loop removes that one at k = 0,
        // and the list ends with just the new bundle.
        for(int k = 0; k < accountBundles.size(); k++) {
            accountBundles.remove(k);
        }
        accountBundles.add(acc_cfg);


        System.out.println("userCreds: 1");
        // Runs once, for the single bundle.
        for (int i = 0; i < accountBundles.size(); i++) {
            final AccountBundle acfg = accountBundles.get(i);
            System.out.println("userCreds: 2");
            // The eight values go in applySettings order: SIP encryption and the "ep" group, then
            // RTP encryption and the "rep" group.
            SipAccount account = createAccount(acfg.config, settings.getSipEncryption(),settings.getEpDll(),settings.getEpDlt(),settings.getEpDtmf(),settings.getRtpEncryption(),settings.getRepDll(),settings.getRepDlt(),settings.getRepDtmf());
            System.out.println("userCreds: 3");
            // SipManager2 receives the account even when it is null after a failed creation, so
            // its account then reads null.
            SipManager2.getInstance().setAccount(account);
            SipManager2.getInstance().setAccountConfig(acfg.config);
            SipManager2.getInstance().setConfig(settings);
            if (account != null) {
                System.out.println("userCreds: 4");
                for (int j = 0; j < acfg.buddies.size(); j++) {
                    System.out.println("userCreds: 5");
                    account.addBuddy(acfg.buddies.get(j));
                }
                System.out.println("userCreds: 6");
            }

        }
    }

    /**
     * Null until a SipManager is constructed.
     */
    public static SipManager getInstance() {
        return instance;
    }

    static {
        // Loads the native "pjsua2_uw_hdr" library when the class is first initialised, before any
        // Endpoint can be made; if the library is missing, UnsatisfiedLinkError is thrown there.
        System.loadLibrary("pjsua2_uw_hdr");
    }

    /**
     * Registers the calling thread with PJSUA2 under its thread name if an endpoint exists and the
     * thread is not registered yet. Threads the library did not create must do this before calling
     * into it. It is static synchronized so concurrent callers do not interleave the check and the
     * registration; failures are only logged.
     */
    public static synchronized void registerThread () {
        try{
            if(endpoint!=null){
        if (!endpoint.libIsThreadRegistered()) {
            endpoint.libRegisterThread(Thread.currentThread().getName());
        }}
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.w("SIP", "Threading: libRegisterThread failed: " + e.getMessage());
        }
    }

    /**
     * nextInt(10001) gives 0 to 10000, so the result is 10000 to 20000 inclusive.
     */
    private int randomPort() {
        Random rnd = new Random();
        return 10000 + rnd.nextInt(10001);

    }

    /**
     * Builds a SipAccount and sets SIP and RTP encryption on it before the native create; it is
     * added to accounts only if create succeeds. On any exception it clears account, turns
     * SipManager2's hold flag off and returns null.
     */
    public SipAccount createAccount(AccountConfig accountConfig, int enableEnc, int epDLL,int epDLT,int epDTMF,int enableRtpEnc,int repDLL,int repDLT,int repDTMF) {
        System.out.println("userCreds: 10");
        this.account = new SipAccount(accountConfig);
        System.out.println("userCreds: 11");
        // Both setters take DLT before DLL, then the enable flag, then DTMF, so the arguments are
        // reordered from this method's parameter order.
        this.account.setSipEncryption(epDLT,epDLL,enableEnc,epDTMF);
        System.out.println("userCreds: 12");
        this.account.setRTPEncryption(repDLT,repDLL,enableRtpEnc,repDTMF);
        System.out.println("userCreds: 13");
        try {
            this.account.create(accountConfig);
            System.out.println("userCreds: 14");
            this.accountInfo = this.account.getInfo();
            System.out.println("userCreds: 15");
        } catch (Exception e) {
            System.out.println("userCreds: 16");
            e.printStackTrace();
            accountCreated = false;
            SipManager2.getInstance().setOnHold(false);
            this.account = null;
            return null;
        }
        this.accounts.add(this.account);
        System.out.println("userCreds: 17");
        return this.account;
    }

    /**
     * Rebuilds settings and registers the account again on the current endpoint, leaving the
     * library, transport and log setup as they are. Stored username, password and opcode are read
     * only when SipManager2 has no config yet; otherwise the existing config keeps its credentials
     * and only the "appsettings" values are reapplied. accountBundles must already exist.
     */
    public void loadConfig() {
        settings = new SipConfig();
        SharedPreferences sharedpreferences = MainActivity.getInstance().getSharedPreferences("user_credentials",
                Context.MODE_PRIVATE);

        SharedPreferences settingsPrefs = MainActivity.getInstance().getSharedPreferences("appsettings",Context.MODE_PRIVATE);
        if(SipManager2.getInstance().getConfig() == null) {
            settings = new SipConfig();
            if (sharedpreferences.contains("opcode"))
                settings.setOpcode(sharedpreferences.getString("opcode", ""));
            if (sharedpreferences.contains("username"))
                settings.setUsername(sharedpreferences.getString("username", ""));
            if (sharedpreferences.contains("password"))
                settings.setPassword(sharedpreferences.getString("password", ""));
            settings = applySettings(settings, settingsPrefs);
        }
        else{
            settings = SipManager2.getInstance().getConfig();
            settings = applySettings(settings, settingsPrefs);
        }


        // After reinitialize the port is "0" and becomes "5060". If loadConfig is called again
        // directly after an earlier registration, it holds ":5060" or "", so the bridge port is
        // used when bridge status is "1" and the switch port otherwise.
        if(port.equals("0"))
        {
            port = "5060";
        }
        else
        {
            if(settings.getBridgeStatus().equals("1"))
                port = settings.getBridgePort();
            else
            port = settings.getSwitchPort();
        }
        registerAccounts(settingsPrefs);

    }

    /**
     * Keeps the endpoint and library and swaps in the new callback. It deletes the account
     * SipManager2 holds, then rebuilds settings and account through loadConfig. If SipManager2 has
     * no instance, only the bundle list, callback and port are touched.
     */
    public void reinitialize(final SipCallback sipCallback) {
        if(accountBundles == null)
            accountBundles = new ArrayList<AccountBundle>();
        this.callback = sipCallback;
        port = "0";
        if(SipManager2.getInstance() != null) {
            if (SipManager2.getInstance().getAccount() != null) {
                SipManager2.getInstance().getAccount().delete();
            }
            loadConfig();
        }


    }

    /**
     * Runs startEndpoint with isWorkerMgr false, so the thread count and main-thread mode are not
     * set.
     */
    public void initWithDirectory(final SipCallback sipCallback, final String path) {
        startEndpoint(sipCallback,path,false);
    }

    /**
     * Always makes a new Endpoint and builds settings. It creates, configures, initialises and
     * starts the library only if the library state is PJSUA_STATE_NULL. registerAccounts runs
     * either way, so on an existing library only the account is set up again. Each library step
     * catches and prints its own exception, so later steps still run after an earlier one fails.
     */
    public void startEndpoint(final SipCallback sipCallback, final String path, boolean isWorkerMgr) {
        Log.v("D1 : ", "1");
        endpoint = new Endpoint();
        Log.v("D1 :: ","after EP");
        accountBundles = new ArrayList<AccountBundle>();
        Log.v("D1 :: ","after EP 1");
        this.callback = sipCallback;
        this.configDir = path;
        Log.v("D1 :: ","after EP 2");
        port = "0";
        Log.v("D1 :: ","after EP 3");
        Log.v("D1 : ", "2");

        SharedPreferences sharedpreferences = MainActivity.getInstance().getApplicationContext().getSharedPreferences("user_credentials",
                Context.MODE_PRIVATE);
        SharedPreferences settingsPrefs = MainActivity.getInstance().getApplicationContext().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        Log.v("D1 : ", "3");

        if(SipManager2.getInstance().getConfig() == null) {
            settings = new SipConfig();
            if (sharedpreferences.contains("opcode"))
                settings.setOpcode(sharedpreferences.getString("opcode", ""));
            if (sharedpreferences.contains("username"))
                settings.setUsername(sharedpreferences.getString("username", ""));
            if (sharedpreferences.contains("password"))
                settings.setPassword(sharedpreferences.getString("password", ""));
            settings = applySettings(settings, settingsPrefs);
        }
        else{
            Log.v("D1 : ", "4");
            settings = SipManager2.getInstance().getConfig();
            settings = applySettings(settings, settingsPrefs);
        }
        try {
            Log.v("D1 : ", "5");
            // The state is compared by its enum name; any other state leaves libCreated false and
            // the existing library in use.
            if (endpoint.libGetState().toString().equalsIgnoreCase("PJSUA_STATE_NULL")) {
                Log.v("D1 : ", "5");
                endpoint.libCreate();
                libCreated = true;
            } else {
                Log.v("D1 : ", "6");
                libCreated = false;
            }
        } catch(Exception e)
        {
            Log.v("D1 : ", "7");
            e.printStackTrace();
        }
        Log.v("D1 : ", "8");

        // Since port was just reset to "0", a missing pjsua2.json sets it to "5060" and an
        // existing file leaves "0". The file is only checked for existence, not read.
        File f = new File(configDir + "/" + configFileName);
        if (f.exists()) {
            Log.v("D1 : ", "9");
        }
        else if(port.equals("0"))
        {
            Log.v("D1 : ", "10 ");
            port = "5060";
        }
        else
        {
            Log.v("D1 : ", "11");
            if(settings.getBridgeStatus().equals("1"))
            {
                Log.v("D1 : ", "12");
                port = settings.getBridgePort();
            }

            else
            {
            Log.v("D1 : ", "13");
            port = settings.getSwitchPort();};
        }
        Log.v("D1 : ", "14");

        // Level 0 for both the writer and the console. Output goes to PjsuaLogWriter, and clearing
        // the CR and newline decor flags hands each message over without a trailing line break.
        epConfig.getLogConfig().setLevel(0);
        epConfig.getLogConfig().setConsoleLevel(0);

        LogConfig log_cfg = epConfig.getLogConfig();

        logWriter = new PjsuaLogWriter();
        log_cfg.setWriter(logWriter);
        log_cfg.setDecor(log_cfg.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                        pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));
        Log.v("D1 : ", "15");

        // Set ua config

            UaConfig ua_cfg = epConfig.getUaConfig();
            ua_cfg.setUserAgent("1.2");
        // Only one call at a time.
        ua_cfg.setMaxCalls(1);
            StringVector sv = new StringVector();

            // No worker threads; everything runs on the main thread
            if (isWorkerMgr) {
                // epConfig is a field, so once set to main-thread-only it stays that way for later
                // restartEndpoint calls, which do not change these settings.
                Log.v("D1 : ", "16");
                ua_cfg.setThreadCnt(0);
                ua_cfg.setMainThreadOnly(true);
            }

        Log.v("D1 : ", "17");

        // The SIP UDP transport binds to the random port from applySettings, e.g. 14567; the RTP
        // port comes from the account config instead.
        transportConfig.setPort(settings.getLocalPort());

            // Echo canceller tail of 1 ms; the packet time comes from the "pt" preference, 0 when
            // missing.
            mediaConfig.setEcTailLen(1);
        mediaConfig.setPtime(settings.getPtime());
        // Apply media config
        epConfig.setMedConfig(mediaConfig);


        try {
            Log.v("D1 : ", "18");
            // Skipped when the library existed before, so an already initialised library keeps its
            // config and transports.
            if(libCreated) {
                Log.v("D1 : ", "19");
                endpoint.libInit(epConfig);
            }
        } catch (Exception e) {
            Log.v("D1 : ", "20");
            e.printStackTrace();
        }
        // Create transports.
        try {
            if(libCreated) {
                Log.v("D1 : ", "21");
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
            }
        } catch (Exception e) {
            Log.v("D1 : ", "22");
            e.printStackTrace();
        }

            // Runs even when libInit or transportCreate failed or was skipped.
            registerAccounts(settingsPrefs);

        Log.v("D1 : ", "23");

        final String packageName = App_Sip_On.getInstance().getApplicationContext().getPackageName();
        try{
            // Called before libStart in the same try, so if it throws, the library is not started.
            endpoint.check_lib_param(packageName);
        Log.v("D1 : ", "24");
        // Start pjsua.
            if(libCreated) {
                Log.v("D1 : ", "25");
                endpoint.libStart();
            }
        } catch (Exception e) {
                Log.v("D1 : ", "26");
        e.printStackTrace();
    }
    }

    /**
     * Tears down in order: detach the audio device (only while a call object exists), remove media
     * ports, end calls, delete the account, then destroy the library and delete the endpoint
     * wrapper. The helper methods catch their own exceptions. One thrown directly here skips the
     * remaining steps and leaves endpoint set.
     */
    public void deinitialize() {
        try {
            System.out.println("after deleteAllCall");
            System.out.println("after gc");
            System.out.println("after sleep");
            if(endpoint!=null) {
                if(MainActivity.sipCall!=null && endpoint.audDevManager()!=null){
                endpoint.audDevManager().setNoDev();
                System.out.println("MyApp before ep.delete() MyApp.ep.audDevManager().setNoDev()");}

                Log.d("this","deInitialize deleteAudioMedia();");
                deleteAudioMedia();

                Log.d("this","deInitialize deleteCall();");
                deleteCall();

                Log.d("this","deInitialize deleteAccount();");
                deleteAccount();

                System.out.println("before gc()");
                Runtime.getRuntime().gc();
                Thread.sleep(0);
                System.out.println("after gcccccccccccccccc");

                endpoint.libDestroy(1);
                System.out.println("after libDestroy");
                endpoint.delete();
                System.out.println("after ep.delete()");
                SipManager2.getInstance().setAccount(null);


            }
            System.out.println("before ep.delete()");
            endpoint = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on getInstance(), the last constructed manager, rather than on this. It deletes the
     * native account, clears the field and prints any exception.
     */
    void deleteAccount() {
        try {
            if (getInstance().account != null) {
                getInstance().account.delete();
                getInstance().account = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the active call if MainActivity holds one. It uses App_Sip_On's listener with its
     * stored CallOpParam when both exist, or else deletes the call's current media and hangs up
     * with 603 Decline. It then clears the shared call, listener and parameter and calls
     * hangupAllCalls for anything left.
     */
    void deleteCall() {
        try {
            System.out.println("0000000000");
            if (MainActivity.sipCall != null) {
                final CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getSipListener() != null && App_Sip_On.getInstance().getCallOpParam() != null) {
                        System.out.println("net 1111.2");
                        App_Sip_On.getInstance().getSipListener().hangup(App_Sip_On.getInstance().getCallOpParam());
                        System.out.println("net 1111.22");

                    } else {
                        System.out.println("net 1111.3");
                        MainActivity.sipCall.getCurrentMedia().delete();
                        System.out.println("net 1111.33");
                        MainActivity.sipCall.hangup(prm);
                        System.out.println("net 1111.333");
                    }
                    // Reached only when the hangup above did not throw.
                    App_Sip_On.getInstance().setSipEnabled(true);
                    MainActivity.sipCall = null;
                    App_Sip_On.getInstance().setSipListener(null);
                    App_Sip_On.getInstance().setCallOpParam(null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            endpoint.hangupAllCalls();
            System.out.println("11111111111");
            // Still set only if the inner block threw before clearing it, so the shared call,
            // listener and parameter are reset here too.
            if (MainActivity.sipCall != null) {
                System.out.println("22222222222");

                MainActivity.sipCall = null;
                App_Sip_On.getInstance().setSipListener(null);
                App_Sip_On.getInstance().setCallOpParam(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("this","deleteCall", e);
        }
    }


    /**
     * Removes every enumerated media port from the endpoint and deletes its wrapper, then deletes
     * the audio device manager wrapper. An exception stops the rest and is printed.
     */
    void deleteAudioMedia(){
        try {
            AudioMediaVector mdVector = endpoint.mediaEnumPorts();
            for(int i=0; i<mdVector.size();i++){
                AudioMedia audioMedia = mdVector.get(i);
                endpoint.mediaRemove(audioMedia);
                audioMedia.delete();
            }
            endpoint.audDevManager().delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True from construction on; nothing in this class sets it back to false.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Deletes the current Endpoint wrapper if there is one and repeats the startEndpoint sequence
     * with a new one, without touching callback, configDir or the thread settings. configDir
     * therefore comes from an earlier startEndpoint. epConfig, transportConfig and mediaConfig are
     * the same objects startEndpoint filled.
     */
    public void restartEndpoint()
    {
        if(endpoint!=null){
            System.out.println("ep not null" + endpoint);
            endpoint.delete();
            System.out.println("ep not null delete" + endpoint);
            endpoint = null;
            System.out.println("ep = null" + endpoint);
            System.out.println("ep not null" + endpoint);}
        System.out.println("ep is null" + endpoint);
            endpoint = new Endpoint();
        accountBundles = new ArrayList<AccountBundle>();
        port = "0";

        SharedPreferences sharedpreferences = MainActivity.getInstance().getSharedPreferences("user_credentials",
                Context.MODE_PRIVATE);
        SharedPreferences settingsPrefs = MainActivity.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);

        if(SipManager2.getInstance().getConfig() == null) {
            settings = new SipConfig();
            if (sharedpreferences.contains("opcode"))
                settings.setOpcode(sharedpreferences.getString("opcode", ""));
            if (sharedpreferences.contains("username"))
                settings.setUsername(sharedpreferences.getString("username", ""));
            if (sharedpreferences.contains("password"))
                settings.setPassword(sharedpreferences.getString("password", ""));
            settings = applySettings(settings, settingsPrefs);
        }
        else{
            settings = SipManager2.getInstance().getConfig();
            settings = applySettings(settings, settingsPrefs);
        }
        try {
            if(endpoint.libGetState().toString().equalsIgnoreCase("PJSUA_STATE_NULL")) {
                endpoint.libCreate();
                libCreated = true;
            }
            else
                libCreated = false;
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        File f = new File(configDir + "/" + configFileName);
        // Same outcome as in startEndpoint: port was just reset to "0", so a missing file gives
        // "5060" and an existing one leaves "0".
        if (!f.exists()) {
            if(port.equals("0"))
            {
                port = "5060";
            }
            else
            {
                if(settings.getBridgeStatus().equals("1"))
                    port = settings.getBridgePort();
                else
                port = settings.getSwitchPort();
            }
        }
        epConfig.getLogConfig().setLevel(0);
        epConfig.getLogConfig().setConsoleLevel(0);

        LogConfig log_cfg = epConfig.getLogConfig();

        logWriter = new PjsuaLogWriter();
        log_cfg.setWriter(logWriter);
        log_cfg.setDecor(log_cfg.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                        pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

        // Set ua config
        UaConfig ua_cfg = epConfig.getUaConfig();
        ua_cfg.setUserAgent("1.2");
        ua_cfg.setMaxCalls(1);

            transportConfig.setPort(settings.getLocalPort());

        mediaConfig.setEcTailLen(1);
        mediaConfig.setPtime(settings.getPtime());
        // Apply media config
        epConfig.setMedConfig(mediaConfig);


        try {
            if(libCreated)
                endpoint.libInit(epConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Create transports.
        try {
            if(libCreated)
                endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // As in startEndpoint, the account is built even when the library was not created here.
        registerAccounts(settingsPrefs);
        try {
            final String packageName = App_Sip_On.getInstance().getApplicationContext().getPackageName();
            endpoint.check_lib_param(packageName);

            // Start pjsua.
            if(libCreated)
                endpoint.libStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
