/*
 * Resets a forgotten password in two pages. The first page takes a bound email or phone number
 * plus the account and requests a captcha. On success the second page takes the captcha and a new
 * password, which is sent as an MD5 hash. Worker threads pass results to handleLogin, which runs
 * on the UI thread and switches on the message code: 1 shows loading, 2 means the captcha was
 * sent, 3 means the reset is done, 100 is a server error, and -1 is an exception. The address and
 * email-or-phone choice from the first page are reused when building the reset request.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UpDownloadManager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.forget_password)
public class ForgetPassword extends BaseActivity {
	private final String TAG = "ForgetPassword";

	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.btn_back_btn)
	Button btBack;

	/**
	 * These views are looked up by hand in initView rather than injected.
	 */
	private EditText etBoundAddress;
	private EditText etAccount;
	private EditText etCaptcha;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private Button btNextPage;
	private Button btConfirm;

	private LinearLayout llFirstPage;
	private LinearLayout llSecondPage;
	/**
	 * Records which page is visible. The back button and the back key both use it to choose
	 * between leaving and returning to page one.
	 */
	private boolean isFirstPage = true;
	/**
	 * Set by sendCaptcha. It decides whether the address is sent under "email" or "mobile".
	 */
	private boolean isAddressEmail;

	private String address = null;
	private String account = null;
	private String captcha = null;
	/**
	 * The MD5 of the new password. Only this value, not the plain text, goes into the reset
	 * parameters.
	 */
	private String encryptedPwd = null;

	private Dialog mDialog;

	/**
	 * Both codes differ from 1, 100 and -1, which handleLogin uses for loading, server error and
	 * exception.
	 */
	private final int SEND_CAPTCHA_SUCCESS = 2;
	private final int FORGET_PWD_SUCCESS = 3;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.forget_password);
		AppManager.getAppManager().addActivity(this);
		llFirstPage = (LinearLayout) findViewById(R.id.layout_first_page);
		llSecondPage = (LinearLayout) findViewById(R.id.layout_second_page);
		etBoundAddress = (EditText) findViewById(R.id.et_bound_address);
		etAccount = (EditText) findViewById(R.id.et_account);
		etCaptcha = (EditText) findViewById(R.id.et_captcha);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
		btNextPage = (Button) findViewById(R.id.bt_next_page);
		btConfirm = (Button) findViewById(R.id.bt_confirm);

		// Prefills the account and puts the cursor at the end of the text.
		etAccount.setText(ac.getEchoAccountNo());
		etAccount.setSelection(etAccount.getText().length());

		btNextPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCaptcha();
			}
		});

		btConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoForgetPassword();
			}
		});

		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFirstPage) {
					finish();
				} else {
					showPage(llFirstPage);
				}
			}
		});
	}

	private void sendCaptcha() {
		address = etBoundAddress.getText().toString().trim();
		account = etAccount.getText().toString().trim();
		if (address.isEmpty()) {
			showShortToast(R.string.forget_password_bound_address_required);
		} else if (account.isEmpty()) {
			showShortToast(R.string.register_account_is_required);
		} else {
			if (StringUtils.isEmail(address)) {
				isAddressEmail = true;
			} else if (StringUtils.isTel(address)) {
				isAddressEmail = false;
			} else {
				showShortToast(R.string.forget_password_format_error);
				return;
			}
			final Map<String, Object> params = getSendCaptchaParam();
			// No loading dialog is shown for the captcha request.
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					try {
						Result result = BusinessClient.getBusinessClient()
								.getREGISTER_CAPTCHA(ac, params);
						if (!result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
							msg.what = 100;
						} else {
							msg.what = SEND_CAPTCHA_SUCCESS;
						}
						// obj is set on both outcomes, but only code 100 displays it.
						msg.obj = result.getErrorMsg();
						handleLogin(msg);
					} catch (AppException e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
						handleLogin(msg);
					}
				}
			});
		}
	}

	protected void gotoForgetPassword() {
		// The passwords are not trimmed, unlike the captcha, so spaces count in the match check.
		final String newPwd = etNewPassword.getText().toString();
		final String confirmPwd = etConfirmPassword.getText().toString();
		captcha = etCaptcha.getText().toString().trim();
		if (captcha.isEmpty()) {
			showShortToast(R.string.register_captcha_is_required);
		} else if (newPwd.isEmpty()) {
			showShortToast(R.string.register_password_is_required);
		} else if (!newPwd.equals(confirmPwd)) {
			showShortToast(R.string.register_password_not_match);
		} else {
			encryptedPwd = Md5Util.MD5(newPwd);
			ThreadPoolManager.setThreadToCachePool(new Runnable() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					// A separate message is used for loading because msg is posted later with the
					// result.
					Message loadingMsg = Message.obtain();
					loadingMsg.what = 1;
					handleLogin(loadingMsg);
					try {
						Map<String, Object> params = getForgetPwdParam();
						Result result = PersonClient.getPersonClient()
								.forgetPwd(ac, params);
						String errorCode = result.getErrorCode();
						// A result message is posted only when the error code is non-null.
						if (errorCode != null) {
							if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
								msg.what = FORGET_PWD_SUCCESS;
								handleLogin(msg);
							} else {
								msg.what = 100;
								msg.obj = result.getErrorMsg();
								handleLogin(msg);
							}
						}
					} catch (AppException e) {
						LogUtil.e(TAG, e.toString());
						msg.what = -1;
						msg.obj = e;
						handleLogin(msg);
					}
				}
			});
		}
	}

	@UiThread
	void handleLogin(Message msg) {
		if (msg.what == 1) {
			mDialog = UIHelper.createProgressBarDialog(ForgetPassword.this,
					getString(R.string.dialog_loading));
			mDialog.show();
		} else if (msg.what == FORGET_PWD_SUCCESS) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			showShortToast(R.string.forget_password_success_toast);
			// 如果是登录状态，处理登出
			if (ac.isLogin()) {
				UpDownloadManager.cleanManager();
				PollingUtils.stopPollingService(ac);
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);

				Intent logoutIntent = new Intent(ac, MsgPromptDialog.class);
				logoutIntent.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
				logoutIntent.putExtra("title", ac.getString(R.string.dialog_title));
				logoutIntent.putExtra("content",
						ac.getString(R.string.client_account_error_please_relogin));
				logoutIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				ac.startActivity(logoutIntent);
				ac.logout();
			}
			finish();
		} else if (msg.what == SEND_CAPTCHA_SUCCESS) {
			// No dialog is dismissed here because the captcha request never shows one.
			showPage(llSecondPage);
			showShortToast(R.string.forget_password_send_captcha_success);
		} else if (msg.what == 100) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// String.valueOf accepts a null obj without throwing.
			showMessage(String.valueOf(msg.obj));
		} else if (msg.what == -1) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// The catch covers an obj that is not an AppException.
			try {
				((AppException) msg.obj).makeToast(this);
			} catch (Exception e) {
				LogUtil.e(TAG, e.toString());
			}
		}
	}

	/**
	 * 控制界面的显示隐藏
	 */
	public void showPage(LinearLayout layout) {
		// Any layout other than the first page is treated as the second page.
		if (llFirstPage.equals(layout)) {
			llFirstPage.setVisibility(View.VISIBLE);
			llSecondPage.setVisibility(View.GONE);
			isFirstPage = true;
		} else {
			llSecondPage.setVisibility(View.VISIBLE);
			llFirstPage.setVisibility(View.GONE);
			isFirstPage = false;
		}
	}

	/**
	 * 获取发送验证码参数
	 */
	public Map<String, Object> getSendCaptchaParam() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", "");
		params.put("mobile", "");
		if (isAddressEmail) {
			params.put("email", address);
		} else {
			params.put("mobile", address);
		}
		params.put("nickname", account);

		return params;
	}

	/**
	 * 获取忘记密码传递参数
	 */
	public Map<String, Object> getForgetPwdParam() {
		// Starts from the captcha parameters, drops nickname, and adds captcha and pwd. It depends
		// on address and isAddressEmail still holding the first page's values.
		Map<String, Object> params = getSendCaptchaParam();
		params.remove("nickname");
		params.put("captcha", captcha);
		params.put("pwd", encryptedPwd);

		return params;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Behaves the same as the title bar's back button.
		if (isFirstPage) {
			finish();
		} else {
			showPage(llFirstPage);
		}
	}
}
