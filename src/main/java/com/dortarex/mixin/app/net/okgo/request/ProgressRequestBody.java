/*
 * Wraps another request body and reports upload progress while it is written. writeTo routes the
 * wrapped body's output through a CountingSink, which totals the bytes passed on. The sink calls
 * the listener no sooner than 100 ms after the previous callback, and also when the total reaches
 * the content length. Type and length come straight from the wrapped body.
 */
package com.dortarex.mixin.app.net.okgo.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 包装请求体，写出时通过 Listener 报告上传进度
 */
public class ProgressRequestBody extends RequestBody {

    /** 两次进度回调的最小间隔，毫秒；写完时总会回调 */
    private static final long REFRESH_TIME = 100;

    private final RequestBody requestBody;
    private Listener listener;

    public ProgressRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public ProgressRequestBody(RequestBody requestBody, Listener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink per call means the count restarts at zero each time the body is
        // written.
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink, contentLength()));
        requestBody.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink before returning, so
        // they are counted and the final callback can fire.
        bufferedSink.flush();
    }

    /** 数一次写出的字节数 */
    private final class CountingSink extends ForwardingSink {
        private final long contentLength;
        private long bytesWritten = 0;
        private long lastBytesWritten = 0;
        private long lastRefreshTime = System.currentTimeMillis();

        CountingSink(Sink delegate, long contentLength) {
            super(delegate);
            this.contentLength = contentLength;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            long now = System.currentTimeMillis();
            long interval = now - lastRefreshTime;
            // When the wrapped length is -1 (unknown), the equality never holds, so callbacks come
            // only on the interval. Example: 50,000 bytes over 200 ms gives a speed of 250,000
            // bytes per second, and Math.max keeps a zero interval from dividing by zero.
            if (interval >= REFRESH_TIME || bytesWritten == contentLength) {
                // 网速：自上次回调以来每秒写出的字节数
                long networkSpeed = (bytesWritten - lastBytesWritten) * 1000 / Math.max(interval, 1);
                lastRefreshTime = now;
                lastBytesWritten = bytesWritten;
                if (listener != null) {
                    listener.onRequestProgress(bytesWritten, contentLength, networkSpeed);
                }
            }
        }
    }

    /** 上传进度回调，在写出请求体的线程上调用 */
    public interface Listener {
        void onRequestProgress(long bytesWritten, long contentLength, long networkSpeed);
    }
}
