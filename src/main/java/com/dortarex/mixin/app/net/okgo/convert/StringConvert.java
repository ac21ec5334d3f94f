/*
 * Reads an OkHttp response body fully as text, handed out through one shared instance.
 */
package com.dortarex.mixin.app.net.okgo.convert;

import okhttp3.Response;

public class StringConvert implements Converter<String> {

    public static  StringConvert create() {
        // The holder class loads on first call, so the instance is built lazily.
        return ConvertHolder.convert;
    }



    @Override
    public String convertSuccess(Response response) throws Exception {
        // string() consumes the body, so it can be read once.
        String s = response.body().string();

        return s;
    }



    //申明一个静态内部的类 用来持有StringConvert的对象 为了可以简单的实现单例
    private static class ConvertHolder {
        private static StringConvert convert = new StringConvert();
    }
}
