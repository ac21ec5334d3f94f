/*
 * Turns an OkHttp response into a typed result; implementations may throw.
 */
package com.dortarex.mixin.app.net.okgo.convert;

import okhttp3.Response;

public interface Converter<T> {

    /**
     * 解析返回数据，并生成指定对象
     */
    T convertSuccess(Response response) throws Exception;
}
