/*
 * Downloads an app update package in the background while showing progress in a status-bar
 * notification, then turns that notification into a tap-to-install prompt. onStartCommand reads
 * the Update extra and builds the notification manager and builder before starting the download
 * thread, because the download Runnable uses both. The Runnable streams the file into a temporary
 * file, renames it to the final package name once complete, and reports the outcome as a message
 * code to updateHandler. The handler, created on the thread that builds the service, rewrites the
 * notification and stops the service. The file paths, builder and pending intent are shared fields
 * written by one side and read by the other.
 */
package com.dortarex.mixin.app.ui.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Update;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class UpdateService extends Service {
	/**
	 * Message codes sent from the download thread to updateHandler.
	 */
	private static final int DOWNLOAD_COMPLETE = 0; // 下载完成
	private static final int DOWNLOAD_FAIL = 1; // 下载失败
	private static final int DOWNLOAD_FAIL_NO_SDCARD = 2;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Notification.Builder builder = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	RemoteViews contentView;
	private Thread downLoadThread;
	/**
	 * Percent step of the last notification refresh; it starts at 0 so the first chunk always
	 * refreshes, then grows by 10 per refresh.
	 */
	int downloadCount = 0;
	int currentSize = 0;
	/**
	 * Bytes written so far; compared with updateTotalSize to compute the percent and to decide
	 * success.
	 */
	long totalSize = 0;

	/**
	 * Content length reported by the server, negative when the length is unknown, in which case
	 * the download counts as complete once the stream ends.
	 */
	int updateTotalSize = 0;

	private Update update = null;

	private String savePath = "";
	private String apkFilePath = "";
	private String tmpFilePath = "";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service after killing it; with
		// nothing to download the service stops and asks not to be restarted again.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// The download thread later reads the version name and download URL from this bean.
		update = (Update) intent.getExtras().getSerializable("update");

		updateNotificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		// Until the download completes, tapping the notification opens MainFragment_;
		// updateHandler replaces this pending intent with an install intent on success.
		updateIntent = new Intent(this, MainFragment_.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name))
				.setTicker(getString(R.string.app_downloading_begin))
				.setSmallIcon(R.drawable.notification_icon)
				.setContentIntent(updatePendingIntent).setContentText("0%");

		// Posts the 0% notification under a fixed id so each later update replaces it instead of
		// adding another.
		updateNotificationManager.notify(AppConfig.UPDATE_SERVICE_NOTIFICATION_ID, builder.getNotification());
		downloadApk();
		// The default Service result lets the system restart the service with a null intent, which
		// the check at the top handles.
		return super.onStartCommand(intent, flags, startId);
	}

	private void downloadApk() {
		// Network and file work run off the main thread; results come back only through
		// updateHandler.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// Points the notification at the finished package with the package-archive MIME
				// type so tapping it opens the system installer.
				Uri uri = Uri.fromFile(new File(apkFilePath));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(
						UpdateService.this, 0, intent, 0);
				builder.setContentText(
						getString(R.string.app_down_success_and_install))
						.setContentIntent(updatePendingIntent);
				updateNotificationManager.notify(AppConfig.UPDATE_SERVICE_NOTIFICATION_ID, builder.getNotification());
				stopService(updateIntent);
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				builder.setContentText(
						getString(R.string.app_down_success_and_install))
						.setContentIntent(updatePendingIntent);
				updateNotificationManager.notify(AppConfig.UPDATE_SERVICE_NOTIFICATION_ID, builder.getNotification());
				stopService(updateIntent);
				stopSelf();
				break;
			// After updating the notification this case falls through to default, which stops the
			// service.
			case DOWNLOAD_FAIL_NO_SDCARD:
				builder.setContentText(
						getString(R.string.app_down_success_and_install))
						.setContentIntent(updatePendingIntent);
				updateNotificationManager.notify(AppConfig.UPDATE_SERVICE_NOTIFICATION_ID, builder.getNotification());
			default:
				stopService(updateIntent);
				stopSelf();
				break;
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			URL url = null;
			HttpURLConnection httpConnection = null;

			InputStream is = null;

			FileOutputStream tmpfos = null;
			// Both names embed the version name, so a package already downloaded for the same
			// version is reused below instead of fetched again.
			String apkName = "dortarex_mixin_" + update.getVersionName()
					+ ".apk";
			String tmpApk = "dortarex_mixin_" + update.getVersionName()
					+ ".tmp";

			String storageState = Environment.getExternalStorageState();
			// Paths are only set when external storage is mounted, and the save directory is
			// created if it does not exist.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				savePath = AppConfig.DOWNLOAD_APK_SAVEPATH;

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				apkFilePath = savePath + apkName;
				tmpFilePath = savePath + tmpApk;
			}

			if (apkFilePath != null && apkFilePath != "") {
				File apkFile = new File(apkFilePath);

				// A complete file from an earlier run skips the network entirely and goes straight
				// to the install prompt.
				if (apkFile.exists()) {
					updateHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
					return;
				}
				// Bytes go to the .tmp file first so a partial download never appears under the
				// final name that the existence check above tests.
				File tmpFile = new File(tmpFilePath);

				try {
					url = new URL(update.getDownloadUrl());
					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setRequestProperty("User-Agent",
							"PacificHttpClient");

					if (currentSize > 0) {
						httpConnection.setRequestProperty("RANGE", "bytes="
								+ currentSize + "-");
					}
					// Connect timeout is 100 seconds and read timeout 20 seconds; a timeout
					// surfaces as an IOException and ends in DOWNLOAD_FAIL.
					httpConnection.setConnectTimeout(100 * 1000);
					httpConnection.setReadTimeout(20 * 1000);
					updateTotalSize = httpConnection.getContentLength();

					// Only a 404 is treated as failure here; the thrown exception is caught below
					// and reported as DOWNLOAD_FAIL.
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw new Exception("fail!");
					}
					is = httpConnection.getInputStream();
					tmpfos = new FileOutputStream(tmpFile);

					byte[] buffer = new byte[4096];
					int readsize = 0;

					while ((readsize = is.read(buffer)) > 0) {
						tmpfos.write(buffer, 0, readsize);
						totalSize += readsize;
						// refresh the notification every 10 percent
						if (downloadCount == 0
								|| (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount) {
							// Example with updateTotalSize 1,000,000: the first chunk refreshes
							// and sets the step to 10; at 250,000 bytes the percent is 25 and 25 -
							// 10 > 10, so the step moves to 20, while the text shows the exact
							// 25%.
							downloadCount += 10;

							String title = getString(R.string.app_name);
							// Each refresh builds a fresh RemoteViews with app name, current time
							// and the stepped progress, set as the notification's custom content.
							RemoteViews contentView = new RemoteViews(
									getPackageName(),
									R.layout.update_notification_lay);
							contentView.setTextViewText(
									R.id.tv_update_notifi_progress, title);
							contentView.setTextViewText(
									R.id.tv_update_notifi_time,
									StringUtils.formatHourMinute(new Date()));
							contentView.setProgressBar(
									R.id.pb_update_notifi_progress, 100,
									downloadCount, false);
							builder.setContentText(
									(int) (totalSize * 100 / updateTotalSize)
											+ "%")
									.setContentIntent(updatePendingIntent)
									.setContentTitle(title)
									.setContent(contentView);
							updateNotificationManager.notify(AppConfig.UPDATE_SERVICE_NOTIFICATION_ID,
									builder.getNotification());
						}
					}

					// Success needs an unknown length or at least the advertised byte count, plus
					// a successful rename; a short stream or failed rename reports DOWNLOAD_FAIL
					// and leaves the temp file in place.
					if ((updateTotalSize < 0 || totalSize >= updateTotalSize)
							&& tmpFile.renameTo(apkFile)) {
						updateHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);
					} else {
						updateHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					}

				} catch (IOException e) {
					e.printStackTrace();
					updateHandler.sendEmptyMessage(DOWNLOAD_FAIL);

				} catch (Exception e) {
					e.printStackTrace();
					updateHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				} finally {
					// Runs on every path out of the try, releasing the connection and both
					// streams.
					if (httpConnection != null) {
						httpConnection.disconnect();
					}
					try {
						if (is != null)
							is.close();
						if (tmpfos != null)
							tmpfos.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				updateHandler.sendEmptyMessage(DOWNLOAD_FAIL_NO_SDCARD);
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (updateNotificationManager != null) {
			// Only drops the reference; a posted notification stays visible.
			updateNotificationManager = null;
		}
		stopSelf();
		System.gc();
		super.onDestroy();
	}
}
