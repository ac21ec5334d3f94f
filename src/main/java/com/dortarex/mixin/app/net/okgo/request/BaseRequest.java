/*
 * Base class for the HTTP method requests, holding the url, parameters and headers. execute turns
 * the parameters into a body with generateRequestBody and passes it to the subclass's
 * generateRequest, which sets the method. It then runs the request synchronously on OkGo's shared
 * client. Subclasses start from newRequestBuilder, so url and headers are applied the same way for
 * every method.
 */
package com.dortarex.mixin.app.net.okgo.request;

import com.dortarex.mixin.app.net.okgo.OkGo;
import com.dortarex.mixin.app.net.okgo.model.HttpHeaders;
import com.dortarex.mixin.app.net.okgo.model.HttpParams;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 所有请求的基类：url、参数和请求头；创建时带上 OkGo 的公共请求头
 *
 * @param <R> 具体的请求类型，供链式调用返回自身
 */
public abstract class BaseRequest<R extends BaseRequest> {

    protected String url;
    protected HttpParams params = new HttpParams();
    protected HttpHeaders headers = new HttpHeaders();

    public BaseRequest(String url) {
        this.url = url;
        // The common headers are copied now, so headers added to OkGo later do not reach this
        // request, and headers(...) calls override common ones with the same name.
        headers.put(OkGo.getInstance().getCommonHeaders());
    }

    /** 添加请求头，同名覆盖 */
    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** 以给定的请求体生成 okhttp 的请求 */
    public abstract Request generateRequest(RequestBody requestBody);

    /** 同步执行，在当前线程返回响应 */
    public Response execute() throws IOException {
        // A body is built for every method, and subclasses that send none simply ignore it.
        Request request = generateRequest(generateRequestBody());
        return OkGo.getInstance().getOkHttpClient().newCall(request).execute();
    }

    /** 带上 url 和请求头的 Request.Builder */
    protected Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
            // header() replaces rather than appends, which matches the one-value-per-name map.
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    /**
     * 由参数生成请求体：没有文件时是表单，有文件时是 multipart，文件在各自的键下
     */
    protected RequestBody generateRequestBody() {
        boolean hasFile = false;
        for (List<File> files : params.fileParamsMap.values()) {
            if (!files.isEmpty()) {
                hasFile = true;
                break;
            }
        }
        // Example: text {name:[a]} with files {avatar:[]} becomes a form body. With files
        // {avatar:[x.jpg]} the body switches to multipart with the name part first, because all
        // text parts are written before any file part.
        if (!hasFile) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, List<String>> param : params.urlParamsMap.entrySet()) {
                for (String value : param.getValue()) {
                    builder.add(param.getKey(), value);
                }
            }
            return builder.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<String>> param : params.urlParamsMap.entrySet()) {
            for (String value : param.getValue()) {
                builder.addFormDataPart(param.getKey(), value);
            }
        }
        for (Map.Entry<String, List<File>> param : params.fileParamsMap.entrySet()) {
            for (File file : param.getValue()) {
                builder.addFormDataPart(param.getKey(), file.getName(), RequestBody.create(guessMimeType(file.getName()), file));
            }
        }
        return builder.build();
    }

    private static MediaType guessMimeType(String fileName) {
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        if (contentType == null) {
            // An extension the platform's file name map does not recognise falls back to a generic
            // binary type.
            contentType = "application/octet-stream";
        }
        return MediaType.parse(contentType);
    }
}
