package com.quanevel.mobrookfone.session;

import android.content.Context;

import com.quanevel.mobrookfone.App_Sip_On;

/**
 * The app's session: gives work that outlives a screen, such as CallEndTask started by a call
 * screen that is finishing, a Context that stays valid.
 */
public class SessionState {

    private static final SessionState instance = new SessionState();

    public static SessionState getInstance() {
        return instance;
    }

    /**
     * The application context; screens come and go, the application stays.
     */
    public Context getTarget() {
        return App_Sip_On.getInstance().getApplicationContext();
    }
}
