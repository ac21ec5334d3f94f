/*
 * Sets a second (disguise) password for the logged-in user. initView loads the stored base
 * password hash, and the confirm button runs checkParmer. checkParmer requires a trimmed,
 * non-empty password within the length limits that matches its repeat and whose MD5 hash differs
 * from that base hash. gotoSetCamPwd then posts 1 and 99 to handleCamPwd, which shows a dialog
 * and, on 99, stores the hash through PersonalService and closes the screen.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Dialog;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.set_disguise_password)
public class SetDisguisePassword extends BaseActivity {

    private final String TAG = "SetDisguisePassword";

    @ViewById(R.id.et_disguise_password_again)
    EditText disguisePasswordAgainEt;
    @ViewById(R.id.et_disguise_password)
    EditText disguisePasswordEt;

    @ViewById(R.id.bt_disguise_password_bt)
    Button confirmBt;

    @ViewById(R.id.btn_back_btn)
    Button backBt;

    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;

    private Dialog mDialog;
    /**
     * Starts empty and is replaced in initView by the stored base password hash for the logged-in
     * user.
     */
    private String basePassword = "";

    PersonalService personalService = PersonalService.getPersonalService(ac);

    @AfterViews
    void initView() {
        titleTv.setText(R.string.user_disguise_password);
        basePassword = personalService.getLoginBasePassword(ac.getLoginUserId());
        AppManager.getAppManager().addActivity(this);
    }

    @Click({R.id.btn_back_btn,R.id.bt_disguise_password_bt})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.bt_disguise_password_bt:
                checkParmer();
                break;
            default:
                break;
        }
    }

    /**
     * Both fields are trimmed before checking, so surrounding spaces neither count toward length
     * nor break the match.
     */
    private void checkParmer() {
        String password = disguisePasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.user_disguise_password_not_null));
        } else {
            int minLenth = UIConfig.MIN_PWD_NO_LENGTH;
            int maxLenth = UIConfig.MAX_PWD_NO_LENGTH;

            long paswLenth = StringUtils.calculateLength(password);
            if(paswLenth < minLenth || paswLenth > maxLenth){
                showShortToast(getString(R.string.user_update_password_length_error,
                        minLenth,
                        maxLenth));
            } else {
                String againPassword = disguisePasswordAgainEt.getText().toString().trim();
                if(!StringUtils.isEquals(password,againPassword)){
                    showMessage(getString(R.string.user_update_password_not_match));
                } else {
                    // The new password is refused when its MD5 hash equals the stored base
                    // password hash, i.e. when it is the same as the login password.
                    if (Md5Util.MD5(password).equals(basePassword)) {
                        showShortToast(R.string.passwd_visitorsuper_same);
                    } else {
                        gotoSetCamPwd(Md5Util.MD5(password));
                    }
                }
            }
        }
    }

    @Background
    protected void gotoSetCamPwd(String password) {
        Message msg = Message.obtain();
        msg.what = 1;
        handleCamPwd(msg, password);
        try {
            Message msg1 = Message.obtain();
            msg1.what = 99;
            handleCamPwd(msg1, password);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleCamPwd(msg, password);
        }
    }


    @UiThread
    void handleCamPwd(Message msg, String password) {
        if (msg.what == 1) {
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
        } else if (msg.what == 99) {
            if (mDialog != null && this != null) {
                mDialog.dismiss();
            }
            showShortToast(R.string.user_disguise_password_set_success);
            // Only the MD5 hash is stored for the logged-in user, after which the activity closes.
            PersonalService.getPersonalService(ac).setLoginDisguisePassword(ac.getLoginUserId(),password);
            finish();
        } else if (msg.what == 100) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showShortToast((String) msg.obj);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
