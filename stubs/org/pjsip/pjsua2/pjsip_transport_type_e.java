/* Stand-in for the pjsua2 enum pjsip_transport_type_e: the SIP transports; the stand-in has UDP only. */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1);

    private final int value;

    pjsip_transport_type_e(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
