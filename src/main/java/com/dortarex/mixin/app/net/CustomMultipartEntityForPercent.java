/*
 * Upload body that reports progress as a whole-number percentage while it is written. Each writeTo
 * call wraps the destination in a CountingOutputStream, which reads the content length once when
 * it is built and then adds up the bytes it passes through. After each write it hands the listener
 * transferred * 100 / total, truncated. If the content length is zero or negative, the listener is
 * never called.
 */
package com.dortarex.mixin.app.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 
 * 实现文件上传进度的呈现
 * @ClassName: CustomMultipartEntityForPercent
 *
 */
public class CustomMultipartEntityForPercent extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntityForPercent(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public CustomMultipartEntityForPercent(final HttpMultipartMode mode,
			final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public CustomMultipartEntityForPercent(HttpMultipartMode mode,
			final String boundary, final Charset charset,
			final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counting stream is built on every writeTo, so a repeated write (such as a retry)
		// starts again from zero rather than adding to the earlier count.
		super.writeTo(new CountingOutputStream(outstream, this.listener, this));
	}

	@Override
	public long getContentLength() {
		return super.getContentLength();
	}

	/**
	 * 
	 * 
	 * @ClassName: ProgressListener
	 * @Description: 接口类，监听进度条变化，更新进度
	 * @param @param pCurrent
	 *            当前已传输的百分比
	 */
	public interface ProgressListener {
		void transferred(long pCurrent);
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;
		private long totalSize = 0;

		public CountingOutputStream(final OutputStream out,
				final ProgressListener listener,
				final CustomMultipartEntityForPercent e) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
			// Read once here. The percentage uses this fixed total even if later writes go past
			// it.
			this.totalSize = e.getContentLength();// 获取上传数据的总大小
		}

		/**
		 * Overridden so a whole chunk goes straight to the wrapped stream and is counted once.
		 * FilterOutputStream's default would split it into single-byte write(int) calls.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			// 计算当前上传数据的比率,设置进度条
			if (this.totalSize > 0) {
				// Example: 512 bytes sent of 2048 gives 0.25 * 100, so 25. The cast truncates, so
				// 2047 of 2048 still reports 99. The listener may get the same value many times in
				// a row.
				int percent = (int) (((float) this.transferred / this.totalSize) * 100);
				this.listener.transferred(percent);
			}
		}

		public void write(int b) throws IOException {
			out.write(b);
			// Single-byte path: the count goes up by one, with the same percentage rule as above.
			this.transferred++;
			// 计算当前上传数据的比率,设置进度条
			if (this.totalSize > 0) {
				int percent = (int) (((float) this.transferred / this.totalSize) * 100);
				this.listener.transferred(percent);
			}

		}

	}
}
