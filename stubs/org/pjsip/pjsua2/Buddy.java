/*
 * Stand-in for the pjsua2 class Buddy: a contact whose presence could be watched. Presence is not
 * part of the stand-in: it keeps what it is given and sends no SUBSCRIBE.
 */
package org.pjsip.pjsua2;

public class Buddy {
    private Account account;
    private BuddyConfig config;
    private boolean subscribed;

    public void create(Account account, BuddyConfig config) throws Exception {
        this.account = account;
        this.config = config;
    }

    public void subscribePresence(boolean subscribe) throws Exception { subscribed = subscribe; }

    /** Called when the buddy's presence changes; never, here. */
    public void onBuddyState() {}
    public void delete() {}
}
