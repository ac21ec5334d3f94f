/*
 * Uploads local files as a multipart form POST to a given URL and reports progress, the server
 * response or error text through an IUploadFile callback. start hands the upload to
 * ThreadPoolManager's single pool under threadId. The worker builds the form from params and
 * files, sends it with OkHttp and passes the response stream to uploadComplete. The caller and the
 * worker share isRun: stop clears it so later errors are not reported, and the worker clears it
 * and removes its queue entry when it ends.
 */
package com.dortarex.mixin.clound.Util;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGo;
import com.dortarex.mixin.app.net.okgo.request.ProgressRequestBody;
import com.dortarex.mixin.app.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络文件处理 类
 */
public class HttpUploadedFile {
    private AppContext ac;

    /**
     * Each value is sent through toString; the key localFileName is not sent as a field but sets
     * the uploaded file's name.
     */
    private Map<String, Object> params;// 请求参数
    /**
     * Maps a key to a local file path; only the file at the path is sent, never the key.
     */
    private Map<String, String> files;// 上传文件

    private String uploadURL = null;

    private boolean isRun = false;// 线程是否运行

    private IUploadFile upload = null;
    /**
     * Key under which ThreadPoolManager queues and removes this upload; start, stop and the
     * worker's finally block all use it.
     */
    private String threadId = "";
    private String localFileName = "";

    private static final String BOUNDARY = "----------HV2ymHFg03ehbqgZCaKO6jyH"; // 定义数据分隔线

    public HttpUploadedFile(AppContext appContext, String threadId, String url, Map<String, Object> params, Map<String, String> files, IUploadFile upload) {
        ac = appContext;
        uploadURL = url;
        this.params = params;
        this.files = files;
        this.upload = upload;
        this.threadId = threadId;
    }

    public boolean getStatus() {
        return isRun;
    }

    private Runnable threadUploadFile = new Runnable() {
        @Override
        public void run() {
            HttpConnectPostFile();
        }
    };

    /**
     * 开始线程
     */
    public void start() {
        isRun = true;
        ThreadPoolManager.setThreadToSinglePool(threadId, threadUploadFile);// 加入上传文件队列中
    }

    /**
     * 暂停或者停止线程
     */
    public void stop() {
        isRun = false;
        // Clearing isRun before asking the pool to stop threadId means any error the stopped
        // upload throws afterwards is not passed to getErrorInfo.
        ThreadPoolManager.stopThreadToSinglePool(threadId);
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {

            }
        });// 加入缓存队列中
    }

    /**
     * 上传文件
     */
    private void HttpConnectPostFile() {
        this.HttpConnectPostFile(true);
    }

    /**
     * 以 multipart 表单上传文件
     */
    private void HttpConnectPostFile(boolean isMEncry) {
        try {
            //构建表单
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM);
            //拼接参数
            localFileName = "";
            for (String key : params.keySet()) {
                if ("localFileName".equals(key)) {
                    // Values are read through toString, so a null value throws
                    // NullPointerException, which the generic catch passes to handleError.
                    localFileName = params.get(key).toString();
                } else
                    // 设置文件以外的其他数据
                    multipartBuilder.addFormDataPart(key, params.get(key).toString());
            }
            //拼接文件
            String headname = "files";
            // Every file goes under the field name "files". A name given in params is used;
            // otherwise each file carries its own name.
            for (String key : files.keySet()) {
                // 设置要上传的文件
                String fileName = localFileName;
                // If a localFileName is given and there are several files, every part carries that
                // same name; the MIME type is still guessed from each path.
                if (TextUtils.isEmpty(fileName))
                    fileName = FileUtils.getFileName(files.get(key));
                multipartBuilder.addFormDataPart(headname, fileName, okhttp3.RequestBody.create(MediaType.parse(FileUtils.guessMimeType(files.get(key))), new File(files.get(key))));
            }
            // 构建请求体并监听上传进度
            RequestBody requestBody = multipartBuilder.build();
            ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody);
            progressRequestBody.setListener(new ProgressRequestBody.Listener() {
                @Override
                public void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed) {
                    // Percent of the body written so far; for example, 512 of 2048 bytes gives
                    // 0.25 * 100 = 25.
                    int process = (int) ((bytesWritten / (float) contentLength) * 100);
                    updateProgress(process);
                }
            });
            Request request = OkGo.<String>post(uploadURL)
                    .headers("Host", Urls.getInstance().getIP(false))
                    .generateRequest(progressRequestBody);
            Response response = OkGo.getInstance().getOkHttpClient().newCall(request).execute();
            // A non-success status closes the body and throws an AppException for the code, which
            // one of the catch blocks passes to handleError.
            if (!response.isSuccessful()) {
                response.body().close();
                throw AppException.http(response.code());
            }

            // uploadComplete runs on the worker thread and gets the open response stream, which is
            // not closed here.
            InputStream inputStream = response.body().byteStream();// 得到服务器响应流
            if (inputStream != null)
                upload.uploadComplete(inputStream);
            else
                upload.uploadComplete(null);
        } catch (MalformedURLException mue) {
            handleError(mue);
            mue.printStackTrace();
        } catch (ProtocolException pe) {
            handleError(pe);
            pe.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            handleError(uee);
            uee.printStackTrace();
        } catch (FileNotFoundException fnfe) {
            handleError(fnfe);
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            handleError(ioe);
        } catch (Exception e) {
            handleError(e);
            e.printStackTrace();
        } finally {
            // Runs after success or failure, so uploadComplete or handleError has already been
            // called when isRun is cleared and the pool entry is removed.
            isRun = false;
            ThreadPoolManager.removeThreadPoolQueue(threadId);
        }
    }

    /**
     * 处理异常信息
     *
     * @param e
     */
    public void handleError(Exception e) {
        // Errors without a message are dropped, and so are errors after stop has cleared isRun;
        // the finally block clears it only after this runs.
        if (e != null && e.getMessage() != null) {// 当线程不是出于运行状态中时，不做任何处理
            if (isRun) {
                upload.getErrorInfo(e.getMessage());
            }
        }
    }

    // 最近一次上报的进度
    int temProgress = 0;

    /**
     * Reports only increases, so callbacks at 25, 25 and 26 reach setProgress as 25, then 26.
     * temProgress is not reset, so a second run on the same object reports nothing until it passes
     * the last value.
     */
    private void updateProgress(int progress) {
        if (progress > temProgress) {
            upload.setProgress(progress);
            temProgress = progress;
        }
    }

    /**
     * uploadComplete, getErrorInfo and setProgress are called from the upload worker thread, not
     * the UI thread.
     */
    public interface IUploadFile {
        /**
         * 文件上传结束
         */
        public void uploadComplete(InputStream inputStream);

        /**
         * 客户端得到错误信息，并反馈到逻辑区
         *
         * @param msg 消息内容
         */
        public void getErrorInfo(String msg);

        /**
         * 线程暂停或者停止时
         */
        public void pauseOrStop();

        /**
         * 设置已上传进度
         * @param count
         */
        public void setProgress(final int count);
    }
}
