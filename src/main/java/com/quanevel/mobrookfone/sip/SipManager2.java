/*
 * Keeps shared SIP session state: the SipManager it creates, the account and config, the current
 * call log and call info, and flags for registration, hold and readiness. Constructing an instance
 * publishes it through getInstance() and then runs init(), which builds one SipManager per
 * instance and sets registered if that manager is ready at once. The other methods are plain
 * setters and getters, so state changes only when callers set it.
 */
package com.quanevel.mobrookfone.sip;

import com.quanevel.mobrookfone.Utililties.ProgressHud;
import com.quanevel.mobrookfone.data.UserProfile;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;

/*
 * Holds the SIP state; getInstance() returns the last constructed instance.
 */
public class SipManager2 {

    /**
     * Set once init() creates a manager. Nothing in this class resets it.
     */
    private static boolean initStarted = false;
    /**
     * Replaced by every constructor call; an older instance keeps its own manager and fields but
     * is no longer returned.
     */
    private static SipManager2 instance = null;

    private SipManager manager = null;
    private boolean registered = false;
    private boolean onHold = false;
    private AccountConfig accountConfig;
    private SipConfig config = null;
    private SipAccount account = null;
    private ProgressHud utility = null;
    private boolean ready = false;
    private UserProfile callLog = null;
    private boolean busy = false;
    private boolean videoEnabled = false;
    private boolean autoAnswer = false;
    private boolean dtmfEnabled = false;
    /**
     * registrationState starts non-null and changes only through setRegistrationState.
     */
    private String registrationState = "";
    private CallInfo callInfo = null;

    public SipManager2() {
        // instance is set before init(), so code reached from init that calls getInstance()
        // already gets this object.
        instance = this;
        init();
    }

    public static synchronized SipManager2 getInstance() { return instance;}

    public void init() {
        // Only the first call creates the manager. Later calls do nothing.
        if (manager== null) {
            initStarted = true;
            manager = new SipManager();
            if (manager.isReady()) {
                // registered is read once, right after construction. It is not re-checked if the
                // manager becomes ready later.
                registered = true;
            }
        }
    }

    public void setAccount(SipAccount account) {
        this.account = account;
    }

    public void setConfig(SipConfig config) {
        this.config = config;
    }

    public void setCallLog(UserProfile callLog) {
        this.callLog = callLog;
    }

    public void setRegistrationState(String registrationState) {
        this.registrationState = registrationState;
    }

    public void setAccountConfig(AccountConfig accountConfig) {
        this.accountConfig = accountConfig;
    }

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo = callInfo;
    }

    /**
     * onHold, ready, videoEnabled and dtmfEnabled are written by their setters but have no getter
     * in this class.
     */
    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * setRegistered overwrites the value init derived from isReady, with no check of the manager.
     */
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public AccountConfig getAccountConfig() {
        return accountConfig;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public SipManager getManager() {
        return manager;
    }

    public void setDtmfEnabled(boolean dtmfEnabled) {
        this.dtmfEnabled = dtmfEnabled;
    }

    public boolean isRegistered() {
        return registered;
    }

    public SipConfig getConfig() {
        return config;
    }

    public SipAccount getAccount() {
        return account;
    }

    public UserProfile getCallLog() {
        return callLog;
    }

    public String getRegistrationState() {
        return registrationState;
    }
}
