/*
 * Shows one contact's profile screen. It reads the friend id, contact id and origin screen from
 * the launching intent, then loads the user info on a background thread and renders the avatar,
 * names, phone number and an "invisible to guest" toggle. Each background task reports to a
 * UI-thread handler through a Message whose what code means 1 start (show progress), 99 success,
 * 100 server refusal with its message, or -1 exception. The shared userInfo bean, mDialog and the
 * mark-name fields tie the load, edit, delete and return flows together. A mark name edited in
 * EditMarkName is handed back to the caller through returnMarkName when the screen closes.
 */
package com.dortarex.mixin.app.ui.contact;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.ChatRecordMsgDetail;
import com.dortarex.mixin.app.ui.message.EditMarkName;
import com.dortarex.mixin.app.ui.message.MessageDetails;
import com.dortarex.mixin.app.ui.message.ShowBigPicture_;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.ControlVersion;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.contact_details)
public class ContactDetails extends BaseActivity {
    private final String TAG = "ContactDetails";
    @ViewById(R.id.tv_title_prompt)
    protected TextView titleTv;
    @ViewById(R.id.btn_back_btn)
    protected Button backBt;
    @ViewById(R.id.pb_head_progress)
    protected ProgressBar headBar;
    @ViewById(R.id.iv_contact_details_avatar)
    protected ImageView avatarIv;
    /**
     * Despite the name, this is the LinearLayout row bound to ll_contact_details_user, which is
     * also a click target that opens the mark-name editor.
     */
    @ViewById(R.id.ll_contact_details_user)
    protected LinearLayout markNameIv;
    @ViewById(R.id.tv_contact_details_mark_name)
    protected TextView markNameTv;
    @ViewById(R.id.tv_contact_details_nicheng)
    protected TextView niChengTv;
    @ViewById(R.id.tv_contact_details_nick_name)
    protected TextView nickNameTv;
    @ViewById(R.id.tv_contact_details_mobile)
    protected TextView mobileTv;
    @ViewById(R.id.iv_contact_details_call_phone)
    protected ImageView callPhoneIv;
    @ViewById(R.id.bt_contact_details_send_message)
    protected Button sendMessageBt;
    @ViewById(R.id.bt_contact_details_delete_friend)
    protected Button deleteFriendBt;

    /**
     * Taken from ac in init; the background calls send it to PersonalService and BusinessService
     * as the owner of the local data.
     */
    private long loginUserId;
    /**
     * Read from the "userId" extra; it stays 0 when that extra is absent.
     */
    private long friendId;
    /**
     * Read from the "contactId" extra; it is used only when editing the mark name and when
     * deleting the local contact.
     */
    private long contactId;
    /**
     * Starts as an empty bean so the avatar click and onActivityResult can dereference it before
     * loading ends; a successful load replaces it with whatever getUserInfo returns, which
     * showUserInfoData checks for null.
     */
    private UserBean userInfo = new UserBean();
    /**
     * Shared by the edit-view and delete flows: it is created on what 1 and dismissed on any
     * result code.
     */
    private Dialog mDialog;
    /**
     * True when friendId equals AppConfig.ASSISTANT_USER_ID. It hides the delete button, blocks
     * mark-name editing and skips the server call in goToEditView.
     */
    private boolean isAssistant = false;//是否是小助手

    @ViewById(R.id.tv_contact_details_mobile_line)
    protected TextView mobileLineTv;
    @ViewById(R.id.fl_contact_details_phone)
    protected FrameLayout phoneFl;
    @ViewById(R.id.tv_dis_can_see_line)
    protected TextView canSeeLineTv;
    @ViewById(R.id.fl_dis_can_see)
    protected FrameLayout disCanSeeFl;
    @ViewById(R.id.sb_contact_details_invisible_to_guest)
    protected ToggleButton disCanSeeSb;
    /**
     * Looked up by hand in initView rather than injected.
     */
    Button chatRecord;//聊天记录

    /**
     * Request code for EditMarkName, matched again in onActivityResult.
     */
    private final int EDIT_MARK_NAME = 1;
    /**
     * Holds the mark name if one is set, otherwise the second name or nickname; it stays empty
     * until showUserInfoData has run.
     */
    private String markName_display = "";//显示用的备注名
    /**
     * Stays -1 without a "from" extra; it is compared with the MessageDetails ordinal when sending
     * a message.
     */
    public int startActivityFrom = -1;//打开本界面的来源界面
    /**
     * Stays null until EditMarkName returns a name.
     */
    private String markNameReturn = null;

    @AfterViews
    void init() {
        titleTv.setText(R.string.contact_details);
        if (getIntent().hasExtra("userId")) {
            this.friendId = getIntent().getExtras().getLong("userId");
            isAssistant = (friendId == AppConfig.ASSISTANT_USER_ID);
            if (isAssistant) {
                findViewById(R.id.bt_contact_details_delete_friend).setVisibility(View.GONE);
                findViewById(R.id.contact_introduction).setVisibility(View.VISIBLE);
            }
        }
        if (getIntent().hasExtra("contactId")) {
            this.contactId = getIntent().getExtras().getLong("contactId");
        }
        if (getIntent().hasExtra("from")) {
            startActivityFrom = getIntent().getExtras().getInt("from");
        }
        this.loginUserId = ac.getLoginUserId();
        // The toggle row is shown only for a BASE_PASSWORD login and hidden for DISGUISE_PASSWORD;
        // any other type leaves the layout's default visibility.
        if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
            disCanSeeFl.setVisibility(View.VISIBLE);
            canSeeLineTv.setVisibility(View.VISIBLE);
        } else if (ac.getLoginPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
            disCanSeeFl.setVisibility(View.GONE);
            canSeeLineTv.setVisibility(View.GONE);
        }
        initView();
        // Action 1 triggers a first load and then a refresh load.
        goToGetUserInfo(1);
        // 添加Activity到堆栈
        AppManager.getAppManager().addActivity(this);
        // Reads the avatar from the current userInfo at click time, so a click before loading ends
        // passes the empty bean's avatar.
        avatarIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = userInfo.getAvatar();
                Intent PhotoIntent = new Intent(ContactDetails.this, ShowBigPicture_.class);
                PhotoIntent.putExtra("DefaultImgRes", R.drawable.app_avatar_default);
                PhotoIntent.putExtra("HeadLocapath", result);
                PhotoIntent.putExtra("isAssistant", isAssistant);
                startActivity(PhotoIntent);
            }
        });
    }

    void initView() {
        chatRecord = (Button) findViewById(R.id.bt_contact_details_chat_record);
        chatRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The VIP flag is read from the local database on every click; users who are not
                // VIP get a prompt dialog instead of the chat record.
                UserDataDB db = new UserDataDB(ac);
                boolean isVip = db.getIsVip(ac.getLoginUserId());
                if (!isVip) {
                    UIHelper.showDialog(ac, "", getString(R.string.prompt_vip_function), 1, null);
                } else {
                    Intent chatRecord = new Intent(ContactDetails.this, ChatRecordMsgDetail.class);
                    Bundle params = new Bundle();
                    params.putString("markName", markName_display);
                    params.putLong("friendId", friendId);
                    chatRecord.putExtras(params);
                    ContactDetails.this.startActivity(chatRecord);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }

            }
        });

    }

    /**
     * Checked means BASE_PASSWORD and unchecked means DISGUISE_PASSWORD. The listener is attached
     * only at the end of showUserInfoData, so the first programmatic setChecked there sends
     * nothing to the server.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sb_contact_details_invisible_to_guest:
                    if (isChecked == true) {
                        goToEditView(EnumType.PasswordType.BASE_PASSWORD.value);
                    } else {
                        goToEditView(EnumType.PasswordType.DISGUISE_PASSWORD.value);
                    }
                    break;
            }

        }
    };

    /**
     * The toggle id is bound here but has no case and falls to default; its changes are handled by
     * onCheckedChangeListener.
     */
    @Click({R.id.btn_back_btn, R.id.ll_contact_details_user, R.id.iv_contact_details_call_phone,
            R.id.bt_contact_details_delete_friend, R.id.bt_contact_details_send_message,
            R.id.sb_contact_details_invisible_to_guest})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_contact_details_send_message: {
                // When the screen was opened from MessageDetails, it returns to that screen with
                // the mark name instead of opening a second one.
                if (startActivityFrom == EnumType.StartActivityFrom.MessageDetails.ordinal()) {
                    returnMarkName();
                    finish();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putLong("friendId", friendId);
                bundle.putString("markName", markName_display);
                startActivity(AnnotationUtil.get(MessageDetails.class), bundle);
                break;
            }
            case R.id.bt_contact_details_delete_friend:
                showDelateDialog();
                break;
            case R.id.btn_back_btn:
                returnMarkName();
                finish();
                break;
            case R.id.iv_contact_details_call_phone:
                // Uses the number as stored in userInfo, which showUserInfoData may already have
                // replaced with its decrypted form.
                UIHelper.gotoCallPhone(this, userInfo.getMobileNo());
                break;
            case R.id.ll_contact_details_user:
                // The assistant's mark name cannot be edited, so only a toast is shown.
                if (!isAssistant) {
                    Intent intent = new Intent(this, AnnotationUtil.get(EditMarkName.class));
                    intent.putExtra("markName", userInfo.getMarkName());
                    intent.putExtra("contactId", contactId);
                    startActivityForResult(intent, EDIT_MARK_NAME);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    showShortToast(R.string.assistant_cannot_modify);
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private void showDelateDialog() {
        String sBeizhu = userInfo.getMarkName();
        String sNiCheng = userInfo.getNiCheng();
        if (TextUtils.isEmpty(sNiCheng)) {
            sNiCheng = userInfo.getNickName();
        }
        final String msgName;
        // The dialog names the contact by mark name, falling back to the second name and then the
        // nickname when none is set.
        if (TextUtils.isEmpty(sBeizhu)) {
            msgName = sNiCheng;
        } else {
            msgName = sBeizhu;
        }
        String message = getString(R.string.contact_details_delete_friend_dialog_promtp, msgName);
        // Dialog type 2 reports through this handler; only what 1 starts goToDeleteFriend, and any
        // other code does nothing.
        UIHelper.showDialog(this, getString(R.string.dialog_title), message, 2, new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                if (msg.what == 1) {
                    goToDeleteFriend(friendId);
                }
            }
        });

    }

    /**
     * Action 1 loads with isRefresh false and then calls itself with action 2, which loads with
     * isRefresh true and stops. Trace: goToGetUserInfo(1) loads, handles the result, then
     * goToGetUserInfo(2) loads, handles the result and ends. Any other action value gives a single
     * load without refresh.
     */
    @Background
    protected void goToGetUserInfo(int action) {
        Message msg = Message.obtain();
        // The value 1 is always overwritten with 99 or -1 before handleUserInfo, so the handler
        // receives only those two codes from here.
        msg.what = 1;
        boolean isRefresh = false;
        if (action == 2) {
            isRefresh = true;
        }
        try {
            // If this throws, userInfo keeps its previous value.
            userInfo = PersonalService.getPersonalService(ac).getUserInfo(loginUserId, friendId, isRefresh);
            msg.what = 99;
        } catch (Exception e) {
            msg.what = -1;
            msg.obj = e;
            LogUtil.e(TAG, e.toString());
        }
        handleUserInfo(msg);
        if (action == 1) {
            goToGetUserInfo(2);
        }
    }

    /**
     * Runs on the UI thread. The -1 case casts the Message object to AppException; any other
     * exception type fails the cast, which is caught and logged, so no toast appears.
     */
    @UiThread
    protected void handleUserInfo(Message msg) {
        switch (msg.what) {
            case -1:
                headBar.setVisibility(View.GONE);
                try {
                    ((AppException) msg.obj).makeToast(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
                break;
            case 1:
                headBar.setVisibility(View.VISIBLE);
                break;
            case 99:
                headBar.setVisibility(View.GONE);
                showUserInfoData();
                break;
            default:
                break;
        }
    }

    /**
     * The identity is a PasswordType value. For the assistant, the server is skipped and success
     * is reported at once, so only the local store is updated. For anyone else, the progress
     * dialog is shown (what 1), then editView is called with friendID and identity. A success code
     * gives 99, any other or null code gives 100 with the server message, and an exception gives
     * -1. Codes 99 and 100 carry the identity in arg1.
     */
    @Background
    protected void goToEditView(int identity) {
        if (isAssistant) {
            Message msg = Message.obtain();
            msg.what = 99;
            msg.arg1 = identity;
            handleEditView(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = 1;
            handleEditView(msg);
            // A fresh Message is needed because the previous one was already queued for the UI
            // thread; changing it would change what the handler sees.
            msg = Message.obtain();
            try {
                Result result = null;
                Map<String, Object> params = new HashMap<String, Object>();
                String paramsKey1 = "friendID";
                params.put(paramsKey1, friendId);
                params.put("identity", identity);
                result = BusinessClient.getBusinessClient().editView(ac, params);
                String key = result.getErrorCode();
                // A null error code is treated the same as a refusal.
                if (key != null) {
                    if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                        msg.what = 99;
                        msg.arg1 = identity;
                        handleEditView(msg);
                    } else {
                        msg.what = 100;
                        msg.obj = result.getErrorMsg();
                        msg.arg1 = identity;
                        handleEditView(msg);
                    }
                } else {
                    msg.what = 100;
                    msg.obj = result.getErrorMsg();
                    msg.arg1 = identity;
                    handleEditView(msg);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
                msg.what = -1;
                msg.obj = e;
                handleEditView(msg);
            }
        }
    }

    /**
     * Runs on the UI thread and shares mDialog with the delete flow.
     */
    @UiThread
    protected void handleEditView(Message msg) {
        switch (msg.what) {
            case 1:
                mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
                mDialog.show();
                break;
            case -1:
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                try {
                    ((AppException) msg.obj).makeToast(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
                break;
            case 100:
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                showMessage(String.valueOf(msg.obj));
                // The listener is detached while reverting, so the revert does not send a second
                // request.
                disCanSeeSb.setOnCheckedChangeListener(null);
                // Undoes the user's switch. Example: switching on sends BASE_PASSWORD; if the
                // server refuses, arg1 equals BASE_PASSWORD and the toggle is set back to
                // unchecked.
                disCanSeeSb.setChecked(msg.arg1 != EnumType.PasswordType.BASE_PASSWORD.value);
                disCanSeeSb.setOnCheckedChangeListener(onCheckedChangeListener);
                break;
            case 99:
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                int identity = msg.arg1;
                showShortToast(R.string.update_comm_password_confim_success_toast);
                // The local store is updated only after the server accepted the change, or at once
                // for the assistant.
                BusinessService.getBusinessService(ac).editView(loginUserId, friendId, identity);
                break;
            default:
                break;
        }
    }

    /**
     * Called on the UI thread after each successful load and after the mark name is edited. Avatar
     * precedence is a non-blank local path first, then the avatar string.
     */
    private void showUserInfoData() {
        if (userInfo != null) {
            // 优先使用本地头像文件
            if (userInfo.getHeadLocalPath() != null && !"".equals(userInfo.getHeadLocalPath().trim())) {
                Glide.with(ac)
                        .load(userInfo.getHeadLocalPath())
                        .transform(new GlideRoundTransform(this))
                        .error(R.drawable.app_avatar_default)
                        .into(avatarIv);
            } else {
                String str = userInfo.getAvatar();
                // 判断头像是本地资源图片还是网络图片
                if (str.contains("drawable") && !str.contains("http")) {
                    String drawable = str.replace("drawable://", "");
                    int id = Integer.parseInt(drawable);
                    Glide.with(ac)
                            .load(id)
                            .into(avatarIv);
                } else {
                    Glide.with(ac)
                            .load(ControlVersion.getHttpHeaderAddress(str))
                            .transform(new GlideRoundTransform(this))
                            .placeholder(R.drawable.app_avatar_default)
                            .error(R.drawable.app_avatar_default)
                            .into(avatarIv);
                }
            }
            String beizhu = userInfo.getMarkName();
            String nicName = userInfo.getNickName();
            String nicheng = userInfo.getNiCheng();
            if (TextUtils.isEmpty(nicheng)) {
                nicheng = userInfo.getNickName();
            }
            // With a mark name, the mark name is the title and the second name appears below it;
            // without one, the second name (or nickname) becomes the title and that line is
            // hidden.
            if (!TextUtils.isEmpty(beizhu)) {
                markNameTv.setText(beizhu);
                niChengTv.setVisibility(View.VISIBLE);
                niChengTv.setText(getString(R.string.contact_details_nicheng_promtp, nicheng));

            } else {
                niChengTv.setText("");
                niChengTv.setVisibility(View.GONE);
                markNameTv.setText(nicheng);
            }
            if (!TextUtils.isEmpty(nicName)) {
                nickNameTv.setText(getString(R.string.contact_details_nick_name_promtp, nicName));
            } else {
                nickNameTv.setVisibility(View.GONE);
            }
            // Same precedence as the delete dialog, so both screens opened from here get the same
            // display name.
            String sNiCheng = nicheng;
            String sBeizhu = beizhu;
            if (TextUtils.isEmpty(sBeizhu)) {
                markName_display = sNiCheng;
            } else {
                markName_display = sBeizhu;
            }
            String mobile = userInfo.getMobileNo();
            if (!TextUtils.isEmpty(mobile)) {
                // 长度超过16的号码为加密后的密文
                if (mobile.length() > 16) {
                    try {
                        mobile = AESFileUtils.decryptText(mobile, com.dortarex.mixin.app.AppConfig.APP_ENCRYPTO_KEY);
                        // The decrypted number is written back, so the call button dials it and a
                        // later re-render sees at most 16 characters and does not decrypt again.
                        // If decryption throws, the ciphertext stays and is displayed.
                        userInfo.setMobileNo(mobile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Decryption can yield an empty string, which hides the phone row.
                if (!TextUtils.isEmpty(mobile)) {
                    phoneFl.setVisibility(View.VISIBLE);
                    mobileLineTv.setVisibility(View.VISIBLE);
                    mobileTv.setText(getString(R.string.contact_details_mobile_promtp, mobile));
                } else {
                    phoneFl.setVisibility(View.GONE);
                    mobileLineTv.setVisibility(View.GONE);
                }
            } else {
                phoneFl.setVisibility(View.GONE);
                mobileLineTv.setVisibility(View.GONE);
            }
            // Identity values other than the two password types leave the toggle as it was.
            int identity = userInfo.getIdentity();
            if (EnumType.PasswordType.BASE_PASSWORD.value == identity) {
                disCanSeeSb.setChecked(true);
            } else if (EnumType.PasswordType.DISGUISE_PASSWORD.value == identity) {
                disCanSeeSb.setChecked(false);
            }
            disCanSeeSb.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * Shows progress first, then deletes on the server with friendID. A success code gives 99, any
     * other or null code gives 100 with the message, and an AppException gives -1. Other exception
     * types are not caught here.
     */
    @Background
    protected void goToDeleteFriend(long id) {
        Message msg = Message.obtain();
        msg.what = 1;
        handleDeleteFriend(msg);
        msg = Message.obtain();
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            String paramKey1 = "friendID";
            params.put(paramKey1, id);
            Result result = BusinessClient.getBusinessClient().deleteFriend(ac, params);
            String key = result.getErrorCode();
            if (key != null) {
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    msg.what = 99;
                } else {
                    msg.what = 100;
                    msg.obj = result.getErrorMsg();
                }
            } else {
                msg.what = 100;
                msg.obj = result.getErrorMsg();
            }
        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
        }
        handleDeleteFriend(msg);

    }

    /**
     * On success, deletes the messages with DeleteType.EACH_OTHER, then the local contact,
     * refreshes the chat list and closes the screen. Failures only dismiss the dialog and report
     * the error.
     */
    @UiThread
    void handleDeleteFriend(Message msg) {
        if (msg.what == 1) {
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
        } else if (msg.what == 99) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("friendId", String.valueOf(friendId));
            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.EACH_OTHER.value);
            BusinessService.getBusinessService(ac).deleteContactByContactId(loginUserId, friendId, contactId);
            UIHelper.startRefreshChatList(ac);
            showShortToast(R.string.contact_details_delete_friend_success);
            finish();
        } else if (msg.what == 100) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showMessage(String.valueOf(msg.obj));
        } else if (msg.what == -1) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            try {
                ((AppException) msg.obj).makeToast(this);
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
        }
    }

    /**
     * Needs RESULT_OK, the EDIT_MARK_NAME request code and a "markName" extra. The name is kept
     * for returnMarkName, stored in the bean and re-rendered, which also refreshes
     * markName_display.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == EDIT_MARK_NAME && data.hasExtra("markName")) {
            markNameReturn = data.getExtras().getString("markName");
            userInfo.setMarkName(markNameReturn);
            showUserInfoData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Behaves like the back button, so the caller gets the edited mark name either way.
     */
    @Override
    public void onBackPressed() {
        returnMarkName();
        finish();
    }

    /**
     * Always sets RESULT_OK. The extra is added only for a non-empty returned name; for example, a
     * cleared mark name comes back as "" and the caller receives no "markName" extra.
     */
    public void returnMarkName() {
        Intent intent = new Intent();
        if (markNameReturn != null && !markNameReturn.isEmpty()) {
            intent.putExtra("markName", markNameReturn);
        }
        setResult(RESULT_OK, intent);
    }
}
