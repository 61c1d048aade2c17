/* Stand-in for the pjsua2 class BuddyConfig: a buddy's settings, a plain holder. */
package org.pjsip.pjsua2;

public class BuddyConfig {
    private boolean subscribe;

    public boolean getSubscribe() { return subscribe; }
}
