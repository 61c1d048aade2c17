/*
 * Answers whether the device currently has a usable network. getInstance stores the caller's
 * application context in a static field shared by the single instance, and isNetworkAvailable asks
 * the connectivity service for the active network through that context, so getInstance must be
 * called first.
 */
package com.quanevel.mobrookfone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private static NetworkChecker instance = new NetworkChecker();
    
    static Context appContext;
    
    ConnectivityManager connectivityManager;
    boolean connected = false;
    public static NetworkChecker getInstance(Context ctx) {
        appContext = ctx.getApplicationContext();
        return instance;
    }

    public boolean isNetworkAvailable() {
        try {
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and is both available and connected; any
            // exception during the lookup yields false.
            connected = activeNetwork != null
                    && activeNetwork.isAvailable()
                    && activeNetwork.isConnected();
            return connected;
        } catch (Exception e) {
            return false;
        }
    }
}
