/*
 * Turns connectivity broadcasts into calls on the static listener. With an active network it
 * reports the current connected state through onConnectivityChanged. Without one it reports
 * onDisconnected, except when a mobile network shows up while the call state stored in App_Sip_On
 * is 0. That call state doubles as a connect counter, and firstEvent and lastTypeName are static,
 * so they persist across receiver instances.
 */
package com.quanevel.mobrookfone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static boolean firstEvent = true;
    public static CallbackHandler listener = null;
    private static String lastTypeName = "";
    private int connectCount = 0;
    private int retryCount = 0;
    private int failCount = 0;
    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.v("D1", "onReceive called");
        ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo != null) {
            connectCount = 0;
            // The stored call state is reset to 0 before the listener is notified.
            App_Sip_On.getInstance().setCallState(connectCount);

            String typeName = netInfo.getTypeName();
            Log.v("currentTypeName: ",lastTypeName + " || availableNetwork:" + typeName);
            // Taken together, the clauses cover an empty, a different and an equal type name, so
            // the block runs on every event with an active network, e.g. WIFI after WIFI still
            // notifies the listener.
            if ((lastTypeName != null && lastTypeName.equalsIgnoreCase("")) || (lastTypeName != null && !lastTypeName.equalsIgnoreCase(typeName)) || lastTypeName.equalsIgnoreCase(typeName) || firstEvent) {
                firstEvent = false;

                boolean isConnectedFlag = isConnected();
                Log.v("isConnectedFlag: ",isConnectedFlag+"");
                if(listener != null)
                    listener.onConnectivityChanged(isConnectedFlag);
                lastTypeName = typeName;
            }
            connectCount++;
        } else {
            // A second lookup; when it also returns null, wifi and data stay false and the
            // listener gets onDisconnected.
            NetworkInfo ni = conMgr.getActiveNetworkInfo();
            boolean wifi = false, data = false;

            if (ni != null) {
                int type = ni.getType();
                // A possible network is available!
                wifi = (type == ConnectivityManager.TYPE_WIFI);
                data = (type == ConnectivityManager.TYPE_MOBILE);
            }

            Log.v("DEBUG_TAG", "Wifi connected: " + wifi);
            Log.v("DEBUG_TAG", "Mobile connected: " + data);

            if(!data) {
                connectCount = 0;
                if (listener != null)
                    listener.onDisconnected();
            } else {
                firstEvent = true;
                // Only a stored call state of 0 holds back the disconnect and increments the
                // counter; any other value notifies disconnection and stores 0.
                if(App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getCallState() == 0){
                    connectCount++;
                } else {
                    connectCount = 0;
                    if (listener != null)
                        listener.onDisconnected();
                }
                App_Sip_On.getInstance().setCallState(connectCount);
            }
            failCount = 0;
            retryCount = 0;
        }
    }

    /**
     * A network that is still connecting also counts as connected, since isConnectedOrConnecting
     * covers both cases.
     */
    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) App_Sip_On.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected() || info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public interface CallbackHandler {

        void onConnectivityChanged(boolean connected);

        void onDisconnected();

    }
}
