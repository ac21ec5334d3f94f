/*
 * Activity screen where the user types a folder name and asks the server to create that folder
 * under the parent id passed in the intent. While typing, the whole text turns a warning color
 * once it is longer than MAX_COUNT. The done button checks the length, uses a default name when
 * the field is blank, and runs the request on a pooled thread. The request sends a progress
 * message and then a result message to handleCreateFolder, which AndroidAnnotations runs on the UI
 * thread. Codes 99, 100 and -1 dismiss the dialog opened by code 1 and close the screen; only 99
 * sets RESULT_OK.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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

/**
 * FileManager页模块新建文件夹功能
 */
@EActivity(R.layout.clound_create_folder)
public class CloudCreateNewFolder extends BaseActivity implements View.OnClickListener{

	private final int CREATE_DIR_CLOUD = 1000;
	/**
	 * Set when code 1 is handled and dismissed by each terminal code; the null checks cover a
	 * terminal code arriving with no dialog shown.
	 */
	private Dialog mDialog = null;
	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.btn_right_bt)
	Button overBtn;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.folder_name_clound)
	EditText newFolder;
	private String folderName;
	/**
	 * Stays 0 when the intent carries no "pid" extra.
	 */
	private long iPid = 0;
	private BusinessClient client;
	/**
	 * Compared with String.length(), so a 29-character name gets the warning color while typing
	 * and is rejected on submit.
	 */
	private static final long MAX_COUNT = 28 ;

	@AfterViews
	void initView() {
		this.titleTv.setText(R.string.clound_folder_newcreate);
		this.overBtn.setVisibility(View.VISIBLE);
		this.overBtn.setText(R.string.all_over);
		this.backBt.setVisibility(View.VISIBLE);
		this.backBt.setBackgroundResource(0);
		this.backBt.setText(R.string.all_cancel);
		this.backBt.setTextColor(Color.WHITE);
		this.backBt.setTextSize(15);
		this.overBtn.setTextSize(15);
		this.newFolder.addTextChangedListener(this.textWatcher);
		this.iPid = getIntent().getLongExtra("pid", 0);
		this.client = new BusinessClient();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// setText below would call afterTextChanged again; detaching first prevents endless
			// recursion.
			newFolder.removeTextChangedListener(this);
			String s1 = s.toString();
			int length = s1.length();
			SpannableString ss = new SpannableString(s1);
			int color = Color.BLACK;
			
			if (length > MAX_COUNT) {
				color = getResources().getColor(R.color.edit_text_color_warn);
			}
			// The span covers the whole text, so every character turns the warning color, not just
			// the overflow.
			ss.setSpan(new ForegroundColorSpan(color), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			newFolder.setText(ss);
			// setText resets the cursor, so it is moved back to the end of the text.
			newFolder.setSelection(s.toString().length());
			// The field refers to this same watcher, so it is re-attached after the update.
			newFolder.addTextChangedListener(textWatcher);
		}
	};


	@Click({R.id.btn_back_btn,R.id.btn_right_bt})
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btn_back_btn:
				finish();
				break;
			case R.id.btn_right_bt:
				// Trimming first means leading and trailing spaces count toward neither the length
				// limit nor emptiness.
				this.folderName = this.newFolder.getText().toString().trim();
				if(this.folderName.length() > MAX_COUNT){
					Toast.makeText(this, getString(R.string.cloud_rename_name_length_warn,MAX_COUNT),Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(this.folderName)){
					this.folderName = getString(R.string.folder_create);
				}
				// The network call runs off the UI thread; folderName is read when the task runs.
				ThreadPoolManager.setThreadToCachePool(new Runnable() {
	
					@Override
					public void run() {
						overCreateFolder(iPid,folderName);
					}
				});
				break;
			default:break;
		}
	}
	public void overCreateFolder(long pid,String name){
		Message msg = Message.obtain();
		// Code 1 opens the progress dialog before the request starts.
		msg.what = 1;
		handleCreateFolder(msg);
		msg = Message.obtain();
		// Defaults to failure, so a result with a null error code is reported as 100 with no
		// message object.
		msg.what = 100;
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("pid", pid);
			params.put("name", name);

			Result result = this.client.CreateCloundFolder(ac,params);
			String message = result.getErrorCode();
			if (message != null) {
				// 99 carries the Result, 100 the server's error message, and -1 (below) the
				// AppException.
				if(message.equals(UIConfig.JSON_SUCCESS_CODE)){
					msg.what = 99;
					msg.obj = result;
				} else {
					msg.what = 100;
					msg.obj = result.getErrorMsg();
				}
			}
		} catch (AppException e) {
			msg.what = -1;
			msg.obj = e;
		}
		handleCreateFolder(msg);

	}

	@UiThread
	void handleCreateFolder(Message msg) {
		if (msg.what == 1) {
			mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.cloud_create_folder_info));
			mDialog.show();
		} else if (msg.what == 99) {
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			if(mDialog != null){
				mDialog.dismiss();
			}
			showShortToast(getString(R.string.clound_folder_newcreate_succ));
			setResult(RESULT_OK);
			finish();
		} else if (msg.what == 100) {
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			if(mDialog != null){
				mDialog.dismiss();
			}
			// msg.obj is not read here; the user sees a fixed failure text.
			defineToast(R.drawable.message_media_btn,getString(R.string.clound_folder_newcreate_failed));
			finish();
		} else if (msg.what == -1) {
			ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
			if(mDialog != null){
				mDialog.dismiss();
			}
			defineToast(R.drawable.net_error,getString(R.string.clound_folder_newcreate_exception));
			finish();
		}
	}

	public void defineToast(int resid, String mess) {
		Toast toast = Toast.makeText(ac.getApplicationContext(), mess, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LinearLayout toastView = (LinearLayout) toast.getView();
		// With resid 0 the image stays empty but is still inserted.
		ImageView imageCodeProject = new ImageView(ac.getApplicationContext());
		if (resid != 0) {
			imageCodeProject.setImageResource(resid);
		}
		// Index 0 puts the icon before the toast's text.
		if (toastView != null) toastView.addView(imageCodeProject, 0); // text toasts have no view from API 30
		toast.show();
	}

	/**
	 * 计算文件名 汉字一个字母两个字
	 */
	private long calculateLength(CharSequence s) {
		double valueLength = 0;
		for (int i = 0; i < s.length(); i++) {
			
			int charAt = s.charAt(i);
			// Character codes 1 to 126 count half and all others count one, so "ab中" gives 0.5 +
			// 0.5 + 1 = 2.
			if (charAt > 0 && charAt < 127) {
				valueLength += 0.5;
			} else {
				valueLength++;
			}
		}
		// Math.round rounds halves up, so a single "a" (0.5) gives 1.
		return Math.round(valueLength);
	}

}
