/*
 * Shows one cloud file and lets the user get it onto the device and open it, all driven by taps on
 * the file icon. If a local copy exists, a pooled thread decrypts it into the account's
 * Cloud/Decrypt folder and the handler opens the result; otherwise the tap starts, pauses or
 * resumes a DownloadFile that is registered with UpDownloadManager under the file id. Download
 * callbacks send broadcasts, the receiver registered here turns them into handler messages, and
 * the handler updates the ProgressBar, dialogs and toasts on the UI thread. The fields info, down,
 * mDialog and isFinish are shared between the click path, the download callbacks and the handler,
 * and onCreate must run Init before InitView because InitView reads info and the views that Init
 * fills in.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileBrower.FileFormatToOpen;
import com.dortarex.mixin.app.util.FileBrower.ShowFileInfo;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CloudFileDetailPopupWindow;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.ToastShow;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Widge.MarqueeTextView;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.bean.CloudDownlistInfo;
import com.dortarex.mixin.clound.db.CloudDownloadListFilesDb;
import com.dortarex.mixin.clound.db.CloudFilesDb;
import com.dortarex.mixin.clound.db.CloudToSafe;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;

/**
 * 云盘打开文件的UI界面
 */
public class CloudOpenFileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for handler. They only need to differ from one another, because handleMessage
     * switches on msg.what.
     */
    private final int FILE_OPEN_DOWNLOAD_UPDATE_PROGRESS = 1000; //下载过程中更新ProgressBar 控件
    private final int FILE_OPEN_DOWNLOAD_COMPELETE = 1001; //解密完成，利用Msg传递Bundle消息打开文件
    private final int SHOW_DIALOG_TO_DECRY = 1002; // 弹出提示框正在解密
    private final int UPDATE_PROGRESS_COMEPLETE = 1003; // 更新ProgressBar控件 表示已下载完成
    private final int SHOW_ERROR = 1004;// 显示错误信息提示
    private final int EDIT_TEXT_CONTENT = 1005; //更新编辑文本内容
    private final int DECRYPT_FILE_FAILED = 1006;// 解密文件失败
    /**
     * Id string taken from the launching Intent. It is parsed with Integer.parseInt and
     * Long.parseLong, so a non-numeric value throws.
     */
    private String fileID;

    private ImageView iv_file_icon;
    private TextView tv_hint_wran;
    private MarqueeTextView tv_title_promtp;
    private ImageView iv_right_bt;
    private Button btn_back_btn;
    private ProgressBar file_open_downloading;

    private Context mContext;
    private CloudFilesDb cfd;
    private CloudDownloadListFilesDb cdl;
    private Object obj = new Object();
    private String randkey = "";
    private BroadcastReceiver receiver = null;
    /**
     * Set true by onPause and onDestroy and false by onResume, so the decrypt dialog is not
     * created while this screen is in the background.
     */
    private boolean isFinish = false;
    /**
     * Login password of the current user, used in ThreadToDecryption to decrypt the per-file
     * random key.
     */
    private String password = null;
    private AppContext ac = null;
    private CloudBaseInfo info = null;
    /**
     * Decrypt progress dialog. It is non-null only between SHOW_DIALOG_TO_DECRY and the completion
     * or failure message, which dismiss it and reset it to null.
     */
    private Dialog mDialog = null;
    /**
     * Download for this file, taken from UpDownloadManager in netMethod or created in
     * imageBtnClick. While it is non-null, icon taps toggle pause and start instead of starting a
     * new download.
     */
    private DownloadFile down = null;
    private long cloudUsed = 0;// 云盘已用空间
    private long cloudTotal = 0;// 云盘总容量

    /**
     * Built on the main thread when the activity is instantiated, so worker threads and broadcast
     * callbacks use it to touch views safely.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String error_info = "";
            switch (msg.what) {
                case FILE_OPEN_DOWNLOAD_UPDATE_PROGRESS:
                    int progress = (Integer) msg.obj;
                    file_open_downloading.setProgress(progress);
                    break;
                case UPDATE_PROGRESS_COMEPLETE:
                    file_open_downloading.setProgress(100);
                    tv_hint_wran.setText(getString(R.string.cloud_open_file_info_download_complete_warn));
                    // Reloads the file row from the database so info picks up the data stored when
                    // the download completed, such as the local path that the next icon tap
                    // checks.
                    info = cfd.getFiles(Integer.parseInt(fileID));
                    // Drops the finished download from the shared manager so later screens no
                    // longer see it as running.
                    UpDownloadManager.removeDownloadl(fileID);
                    break;
                case SHOW_DIALOG_TO_DECRY:
                    // Creates at most one dialog and skips it entirely when the activity is paused
                    // or destroyed.
                    if (mDialog == null) {
                        if (!isFinish) {
                            mDialog = UIHelper.createProgressBarDialog(CloudOpenFileActivity.this, getString(R.string.cloud_file_open_decry_icon));
                            mDialog.show();
                        }
                    }
                    break;
                case FILE_OPEN_DOWNLOAD_COMPELETE: //解密完成
                    // The dialog may be null when it was skipped because isFinish was true, so it
                    // is checked before dismissing.
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                    Bundle data = msg.getData();
                    String filePath = data.getString("path");
                    data.getString("FileID");
                    // Opens the decrypted copy, not the encrypted download, and passes display
                    // details from getShowFilInfo plus the cloud source type.
                    FileFormatToOpen.opinionFile(CloudOpenFileActivity.this, filePath, getShowFilInfo(), EnumType.SafeFileFromType.CloudFiles.value);
                    break;
                case DECRYPT_FILE_FAILED: //解密错误
                    // There is no break after this block, so control falls through into SHOW_ERROR
                    // and toasts the failure text carried in msg.obj.
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                case SHOW_ERROR:
                    error_info = (String) msg.obj;
                    // Empty or null messages are ignored, so no blank toast appears.
                    if (!TextUtils.isEmpty(error_info)) {
                        ToastShow.makeText(mContext, R.drawable.delete_seach, error_info, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_openfile);
        fileID = getIntent().getExtras().getString("fileID");
        isFinish = false;
        // Init must come first: registerProgressBroadcast's receiver and InitView both read info.
        Init();
        // The receiver is registered before InitView calls netMethod, so progress from a download
        // that is already running reaches this screen.
        registerProgressBroadcast();// 注册广播 用于更新ProgressBar控件
        InitView();
    }

    /**
     * 初始化成员变量
     */
    private void Init() {
        ac = AppContext.getApplication();
        // Needed later to turn the file's random key into its AES key.
        password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
        mContext = this;
        cfd = new CloudFilesDb(this);
        cdl = new CloudDownloadListFilesDb(mContext, true);
        // Loads the cloud file record for this id. The rest of the screen assumes a record exists.
        info = cfd.getFiles(Integer.parseInt(fileID));
        randkey = info.getRandom_key();
        iv_file_icon = (ImageView) findViewById(R.id.iv_file_view);
        tv_hint_wran = (TextView) findViewById(R.id.tv_hint_wran);
        tv_title_promtp = (MarqueeTextView) findViewById(R.id.tv_title_prompt);
        iv_right_bt = (ImageView) findViewById(R.id.iv_right_bt);
        btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
        file_open_downloading = (ProgressBar) findViewById(R.id.file_open_downloading);
    }

    /**
     * 初始化界面
     */
    private void InitView() {
        iv_file_icon.setImageResource(ImageTypeIcon.getFileTypeImage(info.getFileType()));
        tv_title_promtp.setText(info.getName());
        iv_right_bt.setImageResource(R.drawable.safe_file_info_bt);

        // A non-empty local path sets the bar to full only if the file is really on disk;
        // otherwise the bar stays at its layout value and the download list is not checked.
        if ((info.getLocalPath() != null) && (!"".equals(info.getLocalPath()))) {
            File file = new File(info.getLocalPath());
            if (file.exists()) {
                file_open_downloading.setProgress(100);
            }
        } else {
            // Without a local path, a partial download recorded in the download list restores the
            // earlier progress.
            CloudDownlistInfo dinfo = cdl.getFiles(Integer.parseInt(fileID));
            if (dinfo != null) {
                if (dinfo.getSize() > 0 && dinfo.getLocalSize() > 0) {
                    int progress = (int) (dinfo.getLocalSize() / dinfo.getSize() * 100);
                    file_open_downloading.setProgress(progress);
                }
            }
        }
        iv_file_icon.setOnClickListener(this);
        iv_right_bt.setOnClickListener(this);
        btn_back_btn.setOnClickListener(this);
        // Runs after info is set so it can look up an existing download by file id.
        netMethod();
    }

    /**
     * 根据网络情况和下载状态，判断当前状态提示
     */
    private void netMethod() {
        StringBuilder sb = new StringBuilder();
        String result = ac.getNetType(mContext);
        // Key is the file id as a string, the same key imageBtnClick uses with setDownload.
        down = UpDownloadManager.getDownload("" + info.getFileID());
        if (down == null) {
            // Only the network types "3G" and "WiFi" add a prefix. For any other type the hint
            // starts directly with the comma and the tap-to-download text.
            if ("3G".equals(result)) {
                sb.append(mContext.getString(R.string.cloud_file_open_network_3G));
            } else if ("WiFi".equals(result)) {
                sb.append(mContext.getString(R.string.cloud_file_open_network_WiFi));
            }
            sb.append(",").append(mContext.getString(R.string.cloud_file_open_click_icon_download));
        } else {
            // Status true means the download is running, false means it is paused.
            boolean flag = down.getStatus();
            if (flag) {
                sb.append(getString(R.string.cloud_open_file_downloading));
            } else {
                sb.append(getString(R.string.cloud_open_file_already_download_list_pause));
            }
        }
        tv_hint_wran.setText(sb.toString());
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back_btn: //Header中返回按钮
                btnBackClick();
                break;
            case R.id.iv_right_bt: //Header中详情按钮
                btnRightClick();
                break;
            case R.id.iv_file_view: //文件图标
                // A null or blank path, or a path whose file is missing, leads to downloading. An
                // existing file goes straight to decryption.
                if ((info.getLocalPath() == null || "".equals(info.getLocalPath().trim()))
                        || !new File(info.getLocalPath()).exists()) {
                    if (down == null) {
                        if (NetworkHelper.isNetConnected(ac)) {
                            // When UIConfig.b3GFlag_NO is false, the user's saved 3G preference
                            // decides. If that flag is false, showExitDialog asks for confirmation
                            // before downloading.
                            if (!UIConfig.b3GFlag_NO) {
                                boolean b3GFlag = ac.get3GFlag();
                                if (!b3GFlag) {
                                    showExitDialog();
                                } else {
                                    imageBtnClick();
                                }
                            } else {
                                imageBtnClick();
                            }
                        } else {
                            // No connection means nothing is started, and only a toast is shown.
                            Toast.makeText(mContext, mContext.getString(R.string.download_network_error), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        boolean flag = down.getStatus();
                        StringBuilder sb = new StringBuilder();
                        if (flag) {
                            // Toggles the existing download and updates the hint to match the new
                            // state.
                            down.pause();
                            sb.append(getString(R.string.cloud_open_file_already_download_list_pause));
                        } else {
                            down.start();
                            sb.append(getString(R.string.cloud_open_file_downloading));
                        }
                        tv_hint_wran.setText(sb.toString());
                    }
                } else {
                    // Decrypts with the stored random key. The result arrives through the
                    // FILE_OPEN_DOWNLOAD_COMPELETE message.
                    ThreadToDecryption("" + info.getFileID(), info.getLocalPath(), info.getRandom_key());
                }
                break;
        }
    }

    /**
     * 返回退出本界面
     */
    private void btnBackClick() {
        finish();
    }

    /**
     * 详情点击事件
     */
    private void btnRightClick() {
        // Anchored at the bottom centre of the cloud_file_detail_ll view, showing details taken
        // from info.
        CloudFileDetailPopupWindow fileDetailPopupWindow = new CloudFileDetailPopupWindow(mContext, info);
        fileDetailPopupWindow.showAtLocation((View) findViewById(R.id.cloud_file_detail_ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 触发点击图标下载的点击事件。
     */
    private void imageBtnClick() {
        // Checks the shared manager again, because another screen may have started this file since
        // down was read.
        if (UpDownloadManager.getDownload(fileID) != null) {
            Toast.makeText(this, getString(R.string.cloud_already_down_list), Toast.LENGTH_SHORT).show();
        } else {
            tv_hint_wran.setText(getString(R.string.cloud_open_file_downloading));
            getLocalCloudSpace();
            // This only warns through a toast. The download still proceeds below.
            if (cloudUsed > cloudTotal) {
                ToastShow.makeText(mContext, 0, mContext.getString(R.string.cloud_space_insufficient), Toast.LENGTH_LONG).show();
            }
            final long fileid = Long.parseLong(fileID);
            String fileUrl = info.getServerPath();
            CloudDownlistInfo baseinfo = new CloudDownlistInfo();
            // A new download-list row is created only once per file. An existing row is reset to
            // the not-downloaded status with an empty path and zero size.
            if (!cdl.hasFile(info.getFileID())) {
                baseinfo.setFileID(info.getFileID());
                baseinfo.setName(info.getName());
                baseinfo.setFileType(info.getFileType());
                baseinfo.setTime(System.currentTimeMillis());
                baseinfo.setServerPath(fileUrl);
                baseinfo.setSize(info.getSize());
                baseinfo.setFileThumb(info.getFileThumb());
                cdl.saveFile(baseinfo);
            } else {
                cdl.updateData(info.getFileID(), "", EnumType.FileDownloadStatus.NOT.value + "", 0);
            }
            // Captured as a double so pauseOrStop divides in floating point, for example 2500 of
            // 10000 bytes gives (int)(0.25 * 100) = 25.
            final double tatalSize = info.getSize();
            // One Intent is reused for every progress event. Its extras are replaced on each
            // setProgress call before sending.
            final Intent progressbroadcase = new Intent();
            progressbroadcase.setAction("com.dortarex.mixin.cloud.download_progress");

            // The new download is kept in the field down, so a later icon tap on this screen
            // toggles between pause and start.
            down = new DownloadFile(fileUrl, fileID, info.getName(), new DownloadFile.IDownloadFile() {

                @Override
                public void setProgress(int progress, String text) {
                    Bundle data = new Bundle();
                    data.putLong("fileID", fileid);
                    data.putInt("progress", progress);
                    progressbroadcase.putExtras(data);
                    sendBroadcast(progressbroadcase);
                }

                @Override
                public void getErrorInfo(String error_info) {
                    String error = "";
                    // Maps the downloader's error to user text. The not-exists code gives a 404
                    // message, the already-exists text is prefixed with the file name, and
                    // anything else becomes a network error.
                    if (UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS.equals(error_info)) {
                        error = mContext.getString(R.string.cloud_download_error_404, info.getName());
                    } else if (error_info.equals(getString(R.string.file_already))) {
                        error = info.getName() + getString(R.string.file_already);
                    } else {
                        error = getString(R.string.download_network_error);
                    }
                    Message msg = handler.obtainMessage(SHOW_ERROR, error);
                    msg.sendToTarget();
                }

                @Override
                public void setLocalPath(String filePath, long fileLen) {
                    Intent completeBroad = new Intent();
                    completeBroad.setAction("com.dortarex.mixin.cloud.download_complete");
                    Bundle data = new Bundle();
                    data.putLong("fileID", fileid);
                    completeBroad.putExtras(data);
                    // Sent as an ordered broadcast so receivers with higher priority, such as this
                    // screen's priority-1000 receiver, get it first.
                    sendOrderedBroadcast(completeBroad, null);
                    info.setLocalPath(filePath);
                    cfd.updateFileLocalPath(fileid, filePath);
                    cdl.updateFileLocalPath(fileid, filePath);
                    UpDownloadManager.removeDownloadl("" + info.getFileID());
                    // Decrypts and opens automatically only while this screen is the top activity.
                    if (ac.isTopActivity("com.dortarex.mixin.clound.ui.CloudOpenFileActivity")) {
                        ThreadToDecryption("" + info.getFileID(), filePath, info.getRandom_key());
                    }
                    // Also records the downloaded file in the safe-file store.
                    CloudToSafe.getInstance().saveSafeFile(info, filePath);

                }

                @Override
                public void pauseOrStop(String status, double localSize, String localPath) {
                    cdl.updateData(fileid, localPath, status, localSize);
                    int progress = (int) (localSize / tatalSize * 100);
                    cdl.updateFileDownloadPrecent(fileid, progress);
                }
            });
            down.setCurrent(true);
            // Registering in the shared manager lets netMethod and other screens find this
            // download by file id.
            UpDownloadManager.setDownload(fileID, down);
            down.start();
        }
    }

    /**
     * 获取线程，解密文件
     *
     * @param fileID
     * @param filePath
     * @param randKey
     */
    private void ThreadToDecryption(final String fileID, final String filePath,
                                    final String randKey) {
        // Decryption runs off the UI thread. Every UI change goes through handler messages.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                String newfilePath = "";
                try {
                    // Shows the progress dialog before the slow work begins.
                    handler.sendEmptyMessage(SHOW_DIALOG_TO_DECRY);
                    String path = AppConfig.HOST + ac.getEchoAccountNo()
                            + "/Cloud/Decrypt/";
                    int lastSlashIndex = filePath.lastIndexOf("/");
                    // Keeps the encrypted file's name with a "Decry" prefix, for example
                    // ".../abc.jpg" becomes HOST + account + "/Cloud/Decrypt/Decryabc.jpg". With
                    // no slash in the path, lastIndexOf gives -1 and the whole path is used.
                    newfilePath = path + "Decry" + filePath.substring(lastSlashIndex + 1);
                    File file = new File(newfilePath);
                    // Removes an old decrypted copy first, so the new output is written from
                    // scratch.
                    if (file.exists()) {
                        file.delete();
                    }
                    // The stored random key is itself encrypted with the login password, so it is
                    // decrypted first to get the file key.
                    String file_randKey = AESFileUtils.decryptText(randKey, password);// 解密后文件对应的秘钥
                    AESFileUtils.decryptFile(filePath, newfilePath, file_randKey);
                    Message msg = handler.obtainMessage(FILE_OPEN_DOWNLOAD_COMPELETE);
                    Bundle data = new Bundle();
                    data.putString("FileID", fileID);
                    data.putString("path", newfilePath);
                    msg.setData(data);
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.obtainMessage(DECRYPT_FILE_FAILED, getString(R.string.decrypt_file_is_failed)).sendToTarget();
                }
            }
        });
    }

    /**
     * 获取特殊的文件显示信息
     *
     * @return ShowFileInfo
     */
    private ShowFileInfo getShowFilInfo() {
        ShowFileInfo sInfo = new ShowFileInfo();
        // With a null info an empty ShowFileInfo is returned instead of null.
        if (info != null) {
            sInfo.setFile_Name(info.getName());
            sInfo.setFile_From(info.getFrom_type());
            sInfo.setFile_CreateTime(UnitConversion.dateCurrentToDate(info.getTime(), null));
            sInfo.setFile_Size(UnitConversion.getConverValue(info.getSize()));
            sInfo.setFile_Width((int) info.getFile_width());
            sInfo.setFile_Height((int) info.getFile_height());
            sInfo.setTime_Length(UnitConversion.msCurrentToTime(info.getTime_length()));
        }
        return sInfo;
    }

    /**
     * 是否用3G来下载
     */
    private void showExitDialog() {
        Display display = getWindowManager().getDefaultDisplay();
        // Confirmation dialog sized to the screen. Confirming runs imageBtnClick, and cancelling
        // does nothing.
        ShowDialog showDialog = new ShowDialog(mContext, display.getWidth(), display.getHeight(),
                getString(R.string.download_dialog_title_user),
                getString(R.string.download_network_3G_content),
                new ShowDialog.IShowDialog() {

                    @Override
                    public void save(String text) {
                        imageBtnClick();
                    }

                    @Override
                    public void cancel() {

                    }
                });
        showDialog.builder_public();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-allows the decrypt dialog once the screen is visible again.
        isFinish = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFinish = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isFinish = true;
        // Balances the registration made in onCreate.
        unregisterProgressBroadcast();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key-down only and consumed, so it simply finishes this activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                btnBackClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 注册下载进度及下载完成的广播
     */
    public void registerProgressBroadcast() {
        // The null check keeps the receiver from being registered twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.dortarex.mixin.cloud.download_progress".equals(intent.getAction())) {
                        Bundle data = intent.getExtras();
                        long fileId = data.getLong("fileID");
                        // Progress broadcasts from downloads of other files are ignored.
                        if (fileId == info.getFileID()) {
                            int progress = data.getInt("progress");
                            Message msg = handler.obtainMessage(
                                    FILE_OPEN_DOWNLOAD_UPDATE_PROGRESS,
                                    progress);
                            msg.sendToTarget();
                        }
                    } else if ("com.dortarex.mixin.cloud.download_complete".equals(intent.getAction())) {
                        // Completion refreshes the UI only when this activity is on top.
                        if (ac.isTopActivity("com.dortarex.mixin.clound.ui.CloudOpenFileActivity")) {
                            handler.sendEmptyMessage(UPDATE_PROGRESS_COMEPLETE);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dortarex.mixin.cloud.download_progress");
            filter.addAction("com.dortarex.mixin.cloud.download_complete");
            // High priority makes this receiver among the first to get the ordered completion
            // broadcast.
            filter.setPriority(1000);
            registerReceiver(receiver, filter);
        }
    }

    public void unregisterProgressBroadcast() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 从本地的UserDataDB中查询当前用户的云盘及其使用空间大小
     */
    private void getLocalCloudSpace() {
        UserDataDB userDataDB = new UserDataDB(ac);
        // Index 0 is the used space and index 1 the total. When no row exists (null), both fields
        // keep their previous values, which start at 0.
        long[] space = userDataDB.getCloudSpace(ac.getLoginUserId());
        if (space != null) {
            cloudUsed = space[0];
            cloudTotal = space[1];
        }
    }
}
