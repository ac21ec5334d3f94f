/*
 * Shows the email address passed in by the caller and lets the user submit a verification code for
 * it. The request runs on a pool thread and reports back through the handler, which closes the
 * progress dialog and shows a result dialog. Only the success dialog closes the activity once the
 * user answers it. The right button opens BindEmailActivity to change the address, and when that
 * screen returns, the shown email is reloaded from the local user database.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.HashMap;
import java.util.Map;

public class VerifyEmailActivity extends BaseActivity{
	/**
	 * Handler code for a successful bind. The other codes the handler handles are -1 (request
	 * failed) and 100 (server error text in obj).
	 */
	public static final int VERIFY_EMAIL_VERIFYCODE_SUCC = 20;
	private Button btn_back = null;
	private Button btn_right = null;
	
	private TextView emailTv = null;
	private EditText emailVerifyCode = null;
	private Button bindBtn = null;
	
	/**
	 * Written by the bind button's click handler and read later by the worker thread in
	 * dealEmail_Verify, so it must be set before that method runs.
	 */
	String emailOrVerifyCode = "";
	
	private UserDataDB userDataDB = null;
	private String email = "";
	/**
	 * Stays UNBIND until onCreate reads the extra. It is forwarded unchanged to BindEmailActivity.
	 */
	private int emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;
	
	private Dialog mDialog = null;

	/**
	 * Request code for startActivityForResult; onActivityResult matches on it to refresh the
	 * email.
	 */
	private final int EMAIL_REBIND = 2;

	/**
	 * A Handler built with no Looper binds to the thread that creates the activity, the main
	 * thread, so dialogs are shown there even though results come from a worker.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if(mDialog != null) {
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
				// Type 2 means answering the dialog leaves this screen open so the user can retry.
				adminDialog(VerifyEmailActivity.this, getString(R.string.friend_file_group_space_net_failed),2);
				break;
			case VERIFY_EMAIL_VERIFYCODE_SUCC:
				if(mDialog != null) {
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
				String message0 = (String)msg.obj;
				// Type 1 makes the dialog's callback finish the activity after a successful bind.
				adminDialog(VerifyEmailActivity.this, message0,1);
				break;
			case 100: // 错误提示
				if(mDialog != null) {
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
				String erroMsg = (String)msg.obj;
				adminDialog(VerifyEmailActivity.this, erroMsg,2);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_email_vertify);
		userDataDB = new UserDataDB(ac);
		btn_back = (Button)findViewById(R.id.btn_back_btn);
		btn_right = (Button)findViewById(R.id.btn_right_bt);
		bindBtn = (Button)findViewById(R.id.setting_email_bind_btn);
		
		emailTv = (TextView)findViewById(R.id.setting_email_content_tv);
		emailVerifyCode = (EditText)findViewById(R.id.setting_email_verify_code_tv);
		
		email = getIntent().getStringExtra("email");
		// If the extra is missing, the status defaults to 0.
		emailBindStatus = getIntent().getIntExtra("emailBindStatus", 0);
		
		btn_right.setVisibility(View.VISIBLE);
		emailTv.setText(email);
		bindBtn.setText(getString(R.string.user_disguise_password_set_bt));
		
		bindBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailOrVerifyCode = emailVerifyCode.getText().toString().trim();
				
				// A code that is empty after trimming is rejected locally and never sent.
				if (TextUtils.isEmpty(emailOrVerifyCode)) {
					adminDialog(VerifyEmailActivity.this, getString(R.string.setting_email_verify_code_cannot_empty), 2);
					return;
				} else {
					dealEmail_Verify();
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_right.setText(getString(R.string.setting_email_rebind));
		btn_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VerifyEmailActivity.this,
						BindEmailActivity.class);
				intent.putExtra("email", email);
				intent.putExtra("emailBindStatus", emailBindStatus);
				startActivityForResult(intent, EMAIL_REBIND);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EMAIL_REBIND:
            	// Runs for any result code, including a cancelled rebind.
            	updateData();
                break;
        }
    }
    
    public void updateData() {
    	// Shows whatever email the local record for the logged-in user holds, not the value passed
    	// in the original intent.
    	IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac.getLoginUserId());
    	email = CloudLocalData.getEmail();
    	emailTv.setText(email);
    }


	public void dealEmail_Verify() {
		// The message is obtained here on the UI thread and filled in by the worker before it is
		// sent.
		final Message message = handler.obtainMessage();
		
		// The dialog is shown before the request starts; every handler case dismisses it.
		mDialog = UIHelper.createProgressBarDialog(VerifyEmailActivity.this,
				getString(R.string.dialog_loading));
		mDialog.show();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					// The server reads the verification code under the key "code".
					String VerifyCodeKey = "code";
					params.put(VerifyCodeKey, emailOrVerifyCode);
					BusinessClient businessClient = BusinessClient.getBusinessClient();
					Result result = businessClient.emailBind(ac, params);
					
					if(result != null) {
						if(result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
							// The local bind status is updated before the UI is told, so the
							// database already shows BIND when the success dialog appears.
							userDataDB.updateEmailBindStatus(ac.getLoginUserId(), EnumType.EMAILBINDRSTATUS.BIND.value);
							message.what = VERIFY_EMAIL_VERIFYCODE_SUCC;
							message.obj = getString(R.string.setting_email_verify_bind_succ);
							handler.sendMessage(message);
						} else {
							message.what = 100;
							message.obj = result.getErrorMsg();
							handler.sendMessage(message);
						}
					} else {
						// A null result is reported the same way as a network failure.
						handler.sendEmptyMessage(-1);
					}
				} catch (AppException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					handler.sendMessage(message);
				}
			}
		});
	}
	
    public void adminDialog(Context context,String message,final int type) {
        // The dialog is shown only while this activity is on top, so a result that arrives after
        // the user has left is dropped.
        if (ac.isTopActivity( "com.dortarex.mixin.app.ui.setting.VerifyEmailActivity")) {
            UIHelper.showDialog(context,
            		getString(R.string.dialog_title_user), message, 1,
                    new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            // Closes the activity only when the dialog reports what 1 and the
                            // caller passed type 1.
                            if(msg.what == 1 && type == 1) {
                            	finish();
                            }
                        }
                    });
        }
    }
}
