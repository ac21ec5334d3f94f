/*
 * Keeps a serializable record of an HTTP request: its URL, method name, params, headers and cache
 * settings. It also converts between the request classes and lowercase method names, so a download
 * request can be stored and rebuilt later.
 */
package com.dortarex.mixin.app.net.okserver.download.db;

import com.dortarex.mixin.app.net.okgo.cache.CacheMode;
import com.dortarex.mixin.app.net.okgo.model.HttpHeaders;
import com.dortarex.mixin.app.net.okgo.model.HttpParams;
import com.dortarex.mixin.app.net.okgo.request.BaseRequest;
import com.dortarex.mixin.app.net.okgo.request.DeleteRequest;
import com.dortarex.mixin.app.net.okgo.request.GetRequest;
import com.dortarex.mixin.app.net.okgo.request.HeadRequest;
import com.dortarex.mixin.app.net.okgo.request.OptionsRequest;
import com.dortarex.mixin.app.net.okgo.request.PostRequest;
import com.dortarex.mixin.app.net.okgo.request.PutRequest;

import java.io.Serializable;

public class DownloadRequest implements Serializable {
    private static final long serialVersionUID = -6883956320373276785L;

    public String url;
    /**
     * Holds the lowercase name produced by getMethod; createRequest matches it case-sensitively,
     * so "GET" would not be recognised.
     */
    public String method;
    public HttpParams params;
    public HttpHeaders headers;

    public String cacheKey;
    public CacheMode cacheMode;
    public long cacheTime;

    /**
     * Tests the request's class in the order get, post, put, delete, options, head and returns the
     * matching name; any other class gives an empty string. For example, a PostRequest yields
     * "post".
     */
    public static String getMethod(BaseRequest request) {
        return request instanceof GetRequest ? "get" : request instanceof PostRequest ? "post" : request instanceof PutRequest ? "put"
                : request instanceof DeleteRequest ? "delete" : request instanceof OptionsRequest ? "options" : request instanceof HeadRequest ? "head" : "";
    }

    /**
     * Works as the inverse of getMethod: it builds a new request of the named class for the URL,
     * without params or headers. An unrecognised name, including the empty result of getMethod,
     * returns null, and a null method throws NullPointerException.
     */
    public static BaseRequest createRequest(String url, String method) {
        return method.equals("get") ? new GetRequest(url) : method.equals("post") ? new PostRequest(url) : method.equals("put") ? new PutRequest(url)
                : method.equals("delete") ? new DeleteRequest(url) : method.equals("options") ? new OptionsRequest(url) : method.equals("head") ? new HeadRequest(url) : null;
    }
}
