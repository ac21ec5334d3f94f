/*
 * Holds one shared OkHttpClient setup plus the headers every request starts with. The setters
 * change a builder and drop the cached client, and getOkHttpClient builds a new client the next
 * time it is called. Because of that, configuration only affects requests executed after it.
 * Requests copy the common headers when they are constructed and fetch the client when they
 * execute.
 */
package com.dortarex.mixin.app.net.okgo;

import android.app.Application;

import com.dortarex.mixin.app.net.okgo.https.HttpsUtils;
import com.dortarex.mixin.app.net.okgo.model.HttpHeaders;
import com.dortarex.mixin.app.net.okgo.request.GetRequest;
import com.dortarex.mixin.app.net.okgo.request.PostRequest;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * 网络请求入口：持有全局的 OkHttpClient 配置和公共请求头
 */
public class OkGo {

    /** 默认读写超时时间，毫秒 */
    private static final int DEFAULT_MILLISECONDS = 60000;

    private static OkGo instance;

    private OkHttpClient.Builder okHttpClientBuilder;
    private OkHttpClient okHttpClient;
    private HttpHeaders commonHeaders = new HttpHeaders();

    private OkGo() {
        okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * 在 Application 中调用，以默认配置重新开始
     */
    public static synchronized void init(Application app) {
        // Replaces any existing instance, so timeouts, certificates, cookie jar and common headers
        // set earlier are all dropped; requests built before this call keep the headers they
        // already copied.
        instance = new OkGo();
    }

    public static synchronized OkGo getInstance() {
        if (instance == null) {
            instance = new OkGo();
        }
        return instance;
    }

    /** get请求 */
    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    /** post请求 */
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /**
     * https 证书校验用给定的 TrustManager
     */
    public synchronized OkGo setCertificates(X509TrustManager trustManager) {
        okHttpClientBuilder.sslSocketFactory(HttpsUtils.getSslSocketFactory(trustManager), trustManager);
        // Clearing the cache makes the next getOkHttpClient build with the new setting, while
        // clients already handed out keep the old one.
        okHttpClient = null;
        return this;
    }

    /** 全局 cookie 管理 */
    public synchronized OkGo setCookieJar(CookieJar cookieJar) {
        okHttpClientBuilder.cookieJar(cookieJar);
        okHttpClient = null;
        return this;
    }

    /** 全局连接超时时间，毫秒 */
    public synchronized OkGo setConnectTimeout(long connectTimeout) {
        okHttpClientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        okHttpClient = null;
        return this;
    }

    /** 添加全局公共请求头，每个请求创建时带上 */
    public synchronized OkGo addCommonHeaders(HttpHeaders headers) {
        // Entries are copied in and overwrite names that already exist; only requests constructed
        // after this call see them.
        commonHeaders.put(headers);
        return this;
    }

    public synchronized HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = okHttpClientBuilder.build();
        }
        return okHttpClient;
    }
}
