/*
 * Validates certificate chains by delegating every check to the platform's default X509 trust
 * manager, which is rebuilt on each call from the default TrustManagerFactory algorithm.
 */
package com.quanevel.mobrookfone.Utililties;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllTrustManager
        implements X509TrustManager {
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Factory setup failures are rethrown as CertificateException, the only checked type
            // the trust-check methods may throw.
            throw new CertificateException(e);
        }
        // Reached when no manager from the factory is an X509TrustManager, so a check fails
        // instead of passing.
        throw new CertificateException("No X509TrustManager available");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        try {
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // Lookup failures yield an empty issuer list instead of an exception, since this
            // method declares none.
            return new X509Certificate[0];
        }
    }
}
