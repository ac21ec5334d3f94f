/*
 * Shows one friend's profile and lets the user message, call or delete that friend, or switch
 * whether the friend can see the disguise password. Server work runs in @Background methods, which
 * pass a Message to a matching @UiThread handler. The what codes are 1 for loading, 99 for
 * success, 100 for a server error code and -1 for an exception. The background load replaces
 * userInfo, which the UI methods then read. mDialog is shared by the edit and delete flows: case 1
 * creates it and later cases dismiss it.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dortarex.mixin.app.AppException;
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
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.widget.SwitchButton;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 联系人详情
 * <p>
 * 类功能描述：该类用于显示联系人详情界面
 */
@EActivity(R.layout.contact_details)
public class ContactDetails extends BaseActivity {

    private final String TAG = "ContactDetails";
    /** 标题：自定义的控件 */
    @ViewById(R.id.tv_title_promtp)
    TextView titleTv;
    /** 返回按钮 */
    @ViewById(R.id.btn_back_btn)
    Button backBt;
    /** 点击发送消息按钮跳到对话界面 */
    @ViewById(R.id.bt_contact_details_send_message)
    Button sendMessageBt;
    /** 好友的id */
    private long friendId;
    /** 好友的头像 */
    @ViewById(R.id.iv_contact_details_avatar)
    ImageView avatarIv;
    /** 好友的昵称 */
    @ViewById(R.id.tv_contact_details_nicheng)
    TextView niChengTv;
    /** 好友的登录昵称 */
    @ViewById(R.id.tv_contact_details_nick_name)
    TextView nickNameTv;
    /** 好友的手机号 */
    @ViewById(R.id.tv_contact_details_mobile)
    TextView mobileTv;
    /** 好友手机号所在的布局 */
    @ViewById(R.id.fl_contact_details_phone)
    FrameLayout phoneFl;
    /** 点击给该好友打电话的按钮 */
    @ViewById(R.id.iv_contact_details_call_phone)
    ImageView callPhoneIv;
    /** 点击删除联系人的按钮 */
    @ViewById(R.id.bt_contact_details_delete_friend)
    Button deleteFriendBt;
    /** 数据加载中的进度条 */
    @ViewById(R.id.pb_head_progress)
    ProgressBar headBar;
    /** 伪密码可见设置的分隔线 */
    @ViewById(R.id.tv_dis_can_see_line)
    TextView canSeeLineTv;
    /** 联系人详情中的可以让该联系人看到伪密码的开关 */
    @ViewById(R.id.sb_contact_details_dispassword_can_see)
    SwitchButton disCanSeeSb;
    /** 联系人详情中的手机号码分隔线 */
    @ViewById(R.id.tv_contact_details_mobile_line)
    TextView mobileLineTv;
    /** 伪密码可见开关所在的布局 */
    @ViewById(R.id.fl_dis_can_see)
    FrameLayout disCanSeeFl;
    /** 登录者的id */
    private long loginUserId;
    /** 好友的用户信息 */
    private UserBean userInfo = new UserBean();
    /** 当前联系人的ContactId */
    private long contactId;

    /**
     * Progress dialog set by case 1 of handleEditView or handleDeleteFriend; the later cases check
     * it for null before dismissing it.
     */
    private Dialog mDialog;

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    @AfterViews
    void init() {
        titleTv.setText(R.string.contact_details);
        imageLoader = ImageLoader.getInstance();
        // Loading, empty-URI and failure drawables are placeholders for the avatar; corner radius
        // 15 is passed to RoundedBitmapDisplayer, and RGB_565 stores 2 bytes per pixel rather than
        // the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.app_avatar_loading)// 加载图片时显示
                .showImageForEmptyUri(R.drawable.app_avatar_default)// 空uri时显示
                .showImageOnFail(R.drawable.app_avatar_error).cacheInMemory(true)// 设置为true时,图片存入内存缓存
                .cacheOnDisk(true)// 设置为true时，图片存入硬盘缓存
                .considerExifParams(true)
                .displayer(
                        new RoundedBitmapDisplayer(15))
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // If an extra is absent, friendId or contactId keeps its default of 0, and every later
        // request uses that 0.
        if (getIntent().hasExtra("userId")) {
            friendId = getIntent().getExtras().getLong("userId");
        }
        if (getIntent().hasExtra("contactId")) {
            contactId = getIntent().getExtras().getLong("contactId");
        }
        loginUserId = ac.getLoginUserId();
        // Only the two known password types change visibility; any other login type leaves the
        // switch row as the layout defines it.
        if (ac.getLoginPasswordType() == EnumType.PasswordType.BASE_PASSWORD.value) {
            disCanSeeFl.setVisibility(View.VISIBLE);
            canSeeLineTv.setVisibility(View.VISIBLE);
        } else if (ac.getLoginPasswordType() == EnumType.PasswordType.DISGUISE_PASSWORD.value) {
            disCanSeeFl.setVisibility(View.GONE);
            canSeeLineTv.setVisibility(View.GONE);
        }
        // 1：先快速加载，随后再以2刷新一次
        goToGetUserInfo(1);
    }

    /**
     * 描述：activity的点击事件的处理
     * 
     * @param v
     */
    @Click({ R.id.btn_back_btn, R.id.iv_contact_details_call_phone, R.id.bt_contact_details_delete_friend,
            R.id.bt_contact_details_send_message })
    void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back_btn:// 返回
            finish();
            break;
        case R.id.bt_contact_details_send_message:// 发消息
            // The friend is passed on under the key "friendId".
            Bundle bundle = new Bundle();
            bundle.putLong("friendId", friendId);
            startActivity(AnnotationUtil.get(MessageDetails.class), bundle);
            break;
        case R.id.iv_contact_details_call_phone:// 拨打手机
            UIHelper.gotoCallPhone(this, userInfo.getMobileNo());
            break;
        case R.id.bt_contact_details_delete_friend:// 删除联系人
            showDelateDialog();
            break;
        }
    }

    /**
     * 描述：显示删除联系人时的确认删除对话框
     */
    @SuppressLint("HandlerLeak")
    private void showDelateDialog() {
        // Uses the display name and falls back to the login nickname when it is empty, for the
        // confirmation text.
        String niCheng = userInfo.getNiCheng();
        if (TextUtils.isEmpty(niCheng)) {
            niCheng = userInfo.getNickName();
        }
        String message = getString(R.string.contact_details_delete_friend_dialog_promtp, niCheng);
        UIHelper.showDialog(this, getString(R.string.dialog_title), message, 2,
                new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        // Only what == 1 (confirm) starts deletion; any other code from the dialog
                        // is ignored.
                        switch (msg.what) {
                        case 1:// 确定删除
                            goToDeleteFriend(friendId);
                            break;
                        }
                    }
                });
    }

    /**
     * 描述：获取好友的用户信息
     * 
     * @param action 1：快速加载，2：刷新
     */
    @Background
    protected void goToGetUserInfo(int action) {
        // Starts as 1 but is always replaced by 99 or -1 before handleUserInfo runs.
        Message msg = Message.obtain();
        msg.what = 1;
        boolean isRefresh = false;
        // Action 1 requests without refresh and action 2 with refresh; any other value also means
        // no refresh and no follow-up load.
        if (action == 2) {
            isRefresh = true;
        }
        try {
            // The result is written on the background thread and read later on the UI thread by
            // showUserInfoData; a null result is handled there.
            userInfo = PersonalService.getPersonalService(ac).getUserInfo(loginUserId, friendId, isRefresh);
            msg.what = 99;
        } catch (Exception e) {
            msg.what = -1;
            msg.obj = e;
            LogUtil.e(TAG, e.toString());
        }
        handleUserInfo(msg);
        // Chains exactly one second load: action 1 triggers action 2, and action 2 triggers
        // nothing. The refresh runs even if the first load failed, so the screen may update twice.
        if (action == 1) {
            goToGetUserInfo(2);
        }
    }

    /**
     * 描述：处理用户数据
     * 
     * @param msg
     */
    @UiThread
    protected void handleUserInfo(Message msg) {
        switch (msg.what) {
        case 1:
            headBar.setVisibility(View.VISIBLE);
            break;
        case 99:
            headBar.setVisibility(View.GONE);
            showUserInfoData();
            break;
        // obj holds whatever exception was caught, so a type other than AppException makes the
        // cast throw; that is caught and only logged, with no toast.
        case -1:
            headBar.setVisibility(View.GONE);
            try {
                ((AppException) msg.obj).makeToast(this);
            } catch (Exception e1) {
                LogUtil.e(TAG, e1.toString());
            }
            break;
        }
    }

    /**
     * 描述：向服务器提交该联系人是否可见伪密码的设置
     * 
     * @param identity
     */
    @Background
    protected void goToEditView(int identity) {
        Message msg = Message.obtain();
        // Shows the progress dialog before the request starts.
        msg.what = 1;
        handleEditView(msg);
        // A new Message is obtained because the first one was handed to the UI thread and may not
        // have been read yet; reusing it could change what the handler sees.
        msg = Message.obtain();
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // The server expects the key "friendID" with a capital ID, plus the requested password
            // type as "identity".
            params.put("friendID", friendId);
            params.put("identity", identity);
            Result result = BusinessClient.getBusinessClient().editView(ac, params);
            String key = result.getErrorCode();
            // Error code "0" means success. Any other code, or none, goes to case 100 along with
            // the server message.
            if (key != null) {
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    msg.what = 99;
                    // arg1 carries the requested type to the handler; on failure it is used to
                    // undo the switch.
                    msg.arg1 = identity;
                    handleEditView(msg);
                } else {
                    msg.what = 100;
                    msg.arg1 = identity;
                    msg.obj = result.getErrorMsg();
                    handleEditView(msg);
                }
            } else {
                msg.what = 100;
                msg.arg1 = identity;
                msg.obj = result.getErrorMsg();
                handleEditView(msg);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleEditView(msg);
        }
    }

    /**
     * 描述：处理修改伪密码可见后，取得的结果
     * 
     * @param msg
     */
    @UiThread
    protected void handleEditView(Message msg) {
        switch (msg.what) {
        case 1:
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
            break;
        case 99:
            if (mDialog != null) {
                mDialog.dismiss();
            }
            int identity = msg.arg1;
            showShortToast(R.string.update_comm_password_confim_success_toast);
            // Saves the new visibility locally only after the server has accepted it, so local
            // state follows the server.
            BusinessService.getBusinessService(ac).editView(loginUserId, friendId, identity);
            break;
        case 100:
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The listener is removed before setChecked so the revert does not fire
            // onCheckedChanged and send another request.
            disCanSeeSb.setOnCheckedChangeListener(null);
            // Restores the state from before the toggle. For example, turning the switch on
            // requests DISGUISE_PASSWORD; if that fails, the comparison is false and the switch
            // goes back off. A failed BASE_PASSWORD request sets it back on.
            disCanSeeSb.setChecked(msg.arg1 != EnumType.PasswordType.DISGUISE_PASSWORD.value);
            disCanSeeSb.setOnCheckedChangeListener(onCheckedChangeListener);
            // String.valueOf turns a null server message into the text "null".
            showMessage(String.valueOf(msg.obj));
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
        }
    }

    /**
     * 描述：当取得用户信息后，显示用户信息，如：头像、昵称、手机号、伪密码可见开关等
     */
    private void showUserInfoData() {
        // Skips all rendering when the service returned no user, leaving the views as they were.
        if (userInfo != null) {
            // A null or empty avatar URI shows the default drawable set in options.
            imageLoader.displayImage(userInfo.getAvatar(), avatarIv, options);
            String niCheng = userInfo.getNiCheng();
            if (!TextUtils.isEmpty(niCheng)) {
                niChengTv.setVisibility(View.VISIBLE);
                niChengTv.setText(niCheng);
            } else {
                niChengTv.setVisibility(View.GONE);
            }
            String nicName = userInfo.getNickName();
            if (!TextUtils.isEmpty(nicName)) {
                nickNameTv.setVisibility(View.VISIBLE);
                nickNameTv.setText(getString(R.string.contact_details_nick_name_promtp, nicName));
            } else {
                nickNameTv.setVisibility(View.GONE);
            }
            String mobile = userInfo.getMobileNo();
            // The phone row and its divider are shown or hidden together, so no stray line stays
            // when there is no number.
            if (!TextUtils.isEmpty(mobile)) {
                phoneFl.setVisibility(View.VISIBLE);
                mobileLineTv.setVisibility(View.VISIBLE);
                mobileTv.setText(getString(R.string.contact_details_mobile_promtp, mobile));
            } else {
                phoneFl.setVisibility(View.GONE);
                mobileLineTv.setVisibility(View.GONE);
            }
            int identity = userInfo.getIdentity();
            // In this class the listener is attached only here and in the failure branch of
            // handleEditView. Until the first successful load, moving the switch sends no request,
            // and showing server data never sends one.
            disCanSeeSb.setOnCheckedChangeListener(null);
            // BASE_PASSWORD shows the switch off and DISGUISE_PASSWORD shows it on, the same
            // mapping the listener uses in reverse. Any other value leaves the switch unchanged.
            if (EnumType.PasswordType.BASE_PASSWORD.value == identity) {
                disCanSeeSb.setChecked(false);
            } else if (EnumType.PasswordType.DISGUISE_PASSWORD.value == identity) {
                disCanSeeSb.setChecked(true);
            }
            disCanSeeSb.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * 描述：处理伪密码可见开关的切换
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The id check limits the handler to the password-visibility switch, even if another
            // view gets this listener.
            switch (buttonView.getId()) {
            case R.id.sb_contact_details_dispassword_can_see:
                // Checked sends DISGUISE_PASSWORD (friend can see it) and unchecked sends
                // BASE_PASSWORD. The request runs in the background and the switch already shows
                // the new state.
                if (isChecked) {
                    goToEditView(EnumType.PasswordType.DISGUISE_PASSWORD.value);
                } else {
                    goToEditView(EnumType.PasswordType.BASE_PASSWORD.value);
                }
                break;
            }
        }
    };

    /**
     * 描述：请求服务器删除好友
     * 
     * @param friendId
     */
    @Background
    protected void goToDeleteFriend(long friendId) {
        Message msg = Message.obtain();
        // Same pattern as goToEditView: show the dialog first, then build a fresh Message for the
        // result.
        msg.what = 1;
        handleDeleteFriend(msg);
        msg = Message.obtain();
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            params.put("friendID", friendId);
            Result result = BusinessClient.getBusinessClient().deleteFriend(ac, params);
            String key = result.getErrorCode();
            // A null error code counts as failure, the same as any code other than the success
            // code.
            if (key != null && key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                msg.what = 99;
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
     * 描述：处理删除好友后的动作：刷新聊天列表、删除与该好友的消息、删除本地联系人
     * 
     * @param msg
     */
    @UiThread
    void handleDeleteFriend(Message msg) {
        // The same what codes as the other handlers, written as an if chain.
        if (msg.what == 1) {
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
        } else if (msg.what == 99) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // On success, the chat list is refreshed and messages with this friend are deleted,
            // then the local contact row is removed by login user, friend and contactId. A toast
            // follows and the screen closes, because the shown contact no longer exists.
            UIHelper.startRefreshChatList(ac);
            Map<String, String> map = new HashMap<String, String>();
            map.put("friendId", String.valueOf(friendId));
            // The friend id goes into the map as a string under "friendId"; EACH_OTHER is passed
            // as the delete type.
            UIHelper.gotoDeleteMessage(ac, map, EnumType.DeleteType.EACH_OTHER.value);
            BusinessService.getBusinessService(ac).deleteContactByContactId(loginUserId, friendId, contactId);
            showShortToast(R.string.contact_details_delete_friend_success);
            finish();
        } else if (msg.what == 100) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // The server's message, possibly "null", is shown and the screen stays open so the
            // user can retry.
            showMessage(String.valueOf(msg.obj));
        } else if (msg.what == -1) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            try {
                ((AppException) msg.obj).makeToast(this);
            } catch (Exception e1) {
                LogUtil.e(TAG, e1.toString());
            }
        }
    }

}
