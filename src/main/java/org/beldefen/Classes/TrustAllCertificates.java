/*
 * X509TrustManager that passes every client and server check to the platform's default trust
 * manager, plus install(), which puts it into the process-wide defaults for HttpsURLConnection.
 * install wraps the current default hostname verifier in a verifier that delegates to it. It then
 * builds a TLS SSLContext whose only trust manager is one shared instance of this class. After
 * install runs, any HttpsURLConnection that does not set its own socket factory uses that context.
 */
package org.beldefen.Classes;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCertificates implements X509TrustManager {
    /**
     * One shared zero-length array returned by getAcceptedIssuers, so no new array is made on each
     * call.
     */
    private static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

    /**
     * Created by the first install call and reused by later calls.
     */
    private static TrustManager[] trustManagers;

    public TrustAllCertificates() {
    }
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Each check builds a fresh platform manager through systemTrustManager and throws
        // CertificateException on a chain that manager rejects.
        systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return EMPTY_CERTS;
    }

    // Platform trust manager that does the actual certificate chain validation
    private static X509TrustManager systemTrustManager() throws CertificateException {
        // A new factory is built on every call, and init with a null KeyStore loads the platform's
        // default trusted roots. Setup errors are rethrown as CertificateException, which the
        // check methods declare, and a factory that offers no X509 manager also throws.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No system trust manager available");
    }

    public static void install() {
        // The old default is captured before it is replaced. The wrapper calls that captured
        // verifier; if it asked getDefaultHostnameVerifier at call time, it would get itself back.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier hostVerifier = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return defaultVerifier.verify(hostname, session);
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
        if (trustManagers == null){
            trustManagers = new TrustManager[] { new TrustAllCertificates() };
        }
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            Log.e("Beldefen", "Exceptions==>", e);
        } catch (KeyManagementException e) {
            Log.e("Beldefen", "Exceptions==>", e);
        }
        // This changes the default for every later HttpsURLConnection in the process, not only for
        // one connection.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
