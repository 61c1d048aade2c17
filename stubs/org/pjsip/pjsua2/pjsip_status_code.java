/*
 * Stand-in for the pjsua2 enum pjsip_status_code: SIP status codes, as reported in OnRegStateParam
 * and CallInfo. Only the codes the app names or tests for, and the ones this stand-in reports.
 */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_NULL(0),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_CONDITIONAL_REQUEST_FAILED(412),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }
    public final int swigValue() { return value; }

    /** The constant of a code; a code not listed gives its class's x00 code if listed (599 -> 500), else NULL. */
    public static pjsip_status_code swigToEnum(int value) {
        pjsip_status_code first = PJSIP_SC_NULL;
        for (pjsip_status_code c : values()) {
            if (c.value == value) return c;
            if (c.value == value / 100 * 100) first = c;
        }
        return first;
    }
}
