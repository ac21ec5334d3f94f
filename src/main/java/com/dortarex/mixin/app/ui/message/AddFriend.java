/*
 * Screen that sends a friend request for a typed or scanned account, or joins a group from a
 * scanned code. After view injection it attaches the remarks length limiter and loads the login
 * user off the UI thread; showView then prefills the fields and decides whether the identity
 * toggle is offered. The confirm button and a scanned friend code both reach gotoAddFriend, while
 * a scanned group code reaches gotoAddGroup. Both run off the UI thread and report back through
 * handleAddFriend using distinct what codes. They share the progress dialog in mDialog and the
 * identity value, which the toggle sets and which is both sent with the request and stored on the
 * saved Contact.
 */
package com.dortarex.mixin.app.ui.message;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType.FriendStatus;
import com.dortarex.mixin.app.config.EnumType.GroupInviteType;
import com.dortarex.mixin.app.config.EnumType.PasswordType;
import com.dortarex.mixin.app.config.EnumType.SwitchStatus;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.ShowWebView;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.bean.FriendCircleGroupList;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;
import com.zbar.lib.CaptureActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import static com.dortarex.mixin.app.config.EnumType.PasswordType.BASE_PASSWORD;
import static com.dortarex.mixin.app.config.EnumType.PasswordType.DISGUISE_PASSWORD;

/**
 * 添加好友
 */

@SuppressLint("UseSparseArrays")
@EActivity(R.layout.add_friend)
public class AddFriend extends BaseActivity {
    private final String TAG = AddFriend.class.getSimpleName();

    /**
     * Injected by AndroidAnnotations once the layout is set, so these views can be used only from
     * initView onward.
     */
    @ViewById(R.id.et_add_friend_account_no)    EditText accountEt;
    @ViewById(R.id.tv_add_friend_remarks_count) TextView surplusCountTv;
    @ViewById(R.id.et_add_friend_remarks)       EditText remarksEt;
    @ViewById(R.id.tv_add_friend_item)          TextView addFriendItemTv;
    @ViewById(R.id.sb_add_friend_dis_can_see)   ToggleButton disCanSeeSb;
    @ViewById(R.id.fl_add_friend_switch)		FrameLayout switchLay;
    @ViewById(R.id.tv_title_prompt)			    TextView titleTv;
    @ViewById(R.id.btn_back_btn)			    Button backBt;
    @ViewById(R.id.btn_right_bt)				Button scannerBt;
    @ViewById(R.id.bt_add_friend_confim)		Button confimBt;

    /**
     * Limit measured in calculateLength units, where ASCII characters count half, so it is not a
     * plain character count.
     */
    private static final int MAX_COUNT = UIConfig.MAX_ADD_FRIEND_REMARK_LENGTH;
    /**
     * Created and shown at the start of either request, then dismissed by every result case of
     * handleAddFriend; the null checks cover a result arriving without a dialog.
     */
    private Dialog mDialog = null;
    /**
     * Starts as the disguise identity; only the toggle listener changes it. It is sent as the
     * "identity" request parameter and stored on the saved Contact.
     */
    private int identity = PasswordType.DISGUISE_PASSWORD.value;	// 身份标识
    /**
     * Request code for the scanner activity, matched again in onActivityResult.
     */
    private final int SCANNER = 0;                                  // 二维码
    /**
     * Filled from the optional "accountName" intent extra in showView; an empty value leaves the
     * account field untouched.
     */
    private String accountName = "";			                    // 预填的账号

    /**
     * These what codes differ from the friend flow's 1, 99, 100 and -1, so both flows can share
     * handleAddFriend.
     */
    private final int REQUEST_GROUP_SUCC = 1010;
    private final int REQUEST_GROUP_FAILED = 1011;
    private final int REQUEST_GROUP_EXCEPTION = 1012;

    @AfterViews
    void initView() {
        titleTv.setText(R.string.add_friend);
        scannerBt.setVisibility(View.VISIBLE);
        scannerBt.setBackgroundResource(R.drawable.icon_scanner_info_pressed);

        // The watcher trims the remarks to MAX_COUNT and refreshes the remaining-count label on
        // every edit.
        remarksEt.addTextChangedListener(textWatcher);

        // Runs on a background thread; the result returns to the UI thread through HandleUserInfo.
        getUserInfo();

        AppManager.getAppManager().addActivity(this);

        // Opens the keyboard for the account field once, 100 ms later, on the Timer's thread; the
        // task cancels its own timer. It also assigns imm, which onTouchEvent relies on.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                imm = (InputMethodManager) accountEt.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(accountEt, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * One handler for the three buttons, dispatched by view id.
     */
    @Click({R.id.bt_add_friend_confim, R.id.btn_back_btn, R.id.btn_right_bt})
    void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_add_friend_confim:
            checkParamers();
            break;
        case R.id.btn_back_btn:
            finish();
            break;
        case R.id.btn_right_bt:
            // Launched for a result under SCANNER; the scanned text is handled in
            // onActivityResult.
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, SCANNER);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (identity == DISGUISE_PASSWORD.value) {
            disCanSeeSb.setChecked(false);
        } else {
            disCanSeeSb.setChecked(true);
        }
    }

    @Background
    protected void getUserInfo() {
        Message msg = Message.obtain();
        UserBean userInfo = PersonalService.getPersonalService(ac).getLoginUserInfo(ac.getLoginUserId());
        msg.what = 99;
        msg.obj = userInfo;
        HandleUserInfo(msg);
    }

    @UiThread
    protected void HandleUserInfo(Message msg) {
        switch (msg.what) {
            case 99:
                UserBean user = (UserBean) msg.obj;
                showView(user);
                break;
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void showView(UserBean user) {
        Bundle params = getIntent().getExtras();
        if (params != null) {
            accountName = params.getString("accountName", "");
        }
        if (!"".equals(accountName)) {
            accountEt.setText(accountName);
        }
        remarksEt.setText(getString(R.string.add_friend_remarks, ac.getEchoAccountNo()));

        if (ac.getLoginPasswordType() == DISGUISE_PASSWORD.value) {
            addFriendItemTv.setVisibility(View.INVISIBLE);
            switchLay.setVisibility(View.INVISIBLE);
            disCanSeeSb.setOnCheckedChangeListener(null);
        } else {
            addFriendItemTv.setVisibility(View.VISIBLE);
            switchLay.setVisibility(View.VISIBLE);
            disCanSeeSb.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    private void checkParamers() {
        // Reads the account field, not a nickname; only an empty trimmed value is rejected before
        // the request is sent.
        String nickName = accountEt.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            showShortToast(R.string.login_user_account_not_null_toast);
        } else {
            String remarks = remarksEt.getText().toString().trim();
            gotoAddFriend(nickName, remarks);
        }
    }

    @Background
    protected void gotoAddFriend(String nickName, String remarks) {
        Message loadingMsg = Message.obtain();
        loadingMsg.what = 1;
        handleAddFriend(loadingMsg);
        Message msg = Message.obtain();
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            String userNameKey = "friendID";
            params.put(userNameKey, nickName);
            params.put("identity", identity);
            params.put("attach", remarks);

            UserBean userBean = BusinessClient.getBusinessClient().applyFriend(ac, params);
            String key = userBean.getErrorCode();
            if (key != null) {
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    msg.what = 99;
                    msg.obj = userBean;
                    handleAddFriend(msg);
                } else {
                    msg.what = 100;
                    msg.obj = userBean.getErrorMsg();
                    handleAddFriend(msg);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleAddFriend(msg);
        }
    }

    @UiThread
    protected void handleAddFriend(Message msg) {
        switch (msg.what) {
            case 1:
                mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
                mDialog.show();
                break;
            case 99:
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                UserBean userInfo = (UserBean) msg.obj;
                String status = null;
                // Status "1" means the friend was added at once (AGREE) and "0" means the request
                // awaits confirmation (APPLY); any other value leaves status null on the Contact.
                if (userInfo.getStatus().equals("1")) {
                    showShortToast(R.string.add_friend_successed);
                    status = FriendStatus.AGREE.value;
                } else if (userInfo.getStatus().equals("0")) {
                    showShortToast(R.string.add_friend_successed_wait_confirm);
                    status = FriendStatus.APPLY.value;
                }

                // Builds the contact from the server reply plus the login user id and the current
                // identity, stores the friend's profile and the contact locally, then closes the
                // screen.
                Contact contact = new Contact(userInfo.getContactId(), ac.getLoginUserId(), userInfo.getUserId(),
                        identity, 0, userInfo.getNickName(), userInfo.getNiCheng(), userInfo.getAvatar(), userInfo.getPublicKey(), status);

                PersonalService.getPersonalService(ac).saveContactUserInfo(userInfo);
                BusinessService.getBusinessService(ac).saveContact(contact);

                finish();
                break;
            case 100:
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                showShortToast((String)msg.obj);
                break;
            case -1:
                if (mDialog != null){
                    mDialog.dismiss();
                }
                // A non-AppException payload fails the cast; the exception is caught and only
                // logged, so no toast appears.
                try {
                    ((AppException)msg.obj).makeToast(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
                break;

            // Group join succeeded: the lock-screen switch is set open, the friend-circle screen
            // is opened and this screen closes.
            case REQUEST_GROUP_SUCC:
                ac.setLockScreenSwitch(SwitchStatus.OPEN.value);
                if (mDialog != null){
                    mDialog.dismiss();
                }
                showShortToast(getString(R.string.friend_circle_add_succ));
                Intent intent_closeF = new Intent(AddFriend.this, FriendCircleActivity.class);
                startActivityForResult(intent_closeF, REQUEST_GROUP_SUCC);
                finish();
                break;

            case REQUEST_GROUP_FAILED:
                // Each of the three group outcomes sets the lock-screen switch open before
                // dismissing the dialog.
                ac.setLockScreenSwitch(SwitchStatus.OPEN.value);
                if (mDialog != null){
                    mDialog.dismiss();
                }
                showShortToast((String) msg.obj);
                break;

            case REQUEST_GROUP_EXCEPTION:
                ac.setLockScreenSwitch(SwitchStatus.OPEN.value);
                if (mDialog != null){
                    mDialog.dismiss();
                }
                // Unlike the friend flow, a payload that is not an AppException falls back to the
                // generic add-failed toast.
                try {
                    ((AppException)msg.obj).makeToast(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                    showShortToast(R.string.add_friend_failed);
                }
                break;
        }
    }

    /**
     * Attached only by showView for logins without the disguise password; checked selects the
     * base-password identity, unchecked the disguise one.
     */
    private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sb_add_friend_dis_can_see:
                    if (isChecked) {
                        identity = BASE_PASSWORD.value;
                    } else {
                        identity = DISGUISE_PASSWORD.value;
                    }
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        // Holds the latest text from onTextChanged; afterTextChanged trims this copy rather than
        // the Editable it receives.
        private CharSequence mText;

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            mText = s;
        }

        @SuppressLint("StringFormatInvalid")
        public void afterTextChanged(Editable s) {
            // Detached while writing back, because setText would otherwise call this watcher again
            // from inside itself; it is re-added afterwards.
            remarksEt.removeTextChangedListener(textWatcher);
            // Drops one trailing character at a time until the weighted length fits. For example,
            // with a limit of 2, "abcde" (2.5, rounded to 3) loses "e" and becomes "abcd" (2).
            while (calculateLength(mText) > MAX_COUNT) {
                mText = mText.subSequence(0, mText.length() - 1);
            }

            // setText moves the cursor to the start, so it is put back at the end of the text.
            remarksEt.setText(mText);
            remarksEt.setSelection(remarksEt.length());
            remarksEt.addTextChangedListener(textWatcher);
            setLeftCount();
        }
    };

    private void setLeftCount() {
        // The label shows MAX_COUNT minus the weighted length of the current remarks.
        long inputCount = getInputCount();
        surplusCountTv.setText(String.valueOf(MAX_COUNT - inputCount));
    }

    private long getInputCount() {
        return calculateLength(remarksEt.getText().toString());
    }

    /**
     * Characters with codes 1 to 126 count 0.5 and every other character counts 1; the total goes
     * through Math.round, which rounds halves up. For example, "ab中" gives 0.5+0.5+1 = 2 and "abc"
     * gives 1.5, rounded to 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(remarksEt.getWindowToken(), 0);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful scan under SCANNER that carries a "result" extra.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCANNER:
                    if (data != null && data.hasExtra("result")) {
                        String result = data.getStringExtra("result");
                        // The prefix may appear anywhere, since contains is used, and replaceAll
                        // removes every occurrence of it. The remainder is AES-decrypted with the
                        // app key into the account id, which is sent with the remarks untrimmed.
                        if (result.contains("Dortarex_SecretSMS_ID_")) {
                            try {
                                String decryptedResult = AESFileUtils.decryptText(result.replaceAll("Dortarex_SecretSMS_ID_", ""), com.dortarex.mixin.app.AppConfig.APP_ENCRYPTO_KEY);
                                String friendNickName = decryptedResult;
                                gotoAddFriend(friendNickName, remarksEt.getText().toString());
                            } catch (Exception e) {
                                showShortToast(R.string.add_friend_failed);
                                LogUtil.e(TAG, e.toString());
                            }
                        }  else if (result.contains("Dortarex_GroupID_")) {
                            try {
                                // The decrypted text must be "groupId_fromId"; a missing part or a
                                // non-numeric value throws, and the catch shows the add-failed
                                // toast.
                                String decryptedResult = AESFileUtils.decryptText(result.replaceAll("Dortarex_GroupID_", ""), com.dortarex.mixin.app.AppConfig.APP_ENCRYPTO_KEY);
                                String[] newResult = decryptedResult.split("_");
                                String groupId = newResult[0];
                                String fromId = newResult[1];
                                gotoAddGroup(Long.parseLong(groupId), Long.parseLong(fromId));
                            } catch (Exception e) {
                                showShortToast(R.string.add_friend_failed);
                            }
                        } else {
                            // Any other scan opens a web view when it is a link, and otherwise a
                            // screen that shows the raw text.
                            if (StringUtils.isLink(result)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("webUrl", result);
                                startActivity(AnnotationUtil.get(ShowWebView.class), bundle);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("result", result);
                                startActivity(CaptureResult_.class, bundle);
                            }
                        }
                    }
                    break;
            }
        }
    }

    protected void gotoAddGroup(final long groupId, final long fromId){
        mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
        mDialog.show();
        final Message msg = Message.obtain();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String,Object> Params = new HashMap<String, Object>();
                    Params.put("groupID", groupId);
                    Params.put("fromID",fromId);
                    Params.put("toID",ac.getLoginUserId());
                    Params.put("type", GroupInviteType.WITHOUT_APPLY.value);
                    FriendCircleGroupList FClist = BusinessClient.getBusinessClient().invite2FriendCircle(ac, Params);
                    String key = FClist.getErrorCode();
                    if (key != null) {
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            msg.what = REQUEST_GROUP_SUCC;
                            msg.obj = FClist;
                            handleAddFriend(msg);
                        } else {
                            msg.what = REQUEST_GROUP_FAILED;
                            msg.obj = FClist.getErrorMsg();
                            handleAddFriend(msg);
                        }
                    }
                } catch (Exception e) {
                    msg.what = REQUEST_GROUP_EXCEPTION;
                    msg.obj = e;
                    handleAddFriend(msg);
                }
            }
        });
    }
}
