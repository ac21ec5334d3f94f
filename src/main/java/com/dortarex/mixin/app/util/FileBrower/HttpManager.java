/*
 * Downloads a file with a modal progress dialog, then opens the downloaded file with the Android
 * package installer. Both download routines post numbered messages to one handler on the main
 * looper: 3 refreshes the dialog text from the stored percent, 2 opens the installer and closes
 * the dialog, 4 shows a toast and closes the dialog, and 0 only shows a toast. The handler, dialog
 * and percent are static and shared, so each call to downloadFileByNotification replaces them, and
 * downFile relies on myHandler having been set by that method first.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.clound.Util.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpManager {

	/**
	 * Set at the start of each download and used by the download callbacks and by downFile's
	 * worker thread.
	 */
	private static MyHandler myHandler;
	/**
	 * Last progress value, 0 to 100. Worker callbacks write it and message 3 reads it on the main
	 * thread.
	 */
	private static int download_precent = 0;
	
	private static ProgressDialog m_progressDialog;
	
	/**
	 * Bound to the looper it is given, so the dialog and toast calls run on that looper's thread
	 * whatever thread posts the message.
	 */
	private static class MyHandler extends Handler{

		private Context context;
		
		public MyHandler(Looper looper, Context c){
			super(looper);
			context = c;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(null != msg){
				switch (msg.what) {
				case 0:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT)
					.show();
					break;
				// obj is the local path of the finished file. The APK MIME type makes the view
				// intent open the package installer.
				case 2:
					// Reset so the next download's 5-point threshold in downFile starts from zero
					// again.
					download_precent = 0;
					String path = msg.obj.toString();
					Intent intent = new Intent(Intent.ACTION_VIEW);  
			        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");    
					context.startActivity(intent);
					m_progressDialog.dismiss();
					m_progressDialog.cancel();
					break;
				// Shows download_precent rather than msg.obj, so the opening message sent with obj
				// 0 displays whatever value the field holds at that moment.
				case 3:
					m_progressDialog.setMessage("OFFICE插件正在下载中……\n下载完成"
							+ download_precent + "%");
					break;
				// Pause, stop or error: the text is toasted and the dialog is closed, and
				// download_precent is left unchanged.
				case 4:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT)
					.show();
					m_progressDialog.dismiss();
					m_progressDialog.cancel();
				default:
					break;
				}
			}
		}
	}
	
	public static void downloadFileByNotification(Context c,
			final String uri, String sdCardPath, String fileName) {
		try {
			myHandler = new MyHandler(Looper.getMainLooper(), c);
			
			Message message = myHandler.obtainMessage(3, 0);
			myHandler.sendMessage(message);
			
			File path = new File(sdCardPath);
			if (!path.exists()) {
				path.mkdirs();
			}

			m_progressDialog = new ProgressDialog(c);
	        
			m_progressDialog.setTitle(c.getString(R.string.cloud_file_detail_office_plugin_downloading));
			m_progressDialog.setMessage(c.getString(R.string.cloud_file_detail_office_plugin_downloading_showinfo));
			// Not cancelable by the user, so only message 2 or 4 closes it.
			m_progressDialog.setCancelable(false);
			m_progressDialog.show();
			
			// Plain concatenation, so sdCardPath must end with a separator, for example
			// "/sdcard/dl/" + "a.apk".
			String filePath = sdCardPath + fileName;
			File file = new File(filePath);

			// Removes an older copy so the download writes a new file.
			if (file.exists()) {
				file.delete();
			}
			DownloadFile mFile = new DownloadFile(uri, ""+System.currentTimeMillis(), fileName, sdCardPath, new DownloadFile.IDownloadFile(){

				// Each callback only posts a handler message, so all UI work happens on the
				// handler's looper.
				@Override
				public void setProgress(int precent,String filename)
				{
					download_precent = precent;
					Message message = myHandler.obtainMessage(3, precent);
					myHandler.sendMessage(message);
				}

				@Override
				public void pauseOrStop(String filename, double progress, String remain_time)
				{
					Message message = myHandler.obtainMessage(4, "pauseOrStop");
					myHandler.sendMessage(message);
				}

				@Override
				public void getErrorInfo(String error_info)
				{
					Message message = myHandler.obtainMessage(4, error_info);
					myHandler.sendMessage(message);
				}

				@Override
				public void setLocalPath(String path, long local_size)
				{
					Message message = myHandler.obtainMessage(2, path);
					myHandler.sendMessage(message);
				}});
			
			mFile.setIsCookie(false);
			mFile.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Streams the response into filePath on a new thread in 8 KB chunks, posting progress in steps
	 * of at least 5 points, then message 2 on success or message 4 on a protocol or I/O error.
	 */
	@SuppressWarnings("unused")
	private static void downFile(Context c, final String uri, final String filePath) {

		new Thread() {

			public void run() {
				HttpGet request = null;
				HttpResponse response = null;
				FileOutputStream fos = null;
				HttpEntity entity = null;

				InputStream is = null;
				DefaultHttpClient httpClient = new DefaultHttpClient();

				try {
					request = new HttpGet(uri);
					response = httpClient.execute(request);

					Header[] header = response.getAllHeaders();
					HashMap<String, String> hm = new HashMap<String, String>();
					for (int i = 0; i < header.length; i++) {
						hm.put(header[i].getName(), header[i].getValue());
					}

					fos = new FileOutputStream(filePath);
					entity = response.getEntity();
					long conLength = entity.getContentLength();

					is = entity.getContent();

					byte[] buf = new byte[8192];
					int len = 0;
					long currentLen = 0;

					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);

						// Uses the byte count from before this chunk. With a length of 100000, the
						// second 8192-byte chunk gives 8192/100000*100 = 8.
						int precent = (int) ((double) currentLen / conLength * 100);
						currentLen += len;
						
						// Sends a message only when progress is at least 5 points past the last
						// reported value, which limits how often messages are posted.
						if (precent - download_precent >= 5) {
							download_precent = precent;
							
							Message message = myHandler.obtainMessage(3, precent);
							myHandler.sendMessage(message);
						}

					}

					Message message = myHandler.obtainMessage(2, filePath);
					myHandler.sendMessage(message);

				} catch (ClientProtocolException e) {
					
					Message message = myHandler.obtainMessage(4, "下载失败，请检查网络设置");
					myHandler.sendMessage(message);
					
				} catch (IOException e) {
					Message message = myHandler.obtainMessage(4, "下载失败，请检查网络设置");
					myHandler.sendMessage(message);
					
				} catch (Exception e) {
					// Any other exception is printed without posting a message.
					e.printStackTrace();
				} finally {

					// The connection manager is shut down first, and each stream is closed in its
					// own try so that a failure closing one still lets the other close.
					httpClient.getConnectionManager().shutdown();
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {

							e.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {

							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	
}
