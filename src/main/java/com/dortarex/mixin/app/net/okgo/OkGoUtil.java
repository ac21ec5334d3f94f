/*
 * Wraps a shared OkGo HTTP client for blocking and asynchronous calls. init must run first: it
 * sets common Host, User-Agent and Accept-Language headers, a cookie jar, the connect timeout and,
 * for enterprise builds, a trust manager. Each request helper then sets the Host header again from
 * Urls when it is called and executes the request. A non-success status becomes AppException.http
 * with the status code, and an IOException becomes AppException.network. String variants read the
 * whole body, while stream variants hand the open body to the caller.
 */
package com.dortarex.mixin.app.net.okgo;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.cookie.store.MyCookieJar;
import com.dortarex.mixin.app.net.okgo.https.HttpsUtils;
import com.dortarex.mixin.app.net.okgo.model.HttpHeaders;
import com.dortarex.mixin.app.net.okgo.request.PostRequest;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkGoUtil
{

    private final static String TAG = "OkGoUtil";

    /**
     * Configures the client that every helper below goes through, so call it once before any of
     * them.
     */
    public static void init(AppContext context, boolean isEnterprise){
        HttpHeaders headers = new HttpHeaders();
        headers.put("Host", Urls.getInstance().getIP(false));
        headers.put("User-Agent", context.getAppHttpAgent());
        headers.put("Accept-Language", context.getSystemCurrentLanguage());


        // OkGo.init runs before the getInstance calls below, so the settings that follow apply to
        // the initialized instance.
        OkGo.init(context);
        // Only enterprise builds install the default trust manager; other builds keep OkGo's
        // existing certificate handling.
        if (isEnterprise)
            OkGo.getInstance().setCertificates(HttpsUtils.getDefaultTrustManager());

        // The headers built above become common headers on every request, though each helper
        // overrides Host with its own value.
        OkGo.getInstance().setCookieJar(new MyCookieJar(context))
                .addCommonHeaders(headers)
                .setConnectTimeout(AppConfig.TIMEOUT_CONNECTION);
    }

    /**
     * post请求
     * @param url
     * @param params
     * @return
     * @throws AppException
     */
    public static String post(String url, Map<String, Object> params)
            throws AppException{

        try {
            // Host is set again on each request, so it reflects what Urls returns at call time
            // rather than the value captured in init.
            PostRequest request = OkGo.post(url)
                    .params(params)
                    .headers("Host", Urls.getInstance().getIP(false));
            Response response = request.execute();
            if (response.isSuccessful()) {
                // \p{Cntrl} removes ASCII control characters, line breaks and tabs included, so a
                // body of ok followed by CR LF comes back as just ok.
                String ret = response.body().string().replaceAll("\\p{Cntrl}","");
                return ret;
            } else {
                // The body is closed on an error status so its connection is released, because the
                // caller never receives this response.
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }
    }

    /**
     * post请求
     * @param url
     * @param params
     * @return
     * @throws AppException
     */
    public static InputStream post2(String url, Map<String, Object> params)
            throws AppException{
        try {
            PostRequest request = OkGo.post(url)
                    .params(params)
                    .headers("Host", Urls.getInstance().getIP(false));
            Response response = request.execute();
            if (response.isSuccessful()) {
                // The body is returned unread and still open, so the caller must close the stream
                // to free the connection.
                return response.body().byteStream();
            } else {
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch (IOException e) {
            throw AppException.network(e);
        }
    }


    public static String get(String url) throws AppException{
        try {
            Response response = OkGo.get(url)
                    .headers("Host", Urls.getInstance().getIP(false))
                    .execute();
            if (response.isSuccessful()) {
                String ret = response.body().string().replaceAll("\\p{Cntrl}","");
                return ret;
            } else {
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch(IOException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }
    }

    public static InputStream get2(String url) throws AppException{
        try {
            Response response = OkGo.get(url)
                    .headers("Host", Urls.getInstance().getIP(false))
                    .execute();
            if (response.isSuccessful()) {
                // As in post2, the caller owns and must close this open stream.
                return response.body().byteStream();
            } else {
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }
    }

    /**
     * 文件上传
     * @param url
     * @param params
     * @return
     * @throws AppException
     */
    public static String postWithFile(String url, Map<String, Object> params, String filekey,
                                      List<File> files) throws AppException{
        try {
            Response response = OkGo.post(url)
                    .params(params)
                    .headers("Host", Urls.getInstance().getIP(false))
                    .addFileParams(filekey, files)
                    .execute();

            if (response.isSuccessful()) {
                String ret = response.body().string().replaceAll("\\p{Cntrl}","");
                return ret;
            } else {
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }
    }

    /**
     * Asynchronous upload that wraps the body so listener is told of progress as it is written.
     * The callback gets the raw response on OkHttp's dispatcher thread, and no status check
     * happens here.
     */
    public static void postWithProgress(String url, RequestBody body, Callback callback, ProgressRequestBody.Listener listener) {
        Request request = OkGo.post(url)
                .headers("Host", Urls.getInstance().getIP(false))
                .generateRequest(new ProgressRequestBody(body, listener));
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Blocking counterpart that also asks for JSON, and returns the body text as is, without the
     * control-character stripping that post and get apply.
     */
    public static String postWithProgress(String url, RequestBody body, ProgressRequestBody.Listener listener) throws AppException{
        Request request = OkGo.post(url)
                .headers("Accept", "application/json")
                .headers("Host", Urls.getInstance().getIP(false))
                .generateRequest(new ProgressRequestBody(body, listener));
        try {
            Response response = OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body().string();
            } else {
                response.body().close();
                throw AppException.http(response.code());
            }
        } catch (IOException e) {
            // Unlike post and get, the IOException is wrapped without printing its stack trace.
            throw AppException.network(e);
        }
    }
}
