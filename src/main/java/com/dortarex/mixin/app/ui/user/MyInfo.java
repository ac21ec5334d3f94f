/*
 * Shows and edits the logged-in user's profile: nickname, mobile number, a hide-number toggle, the
 * bound e-mail, the avatar and a scannable code image. Profile loading, code-image creation and
 * the server calls run on ThreadPoolManager's cache pool. They report back to Handlers through
 * what-codes: 1 starts a progress indicator, 99 means success, -1 carries an exception, and 100
 * means a server error where it is used. The shared userInfo bean is loaded by getUserInfo, filled
 * from the form by checkParameters, and carries the crop output path from getUploadTempFile to
 * onActivityResult and goToUpdateAvatar. An avatar change goes camera or album, then the system
 * crop screen, then upload, then a download through getImageFiles that reloads the profile; e-mail
 * state is re-read from UserDataDB on every onResume.
 */
package com.dortarex.mixin.app.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.tpnbase.TPNFunc;
import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.PersonClient;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseFragmentActivity;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.ui.setting.BindEmailActivity;
import com.dortarex.mixin.app.ui.setting.VerifyEmailActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.StringUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.aes.Base64;
import com.dortarex.mixin.app.widget.ActionSheet;
import com.dortarex.mixin.app.widget.GlideRoundTransform;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.utils.GetImageFileResource;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MyInfo extends BaseFragmentActivity implements
		ActionSheet.ActionSheetListener, View.OnClickListener {
	private final String TAG = "MyInfo";
	Button backBt, confirmBt, scannerBt;
	TextView titleTv, nickNameTv, surplusCountTv,eMailEt;
	ProgressBar headPb;
	ImageView avatarIv;
	EditText niChengEt, mobileNoEt;
	/**
	 * Replaced wholesale by getUserInfo on a worker thread; until that finishes, the form and
	 * handlers work with this empty bean.
	 */
	private UserBean userInfo = new UserBean();
	private ToggleButton btHideTel;
	/**
	 * origUri is the camera output file that request 99 passes to the crop screen; cropUri is
	 * overwritten by each temp-file helper with its latest target.
	 */
	private Uri origUri = null;
	private Uri cropUri = null;
	private GroupMessageDb groupMessageDb;
	/**
	 * Measured in calculateLength units, where ASCII counts half, so a limit of N admits 2N ASCII
	 * letters but only N Chinese characters.
	 */
	private static final int MAX_COUNT = UIConfig.MAX_NI_CHENG_LENGTH;
	/**
	 * Shared by three handlers; each what==1 replaces the reference, so later dismissals reach
	 * only the most recently created dialog.
	 */
	private Dialog mDialog = null;
//Email
	private AppContext ac = null;
	private FrameLayout bindEmail = null;
	private String email = "";
	/**
	 * Starts as unbound, is overwritten from the intent in initView and again from UserDataDB on
	 * every onResume, and decides what updateView shows.
	 */
	private int emailBindStatus = EnumType.EMAILBINDRSTATUS.UNBIND.value;
	private UserDataDB userDataDB = null;
	/**
	 * Request code for BindEmailActivity, matched in onActivityResult next to the literal codes
	 * 100 (album), 99 (camera) and 98 (crop).
	 */
	private final int EMAIL_BIND = 3;
	private static final int REPLACE_CANCEL = 10000;
	private final int HIDE_TEL_SUCCESS = 2;
	/**
	 * Posted to handleUpdateUserInfo when the hideMobile edit fails; the handler toasts obj and
	 * unchecks the toggle.
	 */
	private final int HIDE_TEL_FAIL = 3;
	public int iAccount;
	/**
	 * Path of the album image copy that is handed to the crop screen; set on an album pick and
	 * deleted in onDestroy.
	 */
	String PathTemp = "";
	// Create code and display code
	private final Handler handleCreateCode = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (mDialog != null)
					mDialog.dismiss();
				break;
			case 1:
				mDialog = UIHelper.createProgressBarDialog(MyInfo.this,
						getString(R.string.loading_wait));
				mDialog.show();
				break;
			case 99:
				if (mDialog != null)
					mDialog.dismiss();
				showScannerDialog();
				break;
			}
		}
	};

	// update Head/show Head
	private final Handler handleUserInfo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				headPb.setVisibility(View.VISIBLE);
				break;
			case 99:
				headPb.setVisibility(View.GONE);
				showUserInfoData();
				break;
			case -1:
				headPb.setVisibility(View.GONE);
				try {
					((AppException) msg.obj).makeToast(MyInfo.this);
					showShortToast(""+(AppException) msg.obj);
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				}
				break;
			}
		}
	};

	/*** 头像更新/显示 ***/
	private final Handler handleUpdateAvatar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mDialog = UIHelper.createProgressBarDialog(MyInfo.this,
						getString(R.string.user_info_update_avatar));
				mDialog.show();
			} else if (msg.what == 99) {
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				Result res = (Result) msg.obj;
				// The result value is round-tripped through JSON to get a plain map whatever its
				// concrete type; only a non-null fileUrl entry changes the avatar.
				String json = JsonUtil.object2Json(res.getValue());
				if (StringUtils.isNotEmpty(json)) {
					Map<String, Object> dataMap = JsonUtil.json2Map(json);
					if (dataMap.get("fileUrl") != null) {
						userInfo.setAvatar(((String) dataMap.get("fileUrl")));
						PersonalService.getPersonalService(ac)
								.saveContactUserInfo(userInfo);
						// Saves the new URL locally first, then downloads the image so the local
						// head path and sent group messages point at the new file.
						getImageFiles(userInfo);
					}
				}
			} else if (msg.what == 100) {
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				showShortToast(msg.obj.toString());
			} else if (msg.what == -1) {
				ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				try {
					if (msg.obj != null) {
						AppException exception = (AppException) msg.obj;

						// A 500 code shows a generic server-status message instead of the
						// exception's own toast.
						if (exception.getCode() == 500) {
							ac.showToastShortCenter(getString(R.string.request_server_status_error));
						} else {
							((AppException) msg.obj).makeToast(MyInfo.this);
						}
					}
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				}
			}
		}
	};

	/**
	 * Results of goToUpdateUserInfo and of the hide-number toggle.
	 */
	private final Handler handleUpdateUserInfo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mDialog = UIHelper.createProgressBarDialog(MyInfo.this,
						getString(R.string.dialog_loading));
				mDialog.show();
			} else if (msg.what == 99) {// ui
				if (mDialog != null)
					mDialog.dismiss();
				showShortToast(R.string.user_info_update_success_toast);
				// Uses the uploaded avatar URL when one exists, otherwise falls back to
				// UIConfig.photoPath before saving the bean locally.
				String avatarPath = userInfo.getFaceSaveUrl();
				if (!TextUtils.isEmpty(avatarPath)) {
					userInfo.setAvatar(avatarPath);
				} else {
					userInfo.setAvatar(UIConfig.photoPath);// 更新头像路径
				}
				PersonalService.getPersonalService(ac).saveContactUserInfo(
						userInfo);
				// Rewrites the nickname on the user's own stored group messages so they match the
				// new one.
				groupMessageDb.updateMyNicheng(ac.getLoginUserId(),
						userInfo.getNiCheng(), ac.getLoginUserId());
				goBack();
			} else if (msg.what == 100) {// error
				if (mDialog != null)
					mDialog.dismiss();
				showShortToast(R.string.media_update_error);
			} else if (msg.what == -1) {// excp
				if (mDialog != null)
					mDialog.dismiss();
				try {
					((AppException) msg.obj).makeToast(MyInfo.this);
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
				}
			}else if(msg.what ==HIDE_TEL_FAIL){
				showShortToast(msg.obj.toString());
				// Unchecking here fires the toggle's change listener again, which sends a
				// hideMobile 0 request.
				btHideTel.setChecked(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_info);

		initView();
	}

	/**
	 * Binds views and listeners, starts the async profile load, and reads the e-mail extras; the
	 * form fields are filled only later, when handleUserInfo gets 99.
	 */
	private void initView() {
		ac = AppContext.getApplication();
		groupMessageDb = new GroupMessageDb(ac);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		//Email
		bindEmail = (FrameLayout) findViewById(R.id.my_info_email_bind);
		scannerBt = (Button) findViewById(R.id.btn_right_bt);
		backBt = (Button) findViewById(R.id.btn_back_btn);
		confirmBt = (Button) findViewById(R.id.bt_user_info_confirm);
		titleTv = (TextView) findViewById(R.id.tv_title_prompt);
		nickNameTv = (TextView) findViewById(R.id.tv_user_info_nick_name);
		surplusCountTv = (TextView) findViewById(R.id.tv_user_info_ni_cheng_count);
		avatarIv = (ImageView) findViewById(R.id.iv_my_info_avatar);
		mobileNoEt = (EditText) findViewById(R.id.et_user_info_mobile_no);
		niChengEt = (EditText) findViewById(R.id.et_user_info_ni_cheng);
		headPb = (ProgressBar) findViewById(R.id.pb_head_progress);
		btHideTel = (ToggleButton) findViewById(R.id.bt_hide_tel);
		scannerBt.setOnClickListener(this);
		backBt.setOnClickListener(this);
		confirmBt.setOnClickListener(this);
		avatarIv.setOnClickListener(this);

		titleTv.setText(R.string.user_info);
		scannerBt.setVisibility(View.VISIBLE);
		scannerBt.setBackgroundResource(R.drawable.icon_scanner_info_normal);

		// 默认光标放在EditText末端
		niChengEt.setSelection(niChengEt.length());
		// 显示所剩数量
		setLeftCount();
		niChengEt.addTextChangedListener(textWatcher);
		getUserInfo();
		AppManager.getAppManager().addActivity(this);
		// eMail
		userDataDB = new UserDataDB(ac);
		eMailEt = (TextView) findViewById(R.id.et_user_info_email);
		// These intent values are only a start: onResume reloads both from UserDataDB before the
		// screen shows.
		email = getIntent().getStringExtra("email");
		emailBindStatus = getIntent().getIntExtra("emailBindStatus", 0);
		bindEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No address (empty or "0") always goes to the bind screen and waits for a result
				// so onActivityResult can move on to verification.
				if (TextUtils.isEmpty(email) || email.equals("0")) {// 如果空字符串或0，直接跳绑定邮箱界面
					Intent intent = new Intent(MyInfo.this,
							BindEmailActivity.class);
					intent.putExtra("email", email);
					intent.putExtra("emailBindStatus", emailBindStatus);
					startActivityForResult(intent, EMAIL_BIND);

				} else {
					// An address stored with UNBIND status is shown as unverified, so the verify
					// screen opens without a result; a bound address opens the bind screen to
					// change it.
					if (emailBindStatus == EnumType.EMAILBINDRSTATUS.UNBIND.value) {
						Intent intent = new Intent(MyInfo.this,
								VerifyEmailActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("emailBindStatus", emailBindStatus);
						startActivity(intent);
					} else {
						Intent intent = new Intent(MyInfo.this,
								BindEmailActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("emailBindStatus", emailBindStatus);
						startActivityForResult(intent, EMAIL_BIND);
					}
				}
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		// Sends the new hideMobile value (1 when checked, 0 when not) to the server on a worker
		// thread; success only updates the bean and the local store, so the toggle keeps its
		// state, while failure posts HIDE_TEL_FAIL.
		btHideTel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int hideMode = 0;
				if (isChecked) {
					hideMode = 1;
				}
				final int i = hideMode;
				ThreadPoolManager.setThreadToCachePool(new Runnable() {
					public void run() {
						try {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("hideMobile", i);
							Result res = PersonClient.getPersonClient()
									.editInfo(ac, params);
							Message msg = handleUpdateUserInfo
									.obtainMessage();
							if (!res.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
								msg.what = HIDE_TEL_FAIL;
								msg.obj = res.getErrorMessage();
								handleUpdateUserInfo.sendMessage(msg);
							} else {
								userInfo.setIsHideTel(i);
								PersonalService.getPersonalService(ac).updateIsHideTel(
										i, userInfo.getUserId());
							}
						} catch (AppException e) {
							e.printStackTrace();
							handleUpdateUserInfo.obtainMessage(HIDE_TEL_FAIL, e)
									.sendToTarget();
						}
					}
				});
			}
		});
	}

	/**
	 * Reopens the lock-screen switch that the camera, album, crop and upload steps close, then
	 * reloads the e-mail state.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/*** re-enable lock screen ***/
		ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
		// email
		getLocalData();
	}

	/**************************** Email ****************************/
	public void updateView() {
		// UNBIND with no address shows "unbound", UNBIND with an address shows "unverified", BIND
		// shows the address; any other status leaves the text as it was.
		if (emailBindStatus == EnumType.EMAILBINDRSTATUS.UNBIND.value) {
			if (TextUtils.isEmpty(email)) {
				eMailEt.setText(getString(R.string.setting_email_unbind));
			} else {
				eMailEt.setText(getString(R.string.setting_email_unverified));
			}
		} else if (emailBindStatus == EnumType.EMAILBINDRSTATUS.BIND.value) {
			eMailEt.setText(email);
		}
	}

	/**
	 * Reads the login user's row from UserDataDB, overriding whatever the intent or a finished
	 * bind screen supplied, then redraws the e-mail line.
	 */
	public void getLocalData() {
		IntegralInfo CloudLocalData = userDataDB.getInviteInfo(ac.getLoginUserId());
		email = CloudLocalData.getEmail();
		emailBindStatus = CloudLocalData.getEmailBindStatus();
		updateView();
	}

	/**************************** Create Code/Scanner ****************************/

	protected void gotoCreateCode() {
		final Message message = handleUserInfo.obtainMessage();
		handleCreateCode.sendEmptyMessage(1);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					String nickName = userInfo.getNickName();
					// The file name comes from Md5Util.MD5RandomKey over the nickname.
					String fileName = Md5Util.MD5RandomKey(nickName);
					String dir = AppConfig.HOST + ac.getEchoAccountNo()+ "/Scaner/";
					String scannerPath = dir + fileName;
					// The encoded text is a fixed prefix followed by the nickname encrypted with
					// the app key through AESFileUtils.
					String match = "Dortarex_SecretSMS_ID_" + AESFileUtils.encryptText(userInfo.getNickName(), AppConfig.APP_ENCRYPTO_KEY);

					File directory = new File(dir);
					if (!directory.exists()) { // 判断上传文件路径是否存在
						directory.mkdirs();
					}
					InputStream is = null;
					// Empty head path uses the bundled default head drawable; an existing file is
					// streamed; a path to a missing file leaves the stream null.
					String photoName = userInfo.getHeadLocalPath() == null ? ""
							: userInfo.getHeadLocalPath().trim();
					if(TextUtils.isEmpty(photoName)){
						is = getResources().openRawResource(R.drawable.photo_head);
					}else{
						File photo = new File(photoName);
						if(photo.exists()){
							is = new FileInputStream(photo);
						}
					}
					String localPath = userInfo.getHeadLocalPath();
					// Without a local head path, a defaultPhoto.jpg name inside the same directory
					// is passed instead.
					if (TextUtils.isEmpty(localPath) || localPath == null) {
						localPath = dir + "defaultPhoto.jpg";
					}
					UIHelper.createCode_modify(MyInfo.this, match, scannerPath,
							localPath, is);
					userInfo.setScannerPath(scannerPath);
					message.what = 99;
					handleCreateCode.sendMessage(message);
				} catch (Exception e) {
					message.what = -1;
					handleCreateCode.sendMessage(message);
				}
			}
		});

	}

	/*** 显示二维码对话框 ***/
	public void showScannerDialog() {
		final Dialog dialog = new Dialog(MyInfo.this,
				R.style.Dialog_loading);
		dialog.setCancelable(true);
		LayoutInflater inflater = LayoutInflater.from(MyInfo.this);
		View v = inflater.inflate(R.layout.scanner_dialog, null);
		ImageView iv = (ImageView) v.findViewById(R.id.iv_scanner);
		iv.setImageBitmap(BitmapFactory.decodeFile(userInfo.getScannerPath()));
		// Dialg可点击任何地方消除
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (dialog != null) {
					dialog.dismiss();
				}
				return false;
			}
		});

		// 设置宽度
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// 288 dp converted to pixels; at density 2.0 the dialog is 576 px wide.
		lp.width = (int) (288 * getResources().getDisplayMetrics().density);
		dialogWindow.setAttributes(lp);

		dialog.addContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void goBack() {
		finish();
	}

	/**
	 * 检查参数
	 */
	private void checkParameters() {
		String mobileNo = mobileNoEt.getText().toString().trim();
		if (mobileNo.length() > 30) {
			showShortToast(getString(R.string.user_info_mobile_no_not_format,
					30));
		} else {
			try {
				// Stored encrypted; if encryption throws, the plain number is kept and sent as
				// typed.
				mobileNo = encryptText(mobileNo, AppConfig.APP_ENCRYPTO_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set before the nickname check, so the bean keeps the new number even when an empty
			// nickname stops the update.
			userInfo.setMobileNo(mobileNo);
			String niCheng = niChengEt.getText().toString();
			if (TextUtils.isEmpty(niCheng)) {
				showShortToast(R.string.user_info_nicheng_not_null);
			} else {
				userInfo.setNiCheng(niCheng);
				goToUpdateUserInfo();
			}
		}
	}

	/**
	 * AES-encrypts the text's bytes through TPNFunc's AesEncryptByte with the given key and mode
	 * 1, then Base64-encodes the result into a String.
	 */
	public static String encryptText(String sSrc, String sKey) throws Exception {
		TPNFunc instance = TPNFunc.getInstance();
		byte[] aesDecryptFile = instance.AesEncryptByte(sKey, sSrc.getBytes(),1);
		return new String(Base64.encode(aesDecryptFile), "UTF-8");
	}

	/**
	 * 解密
	 */
	public static String decryptText(String sSrc, String sKey) throws Exception {
		String decry = null;
		try {
			TPNFunc instance = TPNFunc.getInstance();
			byte[] encrypted1 = Base64.decode(sSrc.getBytes());
			byte[] aesDecryptFile = instance.AesDecryptByte(sKey, encrypted1, 1);
			decry = new String(aesDecryptFile, "UTF-8");
		} catch (Exception e) {
		}
		return decry;
	}

	/**************************** Head Image ****************************/
	// 显示选择头像对话框
	private void showSelectDialog() {
		ActionSheet.Builder builder = ActionSheet.createBuilder(MyInfo.this,
				getSupportFragmentManager());
		if (builder != null) {
			builder.setCancelButtonTitle(
					getString(R.string.select_picture_dialog_cancel))
					.setOtherButtonTitles(
							getString(R.string.select_picture_dialog_by_camera),
							getString(R.string.select_picture_dialog_by_local))
					.setCancelableOnTouchOutside(true).setListener(this).show();
		}
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	/*** 头像选择对话框回调方法 ***/
	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		switch (index) {
		case 0:
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
			startActionCamera();
			break;
		case 1:
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
			startImagePick();
			break;
		default:
			break;
		}
	}

	/** 获取用户信息 **/
	protected void getUserInfo() {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				Message message = handleUserInfo.obtainMessage();
				try {
					handleUserInfo.sendEmptyMessage(1);
					userInfo = PersonalService.getPersonalService(ac)
							.getLoginUserInfo(ac.getLoginUserId());
					message.what = 99;
					handleUserInfo.sendMessage(message);
				} catch (Exception e) {
					LogUtil.e(TAG, e.toString());
					message.what = -1;
					handleUserInfo.sendMessage(message);
				}
			}
		});
	}

	/**
	 * Fills the form from userInfo, decrypting the mobile number when it looks encrypted and
	 * setting the toggle from the hide flag.
	 */
	private void showUserInfoData() {
		if (userInfo != null) {

			// Glide loads the avatar only when a local path exists; otherwise avatarIv keeps what
			// it already shows.
			if (userInfo.getHeadLocalPath() != null
					&& !"".equals(userInfo.getHeadLocalPath())) {
				Glide.with(ac).load(userInfo.getHeadLocalPath())
						.transform(new GlideRoundTransform(this))
						.error(R.drawable.app_avatar_default).into(avatarIv);
			}

			nickNameTv.setText(userInfo.getNickName());
			niChengEt.setText(userInfo.getNiCheng());
			niChengEt.setSelection(niChengEt.length());
			/** 设置手机号 **/
			String mobileNo = userInfo.getMobileNo();
			// Values over 16 characters are treated as ciphertext; if decryption yields null, the
			// raw value is shown unchanged.
			if(mobileNo.length() >16){
				try {
					String decrypted = decryptText(mobileNo, AppConfig.APP_ENCRYPTO_KEY);
					if (decrypted != null) {
						mobileNo = decrypted;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mobileNoEt.setText(mobileNo);
			// Points faceUpdateUrl at a directory for now; getUploadTempFile replaces it with the
			// real crop file before any upload.
			String filePath = AppConfig.HOST + userInfo.getNickName() + "/UpdateTemp/";
			// 设置头像修改的路径

			userInfo.setFaceUpdateUrl(filePath);

			// setChecked fires the toggle listener when the state changes, so loading a hidden
			// number also sends a hideMobile request.
			if (userInfo.getIsHideTel() == 0) {
				btHideTel.setChecked(false);
			} else {
				btHideTel.setChecked(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EMAIL_BIND:
				// Shown at once so the line changes even if the bind result carries no Bindsuss
				// extra.
				eMailEt.setText(getString(R.string.setting_email_unverified));
				if (data != null && data.getExtras() != null
						&& data.hasExtra("Bindsuss")) {
					boolean bindsuss = data.getExtras().getBoolean("Bindsuss",
							false);
					if (bindsuss) {
						IntegralInfo CloudLocalData = userDataDB
								.getInviteInfo(ac
										.getLoginUserId());
						email = CloudLocalData.getEmail();
						Intent intent = new Intent(MyInfo.this,
								VerifyEmailActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("emailBindStatus", emailBindStatus);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				}
				break;
			// The first picked path is copied to a fixed temp file, and the crop screen works on
			// that copy.
			case 100:// Choice image
				ArrayList<String> paths = data
						.getStringArrayListExtra("path");
				if (paths != null && paths.size() > 0) {
					String path = paths.get(0);
					if (!TextUtils.isEmpty(path)) {
						PathTemp = AppConfig.GROUP_TEMP_DIR
								+ "ImgHeadTemp/ImgHeadTemp.jpg";
						FileUtils.DiskCopyFile(path, PathTemp);
						Uri uriPic = Uri.fromFile(new File(PathTemp));
						startActionCrop(uriPic);
					}
				}
				break;
			case 99:// Camera
				startActionCrop(origUri);
				break;
			// A crop output under 2048 bytes, or one that is missing, counts as a failed capture
			// and is not uploaded.
			case 98:// After cutting, choose to upload or not
				File file = new File(userInfo.getFaceUpdateUrl());
				if (!StringUtils.isEmpty(userInfo.getFaceUpdateUrl())
						&& file.exists() && file.length() >= 2048) {
					goToUpdateAvatar();
				} else {
					showShortToast(R.string.image_capture_failure);
				}
				break;
			}
		} else {
			switch (requestCode) {
			case 100:
			case 99:
			case 98:
				ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("email", eMailEt.getText().toString());
		outState.putString("mobileNo", mobileNoEt.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mobileNoEt.setText(savedInstanceState.getString("mobileNo"));
	}

	private void startActionCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
		startActivityForResult(intent, 99);
	}

	/**
	 * Returns a file Uri for the camera to write to, or null when external storage isn't mounted.
	 */
	private Uri getCameraTempFile() {
		String cropFileName = "";
		Uri tempUri = null;
		String fileUrl = AppConfig.HOST + ac.getEchoAccountNo()+ "/Scaner/";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File savedir = new File(fileUrl);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
			// The name is the MD5 of the account number plus ".jpg", so every capture for an
			// account reuses one file.
			cropFileName = Md5Util.MD5(ac.getEchoAccountNo()) + ".jpg";
			fileUrl += cropFileName;
			cropUri = Uri.fromFile(new File(fileUrl));
			origUri = cropUri;
			tempUri = cropUri;
		} else {
			showShortToast(R.string.media_error_sdcard_not_ok);
		}

		return tempUri;
	}

	/**
	 * Opens the in-app album limited to one picture; if that launch throws, a system image chooser
	 * opens instead, and both report under request code 100.
	 */
	private void startImagePick() {
		try {
			Intent it = new Intent(this, PhotoAlbum.class);
			it.putExtra("currentCount",
					AppConfig.USER_AVATAR_ONLY_ONE_PIC);
			startActivityForResult(it, 100);
		} catch (Exception e) {
			Intent it = new Intent(Intent.ACTION_PICK);
			it.addCategory(Intent.CATEGORY_OPENABLE);
			it.setType("image/*");
			startActivityForResult(
					Intent.createChooser(it,
							getString(R.string.media_select_photo)), 100);
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system crop screen on a square 1:1 frame scaled to PHOTO_CROP_SIZE on both sides;
	 * a null Uri does nothing.
	 */
	private void startActionCrop(Uri data) {
		if (data != null) {
			ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);

			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data, "image/*");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getUploadTempFile(data));

			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", UIConfig.PHOTO_CROP_SIZE);
			intent.putExtra("outputY", UIConfig.PHOTO_CROP_SIZE);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);

			startActivityForResult(intent, 98);
		}
	}

	/**
	 * Makes a fresh UUID-named crop target under the account's Scaner directory and records it as
	 * userInfo's faceUpdateUrl; returns null without external storage.
	 */
	private Uri getUploadTempFile(Uri uri) {
		String storageState = Environment.getExternalStorageState(); // 判断是否有SD卡
		String fileUrl = AppConfig.HOST + ac.getEchoAccountNo()
				+ "/Scaner/";
		Uri tempUri = null;
		String cropFileName = "";
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File savedir = new File(fileUrl);// 新建文件存储裁剪好的图片
			if (!savedir.exists()) { // 判断上传文件路径是否存在
				savedir.mkdirs();
			}
		} else {
			showShortToast(R.string.media_error_sdcard_not_ok);
			return tempUri;
		}
		String uuid = UUID.randomUUID().toString();
		// Tries a non-standard Uri path first, then falls back to resolving it as a standard image
		// Uri.
		String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
		// 如果是标准Uri
		if (StringUtils.isEmpty(thePath)) {
			thePath = ImageUtils.getAbsoluteImagePath(MyInfo.this, uri);
		}
		// Keeps the source extension, so a.png crops to <uuid>.png; when getFileFormat finds none,
		// jpg is used.
		String ext = FileUtils.getFileFormat(thePath);
		if (StringUtils.isEmpty(ext)) {
			ext = "jpg";
		}
		cropFileName = uuid + "." + ext;
		fileUrl += cropFileName;
		cropUri = Uri.fromFile(new File(fileUrl));
		userInfo.setFaceUpdateUrl(fileUrl);
		tempUri = cropUri;
		return tempUri;
	}

	/*** 更新头像 ***/
	protected void goToUpdateAvatar() {
		ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);

		final Message message = handleUpdateAvatar.obtainMessage();
		handleUpdateAvatar.sendEmptyMessage(1);
		userInfo.getFaceUpdateUrl();
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// Rechecked on the worker, so a path that vanished after the crop check gives 100
				// instead of an upload.
				if (!StringUtils.isEmpty(userInfo.getFaceUpdateUrl())
						&& new File(userInfo.getFaceUpdateUrl()).exists()) {
					try {
						Map<String, Object> fileParams = new HashMap<String, Object>();
						fileParams.put("type", EnumType.FileType.AVATAR.value);
						// 文件
						Result res = PersonClient.getPersonClient()
								.updateFile(ac, null,
										new File(userInfo.getFaceUpdateUrl()));
						String key = res.getErrorCode();
						if (key != null) {
							if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
								message.what = 99;
								message.obj = res;
							} else {
								message.what = 100;
								message.obj = res.getErrorMsg();
							}
						} else {
							message.what = 100;
							message.obj = getString(R.string.update_head_myinfo);
						}
					} catch (AppException e) {
						LogUtil.e(TAG, e.toString());
						message.what = -1;
						message.obj = e;
					}
				} else {
					message.what = 100;
				}
				handleUpdateAvatar.sendMessage(message);
			}
		});
	}

	/*** 更新用户信息 ***/
	protected void goToUpdateUserInfo() {
		final Message message = handleUpdateAvatar.obtainMessage();
		handleUpdateAvatar.sendEmptyMessage(1);
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					String nickNameKey = "nicheng";
					params.put("mobile", userInfo.getMobileNo());
					params.put("countryCode", userInfo.getMobileZoonId());
					// The avatar field is left out when nothing was uploaded, so the server keeps
					// the current one.
					if (!TextUtils.isEmpty(userInfo.getFaceSaveUrl())) {
						params.put("avatar", userInfo.getFaceSaveUrl());
					}
					params.put("email", userInfo.geteMail());
					params.put(nickNameKey, userInfo.getNiCheng());
					// 文本
					Result res = PersonClient.getPersonClient().editInfo(ac,
							params);
					String key = res.getErrorCode();
					if (key != null) {
						if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
							message.what = 99;
							message.obj = res;
							handleUpdateUserInfo.sendMessage(message);
						} else {
							message.what = 100;
							message.obj = res.getErrorMsg();
							handleUpdateUserInfo.sendMessage(message);
						}
					} else {
						message.what = 100;
						handleUpdateUserInfo.sendMessage(message);
					}
				} catch (AppException e) {
					LogUtil.e(TAG, e.toString());
					message.what = -1;
					message.obj = e;
					handleUpdateUserInfo.sendMessage(message);
				}
			}
		});
	}

	// 计算输入内容长度
	private void setLeftCount() {
		surplusCountTv.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}

	private long getInputCount() {
		return calculateLength(niChengEt.getText().toString());
	}

	/**
	 * Trims input that goes over MAX_COUNT by deleting characters before the cursor, then
	 * refreshes the remaining count.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		public void afterTextChanged(Editable s) {
			editStart = niChengEt.getSelectionStart();
			editEnd = niChengEt.getSelectionEnd();
			// Detached while editing s, since each delete would otherwise call afterTextChanged
			// again.
			niChengEt.removeTextChangedListener(textWatcher);
			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英混合，单个字符而言，calculateLength函数都会返回1
			while (calculateLength(s.toString()) > MAX_COUNT) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			niChengEt.setSelection(editStart);
			niChengEt.addTextChangedListener(textWatcher);
			setLeftCount();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * 计算内容长度，ASCII字符按半个字符计
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		// "abc" sums to 1.5 and returns 2; "ab" returns 1; "a中" sums to 1.5 and returns 2.
		return Math.round(len);
	}

	@Override
	public void onBackPressed() {
		goBack();
		super.onBackPressed();
	}

	/**
	 * Downloads the user's avatar into FRIEND_CHART_AVATAR_DIR and wires callbacks that store the
	 * local path and reload the profile when done.
	 */
	public void getImageFiles(UserBean user) {
		String dir = AppConfig.FRIEND_CHART_AVATAR_DIR;
		final GetImageFileResource getImage = new GetImageFileResource(dir);
		final UserBean temp = user;
		GetImageFileResource.IGetHeadPortrait head = new GetImageFileResource.IGetHeadPortrait() {

			@Override
			public void updateSql(long id, String filePath) {
				// Updates the stored head path and the photo on the user's own sent group
				// messages.
				PersonalService.getPersonalService(ac).updateHeadLocalPath(id,
						filePath);
				// 更新群聊天记录
				groupMessageDb.updateMySendMsgPhoto(ac.getLoginUserId(),
						id, filePath);
			}

			@Override
			public void Start() {
				// Fetches the avatar URL into the current local path for this user ID.
				getImage.getSingle(temp.getAvatar(), temp.getHeadLocalPath(),
						temp.getUserId());
			}

			@Override
			public void getErrorInfo(String e) {
			}

			@Override
			public void complete() {
				// Reloads the profile so the form shows the newly downloaded avatar.
				getUserInfo();
			}
		};
		// The callbacks must be set before getStartImageFiles is called.
		getImage.setHeadInterFace(head);
		getImage.getStartImageFiles();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			goBack();
			break;
		case R.id.btn_right_bt:
			gotoCreateCode();
			break;
		case R.id.iv_my_info_avatar:
			showSelectDialog();
			break;
		case R.id.bt_user_info_confirm:
			checkParameters();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		File file3 = new File(PathTemp);
		if (file3.exists()) {
			file3.delete();
		}
	}
}
