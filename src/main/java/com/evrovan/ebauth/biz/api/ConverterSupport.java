/*
 * Supplies the TLS pieces for connections to the auth server: an SSLSocketFactory built on the
 * platform's default trust manager, and a HostnameVerifier that hands each check to OkHttp's
 * verifier. TRUST_MANAGER is built once when the class loads, and it is the same instance create()
 * installs. A client given both therefore uses one trust store for its socket factory and its
 * trust manager.
 */
package com.evrovan.ebauth.biz.api;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS for the auth server: a socket factory with the platform's trust manager, and OkHttp's host
 * name verifier, which also checks an IP address against the certificate.
 */
public class ConverterSupport {

    public static final X509TrustManager TRUST_MANAGER = platformTrustManager();

    public static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory create() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered.
            sslContext.init(null, new TrustManager[]{TRUST_MANAGER}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Factory implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }
}
