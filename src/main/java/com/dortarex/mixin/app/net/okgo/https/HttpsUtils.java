/*
 * Builds the TLS pieces that OkGo.setCertificates hands to the OkHttp builder: a trust manager
 * backed by the platform trust store, and a socket factory that checks server certificates with a
 * given trust manager.
 */
package com.dortarex.mixin.app.net.okgo.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https 相关的 SSL 参数
 */
public class HttpsUtils {

    /**
     * 系统默认的 TrustManager：服务器证书按系统信任的根证书校验
     */
    public static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted root
            // certificates.
            factory.init((KeyStore) null);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // Checked security exceptions are rethrown unchecked, so callers need no try block.
            throw new AssertionError(e);
        }
    }

    /**
     * 以给定的 TrustManager 生成 TLS 的 SSLSocketFactory
     */
    public static SSLSocketFactory getSslSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
