/*
 * Checks the app's settings rules. One test saves a full provisioning answer through
 * MainActivity.saveSettings, each server field Base64-encoded as the answer carries it, and then
 * starts the observer service. It then expects SipManager2's config to hold the decoded values.
 * The other writes the "ivr" preference, recomputes the flag, and checks its value against the
 * country code CA.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.quanevel.mobrookfone.sip.SipConfig;
import com.quanevel.mobrookfone.sip.SipManager2;

import org.junit.Test;

/**
 * The provisioning answer's fields as the app stores them and as SipManager reads them back, and
 * the rule that turns the operator's ivr list and the device's country into the "aeEnable" flag.
 */
public class SettingsRulesTest extends AppTest {

    private static String b(String value) {
        // Base64.DEFAULT ends the text with a newline, so the app's decoding must accept it.
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    @Test
    public void provisionedFieldsReachTheSipSettings() {
        MainActivity main = loggedIn();
        String port = String.valueOf(Host.sipSwitch.getPort());

        main.saveSettings("7788", "alice", "alice123", b("127.0.0.1"), b(port), b("127.0.0.1"), b(port),
                b("Header"), b(""), b("0"), b("#FFFFFF"), b("#000000"), b("18"), b("#0000FF"), b("1"), b("20"),
                b("3-10-2"), b("0"), b("4000"), b("0-0-0"), b("30"), b(""), b(""), b(""), b("US,CA"), b("Footer"), "555");
        host.app.startService(new Intent(host.app, MyAppObserverService.class).setAction("dont_call_app_init"));
        host.run(java.time.Duration.ofMillis(100));

        SipConfig sip = SipManager2.getInstance().getConfig();
        assertEquals("127.0.0.1", sip.getSwitchIp());
        assertEquals(port, sip.getSwitchPort());
        assertEquals("1", sip.getBridgeStatus());
        assertEquals(1, sip.getSipEncryption());
        // The test expects "3-10-2" to be split on its dashes into EpDll 3, EpDlt 10 and EpDtmf 2,
        // in that order.
        assertEquals(3, sip.getEpDll());
        assertEquals(10, sip.getEpDlt());
        assertEquals(2, sip.getEpDtmf());
        assertEquals(0, sip.getRtpEncryption());
        assertEquals(20, sip.getPtime());
        assertEquals(30, sip.getKeepAliveInterval());
        assertEquals(4000, sip.getRtpPort());
    }

    private boolean aeEnabled(String ivr) {
        // commit() writes the preference before returning, so the update below reads this ivr
        // value.
        host.app.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("ivr", ivr).commit();
        App_Sip_On.updateAeEnabledFromIvr(host.app);
        return App_Sip_On.isAeEnabled(host.app);
    }

    @Test
    public void theIvrListEnablesTheDevicesCountry() {
        App_Sip_On.setCountryCode(host.app, "CA");

        // Lower case still matches CA, so the comparison ignores case.
        assertTrue(aeEnabled("us,ca"));
        // With a space after the comma the entry " CA" does not match, so entries are not trimmed.
        assertFalse(aeEnabled("US, CA"));
        assertTrue(aeEnabled("CA"));
        assertTrue(aeEnabled("IN"));
        // An empty list leaves the flag off.
        assertFalse(aeEnabled(""));
    }
}
