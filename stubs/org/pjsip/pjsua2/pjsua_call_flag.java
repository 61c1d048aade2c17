/* Stand-in for the pjsua2 enum pjsua_call_flag: flags of CallSetting; UNHOLD takes a held call off hold. */
package org.pjsip.pjsua2;

public enum pjsua_call_flag {
    PJSUA_CALL_UNHOLD(1);

    private final int value;

    pjsua_call_flag(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
