/*
 * Lets the user type feedback and submit it to the server, then shows the outcome in a dialog. A
 * submit click rejects blank input, shows a progress dialog and runs the request on a cached
 * thread pool; the worker fills a Message and sends it to handler, which runs on the main thread,
 * dismisses the progress dialog and opens a result dialog. Confirming that dialog finishes the
 * activity. mDialog is set before the worker starts so that handler can dismiss it.
 */
package com.dortarex.mixin.app.ui.setting;

import android.app.Dialog;
import android.content.Context;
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
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

public class AdviseFeedBack extends BaseActivity {
	private TextView title;
	private Button btn_back;
	private EditText adviseEdit = null;
	private Button submitBtn = null;
	private Dialog mDialog=null;
	/**
	 * What-code for a successful submission; every failure is sent as -1.
	 */
	public static final int ADVISION_FEEDBACK_SUCC = 0x01;
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ADVISION_FEEDBACK_SUCC:
				if (mDialog != null) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
				// On success, obj carries the text set by the worker thread.
				String tip = (String) msg.obj;
				adminDialog(AdviseFeedBack.this, tip);
				break;
			// Covers both a non-success error code and an AppException from the request.
			case -1:
				if (mDialog != null) {
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
				adminDialog(AdviseFeedBack.this,
						getString(R.string.friend_file_group_space_net_failed));
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_advise_feedback);
		title = (TextView) findViewById(R.id.tv_title_prompt);
		btn_back = (Button) findViewById(R.id.btn_back_btn);
		adviseEdit = (EditText) findViewById(R.id.setting_advise_input_ev);
		submitBtn = (Button) findViewById(R.id.setting_advise_submit_btn);
		title.setText(getString(R.string.setting_advision_feedback));
		// Places the cursor after any preset text.
		adviseEdit.setSelection(adviseEdit.getText().toString().length());
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Trimming makes whitespace-only input count as empty, so it shows a toast instead
				// of submitting.
				String data = adviseEdit.getText().toString().trim();
				if (TextUtils.isEmpty(data)) {
					ac.showToastShortCenter(getString(R.string.setting_advision_has_noe));
					return;
				}
				submit(data);
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void submit(final String data) {
		// One Message is obtained here and sent exactly once from the worker, whichever branch
		// runs.
		final Message message = handler.obtainMessage();
		mDialog = UIHelper.createProgressBarDialog(AdviseFeedBack.this,
				getString(R.string.dialog_loading));
		mDialog.show();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			public void run() {
				try {
					Map<String, Object> businessParams = new HashMap<String, Object>();
					businessParams.put("content", data);
					Result result = BusinessClient.getBusinessClient()
							.feedAdviseBack(ac, businessParams);
					if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
						message.what = ADVISION_FEEDBACK_SUCC;
						message.obj = getString(R.string.setting_advision_feedback_succ);
						handler.sendMessage(message);
					} else {
						message.what = -1;
						handler.sendMessage(message);
					}
				} catch (AppException e) {
					message.what = -1;
					handler.sendMessage(message);
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The Handler passed in overrides dispatchMessage, so it receives every message the dialog
	 * sends; only what-code 1 finishes the activity, whichever result was shown.
	 */
	public void adminDialog(Context context, String message) {
		UIHelper.showDialog(context, getString(R.string.dialog_title_user),
				message, 1, new Handler() {
					@Override
					public void dispatchMessage(Message msg) {
						if (msg.what == 1) {
							finish();
						}
					}
				});
	}
}
