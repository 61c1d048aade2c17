/* Stand-in for the pjsua2 class OnRegStateParam: the outcome of a REGISTER, for Account.onRegState. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final String reason;
    private final int expiration;

    OnRegStateParam(int code, String reason, int expiration) {
        this.code = pjsip_status_code.swigToEnum(code);
        this.reason = reason;
        this.expiration = expiration;
    }

    public pjsip_status_code getCode() { return code; }
    public String getReason() { return reason; }

    /** The expiry the registrar granted in seconds; 0 after an unregistration or a failure. */
    public int getExpiration() { return expiration; }
}
