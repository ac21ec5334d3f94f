/*
 * Shows and edits the settings of one friend circle group, which arrives as a serialized
 * FriendCircleGroup under the "group" extra. Each server call runs on a ThreadPoolManager worker
 * and reports back by sending a numbered Message to the single handler. That handler then updates
 * views, local databases and the activity result on the main thread. onResume refetches the group;
 * on success it is saved and initData redraws the screen from the database copy. Shared fields
 * such as modifiedType, group_mynick_new and imgCropPath carry a pending change from the click or
 * dialog that starts it to the handler branch that finishes it.
 */
package com.dortarex.mixin.friend.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.message.ChatRecordMsgDetail;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.ActionSheet;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.clound.Util.ShowDialog;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UnitConversion;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.db.FriendMemberDB;
import com.dortarex.mixin.friend.utils.CleanFriendCircleChat;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.friend.widge.RoundProgressBar;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own click, toggle and ActionSheet listener, so each callback below dispatches on the
 * view id or the sheet button index.
 */
public class FriendCircleDetail extends BaseFragmentActivity implements ActionSheet.ActionSheetListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Handler code for the storage-usage message built by showProgress; that message carries a
     * Bundle with "showtext" and "progress" instead of an obj.
     */
    private final int UPDATE_GROUP_SHOW_TEXT = 1801;
    FriendGroupDB db = null;
    FriendFileTmpDb tmpDb = null;
    private UserDataDB userDataDb = null;
    private Dialog mDialog = null;
    /**
     * Compared with group.getIsDepart(); a department-shared group hides the QR button and the
     * dissolve/quit row in initView.
     */
    private final int IS_DEPART_TRUE = 1;
    private final int IS_DEPART_FALSE = 0;
    /**
     * Set by getCameraTempFile to the camera output file; onActivityResult hands origUri to the
     * cropper once a photo has been taken.
     */
    private Uri origUri = null;
    private Uri cropUri = null;
    /**
     * Path of the newest camera photo or crop target. getCameraTempFile and getUploadTempFile both
     * overwrite it, and the crop result, the upload and the avatar branch of the handler all read
     * it, so the crop target has to be the last value written.
     */
    private String imgCropPath = null;
    private long group_Id = 0;
    private long create_Id = 0;
    private long updateTime = 0;
    private String group_name = "";
    /**
     * My nickname in this group as last confirmed; the failure branches of the handler restore
     * both the view and group_mynick_new from it.
     */
    private String group_mynick_old = "";
    private String group_admin = "";
    private String group_image_old = "";
    /**
     * Identity value last sent or loaded; the visibility toggle sends a request only when
     * isVisible_new differs from it.
     */
    private int isVisible_old = EnumType.FriendCircleVisible.VISIBLE.value;
    private String localImg = null;
    private String group_mynick_new = "";
    private int isVisible_new = EnumType.FriendCircleVisible.VISIBLE.value;
    /**
     * Kind of change in flight. The handler's 99 branch and setResult compare it with
     * GroupSettingType values to choose what to update and report, so it is set before each
     * request starts; modifyGroupInfo also sets it on its worker thread.
     */
    private int modifiedType = 0;
    private boolean imageChange = false;
    private boolean isCreator = false;
    private String imagePath_tmp = "";
    private long userId = 0;
    FriendCircleGroup group = null;
    private int msgComingFrom = 0;
    /**
     * Set by modifyGroupSetting for push and identity changes; the handler then shows only a
     * success toast, clears it and skips the per-type branches.
     */
    private boolean bShowToast = false;
    private boolean isDepart = false;    // 是否是被部门共享的
    FriendMemberDB friendMemberDB;
    /**
     * Display size read in onCreate and passed to ShowDialog for the group name and nickname
     * editors.
     */
    private int width;
    private int height;
    private ToggleButton btn_push, btn_visible;
    private Button btn_back, btn_right, btn_chat, btn_chat_record;
    private ViewGroup group_files, group_memberLv, group_dissolveLv, fl_change_nickname, fl_change_groupname;
    private ViewGroup group_fl_setting_about_us;
    private ImageView group_ImagIv;
    private TextView group_MyNickTv, max_member;
    private TextView group_nameTv, group_adminTv, tv_group_name, tv_dissolve;
    private TextView spacePecentSize;
    private RoundProgressBar groupProgressBarSize;
    /**
     * Message codes handled by handler: QUIT_* come from quitGroup and UPDATE_UI_DATA_SHOW from
     * getRemoteData.
     */
    private static final int QUIT_FAILED = 0x101;
    private static final int QUIT_SUCCESS = 0x102;

    private static final int UPDATE_UI_DATA_SHOW = 0x103;
    GroupMessageDb groupMessageDb;
    /**
     * Request code for opening the group chat; any RESULT_OK returned under it closes this screen
     * as well.
     */
    private static final int CIRCLE_DISSOVE_OR_QUIT = 0x104;
    private static final int FC_MEMBER_FRESH_VIEW = 0x21;
    private static final int RESULT_ADD_NEW_FRIEND = 34;
    private static final int CROP = 130;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after reading the extra depends on a non-null group; without one the layout
        // is shown with no views wired and no data loaded. The "msgComimg" and "FromTab" extras
        // are read only when present, so their fields otherwise keep 0. The databases are created
        // before initView and initData because both reach them, directly or through helpers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_circle_detail);

        group = (FriendCircleGroup) getIntent().getSerializableExtra("group");
        if (group != null) {
            if (getIntent().hasExtra("msgComimg")) {
                msgComingFrom = getIntent().getIntExtra("msgComimg", msgComingFrom);
            }
            if (getIntent().hasExtra("FromTab")) {
                FromTab = getIntent().getIntExtra("FromTab", FromTab);
            }
            // isDepart has to be set before initView, which hides controls for department-shared
            // groups.
            isDepart = group.getIsDepart() == IS_DEPART_TRUE;
            group_mynick_old = group.getMark();
            group_image_old = group.getGroupAvatar();
            group_name = group.getGroupName();
            group_admin = group.getCreateName();
            isVisible_old = group.getIdentity();
            group_Id = group.getGroupID();
            create_Id = group.getCreateUserID();
            localImg = group.getLocalAvatar();
            // Starting both identity values equal means no visibility request goes out until the
            // user actually flips the toggle.
            isVisible_new = isVisible_old;

            // These deprecated Display calls give the raw pixel size, used only to size the edit
            // dialogs.
            width = getWindowManager().getDefaultDisplay().getWidth();
            height = getWindowManager().getDefaultDisplay().getHeight();

            db = new FriendGroupDB(ac);
            tmpDb = new FriendFileTmpDb(ac);
            userDataDb = new UserDataDB(ac);
            groupMessageDb = new GroupMessageDb(ac);
            userId = ac.getLoginUserId();
            friendMemberDB = new FriendMemberDB(ac);
            initView();
            initData();
            AppManager.getAppManager().addActivity(this);
        }
    }

    @Override
    protected void onResume() {
        // Each resume starts a fresh server fetch; on success getRemoteData posts
        // UPDATE_UI_DATA_SHOW, which reloads the group from FriendGroupDB and redraws. The
        // lock-screen switch is turned back on here after the camera, album or crop screens turned
        // it off.
        getRemoteData();
        super.onResume();
        ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Temp image cleanup runs on a worker after the activity is destroyed, so finishing never
        // waits on disk work; any exception is only printed.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    // 删除GROUP_TEMP_DIR文件夹里面缓存的文件
                    File file = new File(AppConfig.GROUP_TEMP_DIR);
                    if (file.exists()) {
                        File[] files = file.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file_tmp : files) {
                                // An entry whose name contains "ImgHeadTemp" is the folder that
                                // holds album copies; it is renamed to GROUP_TEMP_DIR/1/, removed
                                // as a directory, and then the renamed entry itself is deleted.
                                // Every other entry is deleted directly.
                                if (file_tmp.getName().contains("ImgHeadTemp")) {
                                    File file1 = new File(AppConfig.GROUP_TEMP_DIR + "1/");
                                    file_tmp.renameTo(file1);
                                    FileUtils.deleteDirectory(AppConfig.GROUP_TEMP_DIR + "1/");
                                    file1.delete();
                                } else {
                                    file_tmp.delete();
                                }
                            }
                        }
                    }
                    // 删除GROUP_AVATAR_DIR文件夹下面的缩略文件
                    File file2 = new File(AppConfig.GROUP_AVATAR_DIR);
                    if (file2.exists()) {
                        File[] files = file2.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file_tmp : files) {
                                // Only names containing "thumb_" are removed; the group avatars
                                // whose paths FriendGroupDB stores in this folder are kept.
                                if (file_tmp.getName().indexOf("thumb_") != -1) {
                                    file_tmp.delete();
                                }
                            }
                        }
                    }
                    // PathTemp is set only after an album pick, so this step acts only when that
                    // copy still exists; it is renamed inside the ImgHeadTemp folder and deleted.
                    // The file4 step does the same for ImgHeadTemp.jpg if it still sits under the
                    // 1/ folder after the first loop's rename.
                    File file3 = new File(PathTemp);
                    if (file3.exists()) {
                        File delefile = new File(AppConfig.GROUP_TEMP_DIR + "ImgHeadTemp/delefile.jpg");
                        file3.renameTo(delefile);
                        delefile.delete();
                    }
                    File file4 = new File(AppConfig.GROUP_TEMP_DIR + "1/ImgHeadTemp.jpg");
                    if (file4.exists()) {
                        File delefile = new File(AppConfig.GROUP_TEMP_DIR + "1/delefile.jpg");
                        file4.renameTo(delefile);
                        delefile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds views and listeners once per creation; initData fills them afterwards.
     */
    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_right = (Button) findViewById(R.id.btn_right_bt);
        tv_dissolve = (TextView) findViewById(R.id.friend_tv_dissolve_group);

        group_nameTv = (TextView) findViewById(R.id.tv_title_prompt);
        group_adminTv = (TextView) findViewById(R.id.group_details_admin);
        group_MyNickTv = (TextView) findViewById(R.id.group_details_mynick);
        max_member = (TextView) findViewById(R.id.group_person_max_num);
        btn_visible = (ToggleButton) findViewById(R.id.group_details_visitor);
        btn_push = (ToggleButton) findViewById(R.id.group_details_push);

        group_ImagIv = (ImageView) findViewById(R.id.group_setting_user_head);
        group_files = (ViewGroup) findViewById(R.id.group_fl_setting_files);
        group_memberLv = (ViewGroup) findViewById(R.id.group_fl_setting_all_member);
        group_dissolveLv = (FrameLayout) findViewById(R.id.group_fl_setting_dissolve);
        group_fl_setting_about_us = (FrameLayout) findViewById(R.id.group_fl_setting_about_us);
        btn_chat = (Button) findViewById(R.id.friend_circle_goto_chat_detail);
        btn_chat_record = (Button) findViewById(R.id.btn_chat_record);

        spacePecentSize = (TextView) findViewById(R.id.tv_space_used_pecent_size);
        groupProgressBarSize = (RoundProgressBar) findViewById(R.id.friend_group_space_used_progressBar_size);
        tv_group_name = (TextView) findViewById(R.id.group_name);

        //修改或增加按钮
        fl_change_nickname = (ViewGroup) findViewById(R.id.group_fl_setting_change_nickname);
        fl_change_groupname = (ViewGroup) findViewById(R.id.fl_group_name);

        btn_right.setBackgroundResource(R.drawable.icon_scanner_info_normal);
        // The push toggle gets its state here, before its listener is attached below, so this
        // initial setChecked never fires onCheckedChanged or sends a request.
        btn_push.setChecked(isPush(group.getIsPush()));

        btn_back.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        group_files.setOnClickListener(this);
        group_ImagIv.setOnClickListener(this);
        group_memberLv.setOnClickListener(this);
        group_dissolveLv.setOnClickListener(this);
        btn_chat.setOnClickListener(this);
        btn_push.setOnCheckedChangeListener(this);
        btn_visible.setOnCheckedChangeListener(this);
        fl_change_nickname.setOnClickListener(this);
        fl_change_groupname.setOnClickListener(this);
        btn_chat_record.setOnClickListener(this);

        // Under the disguise-password login type the about row is hidden.
        if (ac.getLoginPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
            group_fl_setting_about_us.setVisibility(View.GONE);
        }

        // Department-shared groups lose the QR button plus the dissolve/quit row and its divider;
        // other groups show the QR button.
        if (isDepart) {
            btn_right.setVisibility(View.GONE);
            findViewById(R.id.friend_tv_dissolve_group).setVisibility(View.GONE);
            findViewById(R.id.divider_dissolve).setVisibility(View.GONE);
        } else {
            btn_right.setVisibility(View.VISIBLE);
        }
        tv_group_name.setText(group_name);
    }

    @SuppressLint("NewApi")
    private void initData() {
        // Opened from a chat (msgComingFrom equals CHAT), the go-to-chat button is hidden;
        // otherwise it is shown and wired.
        if (msgComingFrom == EnumType.ForwardMsgType.CHAT.value) {
            btn_chat.setVisibility(View.GONE);
        } else {
            btn_chat.setVisibility(View.VISIBLE);
            btn_chat.setOnClickListener(this);
        }
        // initData also runs after each UPDATE_UI_DATA_SHOW reload, so the group fields are copied
        // again here and isVisible_new is reset to match the reloaded identity.
        group_mynick_old = group.getMark();
        group_image_old = group.getGroupAvatar();
        group_name = group.getGroupName();
        group_admin = group.getCreateName();
        isVisible_old = group.getIdentity();
        group_Id = group.getGroupID();
        create_Id = group.getCreateUserID();
        localImg = group.getLocalAvatar();
        isVisible_new = isVisible_old;
        // Creator status decides the row label (dissolve or quit), whether the avatar and name can
        // be edited, and which request the dissolve/quit row sends.
        if (group.getCreateUserID() == userId) {
            isCreator = true;
            tv_dissolve.setText(getString(R.string.group_details_dissolve));
        } else {
            isCreator = false;
            tv_dissolve.setText(getString(R.string.group_details_quit));
        }
        // A stored local avatar path is loaded directly. Without one, the server avatar URL built
        // by ControlVersion is loaded with rounded corners and the default group image as
        // placeholder and error when online; offline, the empty local path is passed to Glide.
        if (localImg != null && !"".equals(localImg)) {
            Glide.with(ac).load(localImg).into(group_ImagIv);
        } else {
            if (NetworkHelper.isNetConnected(ac)) {
                Glide.with(ac).load(ControlVersion.getHttpHeaderAddress(group_image_old)).transform(new GlideRoundTransform(this)).placeholder(R.drawable.app_avatar_group).error(R.drawable.app_avatar_group).into(group_ImagIv);
            } else {
                Glide.with(ac).load(localImg).into(group_ImagIv);
            }
        }
        // Shows current and maximum members, for example 12 now and 50 allowed gives "12/50".
        String memberInfo = String.valueOf(group.getNowPerson());
        memberInfo += "/" + group.getMaxPerson();
        max_member.setText(memberInfo);
        group_nameTv.setText(getResources().getString(R.string.app_head_title_group_detail));

        // Admin name lookup. For the creator it is my own group nickname, then my user mark name,
        // niCheng and nickName in that order. For others it is the creator's group mark; if blank,
        // the friend contact is used: when its friend nickname is empty the group's creator
        // niCheng and then creator name are tried, otherwise the contact's mark name, niCheng and
        // nickname in turn.
        if (create_Id == userId) {
            group_admin = group_mynick_old;
            if (TextUtils.isEmpty(group_admin.trim())) {
                UserBean userBean = MessageService.getMessageService(ac).getUserInfo(userId);
                if (userBean != null) {
                    group_admin = userBean.getMarkName();
                    if (TextUtils.isEmpty(group_admin)) {
                        group_admin = userBean.getNiCheng();
                        if (TextUtils.isEmpty(group_admin)) {
                            group_admin = userBean.getNickName();
                        }
                    }
                }
            }
        } else {
            group_admin = group.getCreateMark();
            if ((group_admin == null || TextUtils.isEmpty(group_admin.trim()))) {
                Contact contact = BusinessService.getBusinessService(ac).getFriendDetail(userId, create_Id);
                group_admin = contact.getFriendNickName();
                if (TextUtils.isEmpty(group_admin)) {
                    group_admin = group.getCreateNicheng();
                    if (TextUtils.isEmpty(group_admin)) {
                        group_admin = group.getCreateName();
                    }
                } else {
                    group_admin = contact.getFriendMarkNmae();
                    if (TextUtils.isEmpty(group_admin)) {
                        group_admin = contact.getFriendNiCheng();
                        if (TextUtils.isEmpty(group_admin)) {
                            group_admin = contact.getFriendNickName();
                        }
                    }
                }
            }
        }
        group_adminTv.setText(group_admin);
        // A pending new nickname wins over the saved one, so a redraw during an edit shows the
        // newest value.
        if (TextUtils.isEmpty(group_mynick_new)) {
            group_MyNickTv.setText(group_mynick_old);
        } else {
            group_MyNickTv.setText(group_mynick_new);
        }
        // Checked means invisible. The listener is already attached, so setChecked fires
        // onCheckedChanged when the state changes, but isVisible_new equals isVisible_old at this
        // point and no request goes out.
        if (isVisible_old == EnumType.FriendCircleVisible.VISIBLE.value) {
            btn_visible.setChecked(false);
        } else {
            btn_visible.setChecked(true);
        }
        // Shows cached storage usage and starts a server refresh, then starts a background check
        // that the local avatar file still decodes.
        initializeShowTextAndProgress();
        checkGoupAvatar(group);
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isCheck) {
        switch (btn.getId()) {
            case R.id.group_details_push:
                // The new push flag is written into group first because modifyGroupSetting reads
                // group.getIsPush() both for the request and for the local database update.
                group.setIsPush(isPush(isCheck));
                modifiedType = EnumType.GroupSettingType.ISPUSH.value;
                modifyGroupSetting(modifiedType);
                break;
            case R.id.group_details_visitor:
                if (isCheck) {
                    isVisible_new = EnumType.FriendCircleVisible.INVISIBLE.value;
                } else {
                    isVisible_new = EnumType.FriendCircleVisible.VISIBLE.value;// 显示
                }
                // A request is sent only on a real change, and isVisible_old moves forward at
                // once, before the server answers, so flipping back sends another request.
                if (isVisible_new != isVisible_old) {
                    modifiedType = 3;
                    modifyGroupSetting(modifiedType);
                    isVisible_old = isVisible_new;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 跳转相关
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                // Back clears imageChange and reports any finished change through setResult before
                // closing.
                imageChange = false;
                setResult();
                finish();
                break;
            case R.id.btn_right_bt://生成二维码
                // createCodeScan builds the code image; its 99 message reaches showScannerDialog
                // only when modifiedType matches GROUPSCANNER in the handler.
                modifiedType = 5;
                createCodeScan();
                break;
            case R.id.group_setting_user_head:
                imageChange = false;
                // Only the creator gets the camera/album sheet; others see an information dialog
                // whose callbacks do nothing.
                if (group.getCreateUserID() == userId) {
                    showSelectDialog();
                } else {
                    DisplayMetrics metric = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metric);
                    int width = metric.widthPixels;
                    int height = metric.heightPixels;
                    ShowDialog showDialog = new ShowDialog(this, width, height, getString(R.string.dialog_title_user), getString(R.string.prompt_failed_update_group_avatar), new ShowDialog.IShowDialog() {

                        @Override
                        public void save(String text) {

                        }

                        @Override
                        public void cancel() {

                        }
                    });
                    showDialog.Show_Public();
                }
                break;
            case R.id.fl_group_name:
                if (isCreator) {
                    updateGroupName();
                } else {
                    showShortToast(R.string.prompt_failed_update_group_name);
                }
                break;
            case R.id.group_fl_setting_all_member:
                goFriendCircleMember();
                break;
            case R.id.group_fl_setting_change_nickname:
                // The shown text is passed to modifyMyNick; an empty one becomes the "unset"
                // string, which modifyMyNick turns back into null so the editor opens empty.
                String oldName = group_MyNickTv.getText().toString().trim();
                if (TextUtils.isEmpty(oldName)) {
                    oldName = getString(R.string.group_my_nick_unset);
                }
                modifyMyNick(oldName);
                break;
            case R.id.btn_chat_record://聊天记录
                UserDataDB userDataDB = new UserDataDB(FriendCircleDetail.this);
                // Chat records require VIP status for the logged-in user; otherwise an information
                // dialog is shown instead of opening ChatRecordMsgDetail.
                if (!userDataDB.getIsVip(ac.getLoginUserId())) {
                    UIHelper.showDialog(FriendCircleDetail.this, "", getString(R.string.prompt_vip_function), 1, null);
                } else {
                    Intent chatRecord = new Intent(FriendCircleDetail.this, ChatRecordMsgDetail.class);
                    Bundle params = new Bundle();
                    params.putString("markName", group_name);
                    params.putLong("groupId", group_Id);

                    chatRecord.putExtras(params);
                    startActivity(chatRecord);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                break;
            case R.id.group_fl_setting_files:

                Intent intent = new Intent(this, FriendCircleFiles.class);
                intent.putExtra("groupId", group_Id);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.group_fl_setting_dissolve:
                // The creator dissolves, a member quits. Both ask for confirmation first, and the
                // handlers shown act only on what == 1 from the dialog.
                if (isCreator) {
                    UIHelper.showDialog(this, getString(R.string.dialog_title), getString(R.string.group_details_dissolve_inquiry), 2, new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            if (msg.what == 1) {
                                dissoveGroup();
                            }
                        }
                    });
                } else {
                    UIHelper.showDialog(this, getString(R.string.dialog_title), getString(R.string.group_details_quit_inquiry), 2, new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            if (msg.what == 1) {
                                quitGroup();
                            }
                        }
                    });
                }
                break;
            case R.id.friend_circle_goto_chat_detail:
                // The group and its caller context ("msgComimg", "FromTab") are forwarded; the
                // chat is started for a result so that a RESULT_OK from it finishes this screen in
                // onActivityResult.
                Intent intent_chat = new Intent(this, GroupMessageDetails.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("group", group);
                bundle.putLong("groupId", group_Id);
                bundle.putString("groupName", group_name);
                bundle.putInt("msgComimg", msgComingFrom);
                bundle.putInt("FromTab", FromTab);
                intent_chat.putExtras(bundle);
                startActivityForResult(intent_chat, CIRCLE_DISSOVE_OR_QUIT);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    public void updateGroupName() {
        // Edits the group name in a ShowDialog limited to UIConfig.GROUP_NAME_MAX_LENGTH; blank or
        // all-space input only shows a toast. A valid name goes to modifyGroupInfo without an
        // avatar file, and the handler displays and stores it once the server accepts it.
        ShowDialog dialog = new ShowDialog(this, width, height
                , getString(R.string.group_name)
                , getString(R.string.group_name_max_length)
                , group_name, UIConfig.GROUP_NAME_MAX_LENGTH
                , new ShowDialog.IShowDialog() {
            @Override
            public void save(String groupName) {
                if (TextUtils.isEmpty(groupName.trim())) {
                    ac.showToastShortCenter(getString(R.string.group_name_is_required));
                } else {
                    modifiedType = EnumType.GroupSettingType.GROUP_NAME.value;
                    modifyGroupInfo(groupName, null);
                }
            }

            @Override
            public void cancel() {
            }
        });
        dialog.Show();
    }

    private void quitGroup() {
        // Leaves the group on the server from a worker. Success marks the group deleted in
        // FriendGroupDB and posts QUIT_SUCCESS, the already-left code posts QUIT_FAILED, and any
        // other code or an AppException posts -1. For a bad code obj stays null, so the -1 branch
        // only resets and dismisses the dialog.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleDetail.this, getString(R.string.loading_wait));
        mDialog.show();
        // The Message is obtained here on the main thread and sent once from the worker; each
        // branch below sends it.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("groupID", group_Id);
                    Result result = BusinessClient.getBusinessClient().quitFriendCircle(ac, params);
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        db.updateFriendDeleteState(userId, group_Id, 0);
                        msg.what = QUIT_SUCCESS;
                        handler.sendMessage(msg);
                    } else if (result.getErrorCode().equals(UIConfig.FRIEND_CIRCLE_YOU_HAS_OUT)) {
                        msg.what = QUIT_FAILED;
                        handler.sendMessage(msg);
                    } else {
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void goFriendCircleMember() {
        // Opens the member list with updateTime 0 and passes isDepart along with the group id and
        // name.
        Intent intent = new Intent(this, FriendCircleMember.class);
        intent.putExtra("groupName", group_name);
        intent.putExtra("updateTime", 0);
        intent.putExtra("groupId", group_Id);
        intent.putExtra("isDepart", isDepart);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void createCodeScan() {
        // Builds a QR image for the group on a worker and posts 99 with the image path in obj, or
        // -1 on any exception.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleDetail.this, getString(R.string.loading_wait));
        mDialog.show();
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file name comes from Md5Util.MD5RandomKey over the group name; the
                    // folder and the file are created if absent before the code image is written
                    // into it.
                    String fileName = Md5Util.MD5RandomKey(group_name);
                    String scannerPath = AppConfig.GROUP_SCANNER_DIR + fileName;
                    File scannerDir = new File(AppConfig.GROUP_SCANNER_DIR);
                    if (!scannerDir.exists()) {
                        scannerDir.mkdirs();
                    }
                    File scannerFile = new File(scannerPath);
                    if (!scannerFile.exists()) {
                        scannerFile.createNewFile();
                    }
                    // Payload before encryption is "groupId_creatorId", for example group 1024
                    // created by user 77 gives "1024_77". It is encrypted and prefixed with
                    // "Dortarex_GroupID_".
                    String scanner = group_Id + "_" + create_Id;
                    String match = "Dortarex_GroupID_" + AESFileUtils.encryptText(scanner, AppConfig.APP_ENCRYPTO_KEY);
                    InputStream is = null;
                    // Picks the avatar to embed: the local image path from FriendGroupDB; if
                    // empty, the server path when it has a file name; otherwise the default image,
                    // which is also saved back as the group image.
                    String imgPath_group = db.getGroupImg(userId, group_Id);

                    if (TextUtils.isEmpty(imgPath_group)) {
                        String imgPath_group_ser = db.getGroupImg_ser(userId, group_Id);
                        if (TextUtils.isEmpty(FileUtils.getFileName(imgPath_group_ser))) {
                            imgPath_group = Util.getDefaultImag(ac, EnumType.CHATTYPE.PERSON.value);
                            db.updateGroupImg(userId, group_Id, imgPath_group);
                        } else {
                            imgPath_group = imgPath_group_ser;
                        }
                    }

                    File file_tmp = new File(imgPath_group);

                    // If that path does not name an existing file, the server avatar is downloaded
                    // into GROUP_AVATAR_DIR, and the returned path is stored and used.
                    if (imgPath_group == null || !file_tmp.exists()) {
                        String localPath = AppClient.getNetFile(group.getGroupAvatar(), AppConfig.GROUP_AVATAR_DIR, 1);
                        db.updateGroupImg(userId, group.getGroupID(), localPath);
                        imgPath_group = localPath;
                    }
                    // createCode_modify writes the code for match, combined with the chosen group
                    // image, to scannerPath.
                    UIHelper.createCode_modify(FriendCircleDetail.this, match, scannerPath, imgPath_group, is);
                    msg.what = 99;
                    msg.obj = scannerPath;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private static final int DISSOVE_SUCCESS = 0x01;
    private static final int DISSOVE_FAILED = 0x02;

    public void dissoveGroup() {
        // Dissolves the group on the server from a worker. Success marks it deleted locally and
        // posts DISSOVE_SUCCESS; the already-deleted and forbidden codes post DISSOVE_FAILED with
        // the server message as obj; an AppException posts -1 with the exception as obj.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleDetail.this, getString(R.string.dialog_loading));
        mDialog.show();
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> Params = new HashMap<String, Object>();
                    Params.put("groupID", group_Id);
                    Result result = BusinessClient.getBusinessClient().dissolveFriendCircle(ac, Params);
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        db.updateFriendDeleteState(userId, group_Id, 0);
                        msg.what = DISSOVE_SUCCESS;
                        handler.sendMessage(msg);
                    } else if (result.getErrorCode().equals(UIConfig.FRIENDCIRCLE_DEL_HAS_DEL)) {
                        msg.what = DISSOVE_FAILED;
                        msg.obj = result.getErrorMsg();
                        handler.sendMessage(msg);
                    } else if (result.getErrorCode().equals(UIConfig.FRIENDCIRCLE_DEL_FORBIT)) {
                        msg.what = DISSOVE_FAILED;
                        msg.obj = result.getErrorMsg();
                        handler.sendMessage(msg);
                    }
                } catch (AppException e) {
                    msg.obj = e;
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Runs on the main thread and finishes every background request. Most branches turn the
     * lock-screen switch back on and dismiss mDialog before acting.
     */
    private final Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISSOVE_SUCCESS:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    // After a dissolve, chat data for the group is cleaned, the local avatar file
                    // and this group's FriendFileTmpDb rows are deleted, and setResult_quitOrKick
                    // opens the right screen before this one finishes.
                    dissoveOrQuitGroupToCleanSql(userId, group_Id);

                    String oldPath_local = db.getGroupImg(userId, group_Id);
                    if (oldPath_local != null) {
                        File file = new File(oldPath_local);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    tmpDb.deleteAll(userId, group_Id);
                    ac.showToastShortCenter(getString(R.string.friend_circle_del_succ));
                    setResult_quitOrKick();
                    finish();
                    break;
                case DISSOVE_FAILED:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    String errMsg = (String) msg.obj;
                    ac.showToastShortCenter(errMsg);
                    break;
                case QUIT_FAILED:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter(getString(R.string.friend_circle_you_has_not_exist));
                    break;
                case QUIT_SUCCESS:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }

                    // Same steps as a dissolve, except that the temp-file rows are kept and the
                    // quit toast is shown.
                    dissoveOrQuitGroupToCleanSql(userId, group_Id);

                    String oldPath_localimg = db.getGroupImg(userId, group_Id);
                    if (oldPath_localimg != null) {
                        File file_tmp = new File(oldPath_localimg);
                        if (file_tmp.exists()) {
                            file_tmp.delete();
                        }
                    }

                    ac.showToastShortCenter(getString(R.string.friend_circle_quit_succ));
                    setResult_quitOrKick();
                    finish();
                    break;
                case 99:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // 99 is the shared success code. A push or identity change only shows a toast.
                    // Otherwise modifiedType picks the follow-up: the identity flag into ac, the
                    // new nickname into the view and group_mynick_old, the avatar copy and
                    // storage, the QR dialog, or the new group name into the view, BusinessService
                    // and the chat list.
                    if (bShowToast) {
                        Toast.makeText(FriendCircleDetail.this, getString(R.string.user_info_update_success_toast), Toast.LENGTH_SHORT).show();
                        bShowToast = false;
                    } else {
                        if (modifiedType == EnumType.GroupSettingType.IDENTITY.value) {
                            ac.setIdentifyFlag(isVisible_new);
                        } else if (modifiedType == EnumType.GroupSettingType.MYNICK.value) {
                            group_MyNickTv.setText(group_mynick_new);
                            group_mynick_old = group_mynick_new;
                        } else if (modifiedType == EnumType.GroupSettingType.GROUPAVATAR.value) {
                            // After an avatar upload, the cropped file is shown in this view, and
                            // a copy of it in the avatar folder becomes the group image in the
                            // group table and in my sent messages. setResult
                            // then reports the change to the caller.
                            Glide.with(ac).load(imgCropPath).transform(new GlideRoundTransform(FriendCircleDetail.this)).placeholder(R.drawable.app_avatar_group).error(R.drawable.app_avatar_group).into(group_ImagIv);
                            // The copy keeps the cropped file's name, for example
                            // GROUP_TEMP_DIR/<uuid>.png becomes GROUP_AVATAR_DIR/<uuid>.png, and
                            // mkdirs makes sure the folder exists before copying.
                            String avatarPath = AppConfig.GROUP_AVATAR_DIR + FileUtils.getFileName(imgCropPath);
                            new File(AppConfig.GROUP_AVATAR_DIR).mkdirs();
                            FileUtils.DiskCopyFile(imgCropPath, avatarPath);
                            groupMessageDb.updateMySendMsgPhoto(userId, group_Id, avatarPath);
                            db.updateGroupImg(userId, group.getGroupID(), avatarPath);
                            setResult();
                        } else if (modifiedType == EnumType.GroupSettingType.GROUPSCANNER.value) {
                            String scannerPath = (String) msg.obj;
                            showScannerDialog(scannerPath);
                        } else if (modifiedType == EnumType.GroupSettingType.GROUP_NAME.value) {
                            tv_group_name.setText(group_name);
                            BusinessService.getBusinessService(ac).setGroupName(userId, group_Id, group_name);
                            UIHelper.startRefreshChatList(ac);
                            setResult();
                        }
                    }
                    break;
                case 100:
                    // 100 is a failure the server reported, with its message in obj. The nickname
                    // view and group_mynick_new fall back to the old nickname so a rejected edit
                    // does not stay on screen.
                    group_MyNickTv.setText(group_mynick_old);
                    group_mynick_new = group_mynick_old;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    String errMsg_false = (String) msg.obj;
                    UIHelper.showDialog_public(FriendCircleDetail.this, getString(R.string.friend_circle_update_failed), errMsg_false, 1, "", getString(R.string.i_know), new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            if (msg.what == 1) {

                            }
                        }
                    });
                    break;
                case -1:
                    // -1 is a generic failure. obj holds an AppException when one was caught: code
                    // 500 gets a fixed server-error toast, and any other code uses the exception's
                    // own toast. With a null obj only the reset and the dismiss happen.
                    group_MyNickTv.setText(group_mynick_old);
                    group_mynick_new = group_mynick_old;
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        if (((AppException) msg.obj).getCode() == 500) {
                            ac.showToastShortCenter(getString(R.string.request_server_status_error));
                        } else {
                            ((AppException) msg.obj).makeToast(FriendCircleDetail.this);
                        }
                    }
                    break;
                case UPDATE_UI_DATA_SHOW:
                    // getRemoteData has already saved the fresh detail, so the group is reloaded
                    // from FriendGroupDB and the whole screen redrawn.
                    group = db.getFriendCircleGroup(userId, group_Id);
                    initData();
                    break;
                case UPDATE_GROUP_SHOW_TEXT:
                    Bundle data = msg.getData();
                    String showText = data.getString("showtext", "");
                    float progress = data.getFloat("progress");
                    double double_mun = progress;
                    // Progress is floored to two decimals, for example used 1 of 3 gives 33.333332
                    // and then 33.33, while used 512 of 2048 gives 25.0.
                    double progress_mun = new BigDecimal(double_mun).setScale(2, BigDecimal.ROUND_FLOOR).doubleValue();
                    if (progress_mun == 0) {
                        progress_mun = (double) 0;
                        groupProgressBarSize.setProgress(progress_mun);
                    } else {
                        groupProgressBarSize.setProgress(progress_mun);
                    }
                    spacePecentSize.setText(showText);
                    break;
                default:
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    break;
            }
        }
    };

    public void modifyMyNick(String oldfileName) {
        // Opens the nickname editor with a 40-character limit, prefilled unless the caller passed
        // the unset placeholder. A non-blank entry becomes group_mynick_new and is sent through
        // modifyGroupSetting; blank input only shows a toast. The view changes only when the
        // handler gets the success message.
        String s = oldfileName.equals(getString(R.string.group_my_nick_unset)) ? null : oldfileName;
        ShowDialog dialog = new ShowDialog(this, width, height
                , getString(R.string.group_details_i_name)
                , getString(R.string.group_group_name_max_len)
                , s, 40
                , new ShowDialog.IShowDialog() {
            @Override
            public void save(String text) {
                if (TextUtils.isEmpty(text.trim())) {
                    ac.showToastShortCenter(getString(R.string.group_nickname_is_not_embty));
                } else {
                    group_mynick_new = text;
                    modifiedType = 1;
                    modifyGroupSetting(modifiedType);
                }
            }

            @Override
            public void cancel() {
            }
        });
        dialog.Show();
    }

    private void modifyGroupSetting(int type) {
        // Sends one group setting from a worker: groupID plus the mark, isPush or identity field
        // chosen by type. On success the matching local rows are updated before 99 is posted;
        // FRIENDCIRCLE_EXIST_SERVER posts 100 with the server message; other codes and an
        // AppException post -1.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleDetail.this, getString(R.string.dialog_loading));
        mDialog.show();
        // The anonymous Runnable can read only a final copy of type.
        final int myType = type;
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> Params = new HashMap<String, Object>();
                    Params.put("groupID", group_Id);
                    if (myType == EnumType.GroupSettingType.MYNICK.value) {
                        Params.put("mark", group_mynick_new);
                    } else if (myType == EnumType.GroupSettingType.ISPUSH.value) {
                        // 消息接收方式
                        Params.put("isPush", group.getIsPush());
                    } else if (myType == EnumType.GroupSettingType.IDENTITY.value) {
                        Params.put("identity", isVisible_new);
                    }

                    Result result = BusinessClient.getBusinessClient().modifyGroupSetting(ac, Params);
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        if (myType == EnumType.GroupSettingType.MYNICK.value) {
                            db.updateGroup_MyNick(userId, group_Id, group_mynick_new);
                            groupMessageDb.updateMySendMsgMark(userId, group_Id, group_mynick_new, userId);
                        } else if (myType == EnumType.GroupSettingType.ISPUSH.value) {
                            db.updateGroup_isPush(userId, group_Id, group.getIsPush());
                            // bShowToast is set before the message is sent, so the handler already
                            // sees it when the message arrives.
                            bShowToast = true;
                        } else if (myType == EnumType.GroupSettingType.IDENTITY.value) {
                            db.updateGroup_identity(userId, group_Id, isVisible_new);
                            bShowToast = true;
                        }
                        msg.what = 99;
                        handler.sendMessage(msg);
                    } else if (result.getErrorCode().equals(UIConfig.FRIENDCIRCLE_EXIST_SERVER)) {
                        msg.what = 100;
                        msg.obj = result.getErrorMsg();
                        handler.sendMessage(msg);
                    } else {
                        msg.what = -1;
                        handler.sendMessage(msg);
                    }
                } catch (AppException e) {
                    msg.obj = e;
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /*
     * 修改群组信息
     */
    private void modifyGroupInfo(final String groupName, final String groupAvatarUrl) {
        // Uploads a new group name or a new avatar file: a null groupName leaves the name
        // unchanged and a null groupAvatarUrl sends no file. On success group_name is updated
        // before 99 is posted so the handler shows the new name; FRIENDCIRCLE_EXIST_SERVER posts
        // 100; an AppException posts -1. imageChange records whether the upload went through.
        mDialog = UIHelper.createProgressBarDialog(FriendCircleDetail.this, getString(R.string.dialog_loading));
        mDialog.show();
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> Params = new HashMap<String, Object>();
                Params.put("groupID", group_Id);
                if (groupName != null) {
                    Params.put("groupName", groupName);
                    modifiedType = EnumType.GroupSettingType.GROUP_NAME.value;
                }
                try {
                    Result result = BusinessClient.getBusinessClient().modifyGroupInfo(ac, Params, groupAvatarUrl == null ? null : new File(groupAvatarUrl));
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        if (groupName != null) {
                            group_name = groupName;
                        }
                        msg.what = 99;
                        handler.sendMessage(msg);
                        imageChange = true;
                    } else if (result.getErrorCode().equals(UIConfig.FRIENDCIRCLE_EXIST_SERVER)) {
                        msg.what = 100;
                        msg.obj = result.getErrorMsg();
                        handler.sendMessage(msg);
                        imageChange = false;
                    }
                } catch (AppException e) {
                    msg.obj = e;
                    msg.what = -1;
                    handler.sendMessage(msg);
                    imageChange = false;
                }
            }
        });

    }

    /**
     * 从本地选择或相机获取头像
     */
    private void showSelectDialog() {
        // Offers camera (index 0) and album (index 1); the choice arrives in onOtherButtonClick
        // because this activity is the sheet's listener.
        ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager());
        if (builder != null) {
            builder.setCancelButtonTitle(getString(R.string.select_picture_dialog_cancel)).setOtherButtonTitles(new String[]{getString(R.string.select_picture_dialog_by_camera), getString(R.string.select_picture_dialog_by_local)}).setCancelableOnTouchOutside(true).setListener(this).show();
        }
    }

    private void startImagePick() {
        // Opens the in-app album limited to USER_AVATAR_ONLY_ONE_PIC under request code 100; the
        // chosen paths come back in the "path" list.
        Intent intent = new Intent(this, PhotoAlbum.class);
        intent.putExtra("currentCount", AppConfig.USER_AVATAR_ONLY_ONE_PIC);
        startActivityForResult(intent, 100);
    }

    private void startActionCamera() {
        // The camera writes its photo to the file from getCameraTempFile under request code 99;
        // when storage is not mounted that Uri is null.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        startActivityForResult(intent, 99);
    }

    private Uri getCameraTempFile() {
        // The camera output path is GROUP_TEMP_DIR plus the MD5 of the account number and ".jpg",
        // so each account reuses one file. The path becomes imgCropPath and both Uri fields; when
        // external storage is not mounted a toast is shown and null returned.
        Uri cropUri = null;
        String storageState = Environment.getExternalStorageState();
        String fileUrl = AppConfig.GROUP_TEMP_DIR;

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File savedir = new File(fileUrl);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
            String cropFileName = Md5Util.MD5(ac.getEchoAccountNo()) + ".jpg";
            fileUrl += cropFileName;
            imgCropPath = fileUrl;
            cropUri = Uri.fromFile(new File(fileUrl));
            this.cropUri = cropUri;
            origUri = cropUri;

            return cropUri;
        } else {
            showShortToast(R.string.media_error_sdcard_not_ok);
            return null;
        }

    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // Both choices turn the lock-screen switch off before leaving for the camera or the album.
        switch (index) {
            case 0://camera
                ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                startActionCamera();
                break;
            case 1://photo
                ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                startImagePick();
                break;
            default:
                break;
        }
    }

    /**
     * Copy of the picked album image, set in onActivityResult and removed in onDestroy.
     */
    String PathTemp = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Avatar chain: the camera (99) or album (100) result leads to the crop screen, and the
        // crop result (98) uploads the file. A cancelled step only turns the lock-screen switch
        // off.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 99:
                    startActionCrop(origUri);// 拍照后裁剪
                    break;
                case 98:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                    // imgCropPath now holds the crop target set by getUploadTempFile; if the
                    // cropper wrote that file, it is previewed and uploaded as the new avatar.
                    File file = new File(imgCropPath);
                    if (file.exists()) {
                        imageChange = true;
                        Glide.with(ac).load(imgCropPath).transform(new GlideRoundTransform(this)).placeholder(R.drawable.app_avatar_group).into(group_ImagIv);
                        modifiedType = 4;
                        modifyGroupInfo(null, imgCropPath);
                    }
                    break;
                case 100:
                    ArrayList<String> paths = data.getStringArrayListExtra("path");
                    if (paths != null && paths.size() > 0) {
                        String path = paths.get(0);
                        if (!TextUtils.isEmpty(path)) {
                            // The first picked image is copied to a fixed temp file, and cropping
                            // starts from that copy instead of the album path.
                            PathTemp = AppConfig.GROUP_TEMP_DIR + "ImgHeadTemp/ImgHeadTemp.jpg";
                            FileUtils.DiskCopyFile(path, PathTemp);
                            Uri uriPic = Uri.fromFile(new File(PathTemp));
                            startActionCrop(uriPic);// 选图后裁剪
                        }
                    }
                    break;
                case CIRCLE_DISSOVE_OR_QUIT:
                    finish();
                    break;
            }
        } else {
            switch (requestCode) {
                case 99:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                    break;
                case 98:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                    break;
                case 100:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                    break;
            }
        }
    }

    /**
     * 裁剪图片，结果保存到 cropUri
     *
     * @param data 待裁剪图片的Uri
     */
    private void startActionCrop(Uri data) {
        // Starts the system crop action for a square 130 by 130 image, scaled up if needed,
        // written to a new temp file from getUploadTempFile under request code 98. A null Uri does
        // nothing.
        if (data != null) {
            ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(data, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUploadTempFile(data));
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 130);
            intent.putExtra("outputY", 130);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);// 去黑边
            startActivityForResult(intent, 98);
        }
    }

    private Uri getUploadTempFile(Uri uri) {
        // Names the crop output with a random UUID and the source extension: a source ending in
        // .png gives <uuid>.png, and a path with no readable extension gives .jpg. The source path
        // is first resolved as a non-standard Uri, then through the media-store helper. Sets
        // imgCropPath and cropUri, or shows a toast and returns null when storage is not mounted.
        Uri cropUri = null;
        String storageState = Environment.getExternalStorageState();
        String fileUrl = AppConfig.GROUP_TEMP_DIR;

        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File savedir = new File(fileUrl);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

            String uuid = UUID.randomUUID().toString();
            String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);

            // 如果是标准Uri
            if (StringUtils.isEmpty(thePath)) {
                thePath = ImageUtils.getAbsoluteImagePath(this, uri);
            }
            String ext = FileUtils.getFileFormat(thePath);
            ext = StringUtils.isEmpty(ext) ? "jpg" : ext;
            // 照片命名
            String cropFileName = uuid + "." + ext;
            // 裁剪头像的绝对路径
            fileUrl += cropFileName;
            imgCropPath = fileUrl;

            cropUri = Uri.fromFile(new File(fileUrl));
            this.cropUri = cropUri;

            return cropUri;
        } else {
            showShortToast(R.string.media_error_sdcard_not_ok);
            return null;
        }

    }

    public void showScannerDialog(String scannerPath) {
        // Shows the QR image in a dialog 288 dp wide, for example 864 px at density 3.0. Any touch
        // on the content or outside it closes the dialog; returning false lets the touch continue.
        final Dialog dialog = new Dialog(this, R.style.Dialog_loading);
        dialog.setCancelable(true);
        View view = LayoutInflater.from(this).inflate(R.layout.scanner_dialog, null);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_scanner);
        iv.setImageBitmap(BitmapFactory.decodeFile(scannerPath));
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (288 * getResources().getDisplayMetrics().density);
        dialogWindow.setAttributes(lp);

        dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports the result and finishes, and the key is still passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            imageChange = false;
            setResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setResult() {
        // Result extras follow the last modifiedType: a marker for an avatar change, the new
        // nickname, or the new group name. Any other type returns RESULT_OK with no extras.
        Intent intent = new Intent();
        if (modifiedType == EnumType.GroupSettingType.GROUPAVATAR.value) {
            intent.putExtra("mygroupImg", "mygroupImg");
        } else if (modifiedType == EnumType.GroupSettingType.MYNICK.value) {
            intent.putExtra("newNickName", group_mynick_new);
        } else if (modifiedType == EnumType.GroupSettingType.GROUP_NAME.value) {
            intent.putExtra("groupName", group_name);
        }
        setResult(RESULT_OK, intent);
    }

    private void checkGoupAvatar(final FriendCircleGroup group) {
        // Checks on a worker that the stored local avatar still decodes; RGB_565 with the
        // purgeable options keeps the test bitmap small. An undecodable file is deleted and
        // downloaded again with the old local path as target, and the returned path saved. The
        // test bitmap is recycled and the stream closed in every case.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                if (group.getLocalAvatar() != null) {

                    File file = new File(group.getLocalAvatar());
                    if (file.exists()) {
                        Bitmap cur_bitmap = null;
                        FileInputStream fis = null;
                        try {
                            BitmapFactory.Options opt;
                            opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.RGB_565;
                            opt.inPurgeable = true;
                            opt.inInputShareable = true;
                            fis = new FileInputStream(file);
                            cur_bitmap = BitmapFactory.decodeStream(fis, null, opt);
                            if (cur_bitmap == null) {
                                // 本地头像无法解码时重新下载
                                file.delete();

                                String localPath = AppClient.getNetFile(group.getGroupAvatar(), group.getLocalAvatar(), 1);
                                db.updateGroupImg(userId, group.getGroupID(), localPath);
                            }
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ImageUtils.recycleBitmap(cur_bitmap);
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }

        });
    }

    public void dissoveOrQuitGroupToCleanSql(long userid, long groupid) {
        // Removes local chat data for this group through CleanFriendCircleChat, passing the group
        // chat type.
        CleanFriendCircleChat.getInstance(ac).deleteAllGrouIDNotExist(userid, groupid, EnumType.CHATTYPE.GROUP.value);
    }


    private void getRemoteData() {
        // Fetches the single group detail; on success BusinessService saves it and
        // UPDATE_UI_DATA_SHOW triggers a redraw. A failed code or an AppException is dropped and
        // the current screen stays as it is.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("groupID", group_Id);
                    FriendCircleGroupList FCList = BusinessClient.getBusinessClient().getSingleFriendCircleDetailInfo(ac, params);
                    if (FCList.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        BusinessService.getBusinessService(ac).updateFriendGroupDetail(userId, FCList);
                        handler.sendEmptyMessage(UPDATE_UI_DATA_SHOW);
                    }
                } catch (AppException e) {
                }
            }
        });
    }


    /**
     * Tab that opened this screen; it is passed on to the chat screen and read by
     * setResult_quitOrKick.
     */
    private int FromTab = 0;

    public void setResult_quitOrKick() {
        // After leaving a group: opened from the contact tab, FriendCircleActivity is restarted
        // with NEW_TASK and CLEAR_TOP and the "isCircleDetails" flag; otherwise the open
        // GroupMessageDetails activity is finished through AppManager.
        if (FromTab == EnumType.InputCirCleDetailType.CONTACT_TAB.value) {
            Intent intent = new Intent(this, FriendCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isCircleDetails", true);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            AppManager.getAppManager().finishActivity(GroupMessageDetails.class);
        }
    }

    public void initializeShowTextAndProgress() {
        // The server request starts first, and the cached usage from UserDataDB is shown at once;
        // the server answer replaces it when it comes and is written back by showProgress.
        getFriendSpaceUsed();
        IntegralInfo info = userDataDb.getInviteInfo(ac.getLoginUserId());
        if (info != null) {
            showProgress(info.getFriendSpaceNowUsed(), info.getFriendSpaceMax());
        }
    }

    private void getFriendSpaceUsed() {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params_s = new HashMap<>();
                params_s.put("groupID", group_Id);
                try {
                    Result result = BusinessClient.getBusinessClient().getFriendCircleSpace(ac, params_s);
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        // The value object goes to JSON and back to a map; "used" and "total" are
                        // read as doubles and truncated, for example 1536.0 becomes 1536. Missing
                        // keys stay 0, and showProgress ignores a total of 0.
                        String json = JsonUtil.object2Json(result.getValue());
                        if (StringUtils.isNotEmpty(json)) {
                            Map<String, Object> dataMap = JsonUtil.json2Map(json);
                            long used = 0;
                            long total = 0;
                            if (dataMap.get("used") != null) {
                                double used_tmp = (double) dataMap.get("used");
                                used = (long) used_tmp;
                            }
                            if (dataMap.get("total") != null) {
                                double used_tmp = (double) dataMap.get("total");
                                total = (long) used_tmp;
                            }
                            if (used >= 0 && total >= 0) {
                                showProgress(used, total);
                            }
                        }
                    }
                } catch (AppException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void showProgress(final long used, final long total) {
        // Requires used >= 0 and total > 0, which also rules out a division by zero. Saves the
        // pair for the next cached display, formats both with UnitConversion, shortening "0.00B"
        // to "0B", and posts the "(used/total)" text with progress used/total times 100, for
        // example 256 of 1024 gives 25.
        if (used >= 0 && total > 0) {
            ThreadPoolManager.setThreadToCachePool(new Runnable() {
                @Override
                public void run() {
                    try {
                        userDataDb.updateFriendSpace(ac.getLoginUserId(), used, total);
                        String useStr = UnitConversion.getConverValue(used);
                        if (useStr.equals("0.00B")) {
                            useStr = "0B";
                        }
                        String freeStr = UnitConversion.getConverValue(total);
                        String showString = "(" + useStr + "/" + freeStr + ")";
                        float progress = ((float) used / (float) total) * 100;
                        Bundle data = new Bundle();
                        data.putString("showtext", showString);
                        data.putFloat("progress", progress);
                        Message msg = handler.obtainMessage(UPDATE_GROUP_SHOW_TEXT);
                        msg.setData(data);
                        msg.sendToTarget();
                    } catch (Exception e) {
                        // An exception posts -1 with no obj, so the handler only resets the
                        // nickname view and dismisses the dialog.
                        Message msg = handler.obtainMessage(-1);
                        msg.sendToTarget();
                    }
                }
            });
        }
    }

    public void getMemberImg(final FriendCircleUserList list, final String dir) {
        // Downloads member avatars through GetImageFileResource. Start handles only users whose
        // isDelete is 1 and also updates the head path on their messages; updateSql stores each
        // downloaded file path in FriendMemberDB. Errors and completion are ignored.
        final GetImageFileResource getImage = new GetImageFileResource(dir);
        GetImageFileResource.IGetHeadPortrait head = null;
        final GroupMessageDb groupMessageDb = new GroupMessageDb(ac);
        head = new GetImageFileResource.IGetHeadPortrait() {
            @Override
            public void Start() {
                if (list != null) {
                    List<FriendCircleUser> users = list.getUserList();
                    if (users != null && users.size() > 0) {
                        for (FriendCircleUser user : users) {
                            if (user.getIsDelete() == 1) {
                                getImage.getSingle(user.getAccountAvatar(), user.getLocalAvatar(), user.getAccountID());
                                groupMessageDb.updateMyFriendMemberMsgHeadPath(userId, user.getAccountID(), user.getAccountAvatar());
                            }
                        }
                    }
                }
            }

            @Override
            public void updateSql(long id, String filePath) {
                friendMemberDB.updateMemberImg(userId, id, filePath);
            }

            @Override
            public void getErrorInfo(String e) {
            }

            @Override
            public void complete() {
            }
        };
        getImage.setHeadInterFace(head);
        getImage.getStartImageFiles();
    }

    public boolean isPush(int isPush) {
        // Maps the stored push value to the toggle state: only FriendCirclePush.YES is on.
        if (isPush == EnumType.FriendCirclePush.YES.value) {
            return true;
        } else {
            return false;
        }
    }

    public int isPush(boolean isPush) {
        // Reverse mapping, used when the push toggle changes.
        return isPush ? EnumType.FriendCirclePush.YES.value : EnumType.FriendCirclePush.NO.value;
    }
}
