/*
 * Builds a GET request from the url and headers only; the body passed in by BaseRequest.execute is
 * ignored.
 */
package com.dortarex.mixin.app.net.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * get请求
 */
public class GetRequest extends BaseRequest<GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().get().build();
    }
}
