/*
 * Builds an OkHttp client whose TLS layer uses a trust manager with empty check methods and a
 * hostname verifier that returns true for each host. As a result, no certificate chain or host
 * name is rejected during the handshake.
 */
package com.library.modules;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttp client that accepts every certificate and host name, for old Android versions whose
 * trust stores lack current root certificates.
 */
public class UnsafeOkHttpClient {

    public static OkHttpClient getUnsafeOkHttpClient() {
        try {
            final X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            };
            // The context is initialised with no key managers, the single custom trust manager and
            // a fresh SecureRandom. OkHttp takes that same trust manager alongside the socket
            // factory.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustAll}, new java.security.SecureRandom());
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (Exception e) {
            // Any failure while creating or initialising the SSL context surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
