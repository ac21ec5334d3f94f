/*
 * Downloads one file over HTTP or HTTPS on a pooled worker thread into a .tmp file in a save
 * directory, and renames it to the final name once the byte count reaches the expected size. A
 * partial .tmp is resumed with a Range request. start() checks the name and URL and submits
 * mDownApkRunnable under threadId. The runnable reports a final file that already exists, hands a
 * non-empty .tmp to downloadApkUnfinished, or streams a fresh copy. pause() and stop() set
 * interceptFlag, which the read loops check before each 1 KB read; stop() also sets isStop so that
 * isDelete removes the .tmp. Progress, errors, pauses and completion go to the IDownloadFile
 * callback, and any Set-Cookie reply is stored back into the app context.
 */
package com.dortarex.mixin.clound.Util;

import android.os.Environment;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 实现断点续传
 *
 */
public class DownloadFile {

    /**
     * 文件名a.apk
     */
    private String fileName;
    /**
     * 文件的url
     */
    private String fileUrl;
    /**
     * 文件保存到本地的路径
     */
    private String savePath = null;
    /**
     * 新文件的路径
     */
    private String apkFilePath = null;
    /**
     * 临时文件的路径
     */
    private String tmpFilePath = null;
    /**
     * AppContext
     */
    private AppContext ac = null;
    /**
     * 临时文件名
     */
    private String tmpName = null;
    /**
     * 进度
     */
    private int progress = 0;

    /**
     * Megabytes written so far, formatted like "3.25MB"; paired with apkFileSize to form the
     * progress text passed to setProgress.
     */
    private String tmpFileSize;

    /**
     * apk文件的大小
     */
    private String apkFileSize;
    /**
     * 是否要中断下载，默认是true
     */
    private boolean interceptFlag = true;
    /**
     * 是否停止下载，默认是true
     */
    private boolean isStop = true;

    /**
     * Static, so the last cookie read by getCookie is shared by every instance of this class.
     */
    private static String appCookie;
    /**
     * 是否有cookie,默认是true
     */
    private boolean isCookie = true;
    /**
     * 调用接口
     */
    private IDownloadFile download = null;
    /**
     * TAG
     */
    private String TAG = DownloadFile.class.getSimpleName();

    private Object obj;

    /**
     * 初始化封装接口类
     */
    private void initDownloadinterface(IDownloadFile download) {
        // A null listener is replaced by a no-op implementation, so the download code can call
        // download's methods without null checks.
        if (download == null) {
            this.download = new IDownloadFile() {
                public void setProgress(int p, String file) {

                }

                public void getErrorInfo(String errorInfo) {

                }

                public void setLocalPath(String localPath, long localSize) {

                }

                public void pauseOrStop(String fileControlStatus, double localSize, String localPath) {

                }

            };
        } else {
            this.download = download;
        }
    }

    /**
     * Primary constructor, to which every other constructor delegates. savePath is joined directly
     * to the generated file names, so it must end with a path separator.
     */
    public DownloadFile(String fileUrl, String threadId, String fileName, String downLocalPath, IDownloadFile download, boolean https) {
        this.ac = AppContext.getApplication();
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.threadId = threadId;
        this.https = https;
        initDownloadinterface(download);
        this.ac = AppContext.getApplication();
        this.savePath = downLocalPath;

    }

    /**
     * Enables the HTTPS setup and uses the account-based cloud folder as savePath.
     */
    public DownloadFile(String fileUrl, String threadId, String fileName, IDownloadFile download) {
        this(fileUrl, threadId, fileName, download, true);
    }

    /**
     * Passes an empty path to the primary constructor and then replaces savePath; this has to
     * follow delegation because ac is assigned there.
     */
    public DownloadFile(String fileUrl, String threadId, String fileName, IDownloadFile download, boolean https) {
        this(fileUrl, threadId, fileName, "", download, https);

        this.savePath = AppConfig.HOST + ac.getEchoAccountNo() + "/" + "Cloud/CloudFile/";

    }

    /**
     * Same as the primary constructor with https set to true.
     */
    public DownloadFile(String fileUrl, String threadId, String fileName, String downLocalPath, IDownloadFile download) {
        this(fileUrl, threadId, fileName, downLocalPath, download, true);
    }

    /**
     * 功能描述：设置有Cookie的
     *
     * @param isCookie
     */
    public void setIsCookie(boolean isCookie) {
        // When false, neither download path sends the stored cookie, but a Set-Cookie in the reply
        // is still saved.
        this.isCookie = isCookie;
    }

    /**
     * 开始下载
     */
    public void start() {
        // Both flags are cleared before validation, so getStatus reports running even when
        // validation then fails and nothing is submitted.
        interceptFlag = false;
        isStop = false;
        try {
            // A blank name or URL throws with a localized message, which the catch below passes to
            // getErrorInfo instead of letting it escape.
            if (fileName == null || "".equals(fileName.trim())) {
                throw new NullPointerException(ac.getString(R.string.error_filename));
            }
            if (fileUrl == null || "".equals(fileUrl.trim())) {
                throw new NullPointerException(ac.getString(R.string.error_download_path));
            }
            // The same threadId is used by pause, stop and the runnable's cleanup to address this
            // task in the pool.
            ThreadPoolManager.setThreadToSinglePool(threadId, mDownApkRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            download.getErrorInfo(e.getMessage());
        }
    }

    /**
     * 获取下载状态
     */
    public boolean getStatus() {
        // True between start() and the next pause() or stop(); false before the first start
        // because interceptFlag begins as true.
        return !interceptFlag;
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // The read loops check interceptFlag before each read, so the transfer ends after the
        // current chunk. isStop is left unchanged, so the partial .tmp stays on disk for a later
        // resume.
        interceptFlag = true;
        ThreadPoolManager.stopThreadToSinglePool(threadId);
    }

    /**
     * 停止下载，小于100%
     */
    public void stop() {
        // isStop must be set before isDelete, which removes the .tmp only when isStop is true.
        interceptFlag = true;
        isStop = true;
        // 本地的临时文件要删除
        ThreadPoolManager.stopThreadToSinglePool(threadId);
        isDelete();
        // Resets the listener's progress to zero with empty size text.
        download.setProgress(0, "");
    }

    /**
     * 功能描述：是否要删除临时文件,在有下载失败或者下载不完整时才删除，暂停不删除
     */
    private void isDelete() {
        File tmpFile;
        // A pause or an exception leaves the .tmp in place. Nothing is deleted until the runnable
        // has computed tmpFilePath.
        if (isStop && tmpFilePath != null && !"".equals(tmpFilePath.trim())) {
            tmpFile = new File(tmpFilePath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * 功能描述：获取临时下载下载到SD卡上的文件名
     *
     * @return String
     */
    private String getTmpName() {
        // Strips the directory part and the last extension, except that a name with no slash is
        // kept whole. For example, "docs/a.apk" gives "a", "a.apk" gives "a.apk", and "docs/a"
        // gives "a" because the missing dot makes end -1, which is below start.
        try {
            int start = 0;
            int location = fileName.lastIndexOf("/");
            if (location >= 0) {
                start = location + 1;
            }
            int end = fileName.lastIndexOf(".");
            if (location == -1 || end < start) {
                end = fileName.length();
            }
            tmpName = fileName.substring(start, end);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // An empty base such as the one from "docs/.apk" (start 5, end 5) falls back to the
            // current time in milliseconds. tmpName is a field, so if an exception occurs the
            // value from an earlier call is kept.
            if (tmpName == null || TextUtils.isEmpty(tmpName)) {
                tmpName = System.currentTimeMillis() + "";
            }
        }
        // For a given fileName the .tmp name is the same on every run, which is what lets a later
        // start find and resume it.
        return tmpName + ".tmp";
    }

    /**
     * 功能描述：获取有下载的地址的文件名
     *
     * @return String
     */
    private String getNewFileName() {
        // The final name always contains the current time in milliseconds. With fileName "a.apk"
        // it is "a.apk-<millis>" by default, or "<millis>.apk" when isCurrent is set; in the
        // second form a name without a dot gets no extension.
        String fileNAME = "";
        if (!isCurrent) {
            fileNAME = fileName + "-" + System.currentTimeMillis();
        } else {
            fileNAME = "" + System.currentTimeMillis();
            int location = fileName.lastIndexOf(".");
            if (location >= 0) {
                fileNAME = fileNAME + fileName.substring(location);
            }
        }
        return fileNAME;
    }

    /**
     * Picks between the two naming schemes in getNewFileName. It is read when the runnable builds
     * the paths.
     */
    private boolean isCurrent = false;

    /**
     * 功能描述：设置是否只用当前时间加原扩展名作为文件名
     *
     * @param isCurrent
     */
    public void setCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * 获取cookie
     *
     * @param ac
     *            AppContext
     * @return String
     */
    private String getCookie(AppContext ac) {
        // Reads the cookie from the app context on every request and also stores it in the static
        // appCookie.
        appCookie = ac.getCookie();
        return appCookie;
    }

    /**
     * The last percentage reported, used to throttle setProgress; it is reset to 0 in both finally
     * blocks so the next run starts reporting afresh.
     */
    private int currentProgress = 0;

    /**
     * When true, each connection attempt installs a TLS socket factory and hostname verifier
     * before the URL is opened.
     */
    private boolean https = false;

    /**
     * The key under which ThreadPoolManager holds this download's runnable.
     */
    private String threadId = "";

    /**
     * 临时文件已存在时，继续断点下载
     *
     * @param tmpFile
     *            File
     * @param apkFile
     *            File
     */
    private void downloadApkUnfinished(File tmpFile, File apkFile) {
        // Uses the https flag given to the constructor.
        downloadApkUnfinished(tmpFile, apkFile, https);
    }

    /**
     * Resumes into an existing .tmp. It is called inside the runnable's try block, so after it
     * returns the runnable's finally still resets progress, runs isDelete and removes threadId
     * from the pool queue.
     */
    private void downloadApkUnfinished(File tmpFile, File apkFile, boolean https) {
        HttpURLConnection conn = null;
        InputStream is = null;

        RandomAccessFile out = null;
        try {
            // 从临时文件末尾往前400字节处开始续传
            long tmpFileSizeLocal = tmpFile.length();
            // Backs up 400 bytes and rewrites that tail from the server's data; a file shorter
            // than 400 bytes restarts at offset 0. For example, a 10,000-byte .tmp requests from
            // byte 9,600.
            tmpFileSizeLocal = Math.max(0, tmpFileSizeLocal - 400);
            URL url = new URL(fileUrl);
            if (https) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
                // These setters are static, so they apply to every HttpsURLConnection opened
                // afterwards in the process, not only this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                // The verifier is constructed before the setter runs, so on first use its static
                // DEFAULT_VERIFIER captures the default that was in place before this class
                // installed its own.
                HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (isCookie) {
                conn.setRequestProperty("Cookie", getCookie(ac));
            }
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(6 * 1000);
            // Requests everything from the backed-up offset to the end; only a 206 reply is
            // treated as a continuation.
            conn.setRequestProperty("range", "bytes=" + tmpFileSizeLocal + "-");
            conn.connect();
            LogUtil.i("lulu", "conn.getResponseCode()= " + conn.getResponseCode());
            if (HttpURLConnection.HTTP_PARTIAL == conn.getResponseCode()) {
                conn.setInstanceFollowRedirects(false);
                // The Content-Length of a 206 reply covers only the remaining bytes, so the full
                // size is the offset plus that length. For example, offset 9,600 and length 40,400
                // give 50,000.
                long fileSize = tmpFileSizeLocal + conn.getContentLength();
                is = conn.getInputStream();
                // Mode "rwd" writes file content synchronously to the device. The seek puts the
                // first new byte at the offset, so the backed-up 400-byte tail is overwritten.
                out = new RandomAccessFile(tmpFile, "rwd");
                out.seek(tmpFileSizeLocal);
                byte buffer[] = new byte[1024];
                int len;
                long totalSize = tmpFileSizeLocal;
                DecimalFormat df = new DecimalFormat("0.00");
                // Sizes are shown in MB with two decimals; 5,242,880 bytes format as "5.00MB".
                apkFileSize = df.format((float) fileSize / 1024 / 1024) + "MB";
                tmpFileSize = df.format((float) totalSize / 1024 / 1024) + "MB";
                // An initial report is sent before any reading, so the listener shows the resumed
                // progress at once; with the numbers above, 9,600 of 50,000 gives 19.
                progress = (int) (((float) totalSize / (float) fileSize) * 100);
                download.setProgress(progress, tmpFileSize + "/" + apkFileSize);
                while (!interceptFlag && (len = is.read(buffer)) > -1) {
                    out.write(buffer, 0, len);
                    totalSize += len;
                    tmpFileSize = df.format((float) totalSize / 1024 / 1024) + "MB";
                    progress = (int) (((float) totalSize / (float) fileSize) * 100);
                    // While currentProgress is 0, every chunk is reported and the first nonzero
                    // percentage is adopted. After that, currentProgress climbs by one per report,
                    // so a jump from 20 to 23 produces reports on three consecutive chunks; later
                    // reports come only when the percentage rises again.
                    if (progress >= (currentProgress + 1) || currentProgress == 0) {
                        if (currentProgress == 0) {
                            currentProgress = progress;
                        } else {
                            currentProgress = currentProgress + 1;
                        }

                        download.setProgress(progress, tmpFileSize + "/" + apkFileSize);
                    }

                }
                // 根据标记，判断是断开连接还是下载完毕;
                if (interceptFlag) {
                    // Reports the pause with the .tmp's current length and absolute path. Unlike
                    // the fresh-download path there is no return here, so the completeness check
                    // below still runs.
                    download.pauseOrStop(EnumType.FileControlStatus.PAUSE.value + "", tmpFile.length(), tmpFile.getAbsolutePath());
                }
                // 判断文件是否下载完整
                if (totalSize >= fileSize) {
                    // Once the byte count reaches offset plus Content-Length, the .tmp is renamed
                    // to the timestamped final name and that path is reported.
                    tmpFile.renameTo(apkFile);
                    download.setLocalPath(apkFile.getAbsolutePath(), totalSize);
                }
            } else if (HttpURLConnection.HTTP_NOT_FOUND == conn.getResponseCode()) {
                // stop() marks the download as stopped, so isDelete removes the partial file
                // before the listener gets the not-found message.
                stop();
                download.getErrorInfo(UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS);
            } else {
                stop();
                download.getErrorInfo(conn.getResponseCode() + "");
            }

        } catch (MalformedURLException e) {
            // Exceptions pause rather than stop, which keeps the .tmp so that a later start can
            // resume from it.
            pause();
            download.getErrorInfo(ac.getString(R.string.breakpoint_resume) + fileName + e);
        } catch (Exception e) {
            pause();
            download.getErrorInfo(ac.getString(R.string.breakpoint_resume) + fileName + e);
        } finally {
            // Cleanup runs in this order: reset the throttle, close the file and then the stream,
            // save any Set-Cookie value into the app context, disconnect, and finally delete the
            // .tmp only if the download was stopped.
            currentProgress = 0;
            try {
                if (out != null) {
                    out.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (conn != null) {
                String cookie = conn.getHeaderField("set-cookie");
                if (cookie != null && cookie.length() > 0) {
                    ac.setCookie(cookie);
                }
                conn.disconnect();
            }
            isDelete();
        }
    }

    /**
     * Runs on the pool thread. It works out the paths, picks a resume or a fresh download, and its
     * finally block releases the connection and removes threadId from the pool queue, including
     * after the early returns.
     */
    private Runnable mDownApkRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream out = null;
            try {
                File tmpFile = null;
                File apkFile = null;
                // Paths are computed only when external storage is mounted; otherwise apkFilePath
                // keeps its earlier value, which is null on the first run.
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // A new final path is generated on every run because getNewFileName includes
                    // the current time. The .tmp name depends only on fileName, so it is found
                    // again after a pause.
                    apkFilePath = savePath + getNewFileName();
                    tmpFilePath = savePath + getTmpName();
                }
                // 如果sd卡不存在或无法使用，则无法下载,中断程序的运行
                if (apkFilePath == null || apkFilePath == "") {
                    download.getErrorInfo(ac.getString(R.string.no_sd_no_download));
                    return;
                }
                apkFile = new File(apkFilePath);
                tmpFile = new File(tmpFilePath);
                // 判断文件是否存在，在判断临时文件是否存在
                if (apkFile.exists()) {
                    download.getErrorInfo(ac.getString(R.string.file_already));
                    download.setLocalPath(apkFile.getAbsolutePath(), apkFile.length());
                    return;
                } else if (tmpFile.exists() && tmpFile.length() > 0) {
                    downloadApkUnfinished(tmpFile, apkFile);
                    return;
                }
                // The .tmp is opened and truncated before connecting, so it exists even if the
                // request then fails.
                out = new FileOutputStream(tmpFile);
                URL url = new URL(fileUrl);
                if (https) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
                }
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                if (isCookie) {
                    conn.setRequestProperty("Cookie", getCookie(ac));
                }
                // Only the fresh download sends the User-Agent header.
                conn.setRequestProperty("User-Agent", ac.getAppHttpAgent());

                conn.setConnectTimeout(6 * 1000);
                conn.setReadTimeout(6 * 1000);
                conn.connect();
                // A full 200 reply is required here, and its Content-Length becomes the expected
                // size.
                int status = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == status) {
                    conn.setInstanceFollowRedirects(false);
                    // 获取文件的长度
                    int fileSize = conn.getContentLength();
                    is = conn.getInputStream();
                    DecimalFormat df = new DecimalFormat("0.00");
                    // 临时文件写入的字节数
                    int totalSize = 0;
                    byte buffer[] = new byte[1024];
                    int len;
                    apkFileSize = df.format((float) fileSize / 1024 / 1024) + "MB";
                    // No progress is reported before the first chunk, unlike the resume path.
                    while (!interceptFlag && (len = is.read(buffer)) > -1) {
                        out.write(buffer, 0, len);
                        totalSize += len;
                        tmpFileSize = df.format((float) totalSize / 1024 / 1024) + "MB";
                        progress = (int) (((float) totalSize / (float) fileSize) * 100);
                        // Same percentage throttle as in downloadApkUnfinished.
                        if (progress >= (currentProgress + 1) || currentProgress == 0) {
                            if (currentProgress == 0) {
                                currentProgress = progress;
                            } else {
                                currentProgress = currentProgress + 1;
                            }

                            download.setProgress(progress, tmpFileSize + "/" + apkFileSize);
                        }
                    }
                    // 根据标记，判断是断开连接还是下载完毕
                    if (interceptFlag) {
                        // Returns after reporting the pause and skips the completeness check; the
                        // finally block still closes the stream and keeps the .tmp.
                        download.pauseOrStop(EnumType.FileControlStatus.PAUSE.value + "", tmpFile.length(), tmpFile.getAbsolutePath());
                        return;
                    }
                    // 判断文件是否下载完整
                    if (totalSize >= fileSize) {
                        tmpFile.renameTo(apkFile);
                        download.setLocalPath(apkFile.getAbsolutePath(), totalSize);
                    }
                } else if (HttpURLConnection.HTTP_NOT_FOUND == conn.getResponseCode()) {
                    // As in the resume path, a 404 or any other status stops the download, which
                    // deletes the .tmp, and then reports an error.
                    stop();
                    download.getErrorInfo(UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS);
                } else {
                    stop();
                    download.getErrorInfo(conn.getResponseCode() + "");
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or a failed TLS setup, pauses the
                // download so the .tmp survives.
                pause();
                download.getErrorInfo(ac.getString(R.string.breakpoint_resume) + fileName + e);
            } finally {
                currentProgress = 0;
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (conn != null) {
                    String cookie = conn.getHeaderField("Set-Cookie");
                    if (cookie != null && cookie.length() > 0) {
                        ac.setCookie(cookie);
                    }
                    conn.disconnect();
                }
                // isDelete runs before threadId is removed from the pool queue, so a stopped
                // download's partial file is already gone by then.
                isDelete();
                ThreadPoolManager.removeThreadPoolQueue(threadId);
            }
        }
    };

    /**
     * 接口类
     *
     */
    public interface IDownloadFile {

        /**
         * 功能描述：设置进度条
         *
         * @param p
         * @param speed
         */
        void setProgress(int p, String speed);

        /**
         * 功能描述：错误提示
         *
         * @param error_resID
         */
        void getErrorInfo(String error_resID);

        /**
         * 功能描述：返回本地的下载地址
         *
         * @param result
         */
        void setLocalPath(String result, long temSize);

        /**
         * 功能描述：停止或者暂停下载后 需要保存信息的下载地址和大小在文件记录中
         *
         * @param filePath
         */
        void pauseOrStop(String dId, double fileLength, String filePath);
    }

    /**
     * Passes each hostname check to the platform default verifier captured when this class is
     * first initialized.
     */
    private static class MyHostnameVerifier implements HostnameVerifier {
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        // 判断url和证书中的域名是否是同一个域名
        @Override
        public boolean verify(String paramString, SSLSession paramSSLSession) {
            return DEFAULT_VERIFIER.verify(paramString, paramSSLSession);
        }
    }

    /**
     * Passes every client and server certificate check, and the list of accepted issuers, to the
     * first X509TrustManager of the default TrustManagerFactory.
     */
    private static class MyTrustManager implements X509TrustManager {

        private final X509TrustManager defaultTrustManager;

        MyTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            // Without an X509 manager the TLS setup cannot continue. The exception leaves the
            // constructor, reaches the download's catch block and becomes a pause.
            if (found == null) {
                throw new GeneralSecurityException("No X509TrustManager");
            }
            defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

}
