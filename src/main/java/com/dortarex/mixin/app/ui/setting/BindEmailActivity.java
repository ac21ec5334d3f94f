/*
 * Lets the user bind an email to the account or unbind the current one, from a single text field
 * and button. onCreate reads the current email and bind status from the Intent and sets the field
 * and button text to match. A click either checks the format and runs dealEmail_Bind, or runs
 * dealEmail_UnBind. Both send the request on a thread pool, update UserDataDB on success and post
 * a message code to handler. The handler closes mDialog on the UI thread and updates the view or
 * calls adminDialog, whose type decides what the dialog's confirm message does.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.Activity;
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
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.HashMap;
import java.util.Map;

public class BindEmailActivity extends BaseActivity {

	/**
	 * Message codes handled by handler; the worker threads also post the literal codes -1 and 100.
	 */
	public static final int UNBIND_EMAIL_SUCC = 17;
	public static final int UNBIND_EMAIL_FAILED = 18;
	public static final int VERIFY_EMAIL_FORMAT_SUCC = 19;

	private Button btn_back = null;
	private TextView title = null;
	private EditText emailEdit = null;
	private Button bindBtn = null;

	/**
	 * Set from the trimmed field text on each click and read later by the worker threads, so it
	 * holds the value from the most recent click.
	 */
	String emailOrVerifyCode = "";//邮箱或验证码

	private UserDataDB userDataDB = null;

	private String boundEmail = "";

	/**
	 * Set to a new progress dialog each time a request starts; the handler dismisses it when a
	 * result arrives.
	 */
	private Dialog mDialog = null;

	/**
	 * Chooses what a click does. The unbind worker sets it to UNBIND after a successful unbind, so
	 * the next click on this screen runs a bind.
	 */
	private int emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_email_bind);

		userDataDB = new UserDataDB(ac);

		title = (TextView)findViewById(R.id.tv_title_prompt);
		btn_back = (Button)findViewById(R.id.btn_back_btn);
		bindBtn = (Button)findViewById(R.id.setting_email_bind_btn);
		emailEdit = (EditText)findViewById(R.id.setting_email_bind_email_et);

		title.setText(getString(R.string.setting_email_modify_email_title));

		boundEmail = getIntent().getStringExtra("email");
		// Defaults to 0 when the extra is missing. If the value matches neither status, the field
		// and button keep their layout state, and a non-empty click does nothing.
		emailBindStatus = getIntent().getIntExtra("emailBindStatus",0);

		if(emailBindStatus == EnumType.EMAILBINDRSTATUS.UNBIND.value) {
			emailEdit.setText("");
			emailEdit.setEnabled(true);
			bindBtn.setText(getString(R.string.setting_email_bind_right_now));
		} else if(emailBindStatus == EnumType.EMAILBINDRSTATUS.BIND.value) {
			if(emailBindStatus == EnumType.EMAILBINDRSTATUS.BIND.value) {
				emailEdit.setText(boundEmail);
				emailEdit.setEnabled(false);
				bindBtn.setText(getString(R.string.setting_email_unbind_right_now));
			}
		}

		bindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so input made only of spaces counts as empty and gets the empty-input
				// dialog.
				emailOrVerifyCode = emailEdit.getText().toString().trim();
				if(TextUtils.isEmpty(emailOrVerifyCode)) {//邮箱为空
					// Type 1: confirming this dialog closes the screen.
					adminDialog(BindEmailActivity.this,getString(R.string.setting_email_cannot_empty),1);
				} else {
					if(emailBindStatus == EnumType.EMAILBINDRSTATUS.UNBIND.value) {
						// Only the bind path checks the format; on unbind the field is disabled
						// and shows the stored email.
						if(checkEmailFormat()) {
							dealEmail_Bind();
						}
					} else if(emailBindStatus == EnumType.EMAILBINDRSTATUS.BIND.value) {
						dealEmail_UnBind();
					}
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BindEmailActivity.this.finish();
			}
		});
	}

	/** 邮箱格式是否正确 */
	public boolean checkEmailFormat() {
		// Returns true for empty text, because only non-empty text is tested; the click handler
		// has already ruled out empty input. On a bad format it shows a toast and returns false,
		// and no request is made.
		boolean b = true;
		if(!TextUtils.isEmpty(emailOrVerifyCode) && !StringUtils.isEmail(emailOrVerifyCode)) {
			ac.showToastShortCenter(getString(R.string.setting_email_format_error));
			b = false;
		}
		return b;
	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so it runs on
	 * that thread's looper and can safely touch views posted from the worker threads.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					if(mDialog != null && mDialog != null) {
						mDialog.dismiss();
					}
					// Type 2: confirming only closes the dialog and leaves the screen open.
					adminDialog(BindEmailActivity.this,getString(R.string.friend_file_group_space_net_failed),2);
					break;
					//解绑
				case UNBIND_EMAIL_SUCC:
					if(mDialog != null && mDialog != null) {
						mDialog.dismiss();
					}
					// The field is enabled again so a new address can be typed; emailBindStatus
					// was already set to UNBIND by the worker.
					emailEdit.setEnabled(true);
					emailEdit.setText("");
					bindBtn.setText(getString(R.string.setting_email_bind_right_now));
					ac.showToastShortCenter(getString(R.string.setting_email_unbind_succ));
					break;
				case UNBIND_EMAIL_FAILED:
					if(mDialog != null && mDialog != null) {
						mDialog.dismiss();
					}
					ac.showToastShortCenter(getString(R.string.setting_email_unbind_failed));
					break;
					//绑定
				case VERIFY_EMAIL_FORMAT_SUCC:
					if(mDialog != null && mDialog != null) {
						mDialog.dismiss();
					}
					String hint = (String)msg.obj;
					// Type 3: confirming returns RESULT_OK with "Bindsuss" set to true to the
					// caller and closes the screen.
					adminDialog(BindEmailActivity.this,hint,3);
					break;
				case 100:
					if(mDialog != null && mDialog != null) {
						mDialog.dismiss();
					}
					String erroMsg = (String)msg.obj;
					adminDialog(BindEmailActivity.this,erroMsg,2);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 绑定邮箱
	 */
	public void dealEmail_Bind() {
		// The Message is taken on the UI thread, then filled in and sent from the worker.
		final Message message = handler.obtainMessage();
		mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
		mDialog.show();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("email",emailOrVerifyCode);

					BusinessClient businessClient = BusinessClient.getBusinessClient();
					Result appRes = businessClient.emailBind(ac, params);
					if(null != appRes) {
						if(appRes.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
							// The stored email is updated before the success message is posted, so
							// the local copy already matches when the dialog appears.
							userDataDB.updateEmail(ac.getLoginUserId(), emailOrVerifyCode);
							message.what = VERIFY_EMAIL_FORMAT_SUCC;
							message.obj = getString(R.string.setting_email_bind_succ);
							handler.sendMessage(message);
						} else {
							message.what = 100;
							// The server's error text is shown as it comes, in a type-2 dialog.
							message.obj = appRes.getErrorMsg();
							handler.sendMessage(message);
						}
					}
				} catch (AppException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * 解绑邮箱
	 */
	public void dealEmail_UnBind() {
		mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
		mDialog.show();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					Result appRes = BusinessClient.getBusinessClient().emailUnbind(ac);
					if(null != appRes) {
						if(appRes.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
							// Changed on the worker thread before UNBIND_EMAIL_SUCC is posted, so
							// the handler's view reset and the next click both see UNBIND.
							emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;
							userDataDB.updateEmail(ac.getLoginUserId(), "");
							// Both the stored email (set to empty) and the stored bind status are
							// reset for the logged-in user.
							userDataDB.updateEmailBindStatus(ac.getLoginUserId(),EnumType.EMAILBINDRSTATUS.UNBIND.value);
							handler.sendEmptyMessage(UNBIND_EMAIL_SUCC);
						} else {
							handler.sendEmptyMessage(UNBIND_EMAIL_FAILED);
						}
					}
				} catch (AppException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		});
	}


	public void adminDialog(Context context, String hint, final int type) {
		// Shows the dialog only while this activity is on top, so a result that arrives after the
		// user has left shows nothing.
		if(ac.isTopActivity("com.dortarex.mixin.app.ui.setting.BindEmailActivity")) {
			UIHelper.showDialog(context,
					getString(R.string.dialog_title_user), hint, 1,
					new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							// 处理message
							if (msg.what == 1) {
								// Only a message with what 1 reaches here. Type 1 closes the
								// screen, type 3 sets a result and closes it, and any other type
								// does nothing more.
								if(type == 1) {
									BindEmailActivity.this.finish();
								} else if(type == 3) {
									Intent intent = new Intent();
									intent.putExtra("Bindsuss",true);
									BindEmailActivity.this.setResult(Activity.RESULT_OK, intent);
									BindEmailActivity.this.finish();
								}
							}
						}
					});
		}
	}
}
