/*
 * Builds an OkHttp PUT request: BaseRequest's shared request builder gets the given body as a PUT.
 */
package com.dortarex.mixin.app.net.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * put请求
 */
public class PutRequest extends BaseRequest<PutRequest> {

    public PutRequest(String url) {
        super(url);
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().put(requestBody).build();
    }
}
