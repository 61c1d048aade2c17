/* Stand-in for the pjsua2 class TimeVal: a length of time, in whole seconds. */
package org.pjsip.pjsua2;

public class TimeVal {
    private final int sec;

    TimeVal(long millis) { sec = (int) (millis / 1000); }
    public int getSec() { return sec; }
}
