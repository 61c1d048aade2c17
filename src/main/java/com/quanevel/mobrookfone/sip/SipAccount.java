/*
 * Wraps a PJSUA2 account that holds its config and the buddies made through addBuddy. Registration
 * results go to SipManager's static callback. Incoming calls and instant messages reach empty
 * handlers.
 */
package com.quanevel.mobrookfone.sip;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

public class SipAccount extends Account {
    public ArrayList<BuddyEntry> buddies = new ArrayList<BuddyEntry>();
    public AccountConfig         accountConfig;

    SipAccount(AccountConfig config) {
        super();
        accountConfig = config;
    }

    /**
     * Creates the native buddy under this account. If that fails, the wrapper is deleted and null
     * is returned without the buddy being listed. A buddy is kept even if its presence
     * subscription throws.
     */
    public BuddyEntry addBuddy(BuddyConfig bud_cfg)
    {
        BuddyEntry bud = new BuddyEntry(bud_cfg);

        try {
            bud.create(this, bud_cfg);
        } catch (Exception e) {
            bud.delete();
            bud = null;
        }

        if (bud != null) {
            buddies.add(bud);
            if (bud_cfg.getSubscribe()) {
                try {
                    bud.subscribePresence(true);
                } catch (Exception e) {
                }
            }
        }

        return bud;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // SipManager.callback must be set before registration events arrive, since it is read here
        // with no check.
        SipManager.callback.onRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam iprm) {
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
