/*
 * Checks a version record from the server against the installed package's version code, downloads
 * a newer APK and opens it with the system installer. checkAppUpdate and downloadingApk run the
 * check on a pooled thread and store the new version's name, URL, log and file paths in singleton
 * fields. They then post message codes to mHandler, which shows dialogs and toasts on the thread
 * whose looper the handler was bound to. A dedicated download thread writes bytes to a .tmp file
 * and reports progress through the shared fields. It renames the file to .apk only when the
 * download was not cancelled. isUpgrade, set by downloadingApk, skips the network warning and
 * installs right after download; otherwise the user gets an install prompt.
 */
package com.dortarex.mixin.app.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.widget.NumberProgressBar;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * The anonymous Handler subclasses below hold a reference to this instance, which this lint check
 * would otherwise flag.
 */
@SuppressLint("HandlerLeak")
public class UpdateManager {

    public static Dialog noticeDialog;
    /**
     * Single shared instance, created on the first call to getUpdateManager and reused afterwards.
     */
    private static UpdateManager updateManager;
    private final String TAG = "UpdateManager";

    /* 下载包保存路径 */
    private String savePath = AppConfig.DOWNLOAD_APK_SAVEPATH;
    /**
     * Empty until a version check finds a newer release; the download runnable treats an empty
     * path as a reason to report DOWN_NOSDCARD.
     */
    private String apkFilePath = "";
    /**
     * The partial download is written here and renamed to apkFilePath only after a full,
     * uncancelled read, so an existing apkFilePath always counts as a finished download.
     */
    private String tmpFilePath = "";
    /**
     * Sizes are formatted in megabytes with two decimals, e.g. 5,242,880 bytes gives "5.00MB".
     */
    private String apkFileSize;
    private String tmpFileSize;

    /**
     * Holds the server's version name for the new release, not the installed one; it names the
     * download files.
     */
    private String curVersionName = "";
    private String apkUrl = "";
    private String updateMsg = "";
    /**
     * Installed versionCode; it keeps its previous value, 0 at first, if the package lookup fails.
     */
    private int curVersionCode;

    private Dialog downloadDialog;
    private Dialog latestOrFailDialog;

    private Dialog mDialog = null;
    /**
     * Percent from 0 to 100, written by the download thread and read by mHandler for DOWN_UPDATE.
     */
    private int progress;
    /**
     * At most one download runs at a time: new threads start only when this is null or terminated.
     */
    private Thread downLoadThread;

    /**
     * Volatile because the cancel handlers set it on the dialog's thread while the download loop
     * polls it after each chunk.
     */
    private volatile boolean interceptFlag;
    /**
     * True on the forced path from downloadingApk: no network warning, no progress dialog, and
     * install starts directly on DOWN_OVER.
     */
    private boolean isUpgrade = false;

    private ProgressDialog mProDialog;

    // 错误信息
    private final int DOWN_ERROR = -1;
    // 无法获取SD卡目录
    private final int DOWN_NOSDCARD = 0;
    // 下载中
    private final int DOWN_UPDATE = 1;
    // 下载结束
    private final int DOWN_OVER = 2;

    // 已经是最新版
    private final int DIALOG_TYPE_LATEST = 0;
    // 无法获取最新版本信息
    private final int DIALOG_TYPE_FAIL = 1;

    // 版本更新检查标识
    private final int VERSION_CHECK_UPDATE = 1000;
    /**
     * These share mHandler's switch with the DOWN_* codes, so the values must differ; the
     * DIALOG_TYPE_* values travel in msg.obj and may overlap them.
     */
    private final int SHOW_LAST_OR_FAIL_DIALOG = 1001;
    private final int SHOW_DIALOG = 1002;

    /**
     * Set only when the progress dialog is built; a download started without it leaves both null,
     * and DOWN_UPDATE then updates nothing.
     */
    private NumberProgressBar mProgress = null;
    private TextView mProgressText = null;

    private AppContext ac;
    private AppManager am;

    /**
     * Uses the application context for resources and toasts, and AppManager for the activity that
     * hosts dialogs.
     */
    private UpdateManager() {
        ac = AppContext.getApplication();
        am = AppManager.getAppManager();
    }

    /**
     * Each call resets isUpgrade and interceptFlag on the shared instance, even while a download
     * thread is still running.
     */
    public static UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        updateManager.isUpgrade = false;
        updateManager.interceptFlag = false;
        return updateManager;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_ERROR:
                    Toast.makeText(ac, R.string.app_down_error, Toast.LENGTH_SHORT).show();
                    break;
                case DOWN_NOSDCARD:
                    Toast.makeText(ac, R.string.media_error_sdcard_not_ok, Toast.LENGTH_SHORT).show();
                    break;
                case DOWN_UPDATE:
                    if (mProgress != null && mProgressText != null) {
                        mProgress.setProgress(progress);
                        // Shows downloaded over total, e.g. "1.25MB/5.00MB".
                        mProgressText.setText((tmpFileSize + "/" + apkFileSize));
                    }
                    break;
                case DOWN_OVER:
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();
                        downloadDialog = null;
                    }
                    // The flag is cleared before installing, so a later download through the same
                    // instance ends in the install prompt instead.
                    if (isUpgrade) {
                        isUpgrade = false;
                        installApk();
                    } else {
                        showInstallApkWarn();
                    }
                    break;
                case VERSION_CHECK_UPDATE:
                    // msg.obj carries the Boolean autoboxed from isShowMsg.
                    boolean isShowMsg = (Boolean) msg.obj;
                    showNoticeDialog(isShowMsg);
                    break;
                case SHOW_LAST_OR_FAIL_DIALOG:
                    // msg.obj carries the autoboxed DIALOG_TYPE_* value.
                    showLatestOrFailDialog((Integer) msg.obj);
                    break;
                case SHOW_DIALOG:
                    Toast.makeText(ac, R.string.setting_upgrade_net_detection, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };

    /**
     * 检测软件更新
     */
    public void checkAppUpdate(boolean isShowMsg) {
        // With a download already running, the network check is skipped and the notice dialog
        // opens; downloadApk then starts no second thread.
        if (downLoadThread != null && downLoadThread.isAlive()) {
            mHandler.obtainMessage(VERSION_CHECK_UPDATE, isShowMsg).sendToTarget();
        } else {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                public void run() {
                    try {
                        getCurrentVersion();
                        Map<?, ?> retMap = AppClient.checkVersion(AppContext.getApplication());
                        if (null != retMap) {
                            // The map value must be a Double; it is truncated, e.g. 57.0 becomes
                            // 57, and only a code strictly greater than the installed one counts
                            // as an update.
                            double newversionCode = (Double) (retMap.get("versionCode"));
                            if (curVersionCode < (int) newversionCode) {
                                curVersionName = (String) retMap.get("versionName");
                                apkUrl = (String) retMap.get("downloadUrl");
                                updateMsg = (String) retMap.get("updateLog");
                                apkFilePath = getApkFilePath();
                                tmpFilePath = getTmpApkFilePath();
                                File apkFile = new File(apkFilePath);
                                // A finished APK left by an earlier download is reused, so
                                // DOWN_OVER goes straight to the install step without a network
                                // download.
                                if (apkFile.exists()) {
                                    mHandler.sendEmptyMessage(DOWN_OVER);
                                } else {
                                    mHandler.obtainMessage(VERSION_CHECK_UPDATE, isShowMsg)
                                            .sendToTarget();
                                }
                            } else {
                                // A silent check (isShowMsg false) reports nothing when the app is
                                // current or the server gives no data.
                                if (isShowMsg) {
                                    mHandler.obtainMessage(SHOW_LAST_OR_FAIL_DIALOG,
                                            DIALOG_TYPE_LATEST).sendToTarget();
                                }
                            }
                        } else {
                            if (isShowMsg) {
                                mHandler.obtainMessage(SHOW_LAST_OR_FAIL_DIALOG, DIALOG_TYPE_FAIL)
                                        .sendToTarget();
                            }
                        }
                    } catch (AppException e) {
                        // The error toast appears only for user-requested checks; silent checks
                        // swallow the AppException.
                        if (isShowMsg)
                            mHandler.obtainMessage(DOWN_ERROR, e).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Forced upgrade path: messages are always shown, and isUpgrade is set before the check so the
     * later flow downloads without warning and installs directly. Any existing APK is found later
     * by the download runnable, not here.
     */
    public void downloadingApk() {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            public void run() {
                try {
                    isUpgrade = true;
                    boolean isShowMsg = true;
                    getCurrentVersion();
                    Map<?, ?> retMap = AppClient.checkVersion(AppContext.getApplication());
                    if (null != retMap) {
                        double newversionCode = (Double) (retMap.get("versionCode"));
                        if (curVersionCode < (int) newversionCode) {
                            curVersionName = (String) retMap.get("versionName");
                            apkUrl = (String) retMap.get("downloadUrl");
                            updateMsg = (String) retMap.get("updateLog");
                            apkFilePath = getApkFilePath();
                            tmpFilePath = getTmpApkFilePath();
                            mHandler.obtainMessage(VERSION_CHECK_UPDATE, isShowMsg).sendToTarget();
                        } else {
                            if (isShowMsg)
                                mHandler.obtainMessage(SHOW_LAST_OR_FAIL_DIALOG,
                                        DIALOG_TYPE_LATEST).sendToTarget();
                        }
                    } else {
                        if (isShowMsg)
                            mHandler.obtainMessage(SHOW_LAST_OR_FAIL_DIALOG, DIALOG_TYPE_FAIL).sendToTarget();
                    }
                } catch (AppException e) {
                    LogUtil.e(TAG, e.toString());
                    mHandler.obtainMessage(DOWN_ERROR, e).sendToTarget();
                }
            }
        });
    }

    /**
     * Both the cancel button and the back key set interceptFlag; the loop stops at the next chunk
     * and leaves the .tmp file unrenamed.
     */
    private void showDownloadProgress() {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(am.currentActivity());
        builder.setTitle(R.string.app_is_downloading_new_version);
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(ac);
        // Inflated with the application context and no parent, then attached to the dialog by
        // setView.
        View v = inflater.inflate(R.layout.update_progress, null);
        mProgress = (NumberProgressBar) v.findViewById(R.id.update_progress);
        mProgressText = (TextView) v.findViewById(R.id.update_progress_text);
        builder.setView(v);
        // 取消更新
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 设置取消状态
                interceptFlag = true;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        // Touches outside do not cancel, so only the button or the back key can stop the download.
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();
    }

    /**
     * Any earlier result dialog is dismissed first so only one is visible; any other type value
     * leaves a dialog with a title but no message.
     */
    private void showLatestOrFailDialog(int dialogType) {
        if (latestOrFailDialog != null) {
            // 关闭并释放之前的对话框
            latestOrFailDialog.dismiss();
            latestOrFailDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(am.currentActivity());
        builder.setTitle(R.string.dialog_title);
        if (dialogType == DIALOG_TYPE_LATEST) {
            builder.setMessage(R.string.app_is_latest_version);
        } else if (dialogType == DIALOG_TYPE_FAIL) {
            builder.setMessage(R.string.app_cannot_get_version_infors);
        }
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(R.string.confirm, null);
        latestOrFailDialog = builder.create();
        latestOrFailDialog.show();
    }

    /**
     * 获取当前客户端版本信息
     */
    private void getCurrentVersion() {
        try {
            PackageInfo info = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
            // If the lookup fails, curVersionCode keeps its old value, and a server code above it
            // still counts as newer.
            curVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * 更新提示
     */
    private void showNoticeDialog(boolean isShowMsg) {
        // When UIConfig.b3GFlag_NO is true or on the forced path, the download starts at once
        // without the progress dialog.
        if (UIConfig.b3GFlag_NO || isUpgrade) {
            downloadApk(false);
        } else {
            UIHelper.showDialog(am.currentActivity(), ac.getString(R.string.app_upgrade_wran),
                    ac.getString(R.string.app_upgrade_3g_network_wran),
                    2, new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            // Only message code 1 from the dialog starts the download, with the
                            // progress dialog; other codes do nothing.
                            if (msg.what == 1) {
                                downloadApk(true);
                            }
                        }
                    });
        }
    }

    public String getApkFilePath() {
        // Must run after curVersionName is set; e.g. "2.1.0" gives savePath +
        // "dortarex_mixin_2.1.0.apk".
        return savePath + "dortarex_mixin_" + curVersionName + ".apk";
    }

    public String getTmpApkFilePath() {
        return savePath + "dortarex_mixin_" + curVersionName + ".tmp";
    }

    /**
     * The progress dialog can open even when a thread is already running, and then shows that
     * thread's progress; a terminated Thread cannot restart, so a new one is created.
     */
    private void downloadApk(boolean isShowProgress) {
        if (isShowProgress) {
            showDownloadProgress();
        }
        if (downLoadThread == null || downLoadThread.getState() == Thread.State.TERMINATED) {
            downLoadThread = new Thread(downloadApkRunnable);
            downLoadThread.start();
        }
    }

    /**
     * 下载APK
     */
    private Runnable downloadApkRunnable = new Runnable() {
        public void run() {
            // 创建文件
            URL url = null;
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                String sdStatus = Environment.getExternalStorageState();
                // The directory is created only when external storage is mounted; otherwise the
                // file write below may throw and end in DOWN_ERROR.
                if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    File dirs = new File(savePath);
                    if (!dirs.exists())
                        dirs.mkdirs();
                }

                boolean isApkExist = false;
                if (apkFilePath != null && !apkFilePath.isEmpty()) {
                    File apkFile = new File(apkFilePath);
                    isApkExist = apkFile.exists();
                    if (isApkExist) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        return;
                    }
                    File tmpFile = new File(tmpFilePath);
                    // Opening the stream truncates any earlier partial .tmp file, so an
                    // interrupted download restarts from zero.
                    fos = new FileOutputStream(tmpFile);
                    url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    is = conn.getInputStream();
                    int count = 0;
                    byte buf[] = new byte[1024];
                    int curProgress = 0;
                    DecimalFormat df = new DecimalFormat("0.00");
                    // e.g. a length of 3,145,728 bytes gives "3.00MB".
                    apkFileSize = df.format((float) length / 1024 / 1024) + "MB";
                    do {
                        int numread = is.read(buf);
                        if (numread == -1 || interceptFlag) {
                            break;
                        }
                        count += numread;
                        fos.write(buf, 0, numread);
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        if (progress > curProgress) {
                            tmpFileSize = df.format((float) count / 1024 / 1024) + "MB";
                            mHandler.sendEmptyMessage(DOWN_UPDATE);
                        }
                    } while (true);
                    // Closed before the rename so all bytes are flushed to the file; nulling it
                    // stops the finally block from closing it again.
                    fos.close();
                    fos = null;
                    // After a cancel or a failed rename no message is sent, and the .tmp file
                    // stays until the next download overwrites it.
                    if (!interceptFlag && tmpFile.renameTo(apkFile)) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                    }
                } else {
                    // Reached when no version check has set apkFilePath.
                    mHandler.sendEmptyMessage(DOWN_NOSDCARD);
                }
            } catch (MalformedURLException e) {
                LogUtil.e(TAG, e.toString());
                mHandler.sendEmptyMessage(DOWN_ERROR);
            } catch (IOException e) {
                LogUtil.e(TAG, e.toString());
                mHandler.sendEmptyMessage(DOWN_ERROR);
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
                mHandler.sendEmptyMessage(DOWN_ERROR);
            } finally {
                // Releases whichever streams are still open after an early return or exception;
                // close errors are only logged.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, e.toString());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, e.toString());
                    }
                }
            }
        }
    };

    /**
     * 下载完成后的安装提示
     */
    private void showInstallApkWarn() {
        // Only message code 1 from the prompt installs; other codes leave the APK for a later
        // check, which finds it and returns here.
        UIHelper.showUpdateDialog(am.currentActivity(), updateMsg,
                ac.getString(R.string.app_install_now),
                ac.getString(R.string.app_install_apk_later), new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            installApk();
                        }
                    }
                });
    }

    /**
     * 安装Apk
     */
    private void installApk() {
        File apkfile = new File(apkFilePath);
        // Returns without notice when the APK is missing.
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Required because the activity is started from the application context, not from an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The APK MIME type routes the intent to the system package installer.
        i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        ac.startActivity(i);
    }
}
