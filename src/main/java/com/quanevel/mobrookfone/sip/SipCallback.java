/*
 * Listener for call events and for registration results forwarded by SipAccount.onRegState.
 */
package com.quanevel.mobrookfone.sip;

import org.pjsip.pjsua2.pjsip_status_code;

public interface SipCallback {
    public void onCall(SipCall sipCall);
    public void onRegState(pjsip_status_code code, String reason, int expiration);
}
