/* Stand-in for the pjsua2 enum pjmedia_type: the media types; calls carry audio only. */
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO(1);

    private final int value;

    pjmedia_type(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
