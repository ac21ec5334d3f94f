/*
 * Builds a HEAD request from the url and headers only, ignoring the body that BaseRequest.execute
 * passes in.
 */
package com.dortarex.mixin.app.net.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * head请求
 */
public class HeadRequest extends BaseRequest<HeadRequest> {

    public HeadRequest(String url) {
        super(url);
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().head().build();
    }
}
