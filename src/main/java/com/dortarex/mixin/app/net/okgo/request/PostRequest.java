/*
 * Builds a POST request whose body is the form or multipart body that BaseRequest makes from the
 * parameters and files added here.
 */
package com.dortarex.mixin.app.net.okgo.request;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * post请求：表单参数，加文件时为 multipart
 */
public class PostRequest extends BaseRequest<PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    /** 添加参数，值按字符串发送；map 为 null 时不加 */
    public PostRequest params(Map<String, Object> map) {
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // String.valueOf turns a null value into the text "null", and repeating a key
                // appends another value instead of replacing the first.
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return this;
    }

    /** 在 key 下添加要上传的文件 */
    public PostRequest addFileParams(String key, List<File> files) {
        params.putFileParams(key, files);
        return this;
    }

    @Override
    public Request generateRequest(RequestBody requestBody) {
        return newRequestBuilder().post(requestBody).build();
    }
}
