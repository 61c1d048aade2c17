/*
 * Checks HTTPS hostnames by handing each one to the platform's default verifier, captured once
 * when the class loads. It logs an error-level message naming the host only when that verifier
 * approves, and returns its answer unchanged.
 */
package com.quanevel.mobrookfone.Utililties;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier
        implements HostnameVerifier {
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String hostname, SSLSession session) {
        boolean verified = DEFAULT_VERIFIER.verify(hostname, session);
        if (verified) {
            Log.e("RestUtilImpl", "Approving certificate for " + hostname);
        }
        return verified;
    }
}
