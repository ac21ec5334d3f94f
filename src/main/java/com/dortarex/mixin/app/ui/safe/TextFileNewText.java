/*
 * Creates a new encrypted safe-box text, or re-saves an existing one when the intent carries its
 * text, from a single text field. onCreate reads the folder and edit extras, initdata opens the
 * store and schedules the keyboard, and initView fills the field; the save button then runs
 * saveData on a pooled thread. saveData encrypts the text with a fresh random key, encrypts that
 * key with the login password and writes the record to SafeDb; when editing it reopens the text
 * message screen with the new content before finishing.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.message.ShowTextMessage;
import com.dortarex.mixin.app.ui.message.ShowTextMessage_;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TextFileNewText extends BaseActivity implements View.OnClickListener {
	protected AppContext ac;
	private Button backBt;
	private TextView titlePromtpName;
	private Button rightBt;
	private EditText textContent;
	private SafeDb db;
	/**
	 * The logged-in user the saved record belongs to; set in initdata.
	 */
	private long userId = 0;
	private Dialog mDialog = null;
	/**
	 * Id of the record being edited; for a new text saveData replaces it with the largest stored
	 * id plus one.
	 */
	private long fileId;
	private int folderId;
	private String folderName;
	private int folderType;
	String textContentText;
	String password;
	/**
	 * A non-empty value puts the screen in edit mode: the field is prefilled, the old id and
	 * creation time are kept, and the text message screen is reopened after saving.
	 */
	private String Content_Text = null;
	/**
	 * Creation time of the edited record, passed through so the re-saved record keeps it.
	 */
	private long CreateTime_long = 0;

	/**
	 * 判断是否是通讯返回，编辑保密文本时需要向聊天界面返回值
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_text_new_text);
		long CreateTime = System.currentTimeMillis();
		Intent data = getIntent();
		if (data.hasExtra("folderId")) {
			folderId = data.getIntExtra("folderId", -1);
		}
		if (data.hasExtra("folderName")) {
			folderName = data.getExtras().getString("folderName");
		}
		if (data.hasExtra("folderType")) {
			folderType = data.getIntExtra("folderType", -1);
		}
		if(data.hasExtra("Content_Text")) {
			Content_Text = data.getStringExtra("Content_Text");
		}
		if(data.hasExtra("fileId")) {
			fileId = data.getLongExtra("fileId", fileId);
		}
		if(data.hasExtra("CreateTime_long")) {
			CreateTime_long = data.getLongExtra("CreateTime_long", CreateTime_long);
		}
		// initdata runs before initView, yet its keyboard task touches textContent only after a
		// 500 ms sleep, by which time initView has assigned the field.
		initdata();
		initView();
	}

	public void initView() {
		backBt = (Button) findViewById(R.id.btn_back_btn);
		backBt.setOnClickListener(this);
		titlePromtpName = (TextView) findViewById(R.id.tv_title_prompt);
		titlePromtpName.setText(R.string.safe_text_new_text_header);
		rightBt = (Button) findViewById(R.id.btn_right_bt);
		rightBt.setText(R.string.user_info_update_bt);
		rightBt.setOnClickListener(this);
		textContent = (EditText) findViewById(R.id.safe_text_new_text_content);
		// Puts the cursor after the prefilled text.
		if (!TextUtils.isEmpty(Content_Text)) {
			textContent.setText(Content_Text);
			textContent.setSelection(Content_Text.length());
		}
	}

	private void initdata() {
		ac = AppContext.getApplication();
		userId = ac.getLoginUserId();
		db = new SafeDb(ac);

		// 启动一个调出键盘的线程
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
					InputMethodManager inputManager = (InputMethodManager) textContent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(textContent, 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			this.finish();
			break;

		case R.id.btn_right_bt:
			String textContentText = textContent.getText().toString();
			// Whitespace-only input counts as empty; the untrimmed text is what saveData later
			// reads from the field and saves.
			final String textContentStr = textContentText.trim();
			if (!TextUtils.isEmpty(textContentStr)) {
				saveData();
			} else {
				Toast.makeText(this, getString(R.string.safe_file_text_content_null), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	public void saveData() {
		// The dialog is shown here on the UI thread and dismissed from the pooled task on both the
		// success path and the encryption-failure path.
		mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
		mDialog.show();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {
				String Content = textContent.getText().toString();
				String encryContent = null;
				password = PersonalService.getPersonalService(AppContext.getApplication()).getLoginBasePassword(AppContext.getApplication().getLoginUserId());
				// A fresh 16-character key encrypts this text; only its password-encrypted form is
				// stored with the record, so reading it back needs the login password.
				String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
				SafeFile file = new SafeFile();
				if(TextUtils.isEmpty(Content_Text)) {
					// New texts get the largest stored file id plus one, e.g. 42 when the largest
					// is 41, and the current time; edited texts keep the id and time passed in.
					fileId = SafeService.getSafeService(ac).getMaxFileId() + 1;
					file.setCreateTime(System.currentTimeMillis());
				} else {
					file.setCreateTime(CreateTime_long);
				}
				file.setFileId(fileId);
				file.setUserId(userId);
				file.setName(getString(R.string.safe_file_default_name));
				// Text recognized as a link is stored as a JSON object with "content", "title" and
				// "linkUrl", each taken from the fetched page details and left as an empty string
				// when missing. If fetching throws IOException it is dropped, no file type is set
				// and the raw text is encrypted as it is.
				boolean isLink = StringUtils.isLink(Content);
				if (isLink) {
					try {
						Map<String, String> resultMap = StringUtils.getHtmlDetails(Content);
						file.setFileType(EnumType.SafeFileType.LINK.value);
						String linkContent = "";
						if (resultMap.containsKey("text")) {
							linkContent = resultMap.get("text");
						}
						String linkTitle = "";
						if (resultMap.containsKey("title")) {
							linkTitle = resultMap.get("title");
						}
						String linkUrl = "";
						if (resultMap.containsKey("url")) {
							linkUrl = resultMap.get("url");
						}
						Map<String, Object> jsonMap = new HashMap<String, Object>();
						jsonMap.put("content", linkContent);
						jsonMap.put("title", linkTitle);
						jsonMap.put("linkUrl", linkUrl);
						Content = JsonUtil.map2Json(jsonMap);
					} catch (IOException e) {
					}
				} else {
					file.setFileType(EnumType.SafeFileType.TEXT.value);
				}
				try {
					// Both encryptions must succeed before anything is stored; on an exception the
					// dialog is closed, a failure toast is posted to the UI thread and nothing is
					// written.
					encryContent = AESFileUtils.encryptText_Clound(Content, randomKey);
					file.setRandomKey(AESFileUtils.encryptText(randomKey, password));
				} catch (Exception e1) {
					e1.printStackTrace();
					mDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TextFileNewText.this, getString(R.string.message_long_more_save_safe_failed), Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				file.setFileText(encryContent);
				// Size is the length of the encrypted string, not of the plain text.
				file.setSize(encryContent.length());
				file.setFolderId(folderId);
				file.setFolderName(folderName);
				// The folder type from the intent is stored as the record's from-type.
				file.setFromType(folderType);
				db.saveSafeFile(file);
				mDialog.dismiss();
				if (!TextUtils.isEmpty(Content_Text)) {
					// In edit mode the text screen gets the saved content, which is the JSON form
					// for links, together with the id and original creation time through its
					// static setter before it is started.
					ShowTextMessage.setTextContent(Content, fileId, CreateTime_long);
					Intent intent = new Intent(TextFileNewText.this, ShowTextMessage_.class);
					intent.putExtra("folderId", folderId);
					intent.putExtra("folderName", folderName);
					startActivity(intent);
				}
				// 有新的保密记录，刷新保密文件列表
				UIConfig.RECORD_SAVE = true;
				TextFileNewText.this.finish();
			}
		});
	}

}
