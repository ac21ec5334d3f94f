/*
 * Lets the logged-in user change whichever password they are signed in with, the base one or the
 * disguise one. The confirm button runs local checks: the old password, hashed with Md5Util.MD5,
 * must match the stored value for the current password type, and the new password must be
 * non-empty, of allowed length and typed the same twice. The request then runs on a background
 * thread. Each stage posts a Message code to the UI-thread handler: 1 shows a progress dialog, 99
 * reports success, 100 shows the server's error and -1 shows an exception.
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
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.setting_reset_password)
public class UpdatePassword extends BaseActivity {
	
	@ViewById(R.id.btn_back_btn)Button backBt;
	@ViewById(R.id.tv_title_prompt)TextView titleTv;
	@ViewById(R.id.et_reset_password_old)EditText oldPwdEt;
	@ViewById(R.id.et_reset_password)EditText newPwdEt;
	@ViewById(R.id.et_reset_password_again)EditText newPwdAgainEt;
	@ViewById(R.id.bt_reset_pwd_confim)Button confimBt;
	
	/**
	 * Log tag used by both the background and UI-thread error paths.
	 */
	private final String TAG = UpdatePassword.class.getSimpleName();

	/**
	 * Progress dialog created on code 1. Later codes dismiss it only if it exists.
	 */
	private Dialog mDialog;
	
	@AfterViews void initView(){
		titleTv.setText(R.string.user_update_password);
		
		AppManager.getAppManager().addActivity(this);
		
	}
	
	@Click({R.id.btn_back_btn,R.id.bt_reset_pwd_confim})void onClick(View view){
		switch(view.getId()){
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.bt_reset_pwd_confim:
			checkParams();
			break;
		}
	}
	
	private void checkParams(){
		String oldPwd = oldPwdEt.getText().toString().trim();
		if(TextUtils.isEmpty(oldPwd)){
			showShortToast(R.string.user_update_password_old_pwd);
			return;
		}
		// The stored password is compared with this hashed form, so the raw input is never
		// compared directly.
		oldPwd = Md5Util.MD5(oldPwd);
		
		// Compares against the base password by default, or against the disguise password when the
		// current login used the disguise type.
		String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		int passwordType = ac.getLoginPasswordType();
		if(passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value){
			password = PersonalService.getPersonalService(ac).getLoginDisguisePassword(ac.getLoginUserId());
		}
		if(!password.equals(oldPwd)){
			showShortToast(R.string.user_update_password_old_pwd_error);
			return;
		}
		
		String newPassword = newPwdEt.getText().toString().trim();
		if(TextUtils.isEmpty(newPassword)){
			showMessage(getString(R.string.user_update_password_new_pwd_not_null_toast));
			return;
		}else{
			int minLenth = UIConfig.MIN_PWD_NO_LENGTH;
			int maxLenth = UIConfig.MAX_PWD_NO_LENGTH;
			// Length comes from StringUtils.calculateLength rather than String.length. Both bounds
			// are allowed, so only values below min or above max are rejected.
			long paswLenth = StringUtils.calculateLength(newPassword);
			if(paswLenth < minLenth || paswLenth > maxLenth){
				showShortToast(getString(R.string.user_update_password_length_error, minLenth, maxLenth));
				return;
			}
		}
		
		String againPassword = newPwdAgainEt.getText().toString().trim();
		// A mismatch shows a message and sends nothing.
		if(!StringUtils.isEquals(newPassword, againPassword)){
			showMessage(getString(R.string.user_update_password_not_match));
		}else{
			// Both passwords go out hashed, and passwordType tells the request and the later local
			// update which password is changing.
			gotoResetPassword(oldPwd, Md5Util.MD5(newPassword),passwordType);
		}
	}

	@Background
	protected void gotoResetPassword(String oldPassword,String password,int passwordType) {

		// Code 1 is posted before the network call so the dialog shows first. A fresh Message is
		// then obtained because the first one now belongs to the UI-thread call.
		Message msg = Message.obtain();
		msg.what = 1;
		handleResetPwd(msg,password,passwordType);
		msg = Message.obtain();
		
		try {
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("oldPwd", oldPassword);
			params.put("newPwd",password);
			// The server receives the password type as "identity".
			params.put("identity",passwordType);

			Result result = PersonClient.getPersonClient().resetPwd(ac, params);
			String key = result.getErrorCode();
			// If the result has no error code, no outcome message is posted.
			if(key != null){
				if(key.equals(UIConfig.JSON_SUCCESS_CODE)){
					long loginUserId = ac.getLoginUserId();
					PersonalService personalService = PersonalService.getPersonalService(ac);
					// On success a base password change updates the message random keys with the
					// new hash, and a disguise password change stores the new hash.
					if(passwordType == EnumType.PasswordType.BASE_PASSWORD.value){
						MessageService.getMessageService(ac).updateMessageRandomKey(loginUserId,password);
					}else if(passwordType == EnumType.PasswordType.DISGUISE_PASSWORD.value){
						personalService.setLoginDisguisePassword(loginUserId, password);
					}
					
					msg.what = 99;
					msg.obj = result;
					handleResetPwd(msg,password,passwordType);
				}else{
					msg.what = 100;
					msg.obj  = result.getErrorMsg();
					handleResetPwd(msg,password,passwordType);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG,e.toString());
			// Gets a new Message, since msg may already have been handed to the UI thread with
			// code 99 or 100.
			msg = Message.obtain();
			msg.what = -1;
			msg.obj  = e;
			handleResetPwd(msg,password,passwordType);
		}
	}

	@UiThread
	void handleResetPwd(Message msg,String password,int passwordType){
		if(msg.what == 1){
			mDialog = UIHelper.createProgressBarDialog(UpdatePassword.this, getString(R.string.dialog_loading));
			mDialog.show();
		}else if(msg.what == 99){
			if(mDialog != null) mDialog.dismiss(); 
			showShortToast(R.string.user_update_password_success);
			// Success closes the screen. A server error leaves it open so the user can retry.
			finish();
		}else if(msg.what == 100){
			if(mDialog != null) mDialog.dismiss(); 
			showShortToast((String)msg.obj);
		}else if (msg.what == -1) {
			if(mDialog != null) mDialog.dismiss(); 
			// If msg.obj is not an AppException, the cast throws and the catch below shows the
			// exception's string instead.
			try {
				((AppException)msg.obj).makeToast(this);
			}catch (Exception ex){
				LogUtil.e(TAG,ex.toString());
				showShortToast(String.valueOf(msg.obj));
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

 }
