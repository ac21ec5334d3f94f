/*
 * Builds a DELETE request that carries the body BaseRequest produces, which is an empty form when
 * no parameters were added.
 */
package com.dortarex.mixin.app.net.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * delete请求
 */
public class DeleteRequest extends BaseRequest<DeleteRequest> {

    public DeleteRequest(String url) {
        super(url);
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().delete(requestBody).build();
    }
}
