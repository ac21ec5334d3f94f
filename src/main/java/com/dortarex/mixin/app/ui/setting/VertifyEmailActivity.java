/*
 * Screen where the user types the code from a verification email for the address passed in the
 * intent. Pressing the bind button with a non-empty code shows a progress dialog and sends the
 * code through BusinessClient.emailBind on a pooled thread. The worker marks the email as bound in
 * UserDataDB on success and posts the outcome to the handler, which runs on the main thread. The
 * handler dismisses the dialog and shows a prompt; the success prompt closes the page once
 * confirmed. The right-hand button opens BindEmailActivity to rebind, and on return the address is
 * reloaded from the database.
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

/**
 * 进行邮箱绑定时验证邮件的验证页面
 * 
 * @ClassName: VertifyEmailActivity
 * 
 */
public class VertifyEmailActivity extends BaseActivity {
	/**
	 * Message code for success. The handler also uses -1 for a network failure and 100 for an
	 * error message from the server.
	 */
	public static final int VERTIFY_EMAIL_VERTIFYCODE_SUCC = 20;// 邮箱验证成功标志
	private Button btn_back = null;// 顶部导航栏的返回按钮
	private Button btn_right = null;// 顶部导航栏的右按钮

	private TextView emailTv = null;// 绑定邮箱显示
	private EditText emailVertifyCode = null;// 邮箱验证码输入
	private Button bindBtn = null;// 邮箱绑定按钮
	/**
	 * Written on the UI thread in the click handler and read later by the background runnable in
	 * dealEmail_Vertify.
	 */
	String emailOrVertifyCode = "";// 绑定邮箱或邮箱验证码
	private UserDataDB userDataDB = null;// 用户数据库

	private String email = "";
	/**
	 * Overwritten in onCreate from the intent extra, where the default is 0 if the extra is
	 * missing. It is only passed on to BindEmailActivity.
	 */
	private int emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;
	private Dialog mDialog = null;
	/**
	 * Request code for the rebind screen; onActivityResult matches it to know when to reload the
	 * address.
	 */
	private final int EMAIL_REBIND = 2;// 重新绑定邮箱

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_email_vertify);
		userDataDB = new UserDataDB(ac);
		btn_back = (Button) findViewById(R.id.btn_back_btn);// 标题中的返回按钮
		btn_right = (Button) findViewById(R.id.btn_right_bt);// 右按钮
		bindBtn = (Button) findViewById(R.id.setting_email_bind_btn);// 邮箱绑定按钮
		emailTv = (TextView) findViewById(R.id.setting_email_content_tv);// 绑定邮箱显示
		emailVertifyCode = (EditText) findViewById(R.id.setting_email_verify_code_tv);// 邮箱验证码输入

		email = getIntent().getStringExtra("email");
		emailBindStatus = getIntent().getIntExtra("emailBindStatus", 0);

		btn_right.setVisibility(View.VISIBLE);
		// 显示绑定的邮件地址
		emailTv.setText(email);
		// 设置绑定按钮的文字
		bindBtn.setText(getString(R.string.user_disguise_password_set_bt));
		// 邮箱绑定按钮点击响应事件
		bindBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取到邮箱验证码
				emailOrVertifyCode = emailVertifyCode.getText().toString()
						.trim();
				// 检查验证码不能为空
				if (TextUtils.isEmpty(emailOrVertifyCode)) {
					// Type 2 only shows the message and keeps the page open.
					adminDialog(
							VertifyEmailActivity.this,
							getString(R.string.setting_emial_vertifycode_cannot_embty),
							2);

				} else {
					dealEmail_Vertify();

				}

			}
		});

		// 返回按钮响应事件
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 邮箱验证中返回的时候进行重新绑定
		btn_right.setText(getString(R.string.setting_email_rebind));
		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(VertifyEmailActivity.this,
						BindEmailActivity.class);
				// 传递绑定的邮箱地址及绑定状态
				intent.putExtra("email", email);
				intent.putExtra("emailBindStatus", emailBindStatus);
				// The result is handled in onActivityResult whatever resultCode the rebind screen
				// returns.
				startActivityForResult(intent, EMAIL_REBIND);
				VertifyEmailActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 对返回数据的处理，数据初始化
		switch (requestCode) {
		case EMAIL_REBIND:
			// resultCode and data are ignored. The address shown is always re-read from the local
			// database for the logged-in user.
			updateData();
			break;
		default:
			break;
		}
	}

	// 更新数据
	public void updateData() {
		// 从数据库获取邮箱数据
		IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac
				.getLoginUserId());
		email = CloudLocalData.getEmail();
		emailTv.setText(email);
	}

	/**
	 * 邮箱绑定的处理
	 * 
	 * @Title: dealEmail_Vertify
	 */
	public void dealEmail_Vertify() {
		// Obtained on the UI thread before the worker starts. The worker fills in what and obj,
		// then sends it.
		final Message message = this.handler.obtainMessage();
		mDialog = UIHelper.createProgressBarDialog(this,
				getString(R.string.dialog_loading));
		mDialog.show();
		// The network call runs off the UI thread. Every outcome goes through handler, which was
		// created on the main thread, so dialogs are only touched there.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				try {
					// 与服务器进行交互传递输入的邮箱验证码等信息
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("code", emailOrVertifyCode);
					Result result = BusinessClient.getBusinessClient()
							.emailBind(ac, params);
					if (result != null) {
						String errorCode = result.getErrorCode();
						if (errorCode.equals(UIConfig.JSON_SUCCESS_CODE)) {
							// 绑定成功后更改邮箱的状态更新数据库中的信息
							userDataDB.updateEmailBindStatus(
									ac.getLoginUserId(),
									EnumType.EMAILBINDRSTATUS.BIND.value);
							// The local bind status is already updated in the database before the
							// success message is sent.
							message.what = VERTIFY_EMAIL_VERTIFYCODE_SUCC;
							message.obj = getString(R.string.setting_emial_vertifybind_succ);
							handler.sendMessage(message);
						} else {
							message.what = 100;
							message.obj = result.getErrorMsg();
							handler.sendMessage(message);
						}
					} else {
						// A null result is treated like a network failure, with code -1.
						handler.sendEmptyMessage(-1);
					}
				} catch (AppException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
					// This second message was never given a what value, so it stays 0 and the
					// handler's default branch ignores it. The -1 sent just before is the one that
					// reports the failure.
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * Created as a field initializer, so it belongs to the main thread's looper. Each case
	 * dismisses the progress dialog before prompting.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (mDialog != null && mDialog != null) {
					mDialog.dismiss();
				}
				adminDialog(VertifyEmailActivity.this,
						getString(R.string.friend_file_group_space_net_failed),
						2);
				break;
			case VERTIFY_EMAIL_VERTIFYCODE_SUCC:
				if (mDialog != null && mDialog != null) {
					mDialog.dismiss();
				}
				// The success prompt uses type 1, so confirming it finishes this page.
				String message1 = (String) msg.obj;// 成功提示信息
				// 弹出提示对话框
				adminDialog(VertifyEmailActivity.this, message1, 1);

				break;
			case 100:
				if (mDialog != null && mDialog != null) {
					mDialog.dismiss();
				}
				// Server error text from Result.getErrorMsg. Type 2 keeps the user here to retry.
				String erroMsg = (String) msg.obj;// 错误提示信息
				// 弹出错误提示框，停留在当前页面

				adminDialog(VertifyEmailActivity.this, erroMsg, 2);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 
	 * @Title: adminDialog
	 * @Description: 提示对话框（仅当本页面在最前台时显示） 如果type为1表示确认后关闭本页面，type为2表示只需要出提示，不需要进行跳转
	 * @param @param context
	 * @param @param message 提示信息
	 * @param @param type 确认后是否需要关闭本页面
	 */
	public void adminDialog(Context context, String message, int type) {
		// The prompt appears only while this class is the top activity, matched by its full class
		// name. Otherwise the result is dropped, though the progress dialog has already been
		// dismissed.
		if (ac.isTopActivity("com.dortarex.mixin.app.ui.setting.VertifyEmailActivity")) {
			UIHelper.showDialog(context, getString(R.string.dialog_title_user),
					message, 1, new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							// The page is finished only when the dialog's handler receives what 1
							// and the caller passed type 1.
							if (msg.what == 1) {
								if (type == 1) {
									finish();
								}
							}
						}
					});
		}
	}

}
