/* Stand-in for the pjsua2 enum pjsip_status_code: SIP status codes, as reported in OnRegStateParam and CallInfo. */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_NULL(0),
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_MULTIPLE_CHOICES(300),
    PJSIP_SC_BAD_REQUEST(400),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_METHOD_NOT_ALLOWED(405),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_CONDITIONAL_REQUEST_FAILED(412),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_NOT_ACCEPTABLE_HERE(488),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_NOT_IMPLEMENTED(501),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) { this.value = value; }
    public final int swigValue() { return value; }

    /** The constant of a code; a code not listed gives the first code of its class (e.g. 499 -> 400). */
    public static pjsip_status_code swigToEnum(int value) {
        pjsip_status_code first = PJSIP_SC_NULL;
        for (pjsip_status_code c : values()) {
            if (c.value == value) return c;
            if (c.value == value / 100 * 100) first = c;
        }
        return first;
    }
}
