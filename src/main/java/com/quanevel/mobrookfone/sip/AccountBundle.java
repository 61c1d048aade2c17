/*
 * Pairs one PJSUA2 account config with the buddy configs to add once that account exists.
 */
package com.quanevel.mobrookfone.sip;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;

public class AccountBundle {
    public AccountConfig config  = new AccountConfig();
    public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig>();
}
