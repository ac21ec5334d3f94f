/*
 * Shows the details of one safe folder and lets the user rename it, flip its visitor-visible flag
 * or delete it. onCreate reads the folder id from the intent, and init binds the views and calls
 * initData. initData loads the folder through SafeService and, only when one is found, fills the
 * views via initView. Renames and flag changes are held only in the in-memory Folder and marked by
 * isUpdate, and onPause writes them back in one updateSafeFolder call. Deletion removes the
 * folder's files on a pool thread and the folder record through SafeService, then closes the
 * screen.
 */
package com.dortarex.mixin.app.ui.safe;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.view.ShowDialogLengthLimit;

import java.io.File;
import java.util.List;

public class SafeFolderInfo extends BaseActivity implements View.OnClickListener {
    private Button btn_back_btn;
    private TextView tv_title_promtp;

    private TextView tv_file_info_name;
    private TextView tv_file_info_length;
    private TextView tv_folder_info_create_time;
    private ToggleButton tb_safe_visitor_is_visible;
    private LinearLayout ll_safe_visitor_is_visible;

    private ImageView iv_safe_folder_info_edit;
    private Button btn_safe_folder_del;

    private Folder folder = null;
    /**
     * Stays 0 when the intent has no folderId extra, and the lookup in initData then uses 0.
     */
    private int folderId = 0;
    private AppContext ac = null;
    private long userId = 0;

    /**
     * Set by a rename or a visibility toggle and cleared once onPause saves the folder, so a pause
     * with no pending change writes nothing.
     */
    private boolean isUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_folder_info);

        AppManager.getAppManager().addActivity(this);

        ac = AppContext.getApplication();
        userId = ac.getLoginUserId();

        if (getIntent().hasExtra("folderId")) {
            folderId = getIntent().getIntExtra("folderId", 0);
        }

        init();
    }

    protected void init() {
        btn_back_btn                = (Button) findViewById(R.id.btn_back_btn);
        tv_title_promtp              = (TextView) findViewById(R.id.tv_title_prompt);
        tv_file_info_name            = (TextView) findViewById(R.id.tv_file_info_name);
        tv_file_info_length          = (TextView) findViewById(R.id.tv_file_info_length);
        tv_folder_info_create_time   = (TextView) findViewById(R.id.tv_folder_info_create_time);
        tb_safe_visitor_is_visible   = (ToggleButton)  findViewById(R.id.togglebutton_safe_visitor_is_visible);
        ll_safe_visitor_is_visible   = (LinearLayout)  findViewById(R.id.ll_safe_visitor_is_visible);

        iv_safe_folder_info_edit     = (ImageView) findViewById(R.id.iv_safe_folder_info_edit);
        btn_safe_folder_del          = (Button) findViewById(R.id.btn_safe_folder_del);

        btn_back_btn.setOnClickListener(this);

        // Kept unclickable until initView has a loaded folder and attaches the listener; if no
        // folder is found, the toggle stays disabled.
        tb_safe_visitor_is_visible.setClickable(false);

        tv_title_promtp.setText(getString(R.string.safe_folder_info));

        this.initData();
    }

    protected void initView() {
        tv_file_info_name.setText(getShowFolderName());
        tv_file_info_length.setText(UnitConversion.getConverValue(folder.getCountSize()));
        LogUtil.e("dev_user","-----====---"+folder.getCreateTime());
        tv_folder_info_create_time.setText(UnitConversion.dateCurrentToDate(folder.getCreateTime(),null));
        // Identity 1 shows as checked; any other value shows as unchecked.
        tb_safe_visitor_is_visible.setChecked(folder.getIdentity() == 1);

        // The edit and delete controls, with their listeners, appear only when the lock value is
        // not LOCKED, so locked folders cannot be renamed or deleted from this screen.
        if (   folder != null
                && folder.getIsLock() != EnumType.FolderLockType.LOCKED.value) {
            iv_safe_folder_info_edit.setVisibility(View.VISIBLE);
            btn_safe_folder_del.setVisibility(View.VISIBLE);

            iv_safe_folder_info_edit.setOnClickListener(this);
            btn_safe_folder_del.setOnClickListener(this);
        }

        // 基础密码登录时显示访客可见开关
        if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
            ll_safe_visitor_is_visible.setVisibility(View.VISIBLE);
        }

        tb_safe_visitor_is_visible.setOnClickListener(this);
        
        tb_safe_visitor_is_visible.setClickable(true);

    }


    protected void initData() {
        folder = SafeService.getSafeService(ac).getFolderInfoById(userId, folderId);
        if(folder != null) {
            this.initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.i("SafeFolderInfo", "onPause");
        if (isUpdate) {
            SafeService.getSafeService(ac).updateSafeFolder(userId, folder);
            isUpdate = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Locked folders show a localized built-in name chosen by folder type, and unlocked folders
     * show their stored name. A locked folder of an unmatched type, or a lock value that is
     * neither LOCKED nor UN_LOCKED, gives an empty string. For example, a locked folder of type
     * VIDEO shows the safe_file_video_folders string whatever its stored name is.
     */
    protected String getShowFolderName() {
        String folderName = "";

        if (folder.getIsLock() == EnumType.FolderLockType.LOCKED.value) {
            if (folder.getFolderType() == EnumType.FolderType.PICTURE.value) {
                folderName = getString(R.string.safe_file_picture_folders);
            } else if (folder.getFolderType() == EnumType.FolderType.VOICE.value) {
                folderName = getString(R.string.safe_file_voice_folders);
            } else if (folder.getFolderType() == EnumType.FolderType.VIDEO.value) {
                folderName = getString(R.string.safe_file_video_folders);
            } else if (folder.getFolderType() == EnumType.FolderType.TEXT.value) {
                folderName = getString(R.string.safe_file_text_folders);
            } else if (folder.getFolderType() == EnumType.FolderType.CLOUND.value) {
                folderName = getString(R.string.safe_folder_clound_download);
            } else if (folder.getFolderType() == EnumType.FolderType.FRIEND.value) {
                folderName = getString(R.string.safe_folder_friend_download);
            }
        } else if (folder.getIsLock() == EnumType.FolderLockType.UN_LOCKED.value ) {
            folderName = folder.getFolderName();
        }

        return folderName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                this.finish();
                break;

            case R.id.iv_safe_folder_info_edit:
                showDialog();
                break;

            case R.id.togglebutton_safe_visitor_is_visible:
                isUpdate = true;
                // Flips 1 to 0 and any other value to 1; the change is saved in onPause.
                folder.setIdentity((folder.getIdentity() == 1) ? 0 : 1);
                break;

            case R.id.btn_safe_folder_del:
                this.deleteFolder();
                break;

            default:
                break;
        }
    }

    public void showDialog() {
        // The rename dialog is capped at 16 characters, the same number shown in the hint text,
        // and starts with the current stored name.
        ShowDialogLengthLimit showDialog = new ShowDialogLengthLimit(this, mScreenWidth, mScreenHeight,
                getString(R.string.clound_file_rename),
                getString(R.string.safe_picture_name_mainlimit, 16),
                folder.getFolderName(), 16,
                new ShowDialogLengthLimit.IShowDialog() {

                    @Override
                    public void save(String text) {

                        // An empty name is refused with a toast and leaves the folder unchanged.
                        if (TextUtils.isEmpty(text)) {
                            showShortToast(R.string.safe_file_file_name_not_null);
                        } else {
                            isUpdate = true;

                            // Only the in-memory folder changes here, and isUpdate makes onPause
                            // persist it.
                            folder.setFolderName(text);
                            tv_file_info_name.setText(getShowFolderName());
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
        showDialog.Show();
    }

    protected void deleteFolder(){

        // 文件夹类型对应的安全文件类型
        int fileType = folderTypeToFileType(folder.getFolderType());
        // The file list is read with the mapped file type and the folder's name before the folder
        // record is deleted below; for folder types outside 1 to 4 the type passed is 0.
        final List<SafeFile> list_tmp=SafeService.getSafeService(ac).getSafeFiles(ac.getLoginUserId(), folderId, fileType, folder.getFolderName());

        // 删除源文件及其缩略图
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // 删除源文件
                for (SafeFile safeFile : list_tmp) {
                    // Thumbnails are only checked when the large path is non-empty, so a record
                    // that has only a thumb path keeps its thumb file.
                    if(  TextUtils.isEmpty(safeFile.getLargePath())==false){
                        File file=new File(safeFile.getLargePath());
                        if (file!=null&&file.exists()) {
                            file.delete();
                        }
                        if(TextUtils.isEmpty(safeFile.getThumbPath())==false){
                            File file2=new File(safeFile.getThumbPath());
                            if (file2!=null&&file2.exists()) {
                                file2.delete();
                            }
                        }
                    }
                }
            }
        });

        // Runs right after the background task is queued, without waiting for the file deletions,
        // and finish follows at once.
        SafeService.getSafeService(ac).deleteSafeFolder(folder);

        finish();
    }

    /**
     * Maps folder type codes 1, 2, 3 and 4 to the PICTURE, VOICE, VIDEO and TEXT safe file types;
     * every other code returns 0.
     */
    private int folderTypeToFileType(int typeId) {
        int type = 0;
        switch (typeId) {
        case 1:
            type = EnumType.SafeFileType.PICTURE.value;
            break;
        case 2:
            type = EnumType.SafeFileType.VOICE.value;
            break;
        case 3:
            type = EnumType.SafeFileType.VIDEO.value;
            break;
        case 4:
            type = EnumType.SafeFileType.TEXT.value;
            break;
        default:
            break;
        }

        return type;
    }

}
