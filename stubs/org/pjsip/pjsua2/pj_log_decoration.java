/* Stand-in for the pjsua2 enum pj_log_decoration: decoration bits of LogConfig.setDecor. */
package org.pjsip.pjsua2;

public enum pj_log_decoration {
    PJ_LOG_HAS_NEWLINE(128),
    PJ_LOG_HAS_CR(256);

    private final int value;

    pj_log_decoration(int value) { this.value = value; }
    public final int swigValue() { return value; }
}
