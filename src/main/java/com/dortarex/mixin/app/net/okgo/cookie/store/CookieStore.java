package com.dortarex.mixin.app.net.okgo.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie 存储区
 */
public interface CookieStore {

    /**
     * 保存某个Url下对应的cookie
     */
    void saveCookie(HttpUrl url, List<Cookie> cookie);

    /**
     * 保存某个Url下对应的cookie
     */
    void saveCookie(HttpUrl url, Cookie cookie);

    /**
     * 获取某个Url下的所有cookie
     */
    List<Cookie> loadCookie(HttpUrl url);

    /**
     * 获取某个Url下的cookie
     */
    List<Cookie> getCookie(HttpUrl url);


    /**
     * 获取所有的cookie
     */
    List<Cookie> getAllCookie();

    /**
     * 移除某个url下的某个cookie
     */
    boolean removeCookie(HttpUrl url, Cookie cookie);

    /**
     * 移除某个url下的所有cookie
     */
    boolean removeCookie(HttpUrl url);

    /**
     * 移除所有的cookie
     */
    boolean removeAllCookie();
}
