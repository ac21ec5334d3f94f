/*
 * Carries out cloud-drive actions for a screen: download, encrypted upload, delete, rename, move
 * and forward to chat. Each action reports back through the Handler given to the constructor,
 * using the Message codes defined below. Server calls go through BusinessClient, mostly on
 * ThreadPoolManager's cached pool. After a success code, the matching CloudFilesDb rows are
 * changed; failures become handler messages built in a finally block. Transfers are registered in
 * UpDownloadManager under the file ID as a string, so later calls can find, start or stop them.
 * Their progress and completion go out as broadcasts carrying that ID.
 */
package com.dortarex.mixin.clound.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringNameSuffix;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Util.VoiceUtils;
import com.dortarex.mixin.clound.Widge.ExpandListView.ActionSlideExpandableListView;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.clound.db.CloudToSafe;
import com.dortarex.mixin.friend.view.ShowDialogLengthLimit;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudOperation {
    /**
     * Message.what codes sent to the parent handler; the receiving handler has to match on these
     * same values, so a number changed here must be changed there too.
     */
    private final int UPDATE_PROGRESS = 208;
    private final int START_ACTIVITY_FOR_RESULT_REMOVE = 203;
    private final int START_ACTIVITY_FOR_RESULT_REMOVE_MULTI = 207;
    private final int UPDATE_FILE_RENAME = 204;
    private final int SHOW_POPWINDOW_EDIT_OPTION = 205;
    private final int SHOW_DIALOG_EDIT_OPTION_NULL = 206;
    // 文件以打开
    private final int FILE_OPEN_ALREADY_OWN = 210;
    // 显示提示解密对话框
    private final int SHOW_DIALOG_TO_DECRY = 211;
    // 进度完毕
    private final int UPDATE_PROGRESS_COMEPLETE = 212;
    private final int UPDATE_CLOUD_SPACE = 213;

    private final int SHOW_DOWNLOAD_ICON_START = 214;
    private final int SHOW_DOWNLOAD_ICON_END = 215;
    // 上传进度
    private final int UPLOAD_UPDATE_PROGRESS = 216;
    private final int SHOW_UPLOAD_ICON_START = 217;
    private final int SHOW_UPLOAD_ICON = 218;
    private final int DELETE_CLOUD_FILE_SUCCESS = 219;
    private final int UPDATE_LOCAL_FILE_SHOW = 221;
    private final int UPDATE_LOCAL_FILE_SHOW_DOWN = 222;

    // Message.obj 是一个类信息提示 异常
    private final int CREATE_DIR_CLOUD = 1000;
    private final int SHOW_ERROR = 1001;
    private final int DECRYPT_FILE_FAILED = 1002;
    private final int SHOW_DIALOG_FOR_ERROR = 1003;
    private final int SHOW_DIALOG_FOR_GETSPACE_ERROR = 1004;

    /**
     * Codes 2 and 3 mark an upload's outcome; upload() also uses a literal 2 for its own error
     * path, which is the same value as UPLOAD_CLOUD_FILE_FAILED_INFOS.
     */
    private final int UPLOAD_CLOUD_FILE_FAILED_INFOS = 2;
    private final int UPLOAD_CLOUD_FILE_SUCCESS_INFOS = 3;
    private final int UPDATE_NETWORK_STATUS = 10000;
    /**
     * Sent when the server answers with UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS, with a
     * localized text as Message.obj instead of the raw code.
     */
    private final int SERVER_FILE_NOT_EXISTS_ERROR = 10007;

    /**
     * Local table of cloud file metadata; each successful server delete, rename and move in this
     * class is mirrored into it, and finished downloads write their local path here.
     */
    private CloudFilesDb cfd = null;
    /**
     * Opened with true and used for the download list: a row is added or reset when a download
     * starts, updated on pause, stop or finish, and deleted when the transfer is stopped or the
     * server reports the file missing.
     */
    private CloudDownloadListFilesDb cdl = null;
    /**
     * Opened with false and used only by upload(): a row for the file ID must already exist, gets
     * the encrypted path, key and size before sending, and is deleted after a successful upload.
     */
    private CloudDownloadListFilesDb cdf = null;
    private BusinessClient bsc = null;

    private Context mContext;
    private Handler handler = null;// 父控件的handler
    private AppContext ac;

    /**
     * Passed to every dialog this class builds as its width and height.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Set through setCloudSpace; the download methods only compare them to show a space warning.
     */
    private long cloudUsed = 0;
    private long cloudTotal = 0;

    /**
     * width_height needs at least two values, width first and height second; fewer throws
     * ArrayIndexOutOfBoundsException. The two CloudDownloadListFilesDb instances differ only in
     * the boolean flag and hold download and upload records respectively.
     */
    public CloudOperation(Context context, Handler h, int... width_height) {

        mContext = context;
        handler = h;

        this.width = width_height[0];
        this.height = width_height[1];

        cfd = new CloudFilesDb(mContext);
        cdl = new CloudDownloadListFilesDb(mContext, true);
        cdf = new CloudDownloadListFilesDb(mContext, false);

        bsc = BusinessClient.getBusinessClient();
        ac = AppContext.getApplication();

    }

    public void setCloudSpace(long used, long total) {
        cloudUsed = used;
        cloudTotal = total;
    }

    // 下载文件
    public void btn_download(final long fileID, String fileName) {

        // A non-positive ID or an empty name is ignored silently, with no message sent to the
        // handler.
        if (fileID <= 0 || TextUtils.isEmpty(fileName)) {
            return;
        }

        //如果有
        if (UpDownloadManager.getDownload("" + fileID) != null) {
            // A transfer already registered for this ID acts as a toggle. When getStatus() is true
            // it is stopped, unregistered and its list row deleted, and the icon message is sent.
            // Otherwise it is started again, with no new row and no new DownloadFile.
            if (UpDownloadManager.getDownload("" + fileID).getStatus()) {
                // 停止
                UpDownloadManager.getDownload("" + fileID).stop();
                UpDownloadManager.removeDownloadl("" + fileID);
                cdl.deleteFileByFileID("" + fileID);
                handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
            } else {
                // 开始
                UpDownloadManager.getDownload("" + fileID).start();
            }

        } else {

            //提示用户空间不够无法保存
            if (cloudUsed > cloudTotal) {
                // The toast only warns; the download is still prepared and started below.
                ToastShow
                        .makeText(mContext, 0,
                                mContext.getString(R.string.cloud_space_insufficient),
                                1).show();
            }

            // 1 验证数据
            final CloudBaseInfo baseInfo = this.cfd
                    .getFiles((int) fileID);

            // getFiles takes an int, so the long ID is narrowed. The URL, type, size and thumbnail
            // all come from this local record rather than from the caller, so the record must
            // exist.
            String fileUrl = baseInfo.getServerPath();
            // 2 准备下载文件
            CloudDownlistInfo info = null;
            // A new row is saved with status NOT. A row left from an earlier attempt is reset to
            // NOT with an empty path and zero local size, so the list treats it as a fresh
            // download.
            if (!cdl.hasFile(fileID)) {
                info = new CloudDownlistInfo();
                info.setFileID(fileID);
                info.setName(fileName);
                info.setFileType(baseInfo.getFileType());
                info.setTime(System.currentTimeMillis());
                info.setServerPath(fileUrl);
                info.setSize(baseInfo.getSize());
                info.setFileThumb(baseInfo.getFileThumb());
                info.setStatus(EnumType.FileDownloadStatus.NOT.value + "");
                cdl.saveFile(info);
            } else {
                cdl.updateData(fileID, "",
                        EnumType.FileDownloadStatus.NOT.value + "", 0.0);
            }

            // One Intent is reused for every progress callback of this download; putExtras
            // overwrites fileID and progress each time before the broadcast.
            final Intent progressbroadcase = new Intent();
            progressbroadcase
                    .setAction("com.dortarex.mixin.cloud.download_progress");

            // The callbacks below keep the local tables and UpDownloadManager in step with the
            // transfer, and report to the UI through broadcasts and handler messages.
            DownloadFile download = new DownloadFile(fileUrl,
                    fileID + "", fileName,
                    new DownloadFile.IDownloadFile() {
                        @Override
                        public void setProgress(int progress,
                                                String path) {

                            Bundle data = new Bundle();
                            data.putLong("fileID", fileID);
                            data.putInt("progress", progress);
                            progressbroadcase.putExtras(data);

                            mContext.sendBroadcast(progressbroadcase);

                        }

                        @Override
                        public void setLocalPath(String filepath, long filelen) {
                            // On completion, an ordered broadcast announces the file ID. Both
                            // tables get the saved path, the download is unregistered, and the
                            // file is handed to CloudToSafe with the metadata read before the
                            // download began.
                            Intent completeBroad = new Intent();
                            completeBroad
                                    .setAction("com.dortarex.mixin.cloud.download_complete");

                            Bundle data = new Bundle();
                            data.putLong("fileID", fileID);
                            completeBroad.putExtras(data);
                            mContext.sendOrderedBroadcast(completeBroad, null);
                            cfd.updateFileLocalPath(fileID, filepath);
                            cdl.updateFileLocalPath(fileID, filepath);

                            UpDownloadManager.removeDownloadl("" + fileID);
                            // 保存到隔离区
                            CloudToSafe.getInstance().saveSafeFile(baseInfo,
                                    filepath);

                        }

                        @Override
                        public void pauseOrStop(String status,
                                                double localFileSize, String path) {
                            //更新dataBase
                            cdl.updateData(fileID, path, status, localFileSize);

                            // The percentage is bytes on disk over the recorded size.
                            // localFileSize is a double, so the division is not truncated: 512000
                            // of 2048000 bytes gives 0.25 * 100 = 25.
                            int progress = (int) (localFileSize / baseInfo
                                    .getSize() * 100);
                            cdl.updateFileDownloadPrecent(fileID, progress);
                        }

                        @Override
                        public void getErrorInfo(String error_info) {
                            LogUtil.i("CloudOpertionBtnDownload", error_info);
                            Message mag = null;
                            String info = error_info;
                            // Error texts are mapped to what the user sees. A file missing on the
                            // server also drops its list row and sends the icon-end and
                            // list-refresh codes. The file-already text gets the file name in
                            // front, and the no-SD-card text passes through unchanged. Anything
                            // else becomes the generic network error. Every case ends as one
                            // SHOW_ERROR message with the text as obj.
                            if (UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS.equals(error_info)) {
                                cdl.deleteFileByFileID("" + fileID);
                                handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_END);
                                handler.sendEmptyMessage(UPDATE_LOCAL_FILE_SHOW_DOWN);

                                info = mContext
                                        .getString(R.string.cloud_file_not_exists_warn);

                            } else if (error_info.equals(mContext
                                    .getString(R.string.file_already))) {
                                info = fileName
                                        + mContext
                                        .getString(R.string.file_already);
                            } else {
                                if (error_info.equals(mContext
                                        .getString(R.string.no_sd_no_download))) {
                                    info = error_info;
                                } else {
                                    info = mContext
                                            .getString(R.string.download_network_error);
                                }
                            }
                            mag = handler.obtainMessage(SHOW_ERROR, info);

                            mag.sendToTarget();

                        }
                    });

            // The download is registered and the start-icon code sent before start(), so a second
            // tap on the same file finds it in UpDownloadManager and takes the toggle branch
            // above.
            download.setCurrent(true);

            UpDownloadManager.setDownload("" + fileID, download);
            handler.sendEmptyMessage(SHOW_DOWNLOAD_ICON_START);
            download.start();
        }
    }

    /**
     * Deletes one file or folder on the server from a pooled thread; after the success code, the
     * local row is removed with cfd.deleteRecursive.
     */
    public void btn_delete(final long fileID) {

        if (fileID <= 0) {
            return;
        }

        // 1  删除云盘服务器上的数据
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                String error_info = "";
                try {
                    // Message code 1 goes out before the network call; the same code precedes the
                    // server request in each delete, rename and move method here.
                    handler.sendEmptyMessage(1);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", fileID);

                    Result result = bsc.deleteFileOrFolder(
                            AppContext.getApplication(), params);

                    // A missing item is kept as the raw error code so that the finally block can
                    // tell it apart from a general failure, which carries a display text instead.
                    String key = result.getErrorCode();
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {

                            // 2  删除服务器信息成功后，删除本地数据库对应数据
                            cfd.deleteRecursive("" + fileID);

                        } else {
                            if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(key)) {
                                error_info = UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS;
                            } else {
                                error_info = mContext
                                        .getString(R.string.cloud_delete_error);
                            }

                        }
                    }
                } catch (AppException e) {
                    error_info = mContext
                            .getString(R.string.cloud_delete_error);
                } finally {

                    // One outcome message leaves this finally block, so the screen hears back even
                    // when the request throws AppException. The three outcomes are "deleted
                    // already", a failure text, or DELETE_CLOUD_FILE_SUCCESS.
                    if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(error_info)) {
                        CloudOperation.this.handler.obtainMessage(
                                SERVER_FILE_NOT_EXISTS_ERROR,
                                mContext.getString(
                                        R.string.cloud_delete_already))
                                .sendToTarget();
                    } else if (!"".equals(error_info)) {
                        Message mag;
                        // A delete failure is reported under DECRYPT_FILE_FAILED with the text as
                        // obj, while the rename and move methods use SHOW_ERROR for theirs.
                        mag = handler.obtainMessage(DECRYPT_FILE_FAILED, error_info);

                        mag.sendToTarget();

                    } else {
                        handler.sendEmptyMessage(DELETE_CLOUD_FILE_SUCCESS);
                    }
                }

            }
        });

    }

    /**
     * Same as the five-argument form, with no list view to collapse after saving.
     */
    public void btn_renameForFile(final long iPid, final long fileId,
                                  final String fileName, final String filePath) {
        btn_renameForFile(iPid, fileId, fileName, filePath, null);
    }

    /**
     * Shows a rename dialog for a file whose extension is kept: the user edits only the base name,
     * and the original suffix is appended again on save.
     */
    public void btn_renameForFile(final long iPid, final long fileId,
                                  final String fileName, final String filePath, final ActionSlideExpandableListView listView) {

        if (iPid < 0 || fileId <= 0 || TextUtils.isEmpty(fileName)) {
            return;
        }

        // 没有扩展名时后缀为空
        int dotIndex = fileName.lastIndexOf(".");
        // substring from the last dot keeps the dot. For 'report.pdf' the suffix is '.pdf' and the
        // dialog opens with 'report'; saving 'summary' gives 'summary.pdf'. A name without a dot
        // gets an empty suffix and is shown whole.
        String fileHeadName = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

        ShowDialogLengthLimit showDialog = new ShowDialogLengthLimit(mContext,
                width, height,
                mContext.getString(R.string.clound_file_rename),
                mContext.getString(R.string.consonle_file_new_name),
                fileName.replace(
                        fileHeadName, ""), 28,
                new ShowDialogLengthLimit.IShowDialog() {
                    @Override
                    public void save(final String text) {
                        if (listView != null) {
                            // 相对布局重命名界面自动收缩按钮
                            listView.collapse();
                        }
                        // The duplicate check and the server call run on a pooled thread, not on
                        // the thread that delivers the dialog callback.
                        ThreadPoolManager.setThreadToCachePool(new Runnable() {
                            @Override
                            public void run() {
                                String error_info = "";

                                try {
                                    final String name = text + fileHeadName;

                                    // A name already used in the same parent folder stops the
                                    // rename before any request is sent. UPDATE_FILE_RENAME
                                    // carries the original ID, name and path in its Bundle.
                                    if (cfd.hasFileName(iPid, name)) {
                                        Message m = handler.obtainMessage();
                                        m.what = UPDATE_FILE_RENAME;
                                        Bundle b = new Bundle();
                                        b.putLong("fileId", fileId);
                                        b.putString("fileName", fileName);
                                        b.putString("filePath", filePath);
                                        m.setData(b);
                                        handler.sendMessage(m);
                                    } else {

                                        handler.sendEmptyMessage(1);

                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("id", fileId);
                                        params.put("name", name);

                                        Result result = bsc.renameFileOrFolder(
                                                AppContext.getApplication(), params);

                                        String key = result.getErrorCode();
                                        if (key != null) {
                                            if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                                                // The local row is renamed only after the server
                                                // confirms. No file on disk is touched here;
                                                // renameLocalFile is a separate call.
                                                cfd.renameFile(fileId, name);
                                            } else {
                                                if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(key)) {
                                                    error_info = UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS;
                                                } else {
                                                    error_info = mContext
                                                            .getString(R.string.cloud_renamefile_error);
                                                }

                                            }
                                        }
                                    }
                                } catch (AppException e) {
                                    error_info = mContext
                                            .getString(R.string.cloud_renamefile_error);
                                } finally {

                                    // A missing file gives SERVER_FILE_NOT_EXISTS_ERROR with the
                                    // file-not-exists text. Other failures give SHOW_ERROR, and
                                    // success sends UPDATE_LOCAL_FILE_SHOW.
                                    if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(error_info)) {
                                        CloudOperation.this.handler.obtainMessage(
                                                SERVER_FILE_NOT_EXISTS_ERROR,
                                                mContext.getString(
                                                        R.string.cloud_file_not_exists))
                                                .sendToTarget();
                                    } else if (!"".equals(error_info)) {

                                        Message mag = handler.obtainMessage(SHOW_ERROR, error_info);
                                        mag.sendToTarget();

                                    } else {
                                        // 刷新显示界面
                                        handler.sendEmptyMessage(UPDATE_LOCAL_FILE_SHOW);
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void cancel() {

                    }
                });
        showDialog.Show();
    }

    /**
     * Same as the four-argument form, with no list view to collapse.
     */
    public void btn_renameForFolder(final long iPid, final long fileId,
                                    final String fileName) {

        btn_renameForFolder(iPid, fileId, fileName, null);
    }

    /**
     * Folder variant of the rename: the entered text becomes the whole new name with no suffix
     * handling, and failures use the folder error texts.
     */
    public void btn_renameForFolder(final long iPid, final long fileId,
                                    final String fileName, final ActionSlideExpandableListView listView) {

        if (iPid < 0 || fileId <= 0 || TextUtils.isEmpty(fileName)) {
            return;
        }

        ShowDialogLengthLimit showDialog = new ShowDialogLengthLimit(mContext,
                width, height,
                mContext.getString(R.string.clound_file_rename),
                mContext.getString(R.string.consonle_file_new_name), fileName,
                28, new ShowDialogLengthLimit.IShowDialog() {

            @Override
            public void cancel() {
            }

            @Override
            public void save(final String text) {

                if (listView != null) {
                    // 相对布局重命名界面自动收缩按钮
                    listView.collapse();
                }

                final String name = text;

                ThreadPoolManager.setThreadToCachePool(new Runnable() {
                    @Override
                    public void run() {
                        String error_info = "";
                        try {
                            if (cfd.hasFileName(iPid, name)) {
                                Message m = handler.obtainMessage();
                                m.what = UPDATE_FILE_RENAME;
                                Bundle b = new Bundle();
                                b.putLong("fileId", fileId);
                                b.putString("fileName", fileName);
                                // A folder has no local path, so an empty string fills that key in
                                // the conflict message.
                                b.putString("filePath", "");
                                m.setData(b);
                                handler.sendMessage(m);
                            } else {
                                handler.sendEmptyMessage(1);

                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("id", fileId);
                                params.put("name", name);

                                Result result = bsc.renameFileOrFolder(
                                        AppContext.getApplication(), params);

                                String key = result.getErrorCode();
                                if (key != null) {
                                    if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                                        cfd.renameFile(fileId, name);
                                    } else {
                                        if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(key)) {
                                            error_info = UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS;
                                        } else {
                                            error_info = mContext
                                                    .getString(R.string.cloud_renamefolder_error);
                                        }

                                    }
                                }
                            }
                        } catch (AppException e) {
                            error_info = mContext
                                    .getString(R.string.cloud_renamefolder_error);
                        } finally {
                            if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(error_info)) {
                                CloudOperation.this.handler.obtainMessage(
                                        SERVER_FILE_NOT_EXISTS_ERROR,
                                        mContext.getString(
                                                R.string.cloud_folder_not_exists))
                                        .sendToTarget();
                            } else if (!"".equals(error_info)) {

                                Message mag;
                                mag = handler.obtainMessage(SHOW_ERROR, error_info);
                                mag.sendToTarget();

                            } else {
                                // 刷新显示界面
                                handler.sendEmptyMessage(UPDATE_LOCAL_FILE_SHOW);
                            }
                        }
                    }
                });

            }
        });

        showDialog.Show();

    }

    // 重命名mixin文件夹下本地文件
    public String renameLocalFile(String localpath, String newFileName) {
        // Renames a file within its own directory and returns a status string. It returns '-1' for
        // a blank input, a missing source or a failed renameTo, and '0' when the target name is
        // taken. Otherwise it returns the new absolute path. For '/sdcard/a/old.txt' and 'new.txt'
        // the target is '/sdcard/a/new.txt'.
        String path = "";

        if (localpath == null || "".equals((localpath.trim()))
                || "".equals((newFileName.trim()))) {
            return "-1";
        }

        int index = localpath.lastIndexOf("/");
        path = localpath.substring(0, index);
        String newFilePath = path + "/" + newFileName;
        File oldfile = new File(localpath);
        File newfile = new File(newFilePath);

        if (oldfile.exists()) {
            if (newfile.exists()) {
                return "0";
            } else {
                // The new path is returned only when renameTo succeeds; otherwise "-1".
                if (!oldfile.renameTo(newfile)) {
                    return "-1";
                }
                return newfile.getAbsolutePath();
            }

        } else {
            // mixin目录下文件不存在时
            return "-1";
        }
    }

    /**
     * Moves one file or folder under newFolderID on the server, then writes the new parent ID into
     * CloudFilesDb. A newFolderID of zero passes the guard; a negative one does not.
     */
    public void btn_remove(final long fileID, final long newFolderID) {

        if (fileID <= 0 || newFolderID < 0) {
            return;
        }

        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                String error_info = "";
                try {
                    handler.sendEmptyMessage(1);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", fileID);
                    params.put("pid", newFolderID);

                    Result result = bsc.moveFile(
                            AppContext.getApplication(), params);

                    String key = result.getErrorCode();
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            cfd.updateFileParentID(fileID, newFolderID);

                        } else {
                            if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(key)) {
                                error_info = UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS;
                            } else {
                                error_info = mContext
                                        .getString(R.string.cloud_remove_error);

                            }

                        }
                    }
                } catch (AppException e) {
                    error_info = mContext
                            .getString(R.string.cloud_remove_error);
                } finally {
                    if (UIConfig.CLOUD_FILE_OR_FOLDER_NOT_EXEISTS.equals(error_info)) {
                        CloudOperation.this.handler.obtainMessage(
                                SERVER_FILE_NOT_EXISTS_ERROR,
                                mContext.getString(
                                        R.string.cloud_file_not_exists))
                                .sendToTarget();
                    } else if (!"".equals(error_info)) {
                        Message mag;
                        mag = handler.obtainMessage(SHOW_ERROR, error_info);
                        mag.sendToTarget();
                        // Code 99 follows the report in both the error and the success branch of a
                        // move.
                        handler.sendEmptyMessage(99);
                    } else {
                        // Success is reported as SHOW_DIALOG_EDIT_OPTION_NULL with the success
                        // text in obj.
                        Message msg = handler
                                .obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
                        msg.obj = mContext.getString(
                                R.string.cloud_remove_file_or_folder_is_success);
                        msg.sendToTarget();
                        handler.sendEmptyMessage(99);
                    }

                }

            }
        });

    }

    // 发送文件到聊天
    public void btnSendFileToChat(CloudBaseInfo stateInfo) {
        // Hands the record to CloudForward, tagged as coming from the cloud. Because putExtra
        // compiles with CloudBaseInfo, it implements Serializable or Parcelable. Starting an
        // activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK, which is not set
        // here.
        Intent it = new Intent(mContext, CloudForward.class);
        it.putExtra("msgComingFrom", EnumType.ForwardMsgType.CLOUD.value);
        it.putExtra("CloudBase", stateInfo);
        mContext.startActivity(it);
    }

    // 多选下载
    public void btn_download_multi(final List<String> list,
                                   final List<CloudBaseInfo> folderList) {

        // list holds file IDs as decimal strings and folderList holds the candidate records; both
        // must be non-empty. Only records whose ID is in list and that have no existing local file
        // are downloaded, each through btn_download.
        if (list == null || folderList == null || list.size() <= 0
                || folderList.size() <= 0) {
            return;
        }

        // Code 99 is sent first, even when there is no network and nothing gets downloaded.
        handler.sendEmptyMessage(99);

        if (NetworkHelper.isNetConnected(mContext)) {
            //提示用户空间不够无法保存
            if (cloudUsed > cloudTotal) {
                ToastShow
                        .makeText(mContext, 0,
                                mContext.getString(R.string.cloud_space_insufficient),
                                1).show();
            }

            // Downloads start at once when UIConfig.b3GFlag_NO or the app's 3G flag is set.
            // Otherwise a dialog asks first, and the same loop runs only if the user confirms.
            if (UIConfig.b3GFlag_NO || ac.get3GFlag()) {
                for (CloudBaseInfo info : folderList) {
                    // IDs are compared as strings, so the entry '42' matches ID 42 but '042' would
                    // not.
                    if (list.contains("" + info.getFileID())) {
                        if (info.getLocalPath() == null
                                || info.getLocalPath().length() <= 0
                                || !(new File(info.getLocalPath()).exists())) {
                            btn_download(info.getFileID(), info.getName());
                        }
                    }
                }
            } else {
                //提示用户是否3g下载
                ShowDialog showDialog = new ShowDialog(mContext, this.width,
                        this.height,
                        mContext.getString(R.string.download_dialog_title_user),
                        mContext.getString(R.string.download_network_3G_content),
                        new ShowDialog.IShowDialog() {

                            @Override
                            public void save(String text) {
                                for (CloudBaseInfo info : folderList) {
                                    if (list.contains("" + info.getFileID())) {
                                        if (info.getLocalPath() == null
                                                || info.getLocalPath().length() <= 0
                                                || !(new File(info.getLocalPath())
                                                .exists())) {
                                            btn_download(info.getFileID(),
                                                    info.getName());
                                        }
                                    }
                                }
                            }

                            @Override
                            public void cancel() {
                            }
                        });
                showDialog.builder_public();
            }

        } else {
            // Without a network, only a toast is shown and nothing is queued.
            Toast.makeText(mContext,
                    mContext.getString(R.string.download_network_error),
                    Toast.LENGTH_SHORT).show();
        }

    }

    // 多选删除
    public void btn_delete_multi(final List<String> list) {

        // This guard also ensures that the joined ID string below has a trailing comma to cut.
        if (list == null || list.size() <= 0) {
            return;
        }

        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                String info = "";
                try {
                    handler.sendEmptyMessage(1);
                    // The IDs are joined with commas into one request: ['12', '15'] becomes
                    // '12,15' once the trailing comma is removed.
                    StringBuilder sb = new StringBuilder();
                    for (String str : list) {
                        sb.append(str).append(",");
                    }
                    sb.setLength(sb.length() - 1);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", sb.toString());

                    Result result = bsc.deleteFileOrFolder(
                            AppContext.getApplication(), params);

                    String key = result.getErrorCode();
                    // After the success code, each listed ID is removed locally; any other code
                    // gives the generic delete error.
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            for (String str : list) {
                                cfd.deleteRecursive(str);
                            }
                        } else {
                            info = mContext
                                    .getString(R.string.cloud_delete_error);
                        }
                    }
                } catch (Exception e) {
                    info = mContext.getString(R.string.cloud_delete_error);

                } finally {
                    // DELETE_CLOUD_FILE_SUCCESS is sent in every case, after the error message
                    // when there was one.
                    if (!"".equals(info)) {
                        Message mag;
                        mag = handler.obtainMessage(SHOW_ERROR, info);
                        mag.sendToTarget();
                    }
                    handler.sendEmptyMessage(DELETE_CLOUD_FILE_SUCCESS);
                }

            }
        });

    }

    // 多选移动
    public void btn_remove_multi(final long pid, final List<String> fileIDlist) {

        if (pid < 0 || fileIDlist == null || fileIDlist.size() <= 0) {
            return;
        }

        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // 1 保存通知服务器
                String error_info = "";
                try {
                    handler.sendEmptyMessage(1);

                    // The IDs are joined with commas and the trailing comma is cut: ['3', '8']
                    // gives '3,8'.
                    StringBuilder sb = new StringBuilder();
                    for (String str : fileIDlist) {
                        sb.append(str).append(",");
                    }
                    if (sb.length() > 1) {
                        sb.setLength(sb.length() - 1);
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", sb.toString());
                    params.put("pid", pid);

                    Result result = bsc.moveFile(
                            AppContext.getApplication(), params);

                    String key = result.getErrorCode();
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            // The new parent ID is written locally for the listed IDs only after
                            // the server accepts the whole batch.
                            cfd.updateFileParentIDFrList(fileIDlist, pid);
                        } else {
                            error_info = mContext
                                    .getString(R.string.cloud_removelist_error);

                        }
                    }
                } catch (Exception e) {
                    error_info = mContext
                            .getString(R.string.cloud_removelist_error);

                } finally {
                    if (!"".equals(error_info)) {
                        Message mag;
                        mag = handler.obtainMessage(SHOW_ERROR, error_info);
                        mag.sendToTarget();
                    } else {
                        Message msg = handler
                                .obtainMessage(SHOW_DIALOG_EDIT_OPTION_NULL);
                        msg.obj = mContext.getString(
                                R.string.cloud_remove_file_or_folder_is_success);
                        msg.sendToTarget();
                    }
                    // Code 99 closes every batch move, after either the error or the success
                    // message.
                    handler.sendEmptyMessage(99);
                }

            }
        });

    }

    // 上传加密后的文件
    public long upload(final long fileID, final String filePath,
                       final String password, int fileType, final long pid,
                       final long free, final boolean isSaveLocal) {

        // Returns the encrypted file's size once it has been encrypted, including when the file is
        // too large or exceeds free. It returns 0 for an empty path, a negative pid, a missing
        // source, or a missing upload row for fileID.
        long uploadFileSize = 0;
        if (TextUtils.isEmpty(filePath) || pid < 0) {
            return uploadFileSize;
        }


        // Encrypted copies are written to a per-account Cloud/Temp directory under AppConfig.HOST,
        // which is created if missing.
        final String path = AppConfig.HOST + ac.getEchoAccountNo()
                + "/Cloud/Temp/";
        File file1 = new File(path);
        if (!file1.exists()) {
            file1.mkdirs();
        }

        String errorInfo = "";
        int msgTag = 2;
        // The name from FileUtils.getFileNameByRule is sent as both localFileName and fileName,
        // even when the temp copy below ends up with a numbered name.
        final String tmp = FileUtils.getFileNameByRule(filePath, 0, 28);
        String path1 = path + tmp;
        // If a temp file with that name exists, suffixes (1), (2)… are tried, up to the number of
        // uploads in UpDownloadManager, and the first free one is used. For example, 'clip.mp4'
        // becomes 'clip(1).mp4' when the helpers split it into 'clip' and '.mp4'. If none is free,
        // path1 keeps the existing name.
        if (new File(path1).exists()) {
            for (int i = 0; i < UpDownloadManager.getUploadList().size(); i++) {
                if (!new File(StringNameSuffix.getFileNameNoEx(path1) + "("
                        + (i + 1) + ")"
                        + StringNameSuffix.getExtensionNameDot(path1)).exists()) {
                    path1 = StringNameSuffix.getFileNameNoEx(path1) + "("
                            + (i + 1) + ")"
                            + StringNameSuffix.getExtensionNameDot(path1);
                    break;
                }
            }
        }
        try {

            // A fresh 16-character key encrypts the file. Only the key's password-encrypted form
            // goes into the request parameters as 'key'.
            String randomKey = GenerateRandomUtils
                    .generateRandomCharAndNumber(16);

            final String randkey = AESFileUtils.encryptText(randomKey, password);

            // 2. 上传
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("pid", (int) pid);
            params.put("key", randkey);
            params.put("localFileName", tmp);
            params.put("fileName", tmp);

            // Video and voice uploads also send a duration read from the original file.
            if ((fileType == EnumType.SafeFileType.VIDEO.value)
                    || (fileType == EnumType.SafeFileType.VOICE.value)) {
                params.put("duration", VoiceUtils.getFileShowTimeLength(filePath));
            }

            if (!(new File(filePath).exists())) {
                errorInfo = mContext.getString(R.string.upload_file_not_exist);
            } else {
                // 加密后上传另外创建一个文件用于保存加密文件
                uploadFileSize = AESFileUtils.encryptFile(filePath, path1, randomKey);

                // The limit check uses the encrypted size with a strict less-than, so a non-VIP
                // file of exactly 5,242,880 bytes is refused as too large. The encryption itself
                // runs on the calling thread before this check.
                if (uploadFileSize < getMaxUploadSize()) {
                    // Going over free only sends SHOW_DIALOG_FOR_ERROR; errorInfo stays empty, so
                    // the finally block sends nothing more.
                    if (uploadFileSize > free) {

                        handler.sendEmptyMessage(SHOW_DIALOG_FOR_ERROR);

                    } else {
                        Map<String, String> files = new HashMap<String, String>();
                        files.put("files", path1);

                        // The upload must already have a row in cdf. Without one, the temp copy is
                        // removed unless isSaveLocal is set, and 0 is returned. The finally block
                        // still runs but sends nothing, because errorInfo is empty.
                        if (!cdf.hasFile(fileID)) {
                            uploadFileSize = 0;
                            if (!isSaveLocal) {
                                File tmpFile = new File(path1);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            }
                            return uploadFileSize;
                        }
                        // 0 准备上传
                        cdf.updateUploadFileInfo(fileID, path1, randkey,
                                uploadFileSize);

                        // Progress broadcasts reuse this one Intent, as in btn_download, with
                        // fileID and progress replaced each time.
                        final Intent intentUploadProgress = new Intent();
                        intentUploadProgress
                                .setAction("com.dortarex.mixin.cloud.upload_progress");

                        String url = Urls.getInstance()
                                .getCLOUD_UPLOAD_FILE();
                        // 3 修改上传对象保存在内存中，以使界面可以进行下载状态显示
                        final String finalAesTmpPath = path1;
                        // path1 is reassigned above, so it is copied into a final local for the
                        // callback. After a success the callback deletes that temp file, unless
                        // isSaveLocal is set.
                        HttpUploadedFile uploadFile = new HttpUploadedFile(
                                ac, fileID + "", url, params, files,
                                new HttpUploadedFile.IUploadFile() {

                                    @Override
                                    public void setProgress(int progress) {

                                        Bundle data = new Bundle();
                                        data.putLong("fileID", fileID);
                                        data.putInt("progress", progress);
                                        intentUploadProgress.putExtras(data);
                                        mContext.sendBroadcast(intentUploadProgress);

                                    }

                                    @Override
                                    public void uploadComplete(InputStream is) {
                                        // A null stream or a non-success code leaves the failure
                                        // values in place, so the handler gets code 2 with the
                                        // failure text. Only the success code switches this to
                                        // code 3 with the success text.
                                        boolean status = false;
                                        String return_info = mContext
                                                .getString(R.string.upload_file_failed);
                                        int uploadInt = UPLOAD_CLOUD_FILE_FAILED_INFOS;

                                        if (is != null) {
                                            Result result = Result.parse(ac, is);
                                            String key = result.getErrorCode();
                                            if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                                                Log.d("captain", "upload success");
                                                status = true;
                                                // 上传成功后移除上传地址
                                                cdf.deleteFileByFileID(fileID + "");
                                                // On success the upload row and the
                                                // UpDownloadManager entry are dropped before the
                                                // completion broadcast carrying the file ID goes
                                                // out.
                                                UpDownloadManager.removeUpload(fileID + "");
                                                final Intent intentUploadComplete = new Intent();
                                                intentUploadComplete
                                                        .setAction("com.dortarex.mixin.cloud.upload_complete");
                                                Bundle data = new Bundle();
                                                data.putLong("fileID", fileID);
                                                intentUploadComplete.putExtras(data);
                                                mContext.sendBroadcast(intentUploadComplete);

                                            }
                                        }

                                        if (status) {
                                            uploadInt = UPLOAD_CLOUD_FILE_SUCCESS_INFOS;
                                            return_info = mContext
                                                    .getString(R.string.upload_file_success);

                                            if (!isSaveLocal) {
                                                File file = new File(finalAesTmpPath);
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                            }

                                        }
                                        if (!"".equals(return_info)) {
                                            Message msg = handler.obtainMessage(uploadInt,
                                                    return_info);
                                            msg.sendToTarget();
                                        }

                                    }

                                    @Override
                                    public void pauseOrStop() {

                                    }

                                    @Override
                                    public void getErrorInfo(String info) {
                                        ToastShow.makeText(ac, info,
                                                Toast.LENGTH_SHORT);

                                    }

                                });

                        // Registered under the file ID before start(), as downloads are, so the UI
                        // can look the transfer up.
                        UpDownloadManager.setUpload("" + fileID, uploadFile);
                        uploadFile.start();
                    }

                } else {
                    errorInfo = mContext.getString(R.string.upload_file_too_much);// 文件太大
                }

            }
        } catch (Exception e) {
            // Any exception, including one from encryption or from the size check, becomes the
            // failure text followed by the exception message.
            errorInfo = mContext.getString(R.string.upload_file_failed)
                    + e.getMessage();
        } finally {

            // Errors collected above (missing source, file too large, exception) are sent here
            // once, with what = 2.
            if (!"".equals(errorInfo)) {
                Message msg = handler.obtainMessage(msgTag, errorInfo);
                msg.sendToTarget();
            }

        }

        return uploadFileSize;
    }

    // 根据用户类型（普通用户或者VIP用户）得到当前上传文件最大限制
    public long getMaxUploadSize() {

        // 5 * 1024 * 1024 is 5,242,880 bytes and 20 * 1024 * 1024 is 20,971,520 bytes; both
        // products fit in int before widening to long.
        final long maxUploadFileSizeOfCommonUser = 5 * 1024 * 1024;// 普通用户上传文件限制大小
        final long maxUploadFileSizeOfVIPUser = 20 * 1024 * 1024;// VIP用户上传文件限制大小

        PersonalService info = PersonalService
                .getPersonalService(ac);

        info.getLoginUserInfo(ac.getLoginUserId());
        final UserDataDB userDataDB =
                new UserDataDB(ac);

        // VIP status read from UserDataDB for the logged-in user selects the 20 MiB limit; anyone
        // else gets 5 MiB.
        if (userDataDB.getIsVip(ac.getLoginUserId())) {
            return maxUploadFileSizeOfVIPUser;
        }

        return maxUploadFileSizeOfCommonUser;
    }
}
