/*
 * PJSUA2 buddy that keeps the BuddyConfig it was built from; its buddy state changes are ignored.
 */
package com.quanevel.mobrookfone.sip;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

public class BuddyEntry extends Buddy {
    public BuddyConfig config;

    BuddyEntry(BuddyConfig config) {
        super();
        this.config = config;
    }

    @Override
    public void onBuddyState() {
    }
    
}
