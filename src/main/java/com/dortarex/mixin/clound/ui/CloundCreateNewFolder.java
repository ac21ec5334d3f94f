/*
 * An activity where the user names a new cloud folder under the parent id passed in the "pid"
 * extra. Tapping the right button checks the length, substitutes a default name when the field is
 * empty, then runs overCreateFolder on a pooled thread. That method sends message codes to
 * handleCreateFolder on the UI thread: 1 opens a progress dialog, 99 means success, 100 a
 * server-side failure and -1 an exception. A TextWatcher recolors the text once it exceeds the
 * length limit.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.clound_create_folder)
public class CloundCreateNewFolder extends BaseActivity implements
		View.OnClickListener {
	private final int CREATE_DIR_CLOUD = 1000;
	/**
	 * The limit is compared against String.length, so it counts UTF-16 chars, not the weighted
	 * length of calculateLength.
	 */
	private static final long MAX_COUNT = 28L;
	@ViewById(R.id.tv_title_promtp)
	TextView titleTv;
	@ViewById(R.id.btn_right_bt)
	Button overBtn;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.folder_name_clound)
	EditText newFolder;
	private BusinessClient client;
	private String folderName;
	private Dialog mDialog = null;
	/**
	 * Parent folder id; it stays 0 when the intent carries no "pid" extra.
	 */
	private long iPid = 0;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.clound_folder_newcreate);
		overBtn.setVisibility(View.VISIBLE);
		overBtn.setText(R.string.all_over);

		backBt.setVisibility(View.VISIBLE);
		backBt.setBackgroundResource(0);
		backBt.setText(R.string.all_cancel);
		backBt.setTextColor(Color.WHITE);
		backBt.setTextSize(15);
		overBtn.setTextSize(15);
		newFolder.addTextChangedListener(textWatcher);
		
		iPid = getIntent().getLongExtra("pid", 0);

		client = new BusinessClient();
	}

	@Override
	@Click({ R.id.btn_back_btn, R.id.btn_right_bt })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.btn_right_bt:
			// Trimming makes a name of only spaces empty, so it falls through to the default name
			// below.
			folderName = newFolder.getText().toString().trim();

			// With the limit of 28, a 29-char name only shows a warning toast and no request is
			// sent; 28 chars is accepted.
			if (folderName.length() > MAX_COUNT) {
				Toast.makeText(
						this,
						getString(R.string.cloud_rename_name_length_wran,
								MAX_COUNT), Toast.LENGTH_SHORT).show();

			} else {

				if (TextUtils.isEmpty(folderName)) {
					// An empty field still creates a folder, using the default name from
					// resources.
					folderName = getString(R.string.folder_create);
				}

				// The network request runs off the main thread; only handleCreateFolder touches
				// views.
				ThreadPoolManager.setThreadToCachePool(new Runnable() {

					@Override
					public void run() {

						overCreateFolder(iPid, folderName);

					}
				});

			}
			break;

		default:
			break;
		}
	}

	// 创建目录
	public void overCreateFolder(long folderPid, String folderName) {

		// Code 1 is handled first so the progress dialog is up before the blocking request starts.
		Message progressMsg = Message.obtain();
		progressMsg.what = 1;
		handleCreateFolder(progressMsg);

		Message msg = Message.obtain();
		// 100 is the default so a result with a null error code is still treated as a failure and
		// closes the screen.
		msg.what = 100;

		try {

			Map<String, Object> folderParams = new HashMap<String, Object>();
			folderParams.put("pid", folderPid);
			folderParams.put("name", folderName);
			Result result = client.CreateCloundFolder(ac, folderParams);

			String key = result.getErrorCode();// 0成功
			if (key != null) {

				if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
					msg.what = 99;
					msg.obj = result;
				} else {
					msg.what = 100;
					msg.obj = result.getErrorMsg();
				}
			}

		} catch (AppException e) {
			// Network or parsing errors take the -1 path with their own toast and icon.
			msg.what = -1;
			msg.obj = e;
		}
		handleCreateFolder(msg);

	}

	@UiThread
	void handleCreateFolder(Message msg) {
		// Each final branch re-enables the lock screen, dismisses the dialog if it was created and
		// finishes the activity.
		if (msg.what == 1) {

			mDialog = UIHelper.createProgressBarDialog(this,
					getString(R.string.cloud_create_folder_info));

			mDialog.show();

		} else if (msg.what == 99) {

			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);// 设置可以锁屏

			if (mDialog != null) {
				mDialog.dismiss();
			}

			showShortToast(getString(R.string.clound_folder_newcreate_succ));

			// RESULT_OK is set only on success, so the caller can refresh its listing only when a
			// folder was really created.
			setResult(RESULT_OK);
			finish();

		} else if (msg.what == 100) {

			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);// 设置可以锁屏

			if (mDialog != null) {
				mDialog.dismiss();
			}

			defineToast(R.drawable.message_media_btn,
					getString(R.string.clound_folder_newcreate_failed));

			finish();

		} else if (msg.what == -1) {

			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);// 设置可以锁屏

			if (mDialog != null) {
				mDialog.dismiss();
			}

			defineToast(R.drawable.net_error,
					getString(R.string.clound_folder_newcreate_exception));

			finish();
		}

	}

	/**
	 * Takes the toast's default view as a LinearLayout and inserts the icon at index 0, before the
	 * text. A drawable of 0 still adds an empty ImageView.
	 */
	public void defineToast(int drawable, String msg) {
		Toast toast = Toast.makeText(ac.getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastView = (LinearLayout) toast.getView();

		ImageView imageCodeProject = new ImageView(ac.getApplicationContext());

		if (drawable != 0)
			imageCodeProject.setImageResource(drawable);
		toastView.addView(imageCodeProject, 0);
		toast.show();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The listener is removed before setText, which would otherwise call afterTextChanged
			// again without end, and is added back at the end.
			newFolder.removeTextChangedListener(this);
			String str = s.toString();
			SpannableString ss = new SpannableString(str);
			int color = Color.BLACK;
			// Past 28 chars the warning color covers the whole text, not just the excess.
			if (str.length() > MAX_COUNT) {
				color = getResources().getColor(R.color.edit_text_color_warn);
			}
			ss.setSpan(new ForegroundColorSpan(color), 0, str.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			newFolder.setText(ss);
			// setText resets the cursor, so it is moved back to the end to keep typing natural.
			newFolder.setSelection(s.toString().length());
			newFolder.addTextChangedListener(this);

		}
	};

	/**
	 * 计算字数，一个汉字=两个英文字母 一个中文标点=两个英文标点 注意：该函数的不适用于对单个字符进行计算。因为单个字符四舍五入后都是1。
	 * 
	 * @param c
	 *            所要统计的字符
	 */
	private long calculateLength(CharSequence c) {
		// Chars from 1 to 126 count 0.5 and all others count 1, then the sum is rounded. For
		// example "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, which rounds to 2.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len += 1;
			}
		}
		return Math.round(len);
	}

}
