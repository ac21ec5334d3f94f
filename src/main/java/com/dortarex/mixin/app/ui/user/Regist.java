/*
 * Registration screen built with AndroidAnnotations: methods marked @Background run off the UI
 * thread, and @UiThread methods are posted back to it. When the account field loses focus, the
 * name is checked with the server, and handleCheckAccount shows the result and sets canUse and
 * isChecking. The confirm button runs checkRegistParameter, which validates account length,
 * availability and password rules, then passes the MD5 of the password to goToRegist. goToRegist
 * makes a new RSA key pair and sends the register request with device details. On success,
 * handleRegist saves the user, sets the login state, closes every activity and opens the main
 * screen. The lock screen switch is turned off while this screen is open and turned back on after
 * a successful registration.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 用户注册界面
 * @ClassName: Regist 
 *
 */
@EActivity(R.layout.regist)
public class Regist extends BaseActivity {

	@ViewById(R.id.tv_title_promtp)
	TextView titleTv;
	@ViewById(R.id.et_regist_account)
	EditText accountEt;
	@ViewById(R.id.et_regist_password)
	EditText passwordEt;
	@ViewById(R.id.et_regist_password_again)
	EditText passwordAgainEt;
	@ViewById(R.id.pb_regist_check_account)
	ProgressBar checkPb;
	@ViewById(R.id.tv_regist_check)
	TextView checkTv;
	@ViewById(R.id.bt_regist_confim)
	Button registBt;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	
	private final String TAG = Regist.class.getSimpleName();
	/**
	 * True only after the server accepted the current name (code 99). checkRegistParameter will
	 * not register without it.
	 */
	private boolean canUse = false;
	/**
	 * Starts true so that the first confirm press runs a name check before anything else.
	 */
	private boolean isChecking = true;
	/**
	 * Set when confirm was pressed and a check had to start first. A successful check then calls
	 * checkRegistParameter again by itself.
	 */
	private boolean isAuto = false;
	private Dialog mDialog;
	
	@AfterViews
	void initView() {
		// Reopened in handleRegist only when registration succeeds.
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
		
		titleTv.setText(R.string.regist);
		accountEt.setHint(getString(R.string.regist_account,
				UIConfig.MIN_ACCOUNT_NO_LENGTH,
				UIConfig.MAX_ACCOUNT_NO_LENGTH));
		accountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String account = accountEt.getText().toString().trim();
					// 判断帐号
					if (StringUtils.isAccountNo(account) && account.length() >= UIConfig.MIN_ACCOUNT_NO_LENGTH) {
						checkAccount(account);
					} else {
						checkTv.setVisibility(View.VISIBLE);
						checkTv.setBackgroundResource(R.drawable.input_error);
						showLongToast(getString(R.string.regist_account_error,
								UIConfig.MIN_ACCOUNT_NO_LENGTH,
								UIConfig.MAX_ACCOUNT_NO_LENGTH));
						canUse = false;
					}
				}
			}
		});
		
		// Registered so that AppManager can close this screen, through finishAllActivity on
		// success or finishActivity in onDestroy.
		AppManager.getAppManager().addActivity(this);
	}
	/**
	 * 验证用户是否可用
	 * @Title: checkAccount 
	 * @param @param account 要验证的帐号
	 */
	@Background
	protected void checkAccount(String account) {
		Message msg = Message.obtain();
		msg.what = 1;// 检查中
		handleCheckAccount(msg);
		// A fresh message is obtained because the first one was already handed to the UI thread
		// for the checking state.
		msg = Message.obtain();
		try {
			// 等待验证返回，验证用户名称
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nickname", account);
			Result result = BusinessClient.getBusinessClient().vaildName(ac, params);
			String key = result.getErrorCode();
			// If the error code is null, no further message is sent, so the progress indicator and
			// isChecking stay as the checking state set them.
			if(key != null){
				if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {// 可用
					msg.what = 99;
					handleCheckAccount(msg);
				} else {
					msg.what = 100;
					msg.obj = result.getErrorMsg();
					handleCheckAccount(msg);
				}
			}
		} catch (AppException e) {
			// 出错
			LogUtil.e(TAG, e.toString());
			msg.what = -1;
			msg.obj = e;
			handleCheckAccount(msg);
		}
	}
	
	/**
	 * 验证用户名称后对UI处理
	 * @Title: handleCheckAccount 
	 * @param @param msg 验证结果消息
	 */
	@UiThread
	protected void handleCheckAccount(Message msg) {
		// Codes used: 1 means checking, 99 means the name is available, 100 means the server
		// rejected it, and -1 means an exception is carried in obj.
		switch (msg.what) {
		case -1:
			checkPb.setVisibility(View.GONE);
			checkTv.setVisibility(View.VISIBLE);
			checkTv.setBackgroundResource(R.drawable.input_error);
			canUse = false;
			isChecking = false;
			try {
				((AppException) msg.obj).makeToast(this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			}
			break;
		case 1:
			checkPb.setVisibility(View.VISIBLE);
			checkTv.setVisibility(View.GONE);
			canUse = false;
			isChecking = true;
			break;
		case 99:
			checkPb.setVisibility(View.GONE);
			checkTv.setVisibility(View.VISIBLE);
			checkTv.setBackgroundResource(R.drawable.input_success);
			canUse = true;
			isChecking = false;
			// Resumes a confirm press that had to wait for this check.
			if (isAuto) {
				checkRegistParameter();
			}
			break;
		case 100:
			checkPb.setVisibility(View.GONE);
			checkTv.setVisibility(View.VISIBLE);
			checkTv.setBackgroundResource(R.drawable.input_error);
			showLongToast((String) msg.obj);
			canUse = false;
			isChecking = false;
			break;
		default:
			break;
		}
	}
	
	@Click({R.id.bt_regist_confim,R.id.btn_back_btn})
	void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_regist_confim:
			checkRegistParameter();
			break;
		case R.id.btn_back_btn:
			finish();
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order: account present and in length range, name check status, account format,
	 * password present, name available, password length, and password match. The first failure
	 * shows a message and stops.
	 */
	private void checkRegistParameter() {
		// 检验注册信息
		final String account = accountEt.getText().toString();// 帐号
		if (TextUtils.isEmpty(account)) {
			showMessage(getString(R.string.regist_account_not_null));
			return;
		} else {
			int minLenth = UIConfig.MIN_ACCOUNT_NO_LENGTH;
			int maxLenth = UIConfig.MAX_ACCOUNT_NO_LENGTH;
			long accountLenth = StringUtils.calculateLength(account);
			if ((accountLenth < minLenth) 
					|| (accountLenth > maxLenth)) {
				checkTv.setVisibility(View.VISIBLE);
				checkTv.setBackgroundResource(R.drawable.input_error);
				showShortToast(getString(R.string.regist_account_error,
						minLenth,maxLenth));
				return;
			}
		}
		// 判断用户帐号是否可用
		if (!isChecking) {
			isAuto = false;
			isChecking = true;
		} else {
			isAuto = true;
			checkAccount(account);
			showShortToast(R.string.regist_check_account_toast);
			return;
		}
		// 验证用户帐号
		if (!StringUtils.isAccountNo(account)) {
			showShortToast(getString(R.string.regist_account_error,
					UIConfig.MIN_ACCOUNT_NO_LENGTH,
					UIConfig.MAX_ACCOUNT_NO_LENGTH));
			return;
		}
		
		// 密码验证
		final String password = passwordEt.getText().toString();
		if (TextUtils.isEmpty(password)) {
			showMessage(getString(R.string.regist_password_not_null));
			return;
		}
		// 判断用户昵称是否可用 ，如果没有输入昵称直接点击注册，那么这里就不能进行判断，因为当前没有验证用户输入的昵称
		if (!canUse) {
			showShortToast(R.string.regist_check_account_can_not_use);
			return;
		}
		int minLenth = UIConfig.MIN_PWD_NO_LENGTH;
		int maxLenth = UIConfig.MAX_PWD_NO_LENGTH;
		// 密码长度是否合理
		long paswLenth = StringUtils.calculateLength(password);
		if (paswLenth < minLenth
				|| paswLenth > maxLenth) {
			showShortToast(getString(R.string.regist_password_length_error, 
					minLenth,maxLenth));
			return;
		}
		
		// 密码验证的密码
		String againPassword = passwordAgainEt.getText().toString();
		if (!StringUtils.isEquals(password, againPassword)) {
			showMessage(getString(R.string.regist_password_not_match));
			return;
		}
		
		// Only the MD5 of the password leaves this method. goToRegist sends that hash, and on
		// success it is stored as the base password.
		goToRegist(account,Md5Util.MD5(password));
	}
	
	@Background
	protected void goToRegist(String account, String password) {
		Message msg = Message.obtain();
		msg.what = 1;// 注册中
		handleRegist(msg);
		// A fresh message again, because the first went to the UI thread to show the progress
		// dialog.
		msg = Message.obtain();
		try {
			// 生成RSA公钥、私钥
			RSACoder rsaCoder = new RSACoder(1024);
			String privateKey = rsaCoder.getPrivate_key();
			String publicKey = rsaCoder.getPublic_key();
			// 等待服务器接口返回注册结果
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nickname", account);
			params.put("pwd", password);
			params.put("pubkey", publicKey);
			
			params.put("deviceType", 3);// 设备类型
			params.put("deviceSystemCode", DeviceInfoUtil.getDeviceSystemCode());
			params.put("deviceModel", DeviceInfoUtil.getDeviceMode());
			params.put("token", ac.getDeviceNo());// 设备号
			params.put("appVersion", ac.getPackageInfo().versionName);
			UserBean userInfo = PersonClient.getPersonClient().register(ac, params);
			String key = userInfo.getErrorCode();
			// A null error code sends no result message, so the progress dialog from code 1 stays
			// visible.
			if(key != null){
				if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {// 注册成功
					msg.what = 99;
					userInfo.setBasePassword(password);
					userInfo.setPublicKey(publicKey);
					userInfo.setPrivateKey(privateKey);
					
					msg.obj = userInfo;
					handleRegist(msg);
				} else {
					msg.what = 100;
					msg.obj = userInfo.getErrorMsg();
					handleRegist(msg);
				}
			}
		} catch (AppException e) {
			// 出错
			LogUtil.e(TAG, e.toString());
			msg.what = -1;
			msg.obj = e;
			handleRegist(msg);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e(TAG, e.toString());
		}
	}
	
	@UiThread
	void handleRegist(Message msg) {
		if (msg.what == 1) {
			// Kept in mDialog so that the later result codes can dismiss it.
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.regist_loading));
			mDialog.show();
		} else if (msg.what == 99) {
			// 注册成功并自动登录
			if (mDialog != null) {
				mDialog.dismiss();
			}
			UserBean userInfo = (UserBean) msg.obj;
			// The user is saved before the login id and state are set in the application object.
			PersonalService.getPersonalService(ac).saveUserInfo(userInfo);
			// 获取联系人
			UIHelper.getContactList(ac, userInfo.getUserId());
			ac.setLoginUserId(userInfo.getUserId());
			ac.setEchoAccountNo(userInfo.getNickName());
			ac.setLoginPasswordType(EnumType.PasswordType.BASE_PASSWORD.value);
			ac.setLoginUserStatus(EnumType.IsExit.LOGIN.value);
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			// 关闭其他页面并跳转到主界面
			AppManager.getAppManager().finishAllActivity();
			startActivity(AnnotationUtil.get(MainFragment.class));
			finish();
		} else if (msg.what == 100) {
			// 注册失败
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
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The typed account and both password fields are saved under the keys that
		// onRestoreInstanceState reads back.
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
		// Any touch that reaches the activity hides the soft keyboard for all three input fields.
		imm.hideSoftInputFromWindow(accountEt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordEt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordAgainEt.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this screen from AppManager's list once it is destroyed.
		AppManager.getAppManager().finishActivity(this);
	}
}
