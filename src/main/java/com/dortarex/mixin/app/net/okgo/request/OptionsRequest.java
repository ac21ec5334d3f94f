/*
 * Builds an OPTIONS request through the generic method call, sending the body BaseRequest builds,
 * which is an empty form when no parameters were added.
 */
package com.dortarex.mixin.app.net.okgo.request;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * options请求
 */
public class OptionsRequest extends BaseRequest<OptionsRequest> {

    public OptionsRequest(String url) {
        super(url);
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().method("OPTIONS", requestBody).build();
    }
}
