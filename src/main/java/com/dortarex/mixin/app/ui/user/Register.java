/*
 * Runs account registration, with the account check and the sign-up request each done on a
 * background thread. Each background method posts integer codes to a UI-thread handler: 1 for
 * start, 99 for success, 100 for a server refusal carrying a message and -1 for an AppException.
 * checkAccount runs when the account field loses focus and reports to handleCheckAccount. The
 * confirm button runs checkRegisterParameter, which validates every field and calls goToRegister,
 * whose results go to handleRegister. The flags isChecking, isAccountAvailable and isAuto are
 * shared by these paths, and on a CN locale phone and captcha rows with a 60-second resend
 * countdown are added.
 */
package com.dortarex.mixin.app.ui.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MainFragment;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.AnnotationUtil;
import com.dortarex.mixin.app.util.DeviceInfoUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 注册界面
 */
@EActivity(R.layout.register)
public class Register extends BaseActivity {

    private final String TAG = Register.class.getSimpleName();

    @ViewById(R.id.et_register_password_again)
    EditText passwordAgainEt;
    @ViewById(R.id.et_register_password)
    EditText passwordEt;
    @ViewById(R.id.et_register_account)
    EditText accountEt;
    @ViewById(R.id.pb_register_check_account)
    ProgressBar checkPb;
    @ViewById(R.id.tv_register_account_check)
    TextView tvAccountCheck;
    @ViewById(R.id.bt_register_confirm)
    Button registerBt;

    @ViewById(R.id.btn_back_btn)
    Button backBt;

    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;

    /**
     * Set true only by case 99 of handleCheckAccount; every other check outcome, and the start of
     * a new check, resets it to false.
     */
    private boolean isAccountAvailable = false;
    /**
     * Updated by both the phone focus listener and the captcha button, and only consulted by
     * checkRegisterParameter when isChina is true.
     */
    private boolean isTelAvailable = false;
    /**
     * Starts true, so a confirm tap before any account check has finished takes the re-check
     * branch of checkRegisterParameter instead of validating with a stale isAccountAvailable.
     */
    private boolean isChecking = true;

    private Dialog mDialog;

    // 是否是中国，中国要加手机收验证码
    private boolean isChina = false;

    private ValueAnimator animator;
    /**
     * Counted in seconds; the animator runs from this value down to 0 and its duration is this
     * value times 1000, i.e. 60000 ms.
     */
    private final int CAPTCHA_INTERVAL = 60; // 验证码获取间隔60秒

    private Button btnCaptcha;
    private EditText etTel;
    private EditText etCaptcha;
    private LinearLayout layoutTel;
    private LinearLayout layoutCaptcha;
    private TextView tvTelCheck;

    private long maxGroupMsgTime;
    /**
     * Set true when confirm is tapped while a check is pending, so that a successful check (case
     * 99) resumes validation without a second tap.
     */
    private boolean isAuto = false;

    /**
     * Built at field initialisation with the activity as its context, before any view exists.
     */
    private UserDataDB userDataDB = new UserDataDB(this);

    /**
     * Value 2, chosen to differ from the 1, 99, 100 and -1 codes that share handleRegister.
     */
    private final int REQUEST_SEND_CAPTCHA = 0x002;

    @AfterViews
    void initView() {
        // The lock screen switch stays closed while registering; handleRegister reopens it only
        // after a successful sign-up.
        ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
        // These phone and captcha views are looked up by hand instead of through @ViewById.
        btnCaptcha = (Button) findViewById(R.id.btn_captcha);
        etCaptcha = (EditText) findViewById(R.id.et_register_captcha);
        etTel = (EditText) findViewById(R.id.et_register_tel);
        tvTelCheck = (TextView) findViewById(R.id.tv_register_tel_check);
        layoutTel = (LinearLayout) findViewById(R.id.layout_tel);
        layoutCaptcha = (LinearLayout) findViewById(R.id.layout_captcha);

        titleTv.setText(R.string.register);
        accountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss triggers a check: a trimmed account that fails isAccountNo or is
                // shorter than MIN_ACCOUNT_NO_LENGTH gets the error icon and a toast, and no
                // server call is made.
                if (!hasFocus) {
                    String account = accountEt.getText().toString().trim();
                    if (StringUtils.isAccountNo(account) && account.length() >= UIConfig.MIN_ACCOUNT_NO_LENGTH) {
                        checkAccount(account);
                    } else {
                        tvAccountCheck.setVisibility(View.VISIBLE);
                        tvAccountCheck.setBackgroundResource(R.drawable.input_error);
                        showLongToast(getString(R.string.register_account_error,
                                UIConfig.MIN_ACCOUNT_NO_LENGTH,
                                UIConfig.MAX_ACCOUNT_NO_LENGTH));
                        isAccountAvailable = false;
                    }
                }
            }
        });
        // Must be created before initRegisterTel, which sets its duration, interpolator and
        // listeners on this same instance.
        animator = ValueAnimator.ofInt(CAPTCHA_INTERVAL, 0);
        initRegisterTel();
        AppManager.getAppManager().addActivity(this);
    }

    @Background
    protected void checkAccount(String account) {
        // Code 1 is posted before the network call so the spinner shows and the flags reset while
        // the request is in flight.
        Message msg = Message.obtain();
        msg.what = 1;
        handleCheckAccount(msg);
        // A fresh Message is obtained for the result because the first one has already been handed
        // to the UI-thread handler.
        msg = Message.obtain();
        try {
            Map<String, Object> params = new HashMap<>();
            final String userNameKey = "nickname";
            params.put(userNameKey, account);
            Result result = BusinessClient.getBusinessClient().vaildName(ac, params);
            String key = result.getErrorCode();
            // A null error code posts nothing further, leaving the spinner and isChecking = true
            // from case 1 in place.
            if (key != null) {
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    msg.what = 99;
                    handleCheckAccount(msg);
                } else {
                    msg.what = 100;
                    msg.obj = result.getErrorMsg();
                    handleCheckAccount(msg);
                }
            }
        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleCheckAccount(msg);
        }
    }

    @UiThread
    protected void handleCheckAccount(Message msg) {
        switch (msg.what) {
            case 1:
                checkPb.setVisibility(View.VISIBLE);
                tvAccountCheck.setVisibility(View.GONE);
                isAccountAvailable = false;
                isChecking = true;
                break;
            case 99:
                checkPb.setVisibility(View.GONE);
                tvAccountCheck.setVisibility(View.VISIBLE);
                tvAccountCheck.setBackgroundResource(R.drawable.input_success);
                isAccountAvailable = true;
                isChecking = false;
                // Completes the deferred confirm: checkRegisterParameter now sees isChecking false
                // and runs the remaining checks.
                if (isAuto) {
                    checkRegisterParameter();
                }
                break;
            case 100:
                checkPb.setVisibility(View.GONE);
                tvAccountCheck.setVisibility(View.VISIBLE);
                tvAccountCheck.setBackgroundResource(R.drawable.input_error);
                showLongToast((String) msg.obj);
                isAccountAvailable = false;
                isChecking = false;
                break;
            case -1:
                checkPb.setVisibility(View.GONE);
                tvAccountCheck.setVisibility(View.VISIBLE);
                tvAccountCheck.setBackgroundResource(R.drawable.input_error);
                isAccountAvailable = false;
                isChecking = false;
                // For code -1 the AppException carried in msg.obj shows its own toast; failures
                // while doing so are only logged.
                try {
                    ((AppException) msg.obj).makeToast(this);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
                break;
            default:
                break;
        }
    }

    @Click({R.id.btn_back_btn,R.id.bt_register_confirm})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.bt_register_confirm:
                checkRegisterParameter();
                break;
            default:
                break;
        }
    }

    /**
     * Validation order: account present, account length in range, then either restart a pending
     * check or, once checked, format, password present, server availability, CN phone and captcha,
     * password length and matching repeat.
     */
    private void checkRegisterParameter() {
        String account = accountEt.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showMessage(getString(R.string.register_account_is_required));
        } else {
            int minLength = UIConfig.MIN_ACCOUNT_NO_LENGTH;
            int maxLength = UIConfig.MAX_ACCOUNT_NO_LENGTH;
            // Unlike the focus listener, the length is taken from the untrimmed text and is
            // checked against both the minimum and the maximum.
            long accountLength = StringUtils.calculateLength(account);
            if (accountLength < minLength || accountLength > maxLength) {
                tvAccountCheck.setVisibility(View.VISIBLE);
                tvAccountCheck.setBackgroundResource(R.drawable.input_error);
                showShortToast(getString(R.string.register_account_error,
                        minLength,
                        maxLength));
            } else {
                // Entering validation sets isChecking back to true, so after each full pass the
                // next confirm tap re-checks the account with the server first.
                if (!isChecking) {
                    isAuto = false;
                    isChecking = true;
                    if (!StringUtils.isAccountNo(account)) {
                        showShortToast(getString(R.string.register_account_error, UIConfig.MIN_ACCOUNT_NO_LENGTH, UIConfig.MAX_ACCOUNT_NO_LENGTH));
                    } else {
                        String password = passwordEt.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            showMessage(getString(R.string.register_password_is_required));
                        } else if (!isAccountAvailable) {
                            showShortToast(R.string.register_check_account_can_not_use);
                        } else {
                            // Phone validity and a non-empty captcha are required only on a CN
                            // locale; the early returns skip the password checks.
                            if(isChina){
                                if(!isTelAvailable){
                                    showShortToast(R.string.register_tel_error);
                                    return;
                                }
                                if(etCaptcha.getText().toString().isEmpty()){
                                    showShortToast(R.string.register_captcha_is_required);
                                    return;
                                }
                            }
                            minLength = UIConfig.MIN_PWD_NO_LENGTH;
                            maxLength = UIConfig.MAX_PWD_NO_LENGTH;
                            long paswLenth = StringUtils.calculateLength(password);
                            if (paswLenth < minLength || paswLenth > maxLength) {
                                showShortToast(getString(R.string.register_password_length_error, minLength, maxLength));
                            } else {
                                String againPassword = passwordAgainEt.getText().toString();
                                if (!StringUtils.isEquals(password, againPassword)) {
                                    showMessage(getString(R.string.register_password_not_match));
                                } else {
                                    if (isChina) {
                                    }
                                    // Only the MD5 hash of the password is passed on; goToRegister
                                    // sends it and stores it as the base password.
                                    goToRegister(account, Md5Util.MD5(password));
                                }
                            }
                        }
                    }
                } else {
                    isAuto = true;
                    checkAccount(account);
                    showShortToast(R.string.register_check_account_toast);
                }

            }
        }
    }

    @Background
    protected void goToRegister(String account, String password) {
        Message msg = Message.obtain();
        msg.what = 1;
        handleRegister(msg);
        msg = Message.obtain();
        try {
            // A new 1024-bit RSA key pair is generated for each attempt; the public key goes to
            // the server and the private key stays on the returned UserBean.
            RSACoder rsaCoder = new RSACoder(1024);
            String private_key = rsaCoder.getPrivate_key();
            String public_key = rsaCoder.getPublic_key();

            Map<String, Object> params = new HashMap<>();
            final String userNameKey = "nickname";

            params.put(userNameKey, account);
            params.put("pwd", password);
            params.put("pubkey", public_key);
            params.put("deviceType", 3);
            params.put("deviceSystemCode", DeviceInfoUtil.getDeviceSystemCode());
            params.put("deviceModel", DeviceInfoUtil.getDeviceMode());
            params.put("token", ac.getDeviceNo());
            params.put("appVersion", ac.getPackageInfo().versionName);
            // The mobile and captcha fields are added only on a CN locale, matching the checks in
            // checkRegisterParameter.
            if(isChina){
                params.put("mobile", etTel.getText().toString().trim());
                params.put("captcha", etCaptcha.getText().toString().trim());
            }
            UserBean userInfo = PersonClient.getPersonClient().register(ac, params);
            String key = userInfo.getErrorCode();
            if (key != null) {
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    msg.what = 99;
                    // The hashed password and both keys are copied onto the server's UserBean so
                    // handleRegister can save them with the user.
                    userInfo.setBasePassword(password);
                    userInfo.setPublicKey(public_key);
                    userInfo.setPrivateKey(private_key);
                    msg.obj = userInfo;
                    handleRegister(msg);
                } else {
                    msg.what = 100;
                    msg.obj = userInfo.getErrorMsg();
                    handleRegister(msg);
                }
            }
        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleRegister(msg);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    @UiThread
    void handleRegister(Message msg) {
        if (msg.what == 1) {
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.register_loading));
            mDialog.show();
        } else if (msg.what == 99) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            UserBean userInfo = (UserBean) msg.obj;
            // Saves the user and then marks this user as logged in with the base password, which
            // the surrounding calls record on the application object.
            PersonalService.getPersonalService(ac).saveUserInfo(userInfo);
            PersonalService.getPersonalService(ac).updateUserData(userInfo.getUserId(), userInfo.getIsVip(), userInfo.getDeadline(), userInfo.getIsInvit());
            UIHelper.getContactList(ac, userInfo.getUserId());
            ac.setLoginUserId(userInfo.getUserId());
            com.dortarex.mixin.app.util.FileDecryptManager.getInstance(ac).setPasswd();
            ac.setEchoAccountNo(userInfo.getNickName());
            ac.setLoginPasswordType(EnumType.PasswordType.BASE_PASSWORD.value);
            ac.setLoginUserStatus(EnumType.IsExit.LOGIN.value);
            ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
            // A stored time of zero or less counts as none: e.g. 0 is replaced by the current time
            // in milliseconds and written back for this user.
            maxGroupMsgTime = userDataDB.getMaxGroupMsgTime(ac.getLoginUserId());
            if (maxGroupMsgTime <= 0) {
                maxGroupMsgTime = System.currentTimeMillis();
                userDataDB.setMaxGroupMsgTime(ac.getLoginUserId(), maxGroupMsgTime);
            }
            AppManager.getAppManager().finishAllActivity();
            startActivity(AnnotationUtil.get(MainFragment.class));
            finish();
        } else if (msg.what == 100) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // String.valueOf turns a null server message into "null" instead of failing.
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
        }else if(msg.what == REQUEST_SEND_CAPTCHA){
            animator.start();
            updateBtnCaptcha(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putString("account", accountEt.getText().toString());
            outState.putString("passwd", passwordEt.getText().toString());
            outState.putString("passwd_again", passwordAgainEt.getText().toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            accountEt.setText(savedInstanceState.getString("account"));
            passwordEt.setText(savedInstanceState.getString("passwd"));
            passwordAgainEt.setText(savedInstanceState.getString("passwd_again"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordAgainEt.getWindowToken(), 0);
        return super.onTouchEvent(event);
    }

    /**
     * The locale's country decides the flow: only "CN" sets isChina and wires the captcha UI; any
     * other country hides both rows, so phone and captcha are neither checked nor sent.
     */
    public void initRegisterTel() {
        Locale locale = getResources().getConfiguration().locale;
        String s = locale.getCountry();
        if ("CN".equals(s)) {// 中国需要验证码注册
            isChina = true;
            // Linear interpolation over 60000 ms makes the value drop by about one each second,
            // from 60 to 0.
            animator.setDuration(CAPTCHA_INTERVAL * 1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // When the countdown finishes, the label returns to its original text and the
                    // button is clickable again.
                    btnCaptcha.setText(getText(R.string.register_get_captcha));
                    updateBtnCaptcha(true);
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Shows the remaining seconds on the button while it is disabled.
                    btnCaptcha.setText(animation.getAnimatedValue().toString());
                }
            });
            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvTelCheck.setVisibility(View.VISIBLE);
                    // Same validation as the phone focus listener, so a tap alone can set
                    // isTelAvailable; the request is sent only for a valid number.
                    if (!StringUtils.isTel(etTel.getText().toString())) {
                        tvTelCheck.setBackgroundResource(R.drawable.input_error);
                        showLongToast(getString(R.string.register_tel_error));
                        isTelAvailable = false;
                    } else {
                        tvTelCheck.setBackgroundResource(R.drawable.input_success);
                        isTelAvailable = true;
                        // The request runs on a cached thread pool; handleRegister is a @UiThread
                        // method, so its results are applied on the UI thread.
                        ThreadPoolManager.setThreadToCachePool(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                try {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("mobile", etTel.getText());
                                    params.put("email", "");
                                    params.put("nickname", "");
                                    Result result = BusinessClient.getBusinessClient().getREGISTER_CAPTCHA(ac, params);
                                    if (!result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                                        msg.what = 100;
                                        msg.obj = result.getErrorMsg();
                                        handleRegister(msg);
                                    }else {
                                        msg.what = REQUEST_SEND_CAPTCHA;
                                        handleRegister(msg);
                                    }

                                } catch (AppException e) {
                                    e.printStackTrace();
                                    msg.what = -1;
                                    msg.obj = e;
                                    handleRegister(msg);
                                }
                            }
                        });
                    }
                }
            });
            etTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        tvTelCheck.setVisibility(View.VISIBLE);
                        if (!StringUtils.isTel(etTel.getText().toString())) {
                            tvTelCheck.setBackgroundResource(R.drawable.input_error);
                            showLongToast(getString(R.string.register_tel_error));
                            isTelAvailable = false;
                        } else {
                            tvTelCheck.setBackgroundResource(R.drawable.input_success);
                            isTelAvailable = true;
                        }
                    }
                }
            });

        } else {
            layoutTel.setVisibility(View.GONE);
            layoutCaptcha.setVisibility(View.GONE);
        }
    }

    /**
     * The button is clickable only while no countdown runs, blue when enabled and gray when
     * disabled.
     */
    public void updateBtnCaptcha(boolean isClickable) {
        btnCaptcha.setClickable(isClickable);
        if (isClickable) {
            btnCaptcha.setTextColor(getResources().getColor(R.color.blue));
        } else {
            btnCaptcha.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
