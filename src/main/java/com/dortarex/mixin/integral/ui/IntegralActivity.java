/*
 * Shows the user's points total and invitation code field, and opens the detail, exchange and
 * instruction screens. onCreate fills both from UserDataDB. onResume and the apply button call
 * request, which runs the server call on a pool thread, stores the new total and sends a Message
 * to handler on the main thread, where the total, toasts and code field change. The Message is
 * obtained before the thread starts and filled inside it, so the handler reads only what the
 * worker set.
 */
package com.dortarex.mixin.integral.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.HashMap;
import java.util.Map;

/**
 * *************************************************
 * 功       能:积分首页：积分余额、邀请码、积分流水、积分兑换、积分说明<br>
 * *************************************************
 * The balance shown first is the stored one; each resume asks the server (credit/index) and
 * stores the new total. The invitation code field shows until one has been used (Used_Flag).
 */
public class IntegralActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message.what values that tell the two requests apart.
	 */
	private static final int GET_INTEGRAL_NUM = 1;
	private static final int APPLY_CODE = 2;

	private TextView totalTv;
	private View applyCodeLay;
	private EditText codeEt;
	private UserDataDB userDataDB;
	private long userId;

	/**
	 * what is the request, arg1 0 for success (obj the credit), 1 for a server error (obj its
	 * errCode, errMessage in the bundle) and -1 for an AppException (obj).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Exceptions are checked first for both requests, so msg.obj is an AppException only
			// on this path.
			if (msg.arg1 == -1) {
				((AppException) msg.obj).makeToast(IntegralActivity.this);
				return;
			}
			if (msg.what == GET_INTEGRAL_NUM) {
				// A failed refresh leaves the shown total as it was and shows nothing.
				if (msg.arg1 == 0) {
					showTotal((Long) msg.obj);
				}
			} else if (msg.what == APPLY_CODE) {
				if (msg.arg1 == 0) {
					showTotal((Long) msg.obj);
					ac.showToastShortCenter(getString(R.string.integral_apply_code_succ));
				} else {
					ac.showToastShortCenter(msg.getData().getString("errMessage"));
				}
				// 已用过邀请码时也不再显示输入框
				if (msg.arg1 == 0 || UIConfig.INTEGRAL_APPLY_MEMBER_IS_EXIST.equals(msg.obj)) {
					// Success, or the already-used error code (then msg.obj is the errCode), marks
					// the code used in the database, so onCreate hides the field on later visits
					// too.
					userDataDB.updateUseFlag(userId, EnumType.InviteCode.USED.value);
					applyCodeLay.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral_earn);
		AppManager.getAppManager().addActivity(this);
		// Read once; it keys every UserDataDB read and write here.
		userId = ac.getLoginUserId();
		userDataDB = new UserDataDB(ac);

		totalTv = (TextView) findViewById(R.id.tv_integral_earn_total);
		applyCodeLay = findViewById(R.id.ll_integral_apply_code);
		codeEt = (EditText) findViewById(R.id.integral_deal_friend_account);
		findViewById(R.id.btn_back_btn).setOnClickListener(this);
		findViewById(R.id.bt_integral_apply_code).setOnClickListener(this);
		findViewById(R.id.integral_btn_detail).setOnClickListener(this);
		findViewById(R.id.integral_btn_exchange).setOnClickListener(this);
		findViewById(R.id.integral_btn_earn).setOnClickListener(this);

		// Stored values show at once, before any server answer.
		IntegralInfo info = userDataDB.getInviteInfo(userId);
		showTotal(info.getIntegralTotal());
		if (info.getUserFlag() == EnumType.InviteCode.USED.value) {
			applyCodeLay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the screens opened below refreshes the total.
		request(GET_INTEGRAL_NUM, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.bt_integral_apply_code:
			// Trimmed, so spaces alone count as empty and no request is sent.
			String code = codeEt.getText().toString().trim();
			if (code.length() == 0) {
				showShortToast(R.string.integral_apply_code_empty);
			} else {
				request(APPLY_CODE, code);
			}
			break;
		case R.id.integral_btn_detail:
			startActivity(IntegralDetailActivity.class);
			break;
		case R.id.integral_btn_exchange:
			startActivity(IntegralExchangeActivity.class);
			break;
		case R.id.integral_btn_earn:
			startActivity(IntegralDetailInstruction.class);
			break;
		default:
			break;
		}
	}

	private void showTotal(long total) {
		// The total fills the string resource's placeholder, such as 120.
		totalTv.setText(getString(R.string.setting_integral_sum, total));
	}

	/**
	 * Both calls answer with data {credit}; the new total is stored as the user's Invite_total.
	 *
	 * @param code 邀请码(邀请人的账号)，GET_INTEGRAL_NUM时为null
	 */
	private void request(final int what, final String code) {
		// Obtained on the main thread; each request gets its own Message.
		final Message msg = handler.obtainMessage(what);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					Result result;
					if (what == APPLY_CODE) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("code", code);
						result = BusinessClient.getBusinessClient().dealApplyCode(ac, params);
					} else {
						result = BusinessClient.getBusinessClient().getMyIntegralNum(ac, null);
					}
					// On any other code, the code itself goes in msg.obj so the handler can
					// compare it with INTEGRAL_APPLY_MEMBER_IS_EXIST.
					if (UIConfig.JSON_SUCCESS_CODE.equals(result.getErrorCode())) {
						Map<String, Object> data = JsonUtil.json2Map(JsonUtil.object2Json(result.getValue()));
						// Without a credit the stored total stays.
						long credit = userDataDB.getInviteInfo(userId).getIntegralTotal();
						if (data != null && data.get("credit") != null) {
							// Parsing the text as a double accepts both "120" and "120.0", and the
							// cast drops any fraction, so 120.7 becomes 120.
							credit = (long) Double.parseDouble(String.valueOf(data.get("credit")).trim());
							// Stored before the handler shows it, so the next onCreate starts from
							// this value.
							userDataDB.updateTotal(userId, (int) credit);
						}
						msg.arg1 = 0;
						msg.obj = credit;
					} else {
						msg.arg1 = 1;
						msg.obj = result.getErrorCode();
						msg.getData().putString("errMessage", result.getErrorMsg());
					}
				} catch (AppException e) {
					// Only AppException is caught; the handler shows it as a toast.
					msg.arg1 = -1;
					msg.obj = e;
				}
				// handler was created during activity construction on the main thread, so
				// handleMessage runs there.
				handler.sendMessage(msg);
			}
		});
	}
}
